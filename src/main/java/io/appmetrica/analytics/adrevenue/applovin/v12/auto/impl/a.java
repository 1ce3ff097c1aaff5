/*
 * Protobuf nano message with one boolean field, number 1, whose default is true. The field is
 * encoded only when it is false, so a default instance adds no bytes of its own. Parsing starts
 * from a cleared instance and overwrites the field whenever tag 8 appears.
 */
package io.appmetrica.analytics.adrevenue.applovin.v12.auto.impl;

import io.appmetrica.analytics.protobuf.nano.CodedInputByteBufferNano;
import io.appmetrica.analytics.protobuf.nano.CodedOutputByteBufferNano;
import io.appmetrica.analytics.protobuf.nano.InternalNano;
import io.appmetrica.analytics.protobuf.nano.InvalidProtocolBufferNanoException;
import io.appmetrica.analytics.protobuf.nano.MessageNano;
import io.appmetrica.analytics.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class a extends MessageNano {

    public static volatile a[] _emptyArray;
    /**
     * Double-checked lazy init: the volatile field and the shared nano lock publish one
     * zero-length array to all threads.
     */
    public static  a[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new a[0];
                }
            }
        }
        return _emptyArray;
    }
    public boolean a;
    public a() {
        clear();
    }
    public a clear() {
        a = true;
        // -1 marks the cached size as stale, so the next size query recomputes it.
        cachedSize = -1;
        return this;
    }
    @Override
    public int computeSerializedSize() {
        int size = super.computeSerializedSize();
        // Skipping true must mirror writeTo, or the length prefixed for an enclosing message would
        // not match the bytes written.
        if (!a) {
            size += CodedOutputByteBufferNano.computeBoolSize(1, a);
        }
        return size;
    }
    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (!a) {
            output.writeBool(1, a);
        }
        super.writeTo(output);
    }
    @Override
    public a mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                // Tag 8 is field 1 with wire type 0 (varint): 1 << 3 | 0.
                case 8: {
                    a = input.readBool();
                    break;
                }
                default: {
                    // Unknown tags are skipped; false means an end-group tag, which ends this
                    // message.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                }
            }
        }
    }

    public static a parseFrom(CodedInputByteBufferNano input) throws IOException {
        return new a().mergeFrom(input);
    }

    public static a parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new a(), data);
    }
}
