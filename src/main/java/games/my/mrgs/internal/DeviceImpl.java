/*
 * Collects device, screen, locale, network, memory, identifier and root information for the SDK.
 * Most getters compute a value once and cache it in a field, using null or zero to mean "not yet
 * known". Slow lookups (OpenUDID, advertising and vendor IDs, memory totals, root checks) run on
 * background threads; callbacks for the ID lookups are posted to the UI thread. getSendDictionary
 * gathers nearly all of these getters into one map once the OpenUDID is known. The application
 * context always comes from MRGService.getAppContext(), so most lookups yield empty or zero values
 * until that context exists.
 */
package games.my.mrgs.internal;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.identifier.AdvertisingIdClientWrapper;
import games.my.mrgs.internal.identifier.IdClient;
import games.my.mrgs.internal.identifier.OpenUDID;
import games.my.mrgs.internal.identifier.VendorIdClientWrapper;
import games.my.mrgs.internal.identifier.advertising.GoogleAdvertisingIdClient;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DeviceImpl extends MRGSDevice {

    /**
     * Used both to launch the account chooser and to pick its result out of every activity result
     * that reaches the registered listener.
     */
    private static final int GOOGLE_ACCOUNT_REQUEST_CODE = 10012;

    /**
     * Zero means "not read yet", so these are filled lazily from the display metrics; a value that
     * is truly zero is re-read on every call.
     */
    private int applicationWidth = 0;
    private int applicationHeight = 0;
    private float screenDpiX = 0;
    private float screenDpiY = 0;
    private float screenScaledDensity = 0;

    private DisplayMetrics _displayMetrics = null;
    private String _androidId = null;
    /**
     * Null until a root check has started; the boxed Boolean lets isRooted and isRootedAsync tell
     * "unknown" apart from "not rooted".
     */
    private volatile Boolean isRooted = null;

    /* network */
    private String _macAddress = null;
    private String _macAddressMD5 = null;
    private String _carrier = null;

    /* hardware*/
    private String _model = null;

    /* udid */
    volatile String _openUDID = null;

    /* memory */
    private volatile String _memoryMax = null;
    /**
     * Keeps getHwMemoryMax from starting a second /proc/meminfo read while one is still running.
     */
    private volatile boolean _memoryMaxRunning = false;
    /**
     * Cached process memory use in megabytes as a string; updateHwMemoryUse clears it to force a
     * fresh reading.
     */
    private volatile String _memoryUse = null;

    public DeviceImpl() {
    }

    /*
     * Common interface
     */
    @Override
    public void getSendDictionary(final Callback callback) {
        // The map is built inside the OpenUDID callback, so when the ID is not cached it is
        // assembled on whatever thread delivers that result, not on the caller's thread.
        MRGSLog.function();

        getOpenUDID(new CallbackOpenUDID() {
            @Override
            public void result(String openUDID) {

                MRGSMap allDeviceData = new MRGSMap();

                allDeviceData.addObject("openUDID", openUDID);
                // The raw device ID is generated on each call through OpenUDID and is not cached
                // here.
                allDeviceData.addObject("udid", getDeviceIdOrUUID());

                if (DeviceUtils.hasAdvertisingId()) {
                    allDeviceData.addObject("advertisingIdentifier", DeviceUtils.getAdvertisingId());
                }

                if (DeviceUtils.hasVendorId()) {
                    allDeviceData.addObject("identifierForVendor", DeviceUtils.getVendorId());
                }
                allDeviceData.addObject("language", getLanguage());
                allDeviceData.addObject("country", getCountry());
                allDeviceData.addObject("systemVersion", getSystemVersion());
                allDeviceData.addObject("name", getName());
                allDeviceData.addObject("model", getModel());
                allDeviceData.addObject("localizedModel", getModel());
                allDeviceData.addObject("systemName", getSystemName());
                allDeviceData.addObject("memoryMax", getHwMemoryMax());
                allDeviceData.addObject("memoryUse", getHwMemoryUse());
                allDeviceData.addObject("screenWidth", getScreenWidth());
                allDeviceData.addObject("screenHeight", getScreenHeight());
                allDeviceData.addObject("applicationWidth", getApplicationWidth());
                allDeviceData.addObject("applicationHeight", getApplicationHeight());
                // Screen scale is always reported as 1; the real density goes under scaleDensity.
                allDeviceData.addObject("screenScale", 1);
                allDeviceData.addObject("scaleDensity", getScreenScaleDensity());
                allDeviceData.addObject("screenDpiX", getScreenDpiX());
                allDeviceData.addObject("screenDpiY", getScreenDpiY());
                // Several getters below start background work on first use, so values such as
                // memoryMax and jailbreak can be null or "0" on the first send and complete on a
                // later one.
                allDeviceData.addObject("currentTime", MRGS.timeUnix());
                allDeviceData.addObject("timeZone", getTimeZone());
                allDeviceData.addObject("platform", getPlatform());
                allDeviceData.addObject("reachability", getReachability());
                allDeviceData.addObject("carrier", getCarrier());
                allDeviceData.addObject("bootTime", DeviceUtils.getBootTime());
                if(DeviceUtils.isTestDevice()) {
                    allDeviceData.addObject("testDevice", 1);
                }
                // isRooted returns false on its first call while its check is still running, so
                // the first report sends "0".
                allDeviceData.addObject("jailbreak", isRooted() ? "1" : "0");

                callback.callback(allDeviceData);
            }
        });
    }

    /*
     * Screen
     */
    @Override
    public int getStatusBarHeight() {
        MRGSLog.function();
        if (getDisplayMetrics() != null) {
            // A fixed 25 dp height is scaled to pixels and rounded up; for example, density 2.75
            // gives 25 × 2.75 = 68.75, which becomes 69.
            return (int) Math.ceil(25 * getDisplayMetrics().density);
        }
        return 0;
    }

    @Override
    public int getApplicationWidth() {
        MRGSLog.function();
        // If the metrics are unavailable the field stays 0 and the next call tries again.
        if (applicationWidth == 0) {
            if (getDisplayMetrics() != null) {
                applicationWidth = getDisplayMetrics().widthPixels;
            }
        }
        return applicationWidth;
    }

    @Override
    public int getApplicationHeight() {
        MRGSLog.function();
        if (applicationHeight == 0) {
            if (getDisplayMetrics() != null) {
                applicationHeight = getDisplayMetrics().heightPixels;
            }
        }
        return applicationHeight;
    }

    /*
     * Same as the application width
     */
    @Override
    public int getScreenWidth() {
        MRGSLog.function();
        // Screen and application sizes both come from the application's display metrics, so they
        // are always equal here.
        return getApplicationWidth();
    }

    /*
     * Same as the application height
     */
    @Override
    public int getScreenHeight() {
        MRGSLog.function();
        return getApplicationHeight();
    }

    @Override
    public float getScreenDpiX() {
        MRGSLog.function();
        // Zero doubles as the "not read" marker, so the lookup repeats until a nonzero DPI is
        // obtained.
        if (screenDpiX == 0 && getDisplayMetrics() != null) {
            screenDpiX = getDisplayMetrics().xdpi;
        }
        return screenDpiX;
    }

    @Override
    public float getScreenDpiY() {
        MRGSLog.function();
        if (screenDpiY == 0 && getDisplayMetrics() != null) {
            screenDpiY = getDisplayMetrics().ydpi;
        }
        return screenDpiY;
    }

    @Override
    public float getScreenScaleDensity() {
        MRGSLog.function();
        if (screenScaledDensity == 0 && getDisplayMetrics() != null) {
            screenScaledDensity = getDisplayMetrics().scaledDensity;
        }
        return screenScaledDensity;
    }

    /*
     * Private methods
     */
    private DisplayMetrics getDisplayMetrics() {
        // The metrics object is cached after the first successful read; with no context it stays
        // null, and every screen getter then returns 0.
        if (_displayMetrics == null) {
            try {
                Context context = getContext();
                if (context != null) {
                    Context applicationContext = context.getApplicationContext();
                    if (applicationContext != null) {
                        // The application context is used so the metrics do not depend on any
                        // single activity.
                        _displayMetrics = applicationContext.getResources().getDisplayMetrics();
                    }
                }
            } catch (Throwable e) {
                // Any failure is logged and swallowed, leaving the cache null so a later call can
                // retry.
                Log.e("MRGSDevice", "getDisplayMetrics exception " + e.getMessage(), e);
            }
        }
        return _displayMetrics;
    }

    /*
     * OS
     */
    @Override
    public String getName() {
        MRGSLog.function();
        // The device name is the same "manufacturer model" string as getModel.
        return getModel();
    }

    @Override
    public String getModel() {
        MRGSLog.function();
        if (_model == null) {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            // Joins the two build fields with a space; for example, manufacturer "Acme" and model
            // "X1" give "Acme X1".
            _model = manufacturer + " " + model;
        }

        return _model;
    }

    @Override
    public String getPlatform() {
        MRGSLog.function();
        //Android
        return "Android";
    }

    @Override
    public String getSystemName() {
        MRGSLog.function();
        return "Android";
    }

    @Override
    public String getSystemVersion() {
        MRGSLog.function();
        return Build.VERSION.RELEASE;
    }

    /*
     * udid
     */
    public String getDeviceId() {
        // Returns only the cached OpenUDID, which is null until getOpenUDID has completed once.
        return _openUDID;
    }

    @Override
    public void getOpenUDID(final MRGSDevice.CallbackOpenUDID callback) {
        MRGSLog.function();
        Log.d("MRGSDevice", "getOpenUDID, called with callback = [" + callback + "]");

        // A cached ID is delivered right away on the caller's thread; otherwise the result arrives
        // later from the retrieval.
        if (_openUDID != null) {
            Log.d("MRGSDevice", "getOpenUDID, return cached result: " + _openUDID);
            callback.result(_openUDID);
            return;
        }

        final Context appContext = MRGService.getAppContext();

        // Without an application context no ID can be made, so the callback gets null and nothing
        // is cached.
        if (appContext == null) {
            Log.e("MRGSDevice", "Could getOpenUDID because context is null");
            callback.result(null);
            return;
        }

        MRGSThreadUtil.invokeInBackground(() -> OpenUDID.getInstance().retrieveOpenUDID(appContext, new Consumer<String>() {
            @Override
            public void accept(String value) {
                // Caching before the callback lets later calls, including getDeviceId, take the
                // fast path.
                _openUDID = value;
                callback.result(value);
            }
        }));
    }

    private String getDeviceIdOrUUID() {
        MRGSLog.function();
        Context context = getContext();
        OpenUDID openUDID = OpenUDID.getInstance();

        return openUDID.generateDeviceIdDefault(context);
    }

    /*
     * MAC address
     */
    @Override
    public String getMacAddressWiFiMD5() {
        MRGSLog.function();
        // The hash is cached the first time a non-null address is available, so later calls skip
        // both the Wi-Fi query and the hashing.
        if (_macAddressMD5 == null) {
            String macWifi = getMacAddressWiFi();
            if (macWifi != null) {
                _macAddressMD5 = MRGS.md5(macWifi);
                return _macAddressMD5;
            }
        }

        return _macAddressMD5;
    }

    @Override
    public String getMacAddressWiFi() {
        MRGSLog.function();
        String result = "";
        try {
            // Failures return an empty string without setting the cache, so a later call queries
            // Wi-Fi again.
            if (_macAddress == null) {
                Context context = getContext();
                WifiManager manager;
                try {
                    manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                }
                catch (Exception ee) {
                    return result;
                }

                WifiInfo wifiInfo = manager.getConnectionInfo();
                // The address is upper-cased before caching, so the MD5 in getMacAddressWiFiMD5 is
                // always taken over the upper-case form.
                _macAddress = wifiInfo.getMacAddress().toUpperCase();
            }

            result = _macAddress;

        } catch (Exception ignored) {
        }
        return result;
    }

    @Override
    public String getBuildSerial() {
        MRGSLog.function();
        return Build.SERIAL;
    }

    /*
     * Google Account
     */
    @Override
    public void getGoogleAccountAsync(final Activity activity, final MRGSGoogleAccountListener listener) {
        MRGSLog.function();

        // The cast requires the service instance to be MRGServiceImpl, which routes activity
        // results to registered listeners.
        final MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
        // The listener is registered before the chooser starts, so the result cannot arrive before
        // anything is listening.
        service.registerResultListener(new OnActivityResultListener() {
            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                if (requestCode != GOOGLE_ACCOUNT_REQUEST_CODE) {
                    return;
                }

                // Once the matching request code arrives the listener removes itself, so it
                // handles at most one chooser result.
                service.unregisterResultListener(this);

                // If user not canceled account choosing
                if (resultCode == Activity.RESULT_OK && data != null) {

                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

                    listener.onGoogleAccountReceived(accountName);

                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // A cancel is reported as an empty account name; an OK result without data, or
                    // any other result code, does not call the listener at all.
                    listener.onGoogleAccountReceived("");
                    MRGSLog.d("getGoogleAccountAsync user canceled account choosing");
                }
            }
        });

        // starting activity for result

        // Preparing param for select dialog
        Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null);
        // Only accounts of the "com.google" type are offered in the chooser.
        activity.startActivityForResult(intent, GOOGLE_ACCOUNT_REQUEST_CODE);
    }

    /*
     * ANDROID ID
     */
    @Override
    public String getAndroidId() {
        MRGSLog.function();
        if (_androidId == null) {
            // This throws if the application context is not available yet.
            String androidId = Settings.Secure.getString(getContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            if (androidId != null) {
                _androidId = androidId;
            } else {
                // A missing ID is cached as an empty string so the settings lookup is not
                // repeated.
                _androidId = "";
            }
        }

        return _androidId;
    }

    /*
     * CARRIER DATA
     */
    @Override
    public int getReachability() {
        MRGSLog.function();
        return isConnected(getContext());
    }

    /**
     * Returns 0 when no network is connected, 1 when only slower links are connected, and 2 when
     * at least one connected network is Wi-Fi or Ethernet.
     */
    private int isConnected(Context context) {
        boolean isConnected = false;
        boolean isFastInternet = false;

        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        Network[] networks = connectivityManager.getAllNetworks();

        // The result is fast when any connected network is fast.
        for (Network currentNetwork : networks) {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(currentNetwork);
            if (networkInfo != null) {
                if (networkInfo.isConnected()) {
                    isConnected = true;
                    // The OR keeps the fast flag once any connected network is fast; for example,
                    // mobile plus Wi-Fi connected gives 2.
                    isFastInternet = isFastInternet || isFastInternet(networkInfo.getType());
                }
            }
        }

        if (isConnected) {
            if (isFastInternet) {
                return 2;
            }

            return 1;
        }

        return 0;
    }

    /**
     * Only Wi-Fi and Ethernet count as fast; mobile and every other type return false.
     */
    private static boolean isFastInternet(int type) {
        switch (type) {
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_ETHERNET:
                return true;

            default:
                return false;

        }
    }

    @Override
    public String getCarrier() {
        MRGSLog.function();
        if (_carrier == null) {
            try {
                TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
                // The SIM operator name is cached after the first call, so a SIM change later in
                // the same process is not seen.
                _carrier = telephonyManager.getSimOperatorName();
            } catch (Throwable th) {
                Log.e("MRGSDevice::getCarrier", "Throwable " + th.getMessage(), th);
            }

            // A failure or a null name is cached as an empty string, so the lookup is not retried.
            if (_carrier == null) {
                _carrier = "";
            }
        }
        return _carrier;
    }

    /*
     * Time zone of device
     */
    @Override
    public String getTimeZone() {
        MRGSLog.function();
        TimeZone timeZone = TimeZone.getDefault();
        Date date = new Date();
        // The offset for the current instant is used, so daylight saving time is applied;
        // milliseconds become whole minutes.
        int currentOffset = (int) (timeZone.getOffset(date.getTime()) / 1000 / 60);
        int hours = Math.abs(currentOffset / 60);
        // Division and remainder truncate toward zero, so abs is needed for negative zones; for
        // example, −210 minutes gives hours 3 and minutes 30, formatted "-0330", while +330 gives
        // "+0530".
        int minutes = Math.abs(currentOffset % 60);

        return String.format(Locale.ENGLISH, "%s%02d%02d", (currentOffset >= 0 ? "+" : "-"), hours, minutes);
    }

    /*
     * Device local
     */
    @Override
    public String getLanguage() {
        MRGSLog.function();
        return Locale.getDefault().getLanguage();
    }

    @Override
    public String getCountry() {
        MRGSLog.function();
        String country = "";
        try {
            //try find country in Sim info
            TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                // The network country is tried first, then the SIM country, then the default
                // locale, each step only when the one before gave nothing.
                country = telephonyManager.getNetworkCountryIso();
                if (country == null || country.length() < 1) {
                    country = telephonyManager.getSimCountryIso();
                }
            }
        } catch (Throwable th) {
            Log.e("MRGSDevice::getCountry", "Throwable " + th.getMessage(), th);
        }

        //try find country in Locale
        if (country == null || country.length() < 1) {
            Locale currentLocale = Locale.getDefault();
            if (currentLocale != null) {
                country = currentLocale.getCountry();
            }
        }

        if (country != null) {
            // Telephony returns lower-case ISO codes, so upper-casing makes all three sources
            // match the locale's form.
            country = country.toUpperCase();
        }

        // The result is never null; an empty string means no source knew the country.
        return country != null ? country : "";
    }

    @Override
    public void getGeoIpInfo(BiConsumer callback) {
        MRGSLog.function();
        // A null callback is rejected here before any fetch starts.
        Preconditions.checkNotNull(callback, "callback cannot be null");
        GeoIpInfoFetcher.getDefault().fetchGeoIpInfo(callback);
    }

    /*
     * Memory
     */
    @Override
    public String getHwMemoryUse() {
        MRGSLog.function();
        // Computed once and then reused until updateHwMemoryUse clears the cache; without a
        // context or activity manager it caches "0".
        if (_memoryUse == null) {

            Context context = getContext();
            ActivityManager activityManager = null;

            if (context != null) {
                activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            }

            if (activityManager == null) {
                _memoryUse = "0";
            } else {

                Debug.MemoryInfo[] memoryInfoList = activityManager.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});

                int totalPss = 0;

                if (memoryInfoList != null) {
                    for (Debug.MemoryInfo memoryInfo : memoryInfoList) {
                        // Total PSS is reported in kilobytes and divided down to megabytes; for
                        // example, 153600 kB gives 150. Only the current process ID is queried, so
                        // the list holds one entry.
                        totalPss = memoryInfo.getTotalPss() / 1024;
                    }
                }

                _memoryUse = "" + totalPss;
            }
        }

        // no synchronised, but it's not critical.
        return  _memoryUse;
    }

    public void updateHwMemoryUse() {
        // Clearing first means a reader that calls getHwMemoryUse before the background task
        // finishes computes the value itself instead of seeing the old one.
        _memoryUse = null;
        MRGSThreadUtil.invokeInBackground(this::getHwMemoryUse);

    }

    @Override
    public String getHwMemoryMax() {
        MRGSLog.function();
        // The first call only starts the background read and returns null; later calls get the
        // cached total once the read has finished.
        if (_memoryMax == null && !_memoryMaxRunning) {
            _memoryMaxRunning = true;
            ThreadUtils.invokeInBackground(new Runnable() {
                @Override
                public void run() {
                    RandomAccessFile reader = null;
                    long total = 0;
                    long free = 0;
                    try {
                        reader = new RandomAccessFile("/proc/meminfo", "r");
                        long[] sample = new long[4];
                        // Each of the first four meminfo lines is read as "Name: value kB",
                        // keeping the number after the colon with the unit removed.
                        for (int i = 0; i < 4; i++) {
                            String line = reader.readLine();

                            String[] parts = line.split(":");
                            sample[i] = Long.parseLong(parts[1].replace("kB", "").trim());
                        }

                        // Values are in kilobytes and divided to megabytes; for example, a first
                        // line of 4000000 kB gives a total of 3906.
                        total = sample[0] / 1024;
                        free = (sample[1] + sample[2] + sample[3]) / 1024;

                        MRGSLog.d("total " + total + " free " + free
                                + " rate " + (int) (((float) (total - free)) / (float) total * 100f));
                    } catch (Exception ex) {
                        Log.e("MRGService", ex.getMessage(), ex);
                    } finally {
                        try {
                            if (reader != null) {
                                reader.close();
                            }
                        } catch (IOException ex) {
                            Log.e("MRGService", ex.getMessage(), ex);
                        }

                        // Set in finally, so a failed read caches "0" instead of leaving the field
                        // null, and the running flag is always cleared.
                        _memoryMax = total + "";
                        _memoryMaxRunning = false;
                    }
                }
            });
        }
        return _memoryMax;
    }

    @Override
    public String getAdvertisingId() {
        MRGSLog.function();
        // Returns whatever the wrapper client already holds, without fetching.
        return AdvertisingIdClientWrapper.getClient().getId();
    }

    @Override
    public boolean isAdvertisingIdSet() {
        MRGSLog.function();
        return AdvertisingIdClientWrapper.getClient().hasId();
    }

    /**
     * Caches the Google advertising ID across calls; the flag is set only when the fetched ID is
     * non-null, so a null result causes a fresh fetch next time.
     */
    private volatile String googleAdvertisingId = null;
    private volatile boolean hasGoogleAdvertisingId = false;

    @Override
    public void retrieveGoogleAdvertisingId(AdvertisingIdCallback callback) {
        MRGSLog.function();
        // Whether cached or fetched, the callback is always posted to the UI thread.
        if (hasGoogleAdvertisingId) {
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(googleAdvertisingId);
                }
            });
        } else {
            ThreadUtils.invokeInBackground(new Runnable() {
                @Override
                public void run() {

                    try {
                        IdClient client = GoogleAdvertisingIdClient.getClient();
                        // The fetch runs on a background thread because getInfo may block.
                        googleAdvertisingId = client.getInfo(getContext()).getId();
                        hasGoogleAdvertisingId = googleAdvertisingId != null;
                        MRGSThreadUtil.invokeInUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(googleAdvertisingId);
                            }
                        });
                    } catch (NoClassDefFoundError er) {
                        Log.v("MRGSDevice", "retrieveGoogleAdvertisingId failed, Google Play Services not found! Could not retrieve Advertising ID: " + er.getMessage());
                        MRGSThreadUtil.invokeInUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure(new ClassNotFoundException(er.getMessage(), er.getCause()));
                            }
                        });
                    } catch (Exception ex) {
                        Log.v("MRGSDevice", "retrieveGoogleAdvertisingId, fail to retrieve Advertising ID: " + ex.getMessage());
                        MRGSThreadUtil.invokeInUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure(ex);
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void getAdvertisingId(final Context context, final AdvertisingIdCallback callback) {
        MRGSLog.function();

        final IdClient client = AdvertisingIdClientWrapper.getClient();
        final String id = client.getId();

        // A non-empty ID already held by the wrapper client is returned without a background
        // fetch.
        if (MRGSStringUtils.isNotEmpty(id)) {
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(id);
                }
            });

        } else {

            ThreadUtils.invokeInBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        String advertisingId = client.getInfo(context).getId();
                        // A null or empty fetched ID is turned into an empty string, so onSuccess
                        // never receives null on this path.
                        if (!MRGSStringUtils.isNotEmpty(advertisingId)) {
                            advertisingId = "";
                        }

                        final String id = advertisingId;
                        MRGSThreadUtil.invokeInUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(id);
                            }
                        });
                    } catch (NoClassDefFoundError e) {
                        Log.v("MRGSDevice", "#getAdvertisingId failed, cause: " + e.getMessage());
                        MRGSThreadUtil.invokeInUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure(new ClassNotFoundException(e.getMessage(), e.getCause()));
                            }
                        });
                    } catch (Exception ex) {
                        Log.v("MRGSDevice", "#getAdvertisingId, fail to retrieve advertising ID: " + ex.getMessage());
                        MRGSThreadUtil.invokeInUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure(ex);
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void getVendorId(final Context context, final OnVendorIdCallback callback) {
        MRGSLog.function();

        final IdClient client = VendorIdClientWrapper.getClient();
        final String vendorId = client.getId();

        // Same pattern as getAdvertisingId, but a fetched vendor ID is passed on as is, including
        // null or empty.
        if (MRGSStringUtils.isNotEmpty(vendorId)) {
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(vendorId);
                }
            });

        } else {
            ThreadUtils.invokeInBackground(new Runnable() {
                @Override
                public void run() {
                    try {

                        final String id = client.getInfo(context).getId();
                        MRGSThreadUtil.invokeInUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(id);
                            }
                        });

                    } catch (NoClassDefFoundError e) {
                        Log.v("MRGSDevice", "getVendorId failed, cause: " + e.getMessage());
                        MRGSThreadUtil.invokeInUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure(new ClassNotFoundException(e.getMessage(), e.getCause()));
                            }
                        });

                    } catch (Exception ex) {
                        Log.v("MRGSDevice", "getVendorId, fail to retrieve vendor ID: " + ex.getMessage());
                        MRGSThreadUtil.invokeInUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure(ex);
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public boolean hasVendorId() {
        MRGSLog.function();
        return VendorIdClientWrapper.getClient().hasId();
    }

    /*
     * Root detection
     */
    @Override
    public boolean isRooted() {
        MRGSLog.function();

        // check cache
        if (isRooted == null) {

            isRooted = false;
            ThreadUtils.invokeInBackground(new Runnable() {
                @Override
                public void run() {
                    File file = new File("/system/app/Superuser.apk");
                    if (file.exists()) {
                        // Each positive check writes true to the volatile field; the next isRooted
                        // call sees it.
                        isRooted = true;
                        return;
                    }

                    // The su search over PATH directories and the fixed list both run only when
                    // PATH is set.
                    String value = System.getenv("PATH");
                    if (value != null) {
                        String[] tokens = value.split(":");

                        if (isSuExists(tokens)) {
                            isRooted = true;
                            return;
                        }

                        String[] rootPaths = new String[]{
                                "/sbin/",
                                "/system/bin/",
                                "/system/xbin/",
                                "/data/local/xbin/",
                                "/data/local/bin/",
                                "/system/sd/xbin/",
                                "/system/bin/failsafe/",
                                "/data/local/"
                        };

                        if (isSuExists(rootPaths)) {
                            isRooted = true;
                        }
                    }
                }
            });
        }

        return isRooted;
    }

    @Override
    public void isRootedAsync(final Consumer consumer) {
        MRGSLog.function();
        // Any cached value is used as is, including the provisional false set by isRooted while
        // its own check is still running.
        if (isRooted != null) {
            consumer.accept(isRooted);
        } else {
            ThreadUtils.invokeInBackground(new Runnable() {
                @Override
                public void run() {
                    // Locking on the instance and checking again ensures that concurrent async
                    // calls run hasRoot only once and all see the same result.
                    synchronized(DeviceImpl.this) {
                        if (isRooted == null) {
                            isRooted = hasRoot();
                            consumer.accept(isRooted);
                        } else {
                            consumer.accept(isRooted);
                        }
                    }
                }
            });
        }
    }

    /**
     * Reports root when Superuser.apk exists or an su binary is found in any PATH directory or in
     * the fixed list of common directories.
     */
    private boolean hasRoot() {
        File file = new File("/system/app/Superuser.apk");
        if (file.exists()) {
            return true;
        }

        String value = System.getenv("PATH");
        if (value != null) {
            String[] tokens = value.split(":");

            if (isSuExists(tokens)) {
                return true;
            }

            String[] rootPaths = new String[]{
                    "/sbin/",
                    "/system/bin/",
                    "/system/xbin/",
                    "/data/local/xbin/",
                    "/data/local/bin/",
                    "/system/sd/xbin/",
                    "/system/bin/failsafe/",
                    "/data/local/"
            };

            if (isSuExists(rootPaths)) {
                return true;
            }
        }

        return false;
    }

    private static boolean isSuExists(String[] tokens) {
        for (String token : tokens) {
            StringBuilder builder = new StringBuilder();
            builder.append(token);
            // Adds a separator only when missing; for example, "/system/bin" and "/system/bin/"
            // both become "/system/bin/su".
            if (!token.endsWith("/")) {
                builder.append("/");
            }

            builder.append("su");
            File file = new File(builder.toString());
            if (file.exists()) {
                return true;
            }
        }

        return false;
    }

    private Context getContext() {
        return MRGService.getAppContext();
    }

    /*
     * Intent to Android Application Screen
     */
    @Override
    public void openApplicationDetailsSettings(Context context) {
        MRGSLog.function();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The new-task flag lets this start from an application context as well as from an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The package URI opens the details page of the app that owns the given context.
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        context.startActivity(intent);
    }
}
