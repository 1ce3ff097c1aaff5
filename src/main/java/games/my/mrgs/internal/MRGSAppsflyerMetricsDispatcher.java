/*
 * Static entry points for metric and ad revenue events; each one only calls getAppsflyerProvider,
 * which asks the MRGServiceImpl instance for its provider and then returns null.
 */
package games.my.mrgs.internal;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGService;
import games.my.mrgs.internal.appsflyer.AppsFlyerProvider;

import java.util.Map;

public abstract class MRGSAppsflyerMetricsDispatcher {

    // No AppsFlyer provider is available here, so events are not dispatched.
    @Nullable
    private static AppsFlyerProvider getAppsflyerProvider() {
        // The cast requires MRGService.getInstance to return an MRGServiceImpl; any other type
        // throws ClassCastException here.
        final MRGServiceImpl instance = (MRGServiceImpl) MRGService.getInstance();

        instance.getAppsFlyerProvider();
        return null;
    }

    public static void dispatchMetricEvent(int pointId, int pointx, int pointy, int pointnum) {
        getAppsflyerProvider();
    }

    public static void dispatchMetricEvent(String identifier, int pointx, int pointy, int pointnum) {
        getAppsflyerProvider();
    }

    public static void dispatchAdRevenue(String mediationNetwork, String monetizationNetwork,
                                         String eventName, double eventRevenueUSD,
                                         Map eventParameters) {
        getAppsflyerProvider();
    }

}
