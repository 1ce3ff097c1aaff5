package com.eltenix.analytics;

import static org.junit.Assert.assertEquals;

import com.eltenix.analytics.internal.domain.events.push.PushOpened;
import com.eltenix.analytics.internal.domain.events.push.PushReceived;
import com.eltenix.analytics.internal.domain.events.push.PushToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The events that push's reports become in analytics: what each writes, and what it leaves out. */
@RunWith(RobolectricTestRunner.class)
public class PushEventsTest {

    @Test
    public void pushEventsWriteTheirJsonWithoutTheMissingValues() {
        assertEquals("{\"code\":\"po\",\"timestamp\":5,\"pushId\":7}", new PushOpened("po", 5L, null, 7, null).getJson());
        assertEquals("{\"code\":\"po\",\"timestamp\":5,\"sessionId\":9,\"pushId\":7,\"button\":\"open\"}",
                new PushOpened("po", 5L, 9L, 7, "open").getJson());
        assertEquals("{\"code\":\"pr\",\"timestamp\":5,\"pushId\":7}", new PushReceived("pr", 5L, null, 7).getJson());
        assertEquals("{\"code\":\"pt\",\"timestamp\":5,\"token\":\"t\",\"isAllowed\":false}",
                new PushToken("pt", 5L, null, "t", false).getJson());
    }
}
