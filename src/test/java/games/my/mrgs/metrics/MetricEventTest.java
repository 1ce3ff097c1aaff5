/*
 * Parses a stored event, adds a device field through its builder and checks that both the new
 * field and the original time reach the JSON.
 */
package games.my.mrgs.metrics;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MetricEventTest {

    @Test
    public void enrichingAStoredEventKeepsTheTimeItHappened() throws Exception {
        MetricEvent stored = MetricEvent.fromJson(new JSONObject("{\"metricCode\":\"level_1\",\"eventTime\":1000}"));
        // The send-time enrichment rebuilds each event with the device fields.
        MetricEvent sent = stored.newBuilder().putOpt("deviceId", "device-1").build();
        // 1000 comes from the stored JSON, so a rebuild that stamped the current time would fail
        // here.
        assertEquals(1000, sent.toJson().getInt("eventTime"));
        assertEquals("device-1", sent.toJson().getString("deviceId"));
    }
}
