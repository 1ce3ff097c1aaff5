package games.my.mrgs.tracker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers that copy optional values into tracker parameter maps and split queued events into
 * batches that fit a byte budget.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
final class TrackerUtils {

    // Params
    public static void optParam(Map params, String key, Object value) {
        // Null keys and null values are dropped, so callers can pass optional fields without
        // checking them first.
        if (key == null || value == null) return;
        params.put(key, value);
    }

    public static void optParams(Map params, Map iparams) {
        if (iparams == null || iparams.isEmpty()) return;

        // Keys are cast to String, so a map with a non-string key throws ClassCastException here.
        for (Object item : iparams.entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            TrackerUtils.optParam(params, (String) entry.getKey(), entry.getValue());
        }
    }

    public static void optParams(Map params, String iparamsStr) {
        if (MRGSStringUtils.isEmpty(iparamsStr)) return;

        // Malformed JSON is logged and ignored, leaving params unchanged.
        JSONObject iparams = null;
        try {
            iparams = new JSONObject(iparamsStr);
        } catch (JSONException e) {
            MRGSLog.error("MRGSTracker optParams, failed: " + e);
        }

        if (iparams == null) return;

        // A key whose value cannot be read is skipped and logged; the remaining keys are still
        // copied.
        for (Iterator<String> iter = iparams.keys(); iter.hasNext(); ) {
            String key = iter.next();
            try {
                TrackerUtils.optParam(params, key, iparams.get(key));
            } catch (JSONException e) {
                MRGSLog.error("MRGSTracker optParams, skip key: " + key + " cause: " + e);
            }
        }
    }

    /**
     * Returns null both when the key is absent and when the value has another type.
     */
    public static String getString(Map params, String key) {
        try {
            return (String) params.get(key);
        } catch (ClassCastException e) {
            return null;
        }
    }

    /**
     * Only a boxed Integer matches; a Long or a Double stored under the key yields null.
     */
    public static Integer getInt(Map params, String key) {
        try {
            return (Integer) params.get(key);
        } catch (ClassCastException e) {
            return null;
        }
    }

    /**
     * Only a boxed Float matches; a Double, which JSON parsing produces for decimals, yields null.
     */
    public static Float getFloat(Map params, String key) {
        try {
            return (Float) params.get(key);
        } catch (ClassCastException e) {
            return null;
        }
    }

    private static void trackEvent(@NonNull String eventname, @Nullable String paramsJson) {
        // An empty string or null means the event is sent with no parameters, not that it is
        // dropped.
        if (MRGSStringUtils.isEmpty(paramsJson)) {
            MRGSTracker.trackEvent(eventname, null);
        } else {
            try {
                // If the JSON does not parse, the event is not tracked at all.
                Map<String, Object> params = MRGSJson.toHashMap(new JSONObject(paramsJson));
                MRGSTracker.trackEvent(eventname, params);
            } catch (JSONException e) {
                MRGSLog.error("MRGSTracker#trackEvent failed, cause: " + e);
            }
        }
    }

    private static void trackAdRevenue(@NonNull String network, @NonNull String unit, @NonNull String currency, double value, @Nullable String parameters) {
        if (MRGSStringUtils.isEmpty(parameters)) {
            MRGSTracker.trackAdRevenue(network, unit, value, currency);
        } else {
            try {
                Map<String, Object> params = MRGSJson.toHashMap(new JSONObject(parameters));
                MRGSTracker.trackAdRevenue(network, unit, value, currency, params);
            } catch (Throwable e) {
                MRGSLog.error("MRGSTracker#trackAdRevenue failed, cause: " + e);
            }
        }
    }

    private static void setDefaultEventParameters(@NonNull String parameters) {
        try {
            Map<String, Object> params = MRGSJson.toHashMap(new JSONObject(parameters));
            MRGSTracker.setDefaultEventParameters(params);
        } catch (JSONException e) {
            MRGSLog.error("MRGSTracker#setDefaultEventParameters failed, cause: " + e);
        }
    }

    /**
     * Ensures exactly one leading and one trailing slash are added when missing, e.g. "v1" becomes
     * "/v1/". Null or empty input is returned as it is.
     */
    public static String fixEndpoint(String endpoint) {
        if (MRGSStringUtils.isEmpty(endpoint)) return endpoint;
        String res = endpoint;

        if (!endpoint.startsWith("/")) {
            res = "/" + res;
        }

        if (!endpoint.endsWith("/")) {
            res = res + "/";
        }

        return res;
    }

    /**
     * The size is the UTF-8 byte length of the serialized JSON, not its character count.
     */
    public static int getEventSize(JSONObject event) {
        Charset charset = Charset.forName("utf-8");
        byte[] eventBytes = event.toString().getBytes(charset);
        return eventBytes.length;
    }

    /**
     * Greedily fills batches in order. The check counts each event's bytes plus one per event
     * already in the batch, e.g. with a limit of 100, events of 60 and 50 bytes give 1+110 > 100,
     * so the second one starts a new batch. An event larger than the limit still gets a batch to
     * itself. The result always holds at least one list, which is empty when events is empty.
     */
    public static List separateEventsByBytes(List events, int byteBufferLimit) {
        List<List<JSONObject>> array = new ArrayList<>();
        List<JSONObject> part = new ArrayList<>();
        array.add(part);
        int countBuffer = 0;

        for(Object el: events) {
            JSONObject object = (JSONObject) el;
            try {
                int bytes = TrackerUtils.getEventSize(object);

                countBuffer += bytes;

                if (!part.isEmpty() && part.size() + countBuffer > byteBufferLimit) {
                    part = new ArrayList<>();
                    // The new batch begins with this event's size so its bytes are not counted
                    // twice.
                    countBuffer = bytes;
                    array.add(part);
                }

                part.add(object);

            } catch (Throwable throwable) {
                MRGSLog.vp("MRGSTracker sendSafety, separate event by limit exception: " + throwable);
            }
        }

        return array;
    }
}
