package games.my.mrgs;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.MRGSAppsflyerMetricsDispatcher;
import games.my.mrgs.internal.MRGSMobTrackingDispatcher;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.CoreDiagnostic;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.metrics.MetricEvent;
import games.my.mrgs.metrics.MetricsCenter;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.util.Locale;

/**
 * Sends app metrics and purchases to a built-in MRGService solution.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public final class MRGSMetrics {

    /** Code for APP_RUN metric with OBJECT_ID = 1 (application register)*/
    public static final int APP_RUN_REG_OBJECT = 1;

    /** Code for APP_RUN metric with OBJECT_ID = 2 (application state start resumed)*/
    public static final int APP_RUN_RESUME_OBJECT = 2;

    /** Code for APP_RUN metric with OBJECT_ID = 3 (application state start clean)*/
    public static final int APP_RUN_CLEAN_START_OBJECT = 3;

    /** Common code to represent 'Notification show' event**/
    public static final int NOTIFICATION_SHOW = -6;

    /** Common code to represent 'Notification click' event**/
    public static final int NOTIFICATION_CLICK = -7;

    /**
     * Common code to represent 'Application run' event
     *
     * If you would like to separate app start event types you need
     * to use APP_RUN_REG_OBJECT, APP_RUN_RESUME_OBJECT, APP_RUN_CLEAN_START_OBJECT object IDs.
     */
    public static final int APP_RUN = -1;

    /**
     * Adds a single metric without level and value.
     *
     * @param metricCode - metric code
     */
    public static void addMetric(int metricCode) {
        // Defaults are value 1, level 0, object id 0.
        addMetric(metricCode, 1, 0, 0);
    }

    /**
     * Adds a single metric without level and value (used for extra application metrics)
     *
     * @param eventName - metric code
     */
    public static void addMetric(String eventName) {
        addMetric(eventName, 1, 0, 0);
    }

    /** Adds a single metric without level but with value.
     *
     * @param metricCode - metric code
     * @param value - metric value
     */
    public static void addMetric(int metricCode, int value) {
        addMetric(metricCode, value, 0, 0);
    }

    /**
     * Adds a single metric without level but with value.
     *
     * @param eventName - metric code
     * @param value - metric value
     */
    public static void addMetric(String eventName, int value) {
        addMetric(eventName, value, 0, 0);
    }

    /** Adds a single metric with value and level.
     *
     * @param metricCode - metric code
     * @param value - metric value
     * @param level - metric level
     */
    public static void addMetric(int metricCode, int value, int level) {
        addMetric(metricCode, value, level, 0);
    }

    /** Adds a single metric with value and level.
     *
     * @param eventName - metric code
     * @param value - metric value
     * @param level - metric level
     */
    public static void addMetric(String eventName, int value, int level) {
        addMetric(eventName, value, level, 0);
    }

    /**
     * Adds a single metric with a given value and level in background.
     *
     * @param metricCode - metric code
     * @param value - metric value
     * @param level - metric level
     * @param objectId - metric object id
     */
    public static void addMetric(int metricCode, int value, int level, int objectId) {
        String format = "addMetric(%d, %d, %d, %d)";
        // The int-code variant does all work on a background thread, so events arrive after this
        // method returns and exceptions there do not reach the caller.
        MRGSThreadUtil.invokeInBackground(() -> {
            MRGSLog.v("[METRICS] " + String.format(Locale.US, format, metricCode, value, level, objectId));
            final MetricEvent event = MetricEvent.newEvent(metricCode)
                    .setValue(value)
                    .setLevel(level)
                    .setObjectId(objectId)
                    .build();
            // The same event goes to the built-in metrics centre and then to both external
            // dispatchers, in that order.
            MetricsCenter.getInstance().addEvent(event);
            MRGSMobTrackingDispatcher.dispatchMetricEvent(metricCode, value, level, objectId);
            MRGSAppsflyerMetricsDispatcher.dispatchMetricEvent(metricCode, value, level, objectId);
        });
    }

    /**
     * Adds a single metric with a given value and level.
     *
     * @param eventName - metric code
     * @param value - metric value
     * @param level - metric level
     * @param objectId - metric object id
     */
    public static void addMetric(String eventName, int value, int level, int objectId) {
        // The string-name variant runs synchronously on the calling thread, unlike the int-code
        // variant.
        String format = "addMetric(%s, %d, %d, %d)";
        MRGSLog.v("[METRICS] " + String.format(Locale.US, format, eventName, value, level, objectId));

        final MetricEvent event = MetricEvent.newEvent(eventName)
                .setValue(value)
                .setLevel(level)
                .setObjectId(objectId)
                .build();
        MetricsCenter.getInstance().addEvent(event);
        MRGSMobTrackingDispatcher.dispatchMetricEvent(eventName, value, level, objectId);
        MRGSAppsflyerMetricsDispatcher.dispatchMetricEvent(eventName, value, level, objectId);
    }

    /**
     * Adds user purchase to the send buffer.
     *
     * @param purchaseEvent - purchase to send, created by {@link MRGSPurchaseEvent}
     */
    public static void addPurchase(@NonNull MRGSPurchaseEvent purchaseEvent) {
        MRGSLog.function();
        try {
            // Google purchases are also forwarded to the mobile tracking dispatcher, in addition
            // to the common path below.
            if (purchaseEvent instanceof MRGSPurchaseEvent.GooglePurchaseEvent) {
                MRGSPurchaseEvent.GooglePurchaseEvent googlePurchase =
                        (MRGSPurchaseEvent.GooglePurchaseEvent) purchaseEvent;
                MRGSMobTrackingDispatcher
                        .dispatchPurchase(googlePurchase.skuDetails,
                                googlePurchase.purchaseData,
                                googlePurchase.dataSignature);
            }

            // Custom purchases go only to the metrics centre; their toRequest always throws, so
            // they must never reach the sending buffer.
            if (purchaseEvent instanceof MRGSPurchaseEvent.CustomPurchaseEvent) {
                MRGSPurchaseEvent.CustomPurchaseEvent customPurchase =
                        (MRGSPurchaseEvent.CustomPurchaseEvent) purchaseEvent;
                MetricsCenter.getInstance()
                        .addPurchaseEvent(customPurchase.getRevenue(),
                                customPurchase.getPaymentPlatform());
            } else {
                // toRequest may throw IllegalArgumentException on empty inputs; the catch below
                // logs it and the purchase is dropped.
                MRGSTransferManager.addToSendingBuffer(purchaseEvent.toRequest());
            }

            @SuppressWarnings("ConstantConditions") final CoreDiagnostic coreDiagnostic
                    = MRGSIntegrationCheck.getDiagnosticInfo(CoreDiagnostic.class);
            // Counted only after the purchase was queued; any earlier failure skips the diagnostic
            // count.
            coreDiagnostic.addPurchase();

        } catch (Throwable e) {
            // All failures, including bad purchase data, are swallowed and only logged.
            MRGSLog.error("MRGSMetrics.addPurchase(), exception: " + e);
        }
    }
}
