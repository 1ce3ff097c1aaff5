/*
 * Holds one metric as a flat map of named values, made through Builder and turned to and from JSON
 * for storage. A builder starts with value 1, level 0 and objectId 0 plus either metricCode or
 * metricId. Setters overwrite those keys, and build stamps eventTime only if it is absent.
 * newBuilder copies an event's map into a fresh builder so enrichment can add keys and rebuild,
 * while fromJson and toJson let storage round-trip events through JSON text.
 */
package games.my.mrgs.metrics;

import games.my.mrgs.MRGS;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class MetricEvent {
    /**
     * This is the builder's own map, not a copy, so any later call on the same builder also
     * changes this event.
     */
    final Map params;

    private MetricEvent(Builder builder) {
        params = builder.params;
    }

    private MetricEvent(JSONObject object) {
        Map map = new HashMap();
        params = map;
        Iterator<String> i = object.keys();
        while (i.hasNext()) {
            String key = i.next();
            // Absent values are skipped, but a JSON null comes back from opt as JSONObject.NULL
            // and is kept under its key.
            Object value = object.opt(key);
            if (key != null && value != null) {
                map.put(key, value);
            }
        }
    }

    public static Builder newEvent(String metricCode) {
        return new Builder(metricCode);
    }

    public static Builder newEvent(int metricId) {
        return new Builder(metricId);
    }

    static MetricEvent fromJson(JSONObject object) {
        return new MetricEvent(object);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        for (Map.Entry entry : (Set<Map.Entry>) params.entrySet()) {
            // putOpt drops entries whose value is null; anything else, including JSONObject.NULL
            // read back by fromJson, is written as is.
            object.putOpt((String) entry.getKey(), entry.getValue());
        }
        return object;
    }

    /**
     * Copies all current params, including eventTime, so enrichment can add fields; build() keeps
     * that eventTime.
     */
    Builder newBuilder() {
        return new Builder(this);
    }

    public static class Builder {
        /**
         * Keys are the field names sent on the wire; a later put with the same key replaces the
         * earlier value.
         */
        private final Map params = new HashMap();

        private Builder() {
            params.put("value", 1);
            params.put("level", 0);
            params.put("objectId", 0);
        }

        private Builder(MetricEvent event) {
            params.putAll(event.params);
        }

        private Builder(String metricCode) {
            this();
            params.put("metricCode", metricCode);
        }

        private Builder(int metricId) {
            this();
            params.put("metricId", metricId);
        }

        public Builder setValue(int value) {
            params.put("value", value);
            return this;
        }

        public Builder setLevel(int level) {
            params.put("level", level);
            return this;
        }

        public Builder setObjectId(int objectId) {
            params.put("objectId", objectId);
            return this;
        }

        /**
         * Null keys or values are ignored, so a missing lookup leaves any existing value under
         * that key in place instead of removing it.
         */
        Builder putOpt(String key, Object value) {
            if (key != null && value != null) {
                params.put(key, value);
            }
            return this;
        }

        public MetricEvent build() {
            // Stamped on the first build only, so a rebuild during enrichment keeps the time the
            // event happened.
            params.putIfAbsent("eventTime", MRGS.timeUnix());
            return new MetricEvent(this);
        }
    }
}
