/*
 * Holds one process-wide vendor ID client that forwards every IdClient call to a delegate chosen
 * by init. init picks the delegate from the platform and anonymization flag, stores it on the
 * shared singleton and starts one background getInfo call. Until init runs, calls answer null,
 * false or a NoneIdClient Info; OpenUDID uses this source only when the advertising ID gives
 * nothing usable.
 */
package games.my.mrgs.internal.identifier;

import android.content.Context;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.identifier.vendor.GoogleVendorIdClient;
import games.my.mrgs.internal.identifier.vendor.HuaweiVendorIdClient;
import games.my.mrgs.internal.utils.ThreadUtils;

public class VendorIdClientWrapper implements IdClient {
    private static final String TAG = "VendorIdClientWrapper";

    //VendorIdClientWrapper can be constructed as IdClient and store actual client instance
    private static VendorIdClientWrapper instance;

    VendorIdClientWrapper() {
    }

    /**
     * Lazily creates the single wrapper under the class lock; init and isInitialized cast the
     * result back to reach its delegate field.
     */
    public static IdClient getClient() {
        if (instance == null) {
            synchronized (VendorIdClientWrapper.class) {
                if (instance == null) {
                    instance = new VendorIdClientWrapper();
                }
            }
        }
        return instance;
    }

    /**
     * True once init has run, even when the delegate is a NoneIdClient.
     */
    public static boolean isInitialized() {
        VendorIdClientWrapper vendorIdClient = (VendorIdClientWrapper) VendorIdClientWrapper.getClient();
        return vendorIdClient.vendorIdClient != null;
    }

    public static void init(MRGSPlatform platform, boolean isAnonymizationEnabled) {
        MRGSLog.function();

        VendorIdClientWrapper vendorIdClient = (VendorIdClientWrapper) VendorIdClientWrapper.getClient();
        // Anonymization always forces NoneIdClient; a repeated init replaces the delegate and
        // starts another background update.
        vendorIdClient.vendorIdClient = isAnonymizationEnabled ? new NoneIdClient() : createInstance(platform);
        vendorIdClient.update();
    }

    /**
     * Only ANDROID and HUAWEI get real vendor clients; any other value, FACEBOOK_CLOUD and null
     * included, gets NoneIdClient, whereas the advertising wrapper defaults to Google.
     */
    private static IdClient createInstance(MRGSPlatform platform) {
        if(platform == MRGSPlatform.ANDROID){
            return GoogleVendorIdClient.getClient();
        }
        else if (platform == MRGSPlatform.HUAWEI){
            return HuaweiVendorIdClient.getClient();
        }

        return new NoneIdClient();
    }

    /**
     * Null until init; each override checks it before delegating.
     */
    private IdClient vendorIdClient;

    @Override
    public boolean isAvailable(Context context) {
        return vendorIdClient != null && vendorIdClient.isAvailable(context);
    }

    @Override
    public String getId() {
        if (vendorIdClient != null) {
            return vendorIdClient.getId();
        }
        return null;
    }

    @Override
    public boolean hasId() {
        return vendorIdClient != null && vendorIdClient.hasId();
    }

    @Override
    public Info getInfo(Context context) {
        // Before init this returns a fresh NoneIdClient Info with a null ID rather than null.
        return vendorIdClient != null ? vendorIdClient.getInfo(context) : new NoneIdClient().getInfo(context);
    }

    /**
     * Calls getInfo with the app context on a background thread and discards the result; any
     * Throwable is only logged.
     */
    private void update() {
        ThreadUtils.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    Context appContext = MRGService.getAppContext();
                    getInfo(appContext);
                } catch (Throwable e) {
                    MRGSLog.vp(TAG + "couldn't update, cause: " + e.getMessage());
                }
            }
        });
    }
}
