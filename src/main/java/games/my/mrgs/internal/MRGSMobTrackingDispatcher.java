/*
 * Static entry points for passing metrics, purchases, user ids and broadcast results toward mob
 * tracking. Each goes through getMobTrackingBridge, which fetches the service's bridge and returns
 * null.
 */
package games.my.mrgs.internal;

import android.content.Context;
import android.content.Intent;

import games.my.mrgs.MRGService;

/**
 * Class is responsible for dispatch information to mobtracking module
 */
public abstract class MRGSMobTrackingDispatcher {

    /**
     * The cast requires MRGService.getInstance() to return an MRGServiceImpl; otherwise every
     * dispatch method throws ClassCastException.
     */
    public static MobTrackingBridge getMobTrackingBridge() {
        ((MRGServiceImpl) MRGService.getInstance()).getMobTrackingBridge();
        return null;
    }

    public static void dispatchMetricEvent(int metric, int value1, int value2, int value3) {
        getMobTrackingBridge();
    }

    public static void dispatchMetricEvent(String metric, int value1, int value2, int value3) {
        getMobTrackingBridge();
    }

    public static void dispatchPurchase(String productId, String currency, String price) {
        getMobTrackingBridge();
    }

    public static void dispatchUserId(String userId) {
        getMobTrackingBridge();
    }

    public static void dispatchBroadcastReceiverResult(Context context, Intent intent) {
        getMobTrackingBridge();
    }
}
