package games.my.mrgs;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.MRGSServerDataImpl;

/**
 * <p>Additional helper module for receive main MRGS Callbacks. Supports receiving of server data,
 * promo banners, etc.</p>
 * <h5>Usage:</h5>
 * <pre>{@code
 *
 * MRGServiceParams params = MRGServiceParams.init(
 *         "<your_app_id>",
 *         "<your_app_secret>",
 *         platform
 * );
 *
 * // Enables the module.
 * MRGSServerData.getInstance().enable();
 *
 * // Starts the service with a delegate for data loading callbacks.
 * MRGService.service(
 *         context,
 *         params,
 *         null,
 *         new MRGSServerDataDelegate() {
 *             @Override
 *             public void loadServerDataDidFinished(MRGSMap serverData) {
 *                 System.out.println("onSeverDataDidLoaded: " + serverData);
 *             }
 *
 *             @Override
 *             public void loadPromoBannersDidFinished(MRGSMap promoBanners) {
 *                 System.out.println("onPromoBannersDidLoaded: " + promoBanners);
 *             }
 *         }
 * );
 * }</pre>
 */
public abstract class MRGSServerData {

    /**
     * Volatile is required for the double-checked locking below, so a thread that sees a non-null
     * reference also sees the fully constructed instance.
     */
    private static volatile MRGSServerData _instance;

    /**
     * Returns a MRGSServerData instance.
     *
     * @return a MRGSServerData instance.
     */
    @NonNull
    public static MRGSServerData getInstance() {

        // Reading the field once into a local keeps the fast path to a single volatile read when
        // the instance already exists.
        MRGSServerData result = _instance;
        if (result == null) {
            // The second check inside the lock stops two threads that both saw null from each
            // creating an instance; only the first to enter the lock constructs one.
            synchronized (MRGSServerData.class) {
                result = _instance;
                if (result == null) {
                    // The field is assigned only after construction finishes, and every caller
                    // gets the same instance for the life of the class loader.
                    _instance = result = new MRGSServerDataImpl();
                }
            }
        }

        return result;
    }

    /**
     * <p>Module activation.</p>
     *
     * <p>See {@link MRGSServerData} for usage example.</p>
     */
    public abstract void enable();

    /**
     * Requests loading of the server data.
     */
    public abstract void loadData();

    /**
     * Send request informer.
     *
     * @param bonusCode an advertisement code.
     */
    public abstract void bonusInformer(String bonusCode);


    /**
     * An MRGSServerData delegate.
     */
    public interface MRGSServerDataDelegate {

        /**
         * Called when a server data loading completed.
         *
         * @param map a map contains a server data.
         */
        void loadServerDataDidFinished(MRGSMap map);

        /**
         * Called when a promo banners loading completed.
         *
         * @param map a promo banners map.
         */
        void loadPromoBannersDidFinished(MRGSMap map);
    }

}
