/*
 * Protobuf nano message with five fields: an int32 limited to 1, 2 or 3 (default 1), two strings
 * and two uint64 values. Unlike messages that skip defaults, computeSerializedSize and writeTo
 * emit every field, so even a cleared instance encodes all five. mergeFrom reads tags until the
 * input ends and overwrites each field as it appears.
 */
package io.appmetrica.analytics.billing.impl;

import io.appmetrica.analytics.protobuf.nano.CodedInputByteBufferNano;
import io.appmetrica.analytics.protobuf.nano.CodedOutputByteBufferNano;
import io.appmetrica.analytics.protobuf.nano.InternalNano;
import io.appmetrica.analytics.protobuf.nano.InvalidProtocolBufferNanoException;
import io.appmetrica.analytics.protobuf.nano.MessageNano;
import io.appmetrica.analytics.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class c extends MessageNano {

    public static volatile c[] _emptyArray;
    public static  c[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new c[0];
                }
            }
        }
        return _emptyArray;
    }
    public int a;
    public String b;
    public String c;
    public long d;
    public long e;
    public c() {
        clear();
    }
    public c clear() {
        // a starts at 1, which is one of the three values the parser accepts.
        a = 1;
        b = "";
        c = "";
        d = 0L;
        e = 0L;
        cachedSize = -1;
        return this;
    }
    @Override
    public int computeSerializedSize() {
        int size = super.computeSerializedSize();
        // This must cover the same fields as writeTo. An empty string still costs two bytes: the
        // tag plus a zero length.
        size += CodedOutputByteBufferNano.computeInt32Size(1, a);
        size += CodedOutputByteBufferNano.computeStringSize(2, b);
        size += CodedOutputByteBufferNano.computeStringSize(3, c);
        size += CodedOutputByteBufferNano.computeUInt64Size(4, d);
        size += CodedOutputByteBufferNano.computeUInt64Size(5, e);
        return size;
    }
    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        output.writeInt32(1, a);
        output.writeString(2, b);
        output.writeString(3, c);
        output.writeUInt64(4, d);
        output.writeUInt64(5, e);
        super.writeTo(output);
    }
    @Override
    public c mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                case 8: {
                    int value = input.readInt32();
                    // Values other than 1, 2 or 3 are read and dropped; continue restarts the
                    // outer loop, so a keeps its prior value. Example: reading 7 into a fresh
                    // instance leaves a at 1.
                    switch (value) {
                        case 1:
                        case 2:
                        case 3: {
                            a = value;
                            break;
                        }
                        default:continue;
                    }
                    break;
                }
                // Tag 18 is field 2, length-delimited (2 << 3 | 2). Tag 26 is field 3 the same
                // way, and tags 32 and 40 are fields 4 and 5 as varints.
                case 18: {
                    b = input.readString();
                    break;
                }
                case 26: {
                    c = input.readString();
                    break;
                }
                case 32: {
                    d = input.readUInt64();
                    break;
                }
                case 40: {
                    e = input.readUInt64();
                    break;
                }
                default: {
                    // Unknown tags are skipped; false signals an end-group tag and stops parsing.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                }
            }
        }
    }

    public static c parseFrom(CodedInputByteBufferNano input) throws IOException {
        return new c().mergeFrom(input);
    }

    public static c parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new c(), data);
    }
}
