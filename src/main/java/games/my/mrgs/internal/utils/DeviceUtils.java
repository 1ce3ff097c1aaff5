/*
 * Gathers device identifiers, service availability and device details from the SDK's device and
 * service singletons and packs them into maps for reporting. Most single-value lookups wrap their
 * call so that a failure becomes null, false or an empty string instead of an exception.
 * Identifiers that are null or listed in IdClient.INVALID_IDS are treated as absent. Play services
 * and Huawei mobile services availability is probed once and cached under a class lock.
 * collectDeviceInfo waits for the OpenUDID callback, then builds the full map on a background
 * thread and merges in collectAdvertisingIds, whose probes for each provider run only when the
 * matching service check passes.
 */
package games.my.mrgs.internal.utils;

import android.content.Context;
import android.os.SystemClock;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.huawei.hms.api.HuaweiApiAvailability;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.DeviceImpl;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.identifier.AdvertisingIdClientWrapper;
import games.my.mrgs.internal.identifier.IdClient;
import games.my.mrgs.internal.identifier.OpenUDID;
import games.my.mrgs.internal.identifier.VendorIdClientWrapper;
import games.my.mrgs.internal.identifier.advertising.AmazonAdvertisingIdClient;
import games.my.mrgs.internal.identifier.advertising.GoogleAdvertisingIdClient;
import games.my.mrgs.internal.identifier.advertising.HuaweiAdvertisingIdClient;
import games.my.mrgs.internal.identifier.vendor.GoogleVendorIdClient;
import games.my.mrgs.internal.identifier.vendor.HuaweiVendorIdClient;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Consumer;
import games.my.mrgs.utils.optional.Optional;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class DeviceUtils {

    /**
     * Null means not yet checked; once set, each value is kept for the life of the class, so a
     * later install or update of the service is not seen. Both fields are volatile so the unlocked
     * first read in the double-checked lookups sees a fully published value.
     */
    private static volatile Boolean hasGoogleServices = null;
    private static volatile Boolean hasHuaweiServices = null;

    private static Optional userAgent = Optional.empty();
    private static int userAgentAttempts = 0;

    /**
     * Public and writable by any caller; while it is true, getAndroidId returns null and so
     * hasAndroidId returns false.
     */
    public static boolean isAnonymizationEnabled = false;

    /**
     * Uses whichever client AdvertisingIdClientWrapper supplies; a null id and an id listed in
     * IdClient.INVALID_IDS both come back as null, so callers see a single absent value.
     */
    public static String getAdvertisingId() {
        String id = AdvertisingIdClientWrapper.getClient().getId();
        return id == null || IdClient.INVALID_IDS.contains(id) ? null : id;
    }

    /**
     * Applies the same null and INVALID_IDS test as getAdvertisingId, with its own read of the id
     * from the client.
     */
    public static boolean hasAdvertisingId() {
        String id = AdvertisingIdClientWrapper.getClient().getId();
        return id != null && !IdClient.INVALID_IDS.contains(id);
    }

    /**
     * Vendor counterpart of getAdvertisingId, with the same null and INVALID_IDS filtering.
     */
    public static String getVendorId() {
        String id = VendorIdClientWrapper.getClient().getId();
        return id == null || IdClient.INVALID_IDS.contains(id) ? null : id;
    }

    public static boolean hasVendorId() {
        String id = VendorIdClientWrapper.getClient().getId();
        return id != null && !IdClient.INVALID_IDS.contains(id);
    }

    /**
     * Any reachability other than 0 counts as online; an exception from the device singleton reads
     * as offline.
     */
    public static boolean isNetworkAvailable() {
        try {
            return MRGSDevice.getInstance().getReachability() != 0;
        } catch (Exception exception) {
            return false;
        }
    }

    public static boolean isTestDevice() {
        try {
            return MRGService.getInstance().isTestDevice();
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * The anonymization flag is checked first, so no device lookup happens while it is set; any
     * exception also yields null.
     */
    public static String getAndroidId() {
        try {
            return isAnonymizationEnabled ? null : MRGSDevice.getInstance().getAndroidId();
        } catch (Exception ignored) {
            return null;
        }
    }

    public static boolean hasAndroidId() {
        return MRGSStringUtils.isNotEmpty(getAndroidId());
    }


    /**
     * Returns the cached device id at once when it is non-empty. Otherwise it requests the
     * OpenUDID through a task on the serial executor and waits up to 15 s for the callback. On
     * timeout, interrupt or task failure it cancels the task and returns whatever the device holds
     * at that point, which can still be empty. The cast requires the MRGSDevice instance to be a
     * DeviceImpl. The serial executor has one thread, so a call made from a task already running
     * on it waits behind itself until the timeout.
     */
    public static String getDeviceIdBlocking() {
        DeviceImpl device = (DeviceImpl) MRGSDevice.getInstance();
        String deviceId = device.getDeviceId();
        if (MRGSStringUtils.isNotEmpty(deviceId)) {
            return deviceId;
        }
        FutureTask<String> futureTask = new FutureTask<>(new Callable<String>() {

            // These fields are volatile because onDeviceId can run on a different thread than the
            // polling loop. isDone is written after result, so a reader that sees isDone as true
            // also sees the result.
            private volatile String result;
            private volatile boolean isDone = false;
            private volatile boolean isRunning = false;

            @Override
            public String call() throws InterruptedException {
                // The OpenUDID request is issued only on the first entry into call.
                if (!isRunning) {
                    isRunning = true;
                    MRGSDevice.getInstance().getOpenUDID(this::onDeviceId);
                }
                // Polls every 100 ms until the callback arrives. If it never arrives, the outer get
                // gives up and cancels the task, whose interrupt ends this loop and frees the single
                // serial thread for later serial tasks.
                while (!isDone) {
                    Thread.sleep(100L);
                }
                return result;
            }

            private void onDeviceId(String id) {
                result = id;
                isDone = true;
            }
        });
        try {
            ThreadUtils.getSerialExecutor().execute(futureTask);
            return futureTask.get(15L, TimeUnit.SECONDS);

        } catch (ExecutionException | InterruptedException | TimeoutException exception) {
            MRGSLog.vp("DeviceUtils#getDeviceIdBlocking exception: " + exception);
            futureTask.cancel(true);
            // fallback
            return device.getDeviceId();
        }
    }

    /**
     * Needs the service singleton to be an MRGServiceImpl; a failed cast or any other exception
     * gives null.
     */
    public static String getAppsFlyerId() {
        try {
            MRGService service = MRGService.getInstance();
            return ((MRGServiceImpl) service).getAppsFlyerId();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Uses double-checked locking: the first caller queries Play services under the class lock,
     * and later callers read the cached Boolean without locking. Any Throwable, including a
     * missing library class, caches false and logs a warning. It shares the DeviceUtils.class lock
     * with hasHuaweiServices, so the two first checks never run at the same time.
     */
    public static boolean hasGoogleServices() {
        if (hasGoogleServices == null) {
            synchronized (DeviceUtils.class) {
                if (hasGoogleServices == null) {
                    try {
                        Context context = MRGService.getAppContext();
                        hasGoogleServices = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
                                == ConnectionResult.SUCCESS;
                    } catch (Throwable t) {
                        hasGoogleServices = Boolean.FALSE;
                        MRGSLog.warning("Couldn't check Google services on this device, cause: " + t);
                    }
                }
            }
        }
        return hasGoogleServices;
    }

    /**
     * Same cached check as hasGoogleServices, applied to Huawei mobile services; only result code
     * 0 counts as available.
     */
    public static boolean hasHuaweiServices() {
        if (hasHuaweiServices == null) {
            synchronized (DeviceUtils.class) {
                if (hasHuaweiServices == null) {
                    try {
                        Context context = MRGService.getAppContext();
                        hasHuaweiServices = HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context)
                                == 0;
                    } catch (Throwable t) {
                        hasHuaweiServices = Boolean.FALSE;
                        MRGSLog.warning("Couldn't check Huawei services on this device, cause: " + t);
                    }
                }
            }
        }
        return hasHuaweiServices;
    }

    /**
     * Each get*Info and is*Available method below wraps one identifier client and logs any
     * Throwable, returning null or false instead. A missing or failing provider therefore only
     * leaves its keys out of collectAdvertisingIds.
     */
    public static IdClient.Info getAfidInfo() {
        try {
            Context context = MRGService.getAppContext();
            return AmazonAdvertisingIdClient.INSTANCE.getInfo(context);
        } catch (Throwable t) {
            MRGSLog.error("getAfidInfo", t); return null;
        }
    }

    public static boolean isAfidAvailable() {
        try {
            Context context = MRGService.getAppContext();
            return AmazonAdvertisingIdClient.INSTANCE.isAvailable(context);
        } catch (Throwable t) {
            MRGSLog.error("isAfidAvailable failed", t);
        }
        return false;
    }

    public static IdClient.Info getGaidInfo() {
        try {
            Context context = MRGService.getAppContext();
            return GoogleAdvertisingIdClient.getClient().getInfo(context);
        } catch (Throwable t) {
            MRGSLog.error("getGaidInfo failed", t);
            return null;
        }
    }

    public static boolean isGaidAvailable() {
        try {
            Context context = MRGService.getAppContext();
            return GoogleAdvertisingIdClient.getClient().isAvailable(context);
        } catch (Throwable t) {
            MRGSLog.error("isGaidAvailable", t); return false;
        }
    }

    public static IdClient.Info getAsidInfo() {
        try {
            Context context = MRGService.getAppContext();
            return GoogleVendorIdClient.getClient().getInfo(context);
        } catch (Throwable t) {
            MRGSLog.error("getAsidInfo", t); return null;
        }
    }

    public static boolean isAsidAvailable() {
        try {
            Context context = MRGService.getAppContext();
            return GoogleVendorIdClient.getClient().isAvailable(context);
        } catch (Throwable t) {
            MRGSLog.error("isAsidAvailable", t); return false;
        }
    }

    public static IdClient.Info getOaidInfo() {
        try {
            Context context = MRGService.getAppContext();
            return HuaweiAdvertisingIdClient.getClient().getInfo(context);
        } catch (Throwable t) {
            MRGSLog.error("getOaidInfo", t); return null;
        }
    }

    public static boolean isOaidAvailable() {
        try {
            Context context = MRGService.getAppContext();
            return HuaweiAdvertisingIdClient.getClient().isAvailable(context);
        } catch (Throwable t) {
            MRGSLog.error("isOaidAvailable", t); return false;
        }
    }

    public static IdClient.Info getOdidInfo() {
        try {
            Context context = MRGService.getAppContext();
            return HuaweiVendorIdClient.getClient().getInfo(context);
        } catch (Throwable t) {
            MRGSLog.error("etOdidInfo", t); return null;
        }
    }

    public static boolean isOdidAvailable() {
        try {
            Context context = MRGService.getAppContext();
            return HuaweiVendorIdClient.getClient().isAvailable(context);
        } catch (Throwable t) {
            MRGSLog.error("isOdidAvailable(", t); return false;
        }
    }

    /**
     * A null consumer throws NullPointerException before any work starts. The map is built on a
     * background thread only after the OpenUDID callback fires, and the consumer is called on that
     * background thread, never synchronously from this method. The advertising id, vendor id,
     * testDevice and eventServerTime keys appear only when their checks pass.
     */
    public static void collectDeviceInfo(Consumer<Map> consumer) {
        Preconditions.checkNotNull(consumer, "Callback cannot be null");

        final MRGSDevice instance = MRGSDevice.getInstance();
        instance.getOpenUDID((openUDID) -> MRGSThreadUtil.invokeInBackground(() -> {
            final Map map = new HashMap();
            map.put("openUDID", openUDID);
            map.put("screenScale", 1);
            // getDeviceIdOrUUID returns an empty string on failure, so this key is always present.
            map.put("udid", getDeviceIdOrUUID());
            map.put("language", instance.getLanguage());
            map.put("country", instance.getCountry());
            map.put("systemVersion", instance.getSystemVersion());
            map.put("name", instance.getName());
            map.put("model", instance.getModel());
            map.put("localizedModel", instance.getModel());
            map.put("systemName", instance.getSystemName());
            map.put("memoryMax", instance.getHwMemoryMax());
            map.put("memoryUse", instance.getHwMemoryUse());
            map.put("screenWidth", instance.getScreenWidth());
            map.put("screenHeight", instance.getScreenHeight());
            map.put("applicationWidth", instance.getApplicationWidth());
            map.put("applicationHeight", instance.getApplicationHeight());
            map.put("scaleDensity", instance.getScreenScaleDensity());
            map.put("screenDpiX", instance.getScreenDpiX());
            map.put("screenDpiY", instance.getScreenDpiY());
            map.put("timeZone", instance.getTimeZone());
            map.put("platform", instance.getPlatform());
            map.put("reachability", instance.getReachability());
            map.put("carrier", instance.getCarrier());
            // The rooted state is sent as the string "1" or "0", not as a boolean.
            map.put("jailbreak", instance.isRooted() ? "1" : "0");

            if (hasAdvertisingId()) {
                map.put("advertisingIdentifier", getAdvertisingId());
            }

            if (hasVendorId()) {
                map.put("identifierForVendor", getVendorId());
            }
            if (isTestDevice()) {
                map.put("testDevice", 1);
            }
            // One timestamp feeds both currentTime and eventTime, so the two values are always
            // equal.
            long currentTime = MRGS.timeUnix();
            map.put("currentTime", currentTime);
            map.put("eventTime", currentTime);
            map.put("eventBootTime", getBootTime());
            long serverTime = MRGService.getInstance().getServerTime();
            // A server time of 0 or below is treated as unknown and the key is left out.
            if (serverTime > 0) {
                map.put("eventServerTime", serverTime);
            }


            // putAll runs last, so an advertising key replaces any earlier entry with the same
            // name.
            map.putAll(collectAdvertisingIds());
            consumer.accept(map);
        }));
    }

    private static String getDeviceIdOrUUID() {
        try {
            Context context = MRGService.getAppContext();
            return OpenUDID.getInstance().generateDeviceIdDefault(context);
        } catch (Throwable t) {
            MRGSLog.warning("Couldn't generate DeviceIdOrUUID");
            return "";
        }
    }

    /**
     * deviceHasGms and deviceHasHms are always present. gaid, gaidLatStatus and appSetId are
     * probed only when Play services are found, and oaid, oaidLatStatus and odid only when Huawei
     * services are found. Each probe needs both its availability check and a non-null Info. The
     * amazonAdvertisingId keys are tried whatever the result of either service check. Repeated
     * hasGoogleServices and hasHuaweiServices calls only read the cached fields.
     */
    public static Map collectAdvertisingIds() {
        final Map map = new HashMap();

        map.put("deviceHasGms", DeviceUtils.hasGoogleServices());
        if (DeviceUtils.hasGoogleServices()) {
            if (DeviceUtils.isGaidAvailable()) {
                IdClient.Info gaidInfo = getGaidInfo();
                if (gaidInfo != null) {
                    map.put("gaid", gaidInfo.getId());
                    map.put("gaidLatStatus", gaidInfo.isLimitAdTrackingEnabled());
                }
            }
            if (DeviceUtils.isAsidAvailable()) {
                IdClient.Info asidInfo = getAsidInfo();
                if (asidInfo != null) {
                    map.put("appSetId", asidInfo.getId());
                }
            }
        }
        map.put("deviceHasHms", DeviceUtils.hasHuaweiServices());
        if (DeviceUtils.hasHuaweiServices()) {
            if (DeviceUtils.isOaidAvailable()) {
                IdClient.Info oaidInfo = getOaidInfo();
                if (oaidInfo != null) {
                    map.put("oaid", oaidInfo.getId());
                    map.put("oaidLatStatus", oaidInfo.isLimitAdTrackingEnabled());
                }
            }
            if (DeviceUtils.isOdidAvailable()) {
                IdClient.Info odidInfo = getOdidInfo();
                if (odidInfo != null) {
                    map.put("odid", odidInfo.getId());
                }
            }
        }
        if (DeviceUtils.isAfidAvailable()) {
            IdClient.Info afidInfo = getAfidInfo();
            if (afidInfo != null) {
                map.put("amazonAdvertisingId", afidInfo.getId());
                map.put("amazonLatStatus", afidInfo.isLimitAdTrackingEnabled());
            }
        }
        return map;
    }

    /**
     * Subtracting the time since boot from the wall-clock time gives the wall-clock moment of boot
     * in milliseconds. For example, at 1,700,000 ms with 200,000 ms since boot, it returns
     * 1,500,000. The result moves if the system clock is changed.
     */
    public static long getBootTime() {
        return System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }

    /**
     * Reads a stored user default under billing.google.country_code; a missing key gives the null
     * default, and an exception is logged and also gives null.
     */
    public static String getGPStoreCountryCode() {
        try {
            return MRGS.getUserDefaults("billing.google.country_code", null);
        } catch (Exception exception) {
            MRGSLog.error("MRGSDevice couldn't get google play store country code, cause: ", exception);
            return null;
        }
    }

}
