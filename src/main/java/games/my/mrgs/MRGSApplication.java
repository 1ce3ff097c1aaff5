package games.my.mrgs;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.MRGSApplicationImpl;
import games.my.mrgs.utils.optional.BiConsumer;

/**
 * The app as the SDK sees it: the MRGS app id and secret, and the package's name and version.
 */
public abstract class MRGSApplication {

    /**
     * volatile is needed for the double-checked locking below. Without it, another thread could
     * see the reference before the object is fully built.
     */
    private static volatile MRGSApplication instance;

    public static MRGSApplication getInstance() {
        if (instance == null) {
            synchronized (MRGSApplication.class) {
                if (instance == null) {
                    // The first caller creates the one instance; later calls get that same object.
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

    /**
     * Opens the system share chooser for the options; the listener gets the app the user chose, or an
     * error when the chooser closes with no choice or another share is still open.
     */
    public abstract void share(@NonNull MRGSShareOptions options, @NonNull BiConsumer<MRGSShareResult, MRGSError> listener);
}
