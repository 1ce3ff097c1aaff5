/*
 * Produces one device identifier and hands it to callers through a Consumer, caching it in memory
 * and in SharedPreferences. Lookups run on a single-thread executor in a fixed order: memory,
 * stored value, an ID from MRGSOpenUdidClient, the advertising ID, the vendor ID, then a locally
 * generated ID. setPlatform and setAnonymizationEnabled should be called before retrieval, since
 * generation reads both, and both ID wrappers must have run init or the consumer gets null.
 * Results are posted to the UI thread when the request came from the main thread.
 */
package games.my.mrgs.internal.identifier;

import android.content.Context;
import android.media.MediaDrm;
import android.os.Build;
import android.provider.Settings;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Consumer;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class OpenUDID {
    private static final String TAG = "OpenUDID";

    /**
     * Base wait between timeout retries; the n-th retry sleeps n times this, so 3, 6 and 9
     * seconds.
     */
    private static final long RETRY_DELAY = TimeUnit.SECONDS.toMillis(3);

    private static OpenUDID instance = null;

    public static OpenUDID getInstance() {
        if (instance == null) {
            synchronized (OpenUDID.class) {
                if (instance == null) {
                    instance = new OpenUDID();
                }
            }
        }
        return instance;
    }

    /**
     * volatile so a value written on the executor thread is seen by the fast path in
     * retrieveOpenUDID on other threads.
     */
    private volatile String openUDID; //keep cached OpenUDID in memory
    private MRGSPlatform platform;
    /**
     * One thread serializes lookups, so a request queued behind another finds openUDID already set
     * and skips the work.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final OpenUDIDStorage storage = new OpenUDIDStorage();
    /**
     * When true, generateDeviceIdDefault skips ANDROID_ID and goes straight to MediaDrm or a
     * random UUID.
     */
    boolean isAnonymizationEnabled = false;

    private OpenUDID() {
    }

    public void setPlatform(MRGSPlatform platform) {
        this.platform = platform;
    }

    public void setAnonymizationEnabled(boolean isAnonymizationEnabled) {
        this.isAnonymizationEnabled = isAnonymizationEnabled;
    }

    /**
     * With a cached ID the consumer runs synchronously on the caller's thread; otherwise the
     * result arrives later from the executor.
     */
    public void retrieveOpenUDID(Context context, Consumer<String> consumer) {
        if (openUDID != null) {
            consumer.accept(openUDID);
            return;
        }

        retrieveOpenUDIDInternal(context, consumer);
    }

    private void retrieveOpenUDIDInternal(Context context, Consumer<String> consumer) {
        // Captured here because inside the task the current thread is the executor's, not the
        // caller's.
        final boolean isMainThread = MRGSThreadUtil.isMainThread();

        executor.submit(() -> {
            if (openUDID != null) { //check if was setted from some thread
                delegateResult(consumer, openUDID, isMainThread);
                return;
            }

            //try to retrieve OpenUDID from cache
            String secureOpenUDID = storage.getOpenUDID();
            // A stored value listed in INVALID_IDS is ignored and the lookup falls through to the
            // other sources.
            if (secureOpenUDID != null && !IdClient.INVALID_IDS.contains(secureOpenUDID)) {
                openUDID = secureOpenUDID;

                MRGSLog.d(TAG + "#retrieveOpenUDID, was restored from storage: " + openUDID);
                delegateResult(consumer, openUDID, isMainThread);
                return;
            }

            //Try to retrieve OpenUDID from another app
            try {
                // Any Throwable from the shared-ID client is logged and the lookup moves on to the
                // advertising ID.
                MRGSOpenUdidClient mrgsOpenUdidClient = MRGSOpenUdidClient.getClient(context);
                if (mrgsOpenUdidClient.isServiceAvailable()) {

                    //Try to get open udid from shared app
                    String sharedUDID = mrgsOpenUdidClient.getOpeUDIDIBlocking();
                    // A non-empty shared ID is saved, so later runs take the storage branch above.
                    if (MRGSStringUtils.isNotEmpty(sharedUDID)) {
                        MRGSLog.d(TAG + "#retrieveOpenUDID, got UDID from another application");
                        openUDID = sharedUDID;

                        //secure this udid for us
                        storage.setOpenUDID(openUDID);

                        //notify
                        delegateResult(consumer, openUDID, isMainThread);
                        return;
                    }

                }else{
                    MRGSLog.d(TAG + "#retrieveOpenUDID, shared udid service is not available.");
                }
            } catch (Throwable e) {
                MRGSLog.d(TAG + "#retrieveOpenUDID, get shared udid failed, cause: " + e);
            }

            //Try to retrieve from advertising id
            if (AdvertisingIdClientWrapper.isInitialized() &&
                VendorIdClientWrapper.isInitialized()) {
                // An anonymized or unsupported-platform delegate yields a null ID here, so the
                // code moves on to the vendor ID.
                String internalAdvId = tryRetrieveInfo(context, AdvertisingIdClientWrapper.getClient(), 0);
                if (MRGSStringUtils.isNotEmpty(internalAdvId) && !IdClient.INVALID_IDS.contains(internalAdvId)) {
                    openUDID = internalAdvId;
                    MRGSLog.vp(TAG + "#retrieveOpenUDID, was set from advertising id: " + openUDID);
                    storage.setOpenUDID(openUDID);
                    delegateResult(consumer, openUDID, isMainThread);
                    return;
                }

                //If advertisingId is unavailable it's worth trying to get an VendorId
                String internalVendorId = tryRetrieveInfo(context, VendorIdClientWrapper.getClient(), 0);
                if (MRGSStringUtils.isNotEmpty(internalVendorId) && !IdClient.INVALID_IDS.contains(internalVendorId)) {
                    openUDID = internalVendorId;
                    MRGSLog.vp(TAG + "#retrieveOpenUDID, was set from vendor id: " + openUDID);
                    storage.setOpenUDID(openUDID);
                    delegateResult(consumer, openUDID, isMainThread);
                    return;
                }

                //All retrieving process was failed, so generate an internal open UDID
                openUDID = generateDeviceId(context);
                storage.setOpenUDID(openUDID);
                MRGSLog.d(TAG + "#retrieveOpenUDID, was set from device id: " + openUDID);
                delegateResult(consumer, openUDID, isMainThread);
            } else {
                // Without init of both wrappers the consumer receives null and nothing is cached,
                // so a later call repeats the whole lookup.
                MRGSLog.error(TAG + "#retrieveOpenUDID, return null, because MRGService wasn't initialized");
                delegateResult(consumer, null, isMainThread);
            }
        });
    }

    //retries up to three times on timeout
    String tryRetrieveInfo(Context context, IdClient client, int retryCount) {
        // Simple class name of the client, used as the log prefix.
        String error = client.getClass().getSimpleName();
        try {
            return client.getInfo(context).getId();
        } catch (Exception ex) {
            // Only a TimeoutException retries: starting from retryCount 0, new attempts follow
            // sleeps of 3, 6 and 9 seconds, four tries in all, then null. Other exceptions, and a
            // NoClassDefFoundError when the client's dependencies are absent, return null at once.
            if (ex instanceof TimeoutException) {
                if (retryCount < 3) {
                    retryCount += 1;
                    MRGSThreadUtil.sleepSilently(retryCount * RETRY_DELAY);
                    return tryRetrieveInfo(context, client, retryCount);
                }
                MRGSLog.error(error + " Couldn't retrieve id, because of timeout", ex);
                return null;
            }
            MRGSLog.error(error + " Couldn't retrieve id", ex);
        } catch (NoClassDefFoundError ex) {
            MRGSLog.error(error + " don't have dependencies", ex);
        }
        return null;
    }

    /**
     * From a main-thread request the consumer is posted to the UI thread; otherwise it runs
     * directly on the executor thread.
     */
    private void delegateResult(Consumer<String> consumer, String uuid, boolean needChangeThread) {
        if (needChangeThread) {
            MRGSThreadUtil.invokeInUiThread(
                    () -> consumer.accept(uuid)
            );
            return;
        }
        consumer.accept(uuid);
    }


    /**
     * FACEBOOK_CLOUD gets a random UUID kept under its own key; every other platform, including an
     * unset one, uses the default chain.
     */
    String generateDeviceId(Context context) {
        if(platform == MRGSPlatform.FACEBOOK_CLOUD) {
            return generateDeviceIdFacebookCloud();
        }else{
            return generateDeviceIdDefault(context);
        }
    }

    public String generateDeviceIdDefault(Context context) {
        // A value saved by an earlier call under OpenUdid is returned first, so the generated ID
        // stays the same even if anonymization changes later.
        String openUDID = MRGS.getUserDefaults("OpenUdid", null);
        if (MRGSStringUtils.isNotEmpty(openUDID)) {
            return openUDID;
        }

        String androidID = "";
        if(!isAnonymizationEnabled) {
            // ANDROID_ID is kept only if it is 15 or more characters long; a shorter or null value
            // leaves androidID empty for the fallbacks.
            String internalAndroidID = getAndroidId(context);
            //Some devices return 9774d56d682e549c, but its everywhere same
            if (!internalAndroidID.equals("9774d56d682e549c") && internalAndroidID.length() >= 15) {
                androidID = internalAndroidID;
            }
        }

        // Fallback order is the MediaDrm-derived ID, then a random UUID, so the result is never
        // empty.
        if (MRGSStringUtils.isEmpty(androidID)) {
            androidID = generateDrmDeviceId();
        }
        if (MRGSStringUtils.isEmpty(androidID)) {
            androidID = UUID.randomUUID().toString();
        }

        openUDID = androidID;
        MRGS.setUserDefaults("OpenUdid", openUDID);
        return openUDID;
    }

    /**
     * Hashes the device-unique property of a MediaDrm opened with WIDEVINE_UUID into a name-based
     * UUID, so the same bytes give the same ID each time; any failure is logged and yields null,
     * and the MediaDrm is released in finally.
     */
    private String generateDrmDeviceId() {
        MediaDrm mediaDrm = null;
        try {
            UUID WIDEVINE_UUID = new UUID(-1301668207276963122L, -6645017420763422227L);
            mediaDrm = new MediaDrm(WIDEVINE_UUID);
            byte[] deviceId = mediaDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);

            return UUID.nameUUIDFromBytes(deviceId).toString();
        } catch (Exception e) {
            MRGSLog.error("Couldn't generate device id with MediaDrm, cause: " + e);
        } finally {
            if (mediaDrm != null) {
                if (Build.VERSION.SDK_INT >= 28) {
                    mediaDrm.release();
                } else {
                    mediaDrm.release();
                }
            }
        }
        return null;
    }

    /**
     * Reuses the value under fbid when present, otherwise generates and saves a random UUID; only
     * null triggers generation, so a saved empty string is returned as is.
     */
    private String generateDeviceIdFacebookCloud(){
        String openUDID = MRGS.getUserDefaults("fbid", null);
        if(openUDID == null) {
            openUDID = UUID.randomUUID().toString();
            MRGS.setUserDefaults("fbid", openUDID);
        }
        return openUDID;
    }

    /**
     * Turns a null ANDROID_ID into an empty string so the caller's equals and length checks cannot
     * throw.
     */
    private String getAndroidId(Context context) {
        String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidID == null) {
            androidID = "";
        }
        return androidID;
    }
}
