/*
 * Exposes the Google Play services advertising ID through the IdClient interface, using one lazily
 * created instance for the whole process. isAvailable checks whether the identifier class is on
 * the classpath and whether Play services reports SUCCESS, and caches the answer. getInfo fetches
 * the ID and the limit-ad-tracking flag once and stores them in an immutable GoogleInfo. getId and
 * hasId only read that cached value. Both lazy initializations lock the same instance monitor, so
 * a slow first getInfo also holds up a first isAvailable call.
 */
package games.my.mrgs.internal.identifier.advertising;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.MRGSReflection;
import games.my.mrgs.internal.identifier.IdClient;
import lombok.SneakyThrows;

public final class GoogleAdvertisingIdClient implements IdClient {

    /**
     * Volatile, so the double-checked read in getClient sees a fully constructed instance when
     * another thread published it.
     */
    private static volatile IdClient instance = null;

    GoogleAdvertisingIdClient() {
    }

    @NonNull
    public static IdClient getClient() {
        if (instance == null) {
            synchronized (GoogleAdvertisingIdClient.class) {
                if (instance == null) {
                    instance = new GoogleAdvertisingIdClient();
                }
            }
        }
        return instance;
    }

    private volatile Info info = null;
    /**
     * Boxed so that null means not yet checked. Once it is set to true or false, it is never
     * recomputed for the life of the process.
     */
    private volatile Boolean isAvailable = null;

    @Override
    public boolean isAvailable(@NonNull Context context) {
        if (isAvailable == null) {
            synchronized (GoogleAdvertisingIdClient.this) {
                if (isAvailable == null) {
                    boolean available = false;
                    try {
                        // The class check runs first, so the Play services call is skipped when
                        // the ads identifier library is absent. Any Throwable, including a linkage
                        // error, counts as unavailable.
                        available = MRGSReflection.isClassExists("com.google.android.gms.ads.identifier.AdvertisingIdClient");
                        available = available && GoogleApiAvailability
                                .getInstance()
                                .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
                    } catch (Throwable e) {
                        MRGSLog.warning("GAID is not available: cause: " + e);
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
        // Reads only the cached info and never triggers a fetch, so it returns null until getInfo
        // has returned once.
        return info != null ? info.getId() : null;
    }

    @Override
    public boolean hasId() {
        return info != null && info.getId() != null;
    }

    @SneakyThrows
    @Nullable
    @Override
    public Info getInfo(@NonNull final Context context) {
        MRGSLog.function();
        if (info == null) {
            synchronized (GoogleAdvertisingIdClient.this) {
                if (info == null) {
                    info = new GoogleInfo(AdvertisingIdClient.getAdvertisingIdInfo(context));
                }
            }
        }
        return info;
    }

    /**
     * Snapshot taken at fetch time. Since the cached instance is never replaced, later changes to
     * the ID or flag are not picked up.
     */
    private static final class GoogleInfo implements Info {

        @Nullable
        private final String advertisingId;
        private final boolean isLimitAdTrackingEnabled;

        private GoogleInfo(AdvertisingIdClient.Info info) {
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
            return "GoogleAdvertising.Info{" +
                    "advertisingId='" + advertisingId + '\'' +
                    ", isLimitAdTrackingEnabled=" + isLimitAdTrackingEnabled +
                    '}';
        }
    }
}
