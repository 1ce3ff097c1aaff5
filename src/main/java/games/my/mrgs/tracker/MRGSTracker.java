/*
 * Each static entry point forwards to Tracker.getInstance(), and the private constructor prevents
 * instances. The class keeps no state of its own, so any ordering, validation or merging with
 * default parameters happens in Tracker.
 */
package games.my.mrgs.tracker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

/**
 * The tracker's public calls: events, ad revenue, user profiles and default event parameters.
 */
public final class MRGSTracker {

    private MRGSTracker() {
    }

    public static void trackEvent(@NonNull String eventName, @Nullable Map<String, Object> params) {
        Tracker.getInstance().trackEvent(eventName, params);
    }

    public static void trackEvent(@NonNull MRGSTrackerEvent event) {
        Tracker.getInstance().trackEvent(event);
    }

    public static void trackUserProfile(@NonNull MRGSTrackerUserProfile profile) {
        Tracker.getInstance().trackUserProfile(profile);
    }

    public static void trackAdRevenue(@NonNull String monetizationNetwork, @NonNull String mediationNetwork, double revenue, @NonNull String currency) {
        // The short form passes null params.
        trackAdRevenue(monetizationNetwork, mediationNetwork, revenue, currency, null);
    }

    public static void trackAdRevenue(@NonNull String monetizationNetwork, @NonNull String mediationNetwork, double revenue, @NonNull String currency, @Nullable Map<String, Object> params) {
        // Tracker's method takes currency before revenue, so the two arguments swap places between
        // this signature and that call.
        Tracker.getInstance().trackAdRevenue(monetizationNetwork, mediationNetwork, currency, revenue, params);
    }

    public static void setDefaultEventParameters(@NonNull Map<String, Object> params) {
        Tracker.getInstance().setDefaultEventParameters(params);
    }
}
