/*
 * Keeps a copy of the profile fields. setUserId and setUpdateTime are package-private, so only
 * code in this package stamps them, and toJson adds both on top of the fields' JSON.
 */
package games.my.mrgs.tracker;

import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The current user's profile fields; the tracker stamps it with the user id and the update time.
 */
public class MRGSTrackerUserProfile {

    private final Map<String, Object> fields;
    private String userId;
    private long updateTime;

    public MRGSTrackerUserProfile(@Nullable Map<String, Object> fields) {
        this.fields = fields == null ? new HashMap<>() : new HashMap<>(fields);
    }

    void setUserId(String userId) {
        this.userId = userId;
    }

    void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject(fields);
        // These puts run after the fields are copied, so a field named userId or updateTime is
        // overwritten. With org.json, putting a null userId removes the key. An unstamped
        // updateTime is written as 0.
        json.put("userId", userId);
        json.put("updateTime", updateTime);
        return json;
    }

    @Override
    public String toString() {
        return "MRGSTrackerUserProfile{userId='" + userId + "', updateTime=" + updateTime + ", fields=" + fields + '}';
    }
}
