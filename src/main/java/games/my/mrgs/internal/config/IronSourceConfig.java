/*
 * Parses the IronSource section of the remote config into two feature flags and a list of revenue
 * segments. A segment entry that cannot be parsed is logged and skipped, so one bad entry does not
 * drop the rest.
 */
package games.my.mrgs.internal.config;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IronSourceConfig {
    private final boolean isSegmentEnabled;
    private final boolean isErrorReportingEnabled;
    private final List<IronSourceConfig.Segment> segments = new ArrayList<>();

    private IronSourceConfig(JSONObject convert) {
        // Both flags are on only for the integer 1; a missing key gives 0 and so false.
        isSegmentEnabled = convert.optInt("segmentsEnabled") == 1;
        isErrorReportingEnabled = convert.optInt("errorLoggingEnabled") == 1;

        final JSONArray jsonArray = convert.optJSONArray("segments");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    // optJSONObject gives null for a non-object entry. The Segment constructor
                    // then throws, and the catch skips that entry.
                    final JSONObject obj = jsonArray.optJSONObject(i);
                    segments.add(new Segment(obj));
                } catch (Exception ex) {
                    Log.d("MRGService", "Couldn't parse segment, cause: " + ex);
                }
            }
        }
    }

    @Override
    public String toString() {
        return "IronSourceConfig{" +
                "isSegmentEnabled=" + isSegmentEnabled +
                "isErrorReportingEnabled=" + isErrorReportingEnabled +
                ", segments=" + segments +
                '}';
    }

    public static IronSourceConfig from(JSONObject convert) {
        return new IronSourceConfig(convert);
    }

    /**
     * Named revenue range, read leniently: a missing name becomes an empty string.
     */
    public static class Segment {
        public final String name;
        public final double minRevenue;
        public final double maxRevenue;

        Segment(JSONObject jsonObject) {
            this.name = jsonObject.optString("name");
            // org.json's optDouble returns NaN when the key is absent or not numeric.
            this.minRevenue = jsonObject.optDouble("minRevenue");
            // A missing upper bound is treated as unbounded.
            this.maxRevenue = jsonObject.optDouble("maxRevenue", Double.MAX_VALUE);
        }

        @Override
        public String toString() {
            return "Segment{" +
                    "name='" + name + '\'' +
                    ", minRevenue=" + minRevenue +
                    ", maxRevenue=" + maxRevenue +
                    '}';
        }
    }
}
