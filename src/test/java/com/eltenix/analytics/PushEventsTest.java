/*
 * Robolectric tests of two things. The first is the JSON that push events produce, where null
 * optional values are left out. The second is the remote config storage, where writing again with
 * the same arguments after activation must leave the active config as it was. The second test
 * takes the storage through initialize, write, activate, rewrite, read and await before its single
 * check.
 */
package com.eltenix.analytics;

import static org.junit.Assert.assertEquals;

import com.eltenix.analytics.external.abtest.DTDRemoteConfigSource;
import com.eltenix.analytics.internal.domain.events.abTests.ConfigValue;
import com.eltenix.analytics.internal.domain.events.push.PushOpened;
import com.eltenix.analytics.internal.domain.events.push.PushReceived;
import com.eltenix.analytics.internal.domain.events.push.PushToken;
import com.eltenix.analytics.internal.storage.remoteconfig.RemoteConfigStorage;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The events that push's reports become in analytics: what each writes, and what it leaves out; and
 * analytics' remote config store.
 */
@RunWith(RobolectricTestRunner.class)
public class PushEventsTest {

    @Test
    public void pushEventsWriteTheirJsonWithoutTheMissingValues() {
        // With sessionId and button null, only code, timestamp and pushId appear. The next
        // assertion fills both, and sessionId is written before pushId.
        assertEquals("{\"code\":\"po\",\"timestamp\":5,\"pushId\":7}", new PushOpened("po", 5L, null, 7, null).getJson());
        assertEquals("{\"code\":\"po\",\"timestamp\":5,\"sessionId\":9,\"pushId\":7,\"button\":\"open\"}",
                new PushOpened("po", 5L, 9L, 7, "open").getJson());
        assertEquals("{\"code\":\"pr\",\"timestamp\":5,\"pushId\":7}", new PushReceived("pr", 5L, null, 7).getJson());
        // isAllowed=false still appears: a false boolean counts as a value, not a missing one.
        assertEquals("{\"code\":\"pt\",\"timestamp\":5,\"token\":\"t\",\"isAllowed\":false}",
                new PushToken("pt", 5L, null, "t", false).getJson());
    }

    @Test
    public void writingAgainForTheActiveDefaultUserKeepsItsActiveConfig() {
        RemoteConfigStorage storage = new RemoteConfigStorage();
        storage.initialize("app", RuntimeEnvironment.getApplication());
        Map<String, ConfigValue> config = Map.of("level", new ConfigValue("5", DTDRemoteConfigSource.Server));
        // The first write holds level 5, which activateNewConfig then makes active.
        storage.writeConfig("42", true, config, Map.of());
        storage.activateNewConfig();
        // Same user arguments, but level 6; the assertion expects the active config still to equal
        // the level 5 map.
        storage.writeConfig("42", true, Map.of("level", new ConfigValue("6", DTDRemoteConfigSource.Server)), Map.of());
        storage.readConfig(null);
        // Called right after readConfig, so the assertion below follows that read.
        storage.awaitIfRead();
        assertEquals(config, storage.getActiveConfig());
    }
}
