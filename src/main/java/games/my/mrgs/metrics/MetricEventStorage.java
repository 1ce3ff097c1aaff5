/*
 * Keeps queued metric events in a private SharedPreferences file as one JSON array string under
 * events, with its length under count. Each add reads the whole array, appends and writes it back,
 * and readAndClear parses every entry and empties the store. All three public methods lock on this
 * instance so one read-modify-write cannot interleave with another.
 */
package games.my.mrgs.metrics;

import android.content.Context;
import android.content.SharedPreferences;

import games.my.mrgs.MRGSLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

final class MetricEventStorage {
    private final Context context;

    MetricEventStorage(Context context) {
        this.context = context;
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences("mrgs_metric_event_storage", Context.MODE_PRIVATE);
    }

    public List readAndClear() {
        synchronized (this) {
            List result = new ArrayList();
            JSONArray array = readEvents();
            for (int i = 0; i < array.length(); i++) {
                try {
                    result.add(MetricEvent.fromJson(array.getJSONObject(i)));
                } catch (JSONException e) {
                    MRGSLog.d("MRGSMetrics readAndClear failed, cause: " + e);
                }
            }
            getPrefs().edit()
                    .putString("events", null)
                    .putInt("count", 0)
                    .apply();
            return result;
        }
    }

    private JSONArray readEvents() {
        // Missing or unparsable data reads as an empty array, which the next addEvent then writes
        // over.
        String data = getPrefs().getString("events", "[]");
        try {
            return new JSONArray(data);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    public void addEvent(MetricEvent event) {
        synchronized (this) {
            JSONArray data = readEvents();
            try {
                data.put(event.toJson());
                getPrefs().edit()
                        .putString("events", data.toString())
                        .putInt("count", data.length())
                        .apply();
            } catch (JSONException e) {
                MRGSLog.vp("MRGSMetrics addEvent failed, cause: " + e);
            }
        }
    }

    public int getCount() {
        synchronized (this) {
            return getPrefs().getInt("count", 0);
        }
    }
}
