/*
 * Collects analytics events, groups them by server endpoint and sends them in batches. Public
 * track methods validate input on the caller's thread, then build a JSON object in the background,
 * enrich it through EventEnrichment and pass it to recordEvent, which queues it under its endpoint
 * and checks flushIfNeed. A flush happens when one endpoint reaches 20 events or a minute has
 * passed, and it splits each endpoint's queue into size-limited chunks before handing them to the
 * service API. The events map and lastSentTime are guarded by the events lock, while
 * isFlushRunning stops a second flush from starting during one in progress.
 */
package games.my.mrgs.tracker;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSAppsflyerMetricsDispatcher;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public final class Tracker {
    private volatile static Tracker instance;

    /**
     * 60, one minute in seconds, added to lastSentTime and compared against MRGS.timeUnix()
     * readings.
     */
    private static final int MAX_TIME_TO_SENDING = (int) TimeUnit.MINUTES.toSeconds(1);

    /**
     * Maps each endpoint, as returned by TrackerUtils.fixEndpoint, to its pending JSON events;
     * lists are emptied after sending but their keys stay.
     */
    private final Map events = new HashMap();

    /**
     * Fixed event names with their own endpoints; getEndpoint sends any other name to
     * event/custom/, except mrgs_custom_endpoint.
     */
    private final Map endpointsMap = new HashMap();
    /**
     * Default parameters merged into every event sent through trackEvent(String, Map); guarded by
     * its own lock, separate from events.
     */
    private final Map extraParams = new HashMap();

    private final AtomicBoolean isFlushRunning = new AtomicBoolean(false);

    /**
     * Read and written only while holding the events lock; starting at 0 makes the first check
     * after startup flush.
     */
    private long lastSentTime = 0;

    public static Tracker getInstance() {
        if (instance == null) {
            synchronized (Tracker.class) {
                if (instance == null) {
                    instance = new Tracker();
                }
            }
        }
        return instance;
    }

    Tracker() {
        endpointsMap.put("mrgs_chat_message", "event/chat/add/");
        endpointsMap.put("mrgs_agreement_accepted", "event/agreementAcceptance/");
        endpointsMap.put("mrgs_iron_source_error", "event/ironsourceError/");
        endpointsMap.put("mrgs_recsys_event", "event/recsys/ingame/");
        endpointsMap.put("mrgs_ad_revenue_event", "event/adRevenue/");
        endpointsMap.put("mrgs_ad_loaded_revenue_event", "event/loadedAdRevenue/");

        endpointsMap.put("advertising_tracking_error", "event/stat/");
        endpointsMap.put("mrgs_sdk_self_diagnostic", "event/stat/");
        endpointsMap.put("mrgs_dma_start", "event/stat/");
        endpointsMap.put("notificationTrackingError", "event/stat/");
    }

    public void setDefaultEventParameters(Map defaultParams) {
        MRGSLog.function();
        MRGSLog.d("Setup default event parameters: " + defaultParams);
        synchronized (extraParams) {
            // Clearing first makes each call replace the whole default set instead of adding to
            // it.
            extraParams.clear();
            extraParams.putAll(defaultParams);
        }
    }

    public void trackEvent(final MRGSTrackerEvent event) {
        MRGSLog.vp("MRGSTracker trackEvent: " + event);
        if (event == null) {
            MRGSLog.d("MRGSTracker trackEvent, failed: event cannot be null");
            return;
        }
        if (MRGSStringUtils.isEmpty(event.endpoint)) {
            MRGSLog.d("MRGSTracker trackEvent, failed: event's endpoint cannot be null or empty");
            return;
        }

        // toJson runs on the background thread, so its JSONException is only logged there and the
        // event is dropped.
        ThreadUtils.invokeInBackground(() -> {
            try {
                final String eventEndpoint = event.endpoint;
                EventEnrichment.enrich(event.toJson(), (Consumer<JSONObject>) json -> {
                    recordEvent(eventEndpoint, json);
                });
            } catch (JSONException e) {
                MRGSLog.error("MRGSTracker trackEvent(MRGSTrackerEvent) failed, cause: " + e);
            }
        });
    }

    public void trackEvent(final String eventType, final Map eventParams) {
        MRGSLog.d("MRGSTracker trackEvent: " + eventType + ", with params: " + eventParams);
        Map paramsCopy = null;
        if (eventParams != null) {
            // Copied so later changes to the caller's map cannot affect the event built in the
            // background.
            paramsCopy = new HashMap(eventParams);
        }
        // Resolved on the caller's thread; an unmapped name goes to event/custom/, and
        // mrgs_custom_endpoint without a string mrgs_endpoint param yields null and stops here.
        final String endpoint = getEndpoint(eventType, paramsCopy);
        if (MRGSStringUtils.isEmpty(endpoint)) {
            MRGSLog.d("Received custom endpoint event with no endpoint. Skipping.");
            return;
        }

        final Map params = paramsCopy;
        ThreadUtils.invokeInBackground(() -> {
            Map map = new HashMap();

            if (endpoint.equals("event/custom/")) {
                // Set first, so a default or event parameter also named eventName overrides it.
                map.put("eventName", eventType);
            }

            synchronized (extraParams) {
                if (!extraParams.isEmpty()) {
                    map.putAll(extraParams);
                }
            }

            if (params != null && !params.isEmpty()) {
                // Event parameters are merged after defaults and win on clashes: defaults {level:
                // 1} with params {level: 3} give level 3. Enrichment later overwrites keys such as
                // userId and eventTime.
                map.putAll(params);
            }

            EventEnrichment.enrich(new JSONObject(map), (Consumer<JSONObject>) json -> {
                recordEvent(endpoint, json);
            });
        });
    }

    public void trackUserProfile(final MRGSTrackerUserProfile profile) {
        MRGSLog.d("MRGSTracker trackUserProfile: " + profile);
        if (profile == null) {
            MRGSLog.d("MRGSTracker trackUserProfile, failed: profile cannot be null");
            return;
        }

        final String userId = MRGSUsers.getInstance().getCurrentUserId();
        // Profiles need a current user id, so nothing is sent before one is set.
        if (MRGSStringUtils.isEmpty(userId)) {
            MRGSLog.d("MRGSTracker trackUserProfile, failed: user id wasn't set with MRGSUsers");
            return;
        }

        // Stamped on the caller's thread; the profile is queued as is to event/custom/profile/
        // without going through EventEnrichment.
        profile.setUserId(userId);
        profile.setUpdateTime(MRGS.timeUnix());
        ThreadUtils.invokeInBackground(() -> {
            try {
                recordEvent("event/custom/profile/", profile.toJson());
            } catch (JSONException e) {
                MRGSLog.error("MRGSTracker trackUserProfile(MRGSTrackerUserProfile) failed, cause: " + e);
            }
        });
    }

    public void trackProfile(final MRGSTrackerProfile profile) {
        MRGSLog.d("MRGSTracker trackProfile: " + profile);
        Preconditions.checkNotNull(profile, "profile cannot be null");

        // This profile type carries no data to send; user profiles go through trackUserProfile.
        MRGSLog.d("MRGSTracker trackProfile is not supported, use trackUserProfile");
    }

    public void trackAdRevenue(
            final String monetizationNetwork,
            final String mediationNetwork,
            final String currencyCode,
            final double revenue,
            final Map params) {
        if (MRGSStringUtils.isEmpty(monetizationNetwork)) {
            MRGSLog.d("MRGSTracker trackAdRevenue failed, cause: monetizationNetwork cannot be null or empty.");
            return;
        }
        if (MRGSStringUtils.isEmpty(mediationNetwork)) {
            MRGSLog.d("MRGSTracker trackAdRevenue failed, cause: mediationNetwork cannot be null or empty.");
            return;
        }
        if (MRGSStringUtils.isEmpty(currencyCode)) {
            MRGSLog.d("MRGSTracker trackAdRevenue failed, cause: currencyCode cannot be null or empty.");
            return;
        }

        // The attribution dispatch runs before the tracker event, on the same background thread.
        ThreadUtils.invokeInBackground(() -> {
            MRGSAppsflyerMetricsDispatcher.dispatchAdRevenue(
                    mediationNetwork, monetizationNetwork, currencyCode, revenue, params);
            trackAdEvent(
                    "mrgs_ad_revenue_event", monetizationNetwork, mediationNetwork, currencyCode, revenue, params);
        });
    }

    public void trackAdEvent(
            final String eventType,
            final String monetizationNetwork,
            final String mediationNetwork,
            final String currencyCode,
            final double revenue,
            final Map params) {
        // With null params an unknown eventType maps to event/custom/, while mrgs_custom_endpoint
        // maps to null and ends here.
        final String endpoint = getEndpoint(eventType, null);
        if (MRGSStringUtils.isEmpty(endpoint)) {
            MRGSLog.d("MRGSTracker trackAdRevenue failed, cause no endpoint. Skipping.");
            return;
        }
        if (MRGSStringUtils.isEmpty(monetizationNetwork)) {
            MRGSLog.d("MRGSTracker trackAdRevenue failed, cause: monetizationNetwork cannot be null or empty.");
            return;
        }
        if (MRGSStringUtils.isEmpty(mediationNetwork)) {
            MRGSLog.d("MRGSTracker trackAdRevenue failed, cause: mediationNetwork cannot be null or empty.");
            return;
        }
        if (MRGSStringUtils.isEmpty(currencyCode)) {
            MRGSLog.d("MRGSTracker trackAdRevenue failed, cause: currencyCode cannot be null or empty.");
            return;
        }

        // When this method is called directly rather than from trackAdRevenue, the JSON building
        // and the enrichment request run on the caller's thread.
        try {
            JSONObject eventDict = new JSONObject();
            eventDict.put("monetizationNetwork", monetizationNetwork);
            eventDict.put("mediationNetwork", mediationNetwork);
            eventDict.put("eventRevenueCurrency", currencyCode);
            eventDict.put("eventRevenue", revenue);

            if (params != null && !params.isEmpty()) {
                Map prepareParams = new HashMap(params);
                // Known snake_case ad keys move to camelCase fields, and putOpt skips any that are
                // absent. Example: {ad_unit: banner1, placement: top} gives adUnit banner1 and
                // customParams holding the string {"placement":"top"}.
                eventDict.putOpt("auctionId", prepareParams.remove("auction_id"));
                eventDict.putOpt("adUnit", prepareParams.remove("ad_unit"));
                eventDict.putOpt("adType", prepareParams.remove("ad_type"));
                eventDict.putOpt("adUnitName", prepareParams.remove("ad_unit_name"));

                if (!prepareParams.isEmpty()) {
                    // Leftover keys are sent as one JSON string, not as a nested object.
                    eventDict.put("customParams", new JSONObject(prepareParams).toString());
                }
            }
            EventEnrichment.enrich(eventDict, (Consumer<JSONObject>) json -> {
                recordEvent(endpoint, json);
            });
        } catch (JSONException e) {
            MRGSLog.error("MRGSTracker trackAdRevenue failed failed, cause: " + e);
        }
    }

    private void recordEvent(final String endpoint, final JSONObject event) {
        // Events that are too large, or whose size cannot be measured, are logged and dropped
        // rather than queued.
        if (canSendEvent(event)) {
            synchronized (events) {
                // The fixed-up value is both the grouping key and the endpoint flush later sends
                // to.
                final String eventEndpoint = TrackerUtils.fixEndpoint(endpoint);
                List list = (List) events.get(eventEndpoint);
                if (list == null) {
                    list = new ArrayList();
                    events.put(eventEndpoint, list);
                }
                list.add(event);
                // Called while holding the events lock; flushIfNeed and flush take the events lock
                // again, which is reentrant.
                flushIfNeed(list);
            }
        } else {
            return;
        }
    }

    private boolean canSendEvent(final JSONObject event) {
        try {
            final int eventSize = TrackerUtils.getEventSize(event);
            // The limit is 131070 as counted by TrackerUtils.getEventSize; the same number caps
            // each chunk in sendSafety.
            if (eventSize > 131070) {
                MRGSLog.vp("MRGSTracker trackEvent, couldn't send event, case event size over 128kb");
                MRGSLog.vp("MRGSTracker trackEvent, didn't send event: " + event);
                return false;
            }
            return true;
        } catch (Throwable e) {
            MRGSLog.vp("MRGSTracker trackEvent, couldn't send event, cause: " + e);
            return false;
        }
    }

    /**
     * Public time-only check through the null-list path of flushIfNeed(List).
     */
    public void flushIfNeed() {
        flushIfNeed(null);
    }

    private void flushIfNeed(List list) {
        // Flushes when one endpoint holds 20 events or 60 seconds have passed since the last send;
        // a null list checks time only. The events lock is taken first, as recordEvent does.
        synchronized (events) {
            if ((list != null && list.size() >= 20) || MRGS.timeUnix() >= lastSentTime + MAX_TIME_TO_SENDING) {
                flush();
            }
        }
    }

    public void flush() {
        MRGSLog.function();
        // A flush before initialization, or while another is running, returns without waiting;
        // queued events stay for a later flush.
        if (!MRGService.getInstance().isInitialized()
                || !isFlushRunning.compareAndSet(false, true)) {
            return;
        }

        synchronized (events) {
            // Reset even when nothing is queued, which restarts the one-minute window.
            lastSentTime = MRGS.timeUnix();
            if (events.values().isEmpty()) {
                isFlushRunning.set(false);
                return;
            }
            for (Map.Entry entry : (Set<Map.Entry>) events.entrySet()) {
                List list = (List) entry.getValue();
                if (!list.isEmpty()) {
                    sendSafety((String) entry.getKey(), list);
                    // Cleared only after sendSafety returns and under the same lock, so no new
                    // event for this endpoint can be added in between and then lost.
                    list.clear();
                }
            }
        }
        isFlushRunning.set(false);
    }

    private void sendSafety(final String endpoint, final List events) {
        // Each chunk from TrackerUtils.separateEventsByBytes goes out as a separate events request
        // to the same endpoint.
        for (List events_separated : (List<List>) TrackerUtils.separateEventsByBytes(events, 131070)) {
            TransferManager.serviceApi().events(endpoint, events_separated);
        }
    }

    private String getEndpoint(final String eventName, final Map params) {
        if (endpointsMap.containsKey(eventName)) {
            return (String) endpointsMap.get(eventName);
        }
        // The custom-endpoint marker reads its target from the mrgs_endpoint param; missing params
        // or a missing or non-string value yield null and the event is skipped.
        if (eventName.equals("mrgs_custom_endpoint")) {
            Object endpoint = params != null ? params.get("mrgs_endpoint") : null;
            if (endpoint instanceof String) {
                return (String) endpoint;
            }
            return null;
        }
        // Any name not mapped above and not the custom-endpoint marker goes to the generic custom
        // endpoint.
        return "event/custom/";
    }
}
