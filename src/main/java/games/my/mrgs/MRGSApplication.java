package games.my.mrgs;

import games.my.mrgs.internal.MRGSApplicationImpl;

/**
 * The app as the SDK sees it: the MRGS app id and secret, and the package's name and version.
 */
public abstract class MRGSApplication {

    private static volatile MRGSApplication instance;

    public static MRGSApplication getInstance() {
        if (instance == null) {
            synchronized (MRGSApplication.class) {
                if (instance == null) {
                    instance = new MRGSApplicationImpl();
                }
            }
        }
        return instance;
    }

    public abstract String getAppId();

    public abstract String getAppSecret();

    public abstract String getPackageName();

    public abstract String getApplicationBundleName();

    public abstract String getApplicationVersion();

    public abstract String getApplicationBuild();
}
