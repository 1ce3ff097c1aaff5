/*
 * Entry point for metric events and purchase reports. addEvent hands each event to a single
 * background thread, which enriches it, stores it and then checks whether the queue should be
 * sent. flush drains storage and passes the batch through device-id enrichment to the service
 * API's metrics call. Purchase methods skip the queue and call the service API directly once the
 * device id is known, and lastSentTime is shared between flushIfNeed and flush to space out sends.
 */
package games.my.mrgs.metrics;

import android.content.Context;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSRevenue;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.internal.api.MRGServiceApi;
import games.my.mrgs.internal.payautotracker.InAppHistoryPurchase;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.utils.optional.Consumer;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class MetricsCenter {
    private volatile static MetricsCenter instance;

    /**
     * 300, five minutes in seconds, added to lastSentTime and compared against MRGS.timeUnix()
     * readings.
     */
    private static final int MAX_TIME_TO_SENDING = (int) TimeUnit.MINUTES.toSeconds(5);
    /**
     * Starts at 0, so the first flushIfNeed after startup flushes at once.
     */
    private volatile long lastSentTime = 0;

    /**
     * One worker thread keeps events stored in the order addEvent was called.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    private final MetricEventStorage storage;

    public static MetricsCenter getInstance() {
        if (instance == null) {
            synchronized (MetricsCenter.class) {
                if (instance == null) {
                    instance = new MetricsCenter(MRGService.getAppContext());
                }
            }
        }
        return instance;
    }

    MetricsCenter(Context context) {
        storage = new MetricEventStorage(context);
    }

    public void addPurchaseEvent(MRGSRevenue revenue, String paymentPlatform) {
        MRGServiceApi api = TransferManager.serviceApi();
        // Checked before any lookups, so a call before initialization fails at once with
        // IllegalStateException.
        if (api == null) {
            throw new IllegalStateException("MRGService wasn't initialized");
        }

        // User, country and identifiers are captured now on the calling thread; only the device id
        // waits for its callback. A missing user id is sent as an empty string.
        final String user = (String) MRGSUsers.getInstance().getCurrentUserIdOptional()
                .orElse("");
        final String country = MRGSDevice.getInstance().getCountry();
        final String idfa = DeviceUtils.getAdvertisingId();
        final String idfv = DeviceUtils.getVendorId();
        final String appsFlyerID = ((MRGServiceImpl) MRGService.getInstance()).getAppsFlyerId();

        MRGSDevice.getInstance().getOpenUDID(openUdid -> {
            api.customPurchaseEvent(revenue, user, openUdid, country, idfa, idfv, appsFlyerID, paymentPlatform);
        });
    }

    public void addHistoryPurchaseEvent(InAppHistoryPurchase purchase) {
        MRGServiceApi api = TransferManager.serviceApi();
        if (api == null) {
            throw new IllegalStateException("MRGService wasn't initialized");
        }

        final String user = (String) MRGSUsers.getInstance().getCurrentUserIdOptional()
                .orElse("");
        final String country = MRGSDevice.getInstance().getCountry();
        final String idfa = DeviceUtils.getAdvertisingId();
        final String idfv = DeviceUtils.getVendorId();
        final String appsFlyerID = ((MRGServiceImpl) MRGService.getInstance()).getAppsFlyerId();
        // Same capture-then-callback order as addPurchaseEvent, but reported through
        // historyPurchaseEvent with no payment platform.
        MRGSDevice.getInstance().getOpenUDID(openUdid -> {
            api.historyPurchaseEvent(purchase, user, openUdid, country, idfa, idfv, appsFlyerID);
        });
    }

    public void addEvent(MetricEvent event) {
        executor.execute(() -> {
            MetricEventEnrichment.enrichBefore(event, (Consumer<MetricEvent>) enrichedMetricEvent -> {
                storage.addEvent(enrichedMetricEvent);
                flushIfNeed();
            });
        });
    }

    public synchronized void flushIfNeed() {
        // Example: with lastSentTime 1000, a call at 1200 with 3 stored events does nothing, while
        // 5 stored events or a call at 1300 triggers flush.
        if (storage.getCount() >= 5 || MRGS.timeUnix() >= lastSentTime + MAX_TIME_TO_SENDING) {
            flush();
        }
    }

    public void flush() {
        // Returning here leaves events in storage and lastSentTime unchanged, so a later
        // flushIfNeed tries again.
        if (!MRGService.getInstance().isInitialized()) {
            return;
        }

        // Reset before reading, so even an empty queue restarts the five-minute window.
        lastSentTime = MRGS.timeUnix();
        final List list = storage.readAndClear();
        if (!list.isEmpty()) {
            // serviceApi() is evaluated here, when flush runs, not when the enriched batch is
            // delivered.
            MetricEventEnrichment.enrichAfter(list, (Consumer<List>) TransferManager.serviceApi()::metrics);
        }
    }
}
