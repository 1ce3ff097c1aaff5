/*
 * Holds one process-wide advertising ID client that forwards every IdClient call to a delegate
 * chosen by init. init picks the delegate from the platform and the anonymization flag, stores it
 * on the shared singleton, then starts one background getInfo call. Until init runs, each call
 * answers null, false or a NoneIdClient Info instead of failing.
 */
package games.my.mrgs.internal.identifier;

import android.content.Context;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.identifier.advertising.GoogleAdvertisingIdClient;
import games.my.mrgs.internal.identifier.advertising.HuaweiAdvertisingIdClient;
import games.my.mrgs.internal.utils.ThreadUtils;

public final class AdvertisingIdClientWrapper implements IdClient {
    private static final String TAG = "AdvertisingIdClientWrapper";

    //AdvertisingIdClientWrapper can be constructed as IdClient and store actual client instance
    private static AdvertisingIdClientWrapper instance;

    AdvertisingIdClientWrapper() {
    }

    /**
     * Lazily creates the single wrapper under the class lock; init and isInitialized cast this
     * result back to the wrapper type to reach its delegate field.
     */
    public static IdClient getClient() {
        if (instance == null) {
            synchronized (AdvertisingIdClientWrapper.class) {
                if (instance == null) {
                    instance = new AdvertisingIdClientWrapper();
                }
            }
        }
        return instance;
    }

    /**
     * True once init has set any delegate, even a NoneIdClient; OpenUDID checks this before it
     * tries the advertising and vendor IDs.
     */
    public static boolean isInitialized() {
        AdvertisingIdClientWrapper advertisingIdClient = (AdvertisingIdClientWrapper) AdvertisingIdClientWrapper.getClient();
        return advertisingIdClient.advertisingIdClient != null;
    }

    public static void init(MRGSPlatform platform, boolean isAnonymizationEnabled) {
        MRGSLog.function();

        AdvertisingIdClientWrapper advertisingIdClient = (AdvertisingIdClientWrapper) AdvertisingIdClientWrapper.getClient();
        // With anonymization on, the delegate is always a NoneIdClient, whose Info has a null ID,
        // so no advertising ID reaches OpenUDID. Calling init again replaces the delegate and
        // starts another update.
        advertisingIdClient.advertisingIdClient = isAnonymizationEnabled ? new NoneIdClient() : createInstance(platform);
        advertisingIdClient.update();
    }

    /**
     * HUAWEI maps to the Huawei client and FACEBOOK_CLOUD to NoneIdClient; every other value,
     * including null, falls through to the Google client.
     */
    private static IdClient createInstance(MRGSPlatform platform) {
        if (platform == MRGSPlatform.HUAWEI) {
            return HuaweiAdvertisingIdClient.getClient();
        } else if (platform == MRGSPlatform.FACEBOOK_CLOUD) {
            return new NoneIdClient();
        }
        return GoogleAdvertisingIdClient.getClient();
    }

    /**
     * Null until init; every override checks it before delegating.
     */
    private IdClient advertisingIdClient;

    @Override
    public boolean isAvailable(Context context) {
        return advertisingIdClient != null && advertisingIdClient.isAvailable(context);
    }

    @Override
    public String getId() {
        if (advertisingIdClient != null) {
            return advertisingIdClient.getId();
        }
        return null;
    }

    @Override
    public boolean hasId() {
        return advertisingIdClient != null && advertisingIdClient.hasId();
    }

    @Override
    public Info getInfo(Context context) {
        // Before init this still returns an Info, with a null ID and limit-ad-tracking true, so
        // callers can chain getId without a null check.
        return advertisingIdClient != null ? advertisingIdClient.getInfo(context) : new NoneIdClient().getInfo(context);
    }

    /**
     * Calls getInfo once on a background thread and discards the result; any Throwable, including
     * one from MRGService.getAppContext, is only logged.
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
