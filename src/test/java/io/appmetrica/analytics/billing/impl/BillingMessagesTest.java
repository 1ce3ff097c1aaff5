/*
 * Checks the nano-protobuf message classes in four ways. Each one serializes with
 * MessageNano.toByteArray and parses back unchanged. Fields left at their defaults are left out of
 * the bytes. Parsing empty or odd input keeps the defaults and skips unknown enum values and
 * fields. A cut-off message is rejected.
 */
package io.appmetrica.analytics.billing.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.appmetrica.analytics.adrevenue.applovin.v12.auto.impl.a;
import io.appmetrica.analytics.protobuf.nano.CodedOutputByteBufferNano;
import io.appmetrica.analytics.protobuf.nano.InvalidProtocolBufferNanoException;
import io.appmetrica.analytics.protobuf.nano.MessageNano;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class BillingMessagesTest {

    @Test
    public void eachMessageRoundTrips() throws Exception {
        c purchase = new c();
        purchase.a = 2;
        purchase.b = "sku.gold";
        purchase.c = "token";
        purchase.d = 1_700_000_000_000L;
        purchase.e = -1L;   // uint64: the top bit survives
        c parsedPurchase = c.parseFrom(MessageNano.toByteArray(purchase));
        assertEquals(2, parsedPurchase.a);
        assertEquals("sku.gold", parsedPurchase.b);
        assertEquals("token", parsedPurchase.c);
        assertEquals(1_700_000_000_000L, parsedPurchase.d);
        assertEquals(-1L, parsedPurchase.e);

        w state = new w();
        state.a = "ab".getBytes(StandardCharsets.UTF_8);
        state.b = 7L;
        state.c = w.h;
        state.d = new byte[] {0, 1, 2};
        state.e = 9L;
        w parsedState = w.parseFrom(MessageNano.toByteArray(state));
        assertArrayEquals(state.a, parsedState.a);
        assertEquals(7L, parsedState.b);
        assertEquals(w.h, parsedState.c);
        assertArrayEquals(state.d, parsedState.d);
        assertEquals(9L, parsedState.e);

        r config = new r();
        // false is set because the empty parse further down shows true is the default, so only a
        // round trip that writes the field can bring false back.
        config.a = false;
        config.b = new q();
        config.b.a = 3600;
        r parsedConfig = r.parseFrom(MessageNano.toByteArray(config));
        assertFalse(parsedConfig.a);
        assertEquals(3600, parsedConfig.b.a);
        // b was never set, yet the test expects it back as 86400.
        assertEquals(86400, parsedConfig.b.b);

        a flag = new a();
        flag.a = false;
        assertFalse(a.parseFrom(MessageNano.toByteArray(flag)).a);
    }

    @Test
    public void defaultsAreLeftOutExceptInTheAlwaysWrittenMessage() {
        // A fresh instance of each of these writes nothing, while the 10 bytes expected for new
        // c() below are five fields of one tag byte plus one byte of value or length each.
        assertEquals(0, MessageNano.toByteArray(new w()).length);
        assertEquals(0, MessageNano.toByteArray(new q()).length);
        assertEquals(0, MessageNano.toByteArray(new r()).length);
        assertEquals(0, MessageNano.toByteArray(new a()).length);
        // c writes all five fields: enum 1, two empty strings, two zero uint64s
        assertEquals(10, MessageNano.toByteArray(new c()).length);
        // an empty array that is not the shared constant is still left out
        w state = new w();
        state.a = new byte[0];
        assertEquals(0, MessageNano.toByteArray(state).length);
    }

    @Test
    public void parsingKeepsDefaultsAndDropsUnknownEnumValuesAndFields() throws Exception {
        r parsedEmpty = r.parseFrom(new byte[0]);
        // Empty input leaves every field at its default: a stays true and the message field b
        // stays null.
        assertTrue(parsedEmpty.a);
        assertNull(parsedEmpty.b);

        // c field 1 = 7 (unknown, dropped), an unknown field 9, then field 2
        byte[] bytes = new byte[32];
        CodedOutputByteBufferNano out = CodedOutputByteBufferNano.newInstance(bytes);
        out.writeInt32(1, 7);
        out.writeInt32(9, 5);
        out.writeString(2, "kept");
        // spaceLeft gives what the 32-byte buffer did not use: 2 bytes for field 1, 2 for field 9
        // and 6 for the tagged string, so 10 bytes are parsed.
        c parsed = c.parseFrom(java.util.Arrays.copyOf(bytes, bytes.length - out.spaceLeft()));
        // The unknown value 7 is dropped, so the test expects a to keep 1.
        assertEquals(1, parsed.a);
        assertEquals("kept", parsed.b);

        w state = new w();
        state.c = 5;   // not f, g or h
        assertEquals(w.f, w.parseFrom(MessageNano.toByteArray(state)).c);
    }

    @Test(expected = InvalidProtocolBufferNanoException.class)
    public void truncatedBytesAreRejected() throws Exception {
        c purchase = new c();
        purchase.b = "sku.gold";
        byte[] bytes = MessageNano.toByteArray(purchase);
        // The eight-character string alone needs ten bytes with its tag and length, so five bytes
        // cannot hold the message and the parser runs out of input.
        c.parseFrom(java.util.Arrays.copyOf(bytes, 5));
    }
}
