/*
 * Protobuf nano message with two int32 fields, numbers 1 and 2, both defaulting to 86400. Each
 * field is written, and counted in the size, only when it differs from 86400, so a cleared
 * instance encodes to nothing. Because parseFrom starts from a cleared instance, any field missing
 * from the input comes back as 86400.
 */
package io.appmetrica.analytics.billing.impl;

import io.appmetrica.analytics.protobuf.nano.CodedInputByteBufferNano;
import io.appmetrica.analytics.protobuf.nano.CodedOutputByteBufferNano;
import io.appmetrica.analytics.protobuf.nano.InternalNano;
import io.appmetrica.analytics.protobuf.nano.InvalidProtocolBufferNanoException;
import io.appmetrica.analytics.protobuf.nano.MessageNano;
import io.appmetrica.analytics.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class q extends MessageNano {

    public static volatile q[] _emptyArray;
    public static  q[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new q[0];
                }
            }
        }
        return _emptyArray;
    }
    public int a;
    public int b;
    public q() {
        clear();
    }
    public q clear() {
        a = 86400;
        b = 86400;
        cachedSize = -1;
        return this;
    }
    @Override
    public int computeSerializedSize() {
        int size = super.computeSerializedSize();
        // Example: a = 86400 and b = 3600 encode only field 2, as tag byte 16 plus a two-byte
        // varint for 3600, three bytes in all.
        if (a != 86400) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, a);
        }
        if (b != 86400) {
            size += CodedOutputByteBufferNano.computeInt32Size(2, b);
        }
        return size;
    }
    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // These checks must match computeSerializedSize exactly, or the length written for an
        // enclosing message would not match the bytes.
        if (a != 86400) {
            output.writeInt32(1, a);
        }
        if (b != 86400) {
            output.writeInt32(2, b);
        }
        super.writeTo(output);
    }
    @Override
    public q mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                // Tag 8 is field 1 and tag 16 is field 2, both varints. Any int32 is accepted, and
                // a negative value takes a ten-byte varint.
                case 8: {
                    a = input.readInt32();
                    break;
                }
                case 16: {
                    b = input.readInt32();
                    break;
                }
                default: {
                    // Unknown tags are skipped; false means an end-group tag, which ends parsing.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                }
            }
        }
    }

    public static q parseFrom(CodedInputByteBufferNano input) throws IOException {
        return new q().mergeFrom(input);
    }

    public static q parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new q(), data);
    }
}
