/*
 * Exposes the Huawei Mobile Services advertising ID as a process-wide, lazily created IdClient.
 * isAvailable checks once whether the HMS identifier class exists and whether HMS reports SUCCESS,
 * and remembers the answer. getInfo fetches the ID and limit-ad-tracking flag on its first
 * successful call and stores them in a HuaweiInfo. getId and hasId only read that stored value.
 * Availability and fetch share this instance's monitor, so each waits while the other is
 * initializing.
 */
package games.my.mrgs.internal.identifier.advertising;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import lombok.SneakyThrows;

import com.huawei.hms.ads.identifier.AdvertisingIdClient;
import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiAvailability;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.MRGSReflection;
import games.my.mrgs.internal.identifier.IdClient;

public final class HuaweiAdvertisingIdClient implements IdClient {

    /**
     * Volatile, so a thread that skips the lock in getClient still sees a completely built
     * instance.
     */
    private static volatile IdClient instance = null;

    HuaweiAdvertisingIdClient() {
    }

    @NonNull
    public static IdClient getClient() {
        if (instance == null) {
            synchronized (HuaweiAdvertisingIdClient.class) {
                if (instance == null) {
                    instance = new HuaweiAdvertisingIdClient();
                }
            }
        }
        return instance;
    }

    private volatile Info info = null;
    /**
     * Null means not yet checked. The first computed value, true or false, is returned on every
     * later call.
     */
    private volatile Boolean isAvailable = null;

    @Override
    public boolean isAvailable(@NonNull Context context) {
        if (isAvailable == null) {
            synchronized (HuaweiAdvertisingIdClient.this) {
                if (isAvailable == null) {
                    boolean available = false;
                    try {
                        // Checked before querying HMS, so a build without the identifier library
                        // reports false instead of failing. Any Throwable from either step is
                        // logged and treated as unavailable.
                        available = MRGSReflection.isClassExists("com.huawei.hms.ads.identifier.AdvertisingIdClient");
                        available = available && HuaweiApiAvailability
                                .getInstance()
                                .isHuaweiMobileServicesAvailable(context) == ConnectionResult.SUCCESS;
                    } catch (Throwable e) {
                        MRGSLog.warning("OAID is not available, cause: " + e);
                        available = false;
                    }
                    isAvailable = available;
                }
            }
        }
        return isAvailable;
    }

    @Nullable
    @Override
    public String getId() {
        // Never fetches. Returns null before a successful getInfo, or when the fetched ID itself
        // is null.
        return info != null ? info.getId() : null;
    }

    @Override
    public boolean hasId() {
        return info != null && info.getId() != null;
    }

    @SneakyThrows
    @Nullable
    @Override
    public Info getInfo(@NonNull Context context) {
        MRGSLog.function();
        if (info == null) {
            synchronized (HuaweiAdvertisingIdClient.this) {
                if (info == null) {
                    info = new HuaweiInfo(AdvertisingIdClient.getAdvertisingIdInfo(context));
                }
            }
        }
        return info;
    }

    /**
     * Values are copied out of the HMS info object once, at construction, and stay fixed
     * afterwards.
     */
    private static final class HuaweiInfo implements Info {

        @Nullable
        private final String advertisingId;
        private final boolean isLimitAdTrackingEnabled;

        private HuaweiInfo(AdvertisingIdClient.Info info) {
            this.advertisingId = info.getId();
            this.isLimitAdTrackingEnabled = info.isLimitAdTrackingEnabled();
        }

        @Nullable
        @Override
        public String getId() {
            return advertisingId;
        }

        @Override
        public boolean isLimitAdTrackingEnabled() {
            return isLimitAdTrackingEnabled;
        }

        @NonNull
        @Override
        public String toString() {
            return "HuaweiAdvertising.Info{" +
                    "advertisingId='" + advertisingId + '\'' +
                    ", isLimitAdTrackingEnabled=" + isLimitAdTrackingEnabled +
                    '}';
        }
    }
}
