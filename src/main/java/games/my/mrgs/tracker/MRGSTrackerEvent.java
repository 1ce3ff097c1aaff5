/*
 * Holds an endpoint and its own copy of the parameters. toJson builds a JSON object from that
 * copy.
 */
package games.my.mrgs.tracker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * An event sent as it is to its own endpoint of the server (e.g. "event/custom/").
 */
public class MRGSTrackerEvent {

    /**
     * Package-private with no getter, so the endpoint is read directly from within this package.
     */
    final String endpoint;
    private final Map<String, Object> params;

    public MRGSTrackerEvent(@NonNull String endpoint, @Nullable Map<String, Object> params) {
        this.endpoint = endpoint;
        // Because of the copy, later changes to the caller's map do not reach the event. A null
        // map becomes empty, so toJson gives {}.
        this.params = params == null ? new HashMap<>() : new HashMap<>(params);
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject(params);
    }

    @Override
    public String toString() {
        return "MRGSTrackerEvent{endpoint='" + endpoint + "', params=" + params + '}';
    }
}
