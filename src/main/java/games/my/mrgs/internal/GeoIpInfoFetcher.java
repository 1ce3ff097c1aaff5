/*
 * Fetches geo-IP data from the configured GEO host and fans the result out to every caller waiting
 * at that time. Callers register a BiConsumer. The first one while no fetch runs starts a
 * background task, and later ones join the queue under the callbacks lock. The task tries the
 * request up to four times with growing delays and stores a success in a volatile cache, so later
 * calls answer at once. It then empties the queue under the lock and calls each listener on the
 * main thread. A failed fetch leaves the cache null, so the next call starts over.
 */
package games.my.mrgs.internal;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSGeoIpInfo;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.api.HostProvider;
import games.my.mrgs.internal.api.NoSslTrustingFactory;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

final class GeoIpInfoFetcher {

    private static final GeoIpInfoFetcher DEFAULT = new GeoIpInfoFetcher();
    private static final String TAG = GeoIpInfoFetcher.class.getSimpleName();
    private static final long RETRY_DELAY = TimeUnit.SECONDS.toMillis(3);


    /**
     * Written only by the background task; read without the lock by the public fetch method's fast
     * path.
     */
    @Nullable
    private volatile GeoIpInfo geoIpInfo = null;
    private final List<BiConsumer<MRGSGeoIpInfo, MRGSError>> callbacks = new ArrayList<>();

    /**
     * Read and written under the callbacks lock; it keeps a second background task from starting
     * while one runs.
     */
    private volatile boolean isRunning = false;


    @NonNull
    public static GeoIpInfoFetcher getDefault() {
        return DEFAULT;
    }

    private GeoIpInfoFetcher() {
    }

    // Callbacks are invoked on the main thread.
    public void fetchGeoIpInfo(@NonNull BiConsumer<MRGSGeoIpInfo, MRGSError> callback) {
        MRGSLog.function();

        // Once a result is cached, no lock or network is needed.
        if (geoIpInfo != null) {
            MRGSThreadUtil.runOnUiThread(() -> callback.accept(geoIpInfo, null));
        } else {
            synchronized (callbacks) {
                callbacks.add(callback);
                if (!isRunning) {
                    isRunning = true;
                    // Called while holding the lock, but it only schedules the work, so the lock
                    // is held briefly.
                    fetchCountryInternal();
                }
            }
        }
    }

    private void fetchCountryInternal() {
        ThreadUtils.invokeInBackground(() -> {
            final Pair<GeoIpInfo, MRGSError> pair = fetchGeoIpInfo(RETRY_DELAY, 0);
            // Set before the lock block, so a caller arriving after the queue is drained sees the
            // cached value instead of starting another fetch.
            geoIpInfo = pair.first;

            List<BiConsumer<MRGSGeoIpInfo, MRGSError>> copyOfCallbacks;
            synchronized (callbacks) {
                // Copied and cleared in one locked step, so a callback added meanwhile is either
                // in this batch or starts a fresh fetch, never lost.
                copyOfCallbacks = new ArrayList<>(callbacks);
                callbacks.clear();
                isRunning = false;
            }

            // Listeners get a copy, not the cached instance.
            notifyCallbacks(geoIpInfo != null ? geoIpInfo.copy() : null, pair.second, copyOfCallbacks);
        });
    }

    private Pair<GeoIpInfo, MRGSError> fetchGeoIpInfo(long retryDelay, int attempt) {
        // Without network the call fails at once with -109 and is not retried.
        if (!DeviceUtils.isNetworkAvailable()) {
            MRGSLog.d(TAG + " Couldn't fetch GeoIpInfo cause: network connection unavailable.");
            return new Pair<>(null, new MRGSError(-109, "No internet connection."));
        }

        GeoIpInfo ipInfo = null;
        try {
            // The delay grows with the attempt: 0, 3, 6 and 9 seconds for attempts 0 to 3, so a
            // fully failing fetch sleeps 18 seconds in total on top of the request timeouts.
            Thread.sleep(attempt * retryDelay);

            MRGSRestClient client = createRestClient();
            client.setConnectionTimeout(5_000);
            client.setSocketTimeout(5_000);

            client.Execute(MRGSRestClient.RequestMethod.GET);

            if (client.getResponseCode() == 200) {
                final String result = client.getResponse();

                // An empty 200 body returns -111 directly from inside the try, so it is not
                // retried.
                if (MRGSStringUtils.isEmpty(result)) {
                    MRGSLog.d(TAG + " Couldn't fetch GeoIpInfo cause: The response is empty.");
                    return new Pair<>(null, new MRGSError(-111, "Response is empty."));
                }

                MRGSLog.d(TAG + " fetching GeoIpInfo result: " + result);
                ipInfo = new GeoIpInfo(result);
            } else {
                int responseCode = client.getResponseCode();
                String errorMessage = client.getErrorMessage();

                // Non-200 codes are turned into an exception so they reach the retry path below.
                throw new IOException("status code: " + responseCode + " reason phrase: " + errorMessage);
            }
        } catch (Throwable th) {
            MRGSLog.error(TAG + " Couldn't fetch GeoIpInfo cause: " + th.getMessage(), th);
            // Attempts 0, 1 and 2 recurse; the failure on attempt 3 returns -111 with that
            // exception's message.
            if (attempt < 3) {
                MRGSLog.d(TAG + " retry fetch GeoIpInfo.");
                return fetchGeoIpInfo(retryDelay, attempt + 1);
            }
            return new Pair<>(null, new MRGSError(-111, th.getMessage()));
        }

        return new Pair<>(ipInfo, null);
    }

    private static MRGSRestClient createRestClient() {
        final MRGServiceImpl serviceImpl = (MRGServiceImpl) MRGService.getInstance();
        //noinspection ConstantConditions
        final NoSslTrustingFactory socketFactory = NoSslTrustingFactory.provide();
        final HostProvider provider = HostProvider.getInstance();
        return new MRGSRestClient(serviceImpl.getHost().getGEO(), socketFactory, provider);
    }

    private void notifyCallbacks(@Nullable final MRGSGeoIpInfo geoIpInfo,
                                 @Nullable final MRGSError mrgsError,
                                 @NonNull final List<BiConsumer<MRGSGeoIpInfo, MRGSError>> callbacks) {
        // A single posted runnable calls every listener in queue order.
        MRGSThreadUtil.runOnUiThread(() -> {
            for (BiConsumer<MRGSGeoIpInfo, MRGSError> runListener : callbacks) {
                runListener.accept(geoIpInfo, mrgsError);
            }
        });
    }
}
