/*
 * Declares the device-information API as an abstract class with one lazily created process-wide
 * instance, a DeviceImpl, reached through getInstance. Plain getters return their values directly.
 * Lookups that take a callback, such as the open UDID, advertising and vendor ids, the Google
 * account, GeoIP and the rooted check, hand their results to the nested callback interfaces or to
 * the optional consumers.
 */
package games.my.mrgs;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.internal.DeviceImpl;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

/**
 * Device information: ids, screen, memory, network, locale and GeoIP.
 */
public abstract class MRGSDevice {

    /**
     * volatile so that the double-checked creation in getInstance hands other threads a fully
     * built object.
     */
    private static volatile MRGSDevice instance;

    public static MRGSDevice getInstance() {
        // The first check, taken without the lock, skips locking once the instance exists; the
        // second check inside the lock stops two threads that both passed the first from each
        // creating one.
        if (instance == null) {
            synchronized (MRGSDevice.class) {
                if (instance == null) {
                    instance = new DeviceImpl();
                }
            }
        }
        return instance;
    }

    /**
     * Receives the whole device description as one MRGSMap, from getSendDictionary.
     */
    public interface Callback {
        void callback(MRGSMap deviceInfo);
    }

    public interface CallbackOpenUDID {
        void result(String openUDID);
    }

    public interface MRGSGoogleAccountListener {
        void onGoogleAccountReceived(String accountName);
    }

    /**
     * The advertising id lookups report through onSuccess with the id or onFailure with the
     * exception.
     */
    public interface AdvertisingIdCallback {
        void onSuccess(String advertisingId);

        void onFailure(Exception exception);
    }

    public interface OnVendorIdCallback {
        void onSuccess(String vendorId);

        void onFailure(Exception exception);
    }

    public abstract void getSendDictionary(Callback callback);

    public abstract int getStatusBarHeight();

    public abstract int getApplicationWidth();

    public abstract int getApplicationHeight();

    public abstract int getScreenWidth();

    public abstract int getScreenHeight();

    public abstract float getScreenDpiX();

    public abstract float getScreenDpiY();

    public abstract float getScreenScaleDensity();

    public abstract String getName();

    public abstract String getModel();

    public abstract String getPlatform();

    public abstract String getSystemName();

    public abstract String getSystemVersion();

    public abstract void getOpenUDID(CallbackOpenUDID callback);

    public abstract String getMacAddressWiFiMD5();

    public abstract String getMacAddressWiFi();

    public abstract String getBuildSerial();

    public abstract void getGoogleAccountAsync(Activity activity, MRGSGoogleAccountListener listener);

    public abstract String getAndroidId();

    public abstract int getReachability();

    public abstract String getCarrier();

    public abstract String getTimeZone();

    public abstract String getLanguage();

    public abstract String getCountry();

    public abstract void getGeoIpInfo(BiConsumer<MRGSGeoIpInfo, MRGSError> callback);

    public abstract String getHwMemoryUse();

    public abstract String getHwMemoryMax();

    public abstract String getAdvertisingId();

    public abstract boolean isAdvertisingIdSet();

    public abstract void retrieveGoogleAdvertisingId(AdvertisingIdCallback callback);

    public abstract void getAdvertisingId(Context context, AdvertisingIdCallback callback);

    public abstract void getVendorId(Context context, OnVendorIdCallback callback);

    public abstract boolean hasVendorId();

    public abstract boolean isRooted();

    public abstract void isRootedAsync(Consumer<Boolean> consumer);

    public abstract void openApplicationDetailsSettings(Context context);
}
