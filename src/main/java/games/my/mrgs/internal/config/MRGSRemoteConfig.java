/*
 * Provides the lazily created process-wide remote-config instance, backed by RemoteConfigImpl, and
 * the listener type used to announce new configs.
 */
package games.my.mrgs.internal.config;

public abstract class MRGSRemoteConfig {
    public static final String TAG = "MRGSRemoteConfig";

    /**
     * Global variable
     */
    private static volatile MRGSRemoteConfig instance;

    /**
     * Double-checked locking on the class. The volatile field makes the fully built instance
     * visible to other threads, and the local copy avoids a second volatile read.
     */
    public static MRGSRemoteConfig getInstance() {
        MRGSRemoteConfig result = instance;
        if (result == null) {
            synchronized (MRGSRemoteConfig.class) {
                result = instance;
                if (result == null) {
                    instance = result = new RemoteConfigImpl();
                }
            }
        }

        return result;
    }

    public interface OnUpdateConfigListener {
        void onConfigUpdated(MRGSConfig config);
    }

    public abstract MRGSConfig getLatestConfig();
}
