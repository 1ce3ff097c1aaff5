/*
 * Tests the crash report model in three parts. Reports decode from JSON and encode back with
 * defaults filled in. An envelope joins headers and payload with the payload's byte length. A DSN
 * string gives the endpoint and auth header, or null when a part is missing.
 */
package com.moloco.sdk.internal.error.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.moloco.sdk.internal.error.crash.data.network.SentryDsn;
import com.moloco.sdk.internal.error.crash.model.CrashReport;
import com.moloco.sdk.internal.error.crash.model.CrashReportJson;
import com.moloco.sdk.internal.error.crash.model.EnvelopeBuilder;

import java.nio.charset.StandardCharsets;
import java.util.TimeZone;

import org.junit.Test;

public class CrashReportModelTest {

    /**
     * A minimal report with the fields it needs, plus an unknown key that decoding must ignore.
     */
    static final String REPORT = "{\"event_id\":\"e1\",\"timestamp\":1700000000,\"release\":\"2.1\","
            + "\"sdk\":{\"version\":\"3.1\"},\"exception\":{\"values\":[{\"type\":\"java.lang.IllegalStateException\","
            + "\"value\":\"boom\"}]},\"contexts\":{},\"unknown_key\":1}";

    @Test
    public void reportEncodesWithDefaultsAndDecodesBack() {
        // Decoding and then encoding adds the default platform, level, environment, SDK name, user
        // and OS/runtime contexts, with keys in a fixed order.
        CrashReport report = CrashReportJson.INSTANCE.decodeReport(REPORT);
        String json = CrashReportJson.INSTANCE.encodeReport(report);

        assertTrue(json, json.startsWith("{\"event_id\":\"e1\",\"timestamp\":1700000000,\"platform\":\"java\","
                + "\"level\":\"fatal\",\"environment\":\"production\",\"release\":\"2.1\","
                + "\"sdk\":{\"name\":\"moloco.sentry.android\",\"version\":\"3.1\"},\"user\":{\"ip_address\":\"{{auto}}\"},"));
        assertTrue(json, json.contains("\"contexts\":{\"os\":{\"name\":\"Android\"},\"runtime\":{\"name\":\"ART\"}}"));
        // null fields are left out
        assertFalse(json, json.contains("threads") || json.contains("debug_meta") || json.contains("module"));
        // Unknown keys are dropped, not carried through.
        assertFalse(json.contains("unknown_key"));

        CrashReport again = CrashReportJson.INSTANCE.decodeReport(json);
        assertEquals("e1", again.getEventId());
        assertEquals("boom", again.getException().getValues().get(0).getValue());
        // Encoding the decoded output gives the same string again, so the round trip is stable.
        assertEquals(json, CrashReportJson.INSTANCE.encodeReport(again));
    }

    @Test
    public void malformedOrIncompleteReportsThrow() {
        // Truncated JSON and a report without "release" both throw, so that field is required.
        assertThrows(IllegalArgumentException.class, () -> CrashReportJson.INSTANCE.decodeReport("{\"event_id\":"));
        assertThrows(IllegalArgumentException.class,
                () -> CrashReportJson.INSTANCE.decodeReport(REPORT.replace("\"release\":\"2.1\",", "")));
    }

    @Test
    public void envelopeHasHeadersAndTheByteLengthOfItsPayload() {
        TimeZone zone = TimeZone.getDefault();
        // The default time zone is moved off UTC and restored in `finally`, so no later test sees
        // the change. The formatted result still ends in Z with the UTC hour and keeps the
        // millisecond part ".123", which shows that the formatter ignores the default zone.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
        try {
            String sentAt = EnvelopeBuilder.INSTANCE.formatTimestamp(1_700_000_000_123L);
            assertEquals("2023-11-14T22:13:20.123Z", sentAt);
            byte[] envelope = EnvelopeBuilder.INSTANCE.buildEnvelope("abc", sentAt, "{\"v\":\"é\"}");
            // Three newline-separated lines: the envelope header with id and sent_at, the item
            // header, and the payload. The length is 10 because the payload's 9 characters include
            // é, which takes 2 bytes in UTF-8.
            assertEquals("{\"event_id\":\"abc\",\"sent_at\":\"2023-11-14T22:13:20.123Z\"}\n"
                    + "{\"type\":\"event\",\"length\":10}\n{\"v\":\"é\"}", new String(envelope, StandardCharsets.UTF_8));
        } finally {
            TimeZone.setDefault(zone);
        }
        // A fresh 32-character lowercase hex id, different on each call.
        String id = EnvelopeBuilder.INSTANCE.randomHexId();
        assertTrue(id, id.matches("[0-9a-f]{32}"));
        assertNotEquals(id, EnvelopeBuilder.INSTANCE.randomHexId());
    }

    @Test
    public void dsnGivesEndpointAndAuthHeaderOrNull() {
        // Surrounding spaces are trimmed. The endpoint keeps scheme, host and port, drops the path
        // prefix and uses the last path segment as the project id. The user part becomes the key
        // in the auth header.
        SentryDsn dsn = SentryDsn.Companion.parse(" https://pub@o1.ingest.example.com:8443/prefix/42 ");
        assertEquals("https://o1.ingest.example.com:8443/api/42/envelope/", dsn.getEndpointUrl());
        assertEquals("Sentry sentry_key=pub, sentry_version=7", dsn.getAuthHeader());
        // Without a port or prefix, the endpoint is just scheme, host and project id.
        assertEquals("http://host/api/7/envelope/", SentryDsn.Companion.parse("http://k@host/7").getEndpointUrl());

        // Null, blank, no key, no project id, and a project id containing a space each give null
        // rather than throwing.
        assertNull(SentryDsn.Companion.parse(null));
        assertNull(SentryDsn.Companion.parse("  "));
        assertNull(SentryDsn.Companion.parse("https://host/42"));
        assertNull(SentryDsn.Companion.parse("https://pub@host/"));
        assertNull(SentryDsn.Companion.parse("https://pub@host/4 2"));
    }
}
