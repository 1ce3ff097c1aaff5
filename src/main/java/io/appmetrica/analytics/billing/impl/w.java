/*
 * Protobuf nano message with two byte-array fields, two uint64 fields and an int32 limited to the
 * constants f, g and h. Each field is encoded only when it differs from its default (empty bytes,
 * zero, or f). computeSerializedSize and writeTo use the same checks, so the computed length
 * matches the bytes written. mergeFrom walks the input tag by tag and keeps the last value seen
 * for each field.
 */
package io.appmetrica.analytics.billing.impl;

import io.appmetrica.analytics.protobuf.nano.CodedInputByteBufferNano;
import io.appmetrica.analytics.protobuf.nano.CodedOutputByteBufferNano;
import io.appmetrica.analytics.protobuf.nano.InternalNano;
import io.appmetrica.analytics.protobuf.nano.InvalidProtocolBufferNanoException;
import io.appmetrica.analytics.protobuf.nano.MessageNano;
import io.appmetrica.analytics.protobuf.nano.WireFormatNano;

import java.io.IOException;
import java.util.Arrays;

public final class w extends MessageNano {

    public static volatile w[] _emptyArray;
    public static  w[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new w[0];
                }
            }
        }
        return _emptyArray;
    }
    public byte[] a;
    public long b;
    public int c;
    public byte[] d;
    public long e;
    public w() {
        clear();
    }
    public w clear() {
        // The shared EMPTY_BYTES constant makes a cleared instance compare equal in the
        // Arrays.equals checks below, so no bytes field is written.
        a = WireFormatNano.EMPTY_BYTES;
        b = 0L;
        // f can be used here although it is declared lower down, because it is a compile-time
        // constant.
        c = f;
        d = WireFormatNano.EMPTY_BYTES;
        e = 0L;
        cachedSize = -1;
        return this;
    }
    @Override
    public int computeSerializedSize() {
        int size = super.computeSerializedSize();
        // This compares content, not identity: any zero-length array counts as the default and is
        // omitted.
        if (!Arrays.equals(a, WireFormatNano.EMPTY_BYTES)) {
            size += CodedOutputByteBufferNano.computeBytesSize(1, a);
        }
        if (b != 0L) {
            size += CodedOutputByteBufferNano.computeUInt64Size(2, b);
        }
        // Example: c = g (1) adds tag byte 24 and one value byte, two bytes in all; c = f adds
        // nothing.
        if (c != w.f) {
            size += CodedOutputByteBufferNano.computeInt32Size(3, c);
        }
        if (!Arrays.equals(d, WireFormatNano.EMPTY_BYTES)) {
            size += CodedOutputByteBufferNano.computeBytesSize(4, d);
        }
        if (e != 0L) {
            size += CodedOutputByteBufferNano.computeUInt64Size(5, e);
        }
        return size;
    }
    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (!Arrays.equals(a, WireFormatNano.EMPTY_BYTES)) {
            output.writeBytes(1, a);
        }
        if (b != 0L) {
            output.writeUInt64(2, b);
        }
        if (c != w.f) {
            output.writeInt32(3, c);
        }
        if (!Arrays.equals(d, WireFormatNano.EMPTY_BYTES)) {
            output.writeBytes(4, d);
        }
        if (e != 0L) {
            output.writeUInt64(5, e);
        }
        super.writeTo(output);
    }
    @Override
    public w mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                // Tag 10 is field 1, length-delimited (1 << 3 | 2). Then 16 is field 2 varint, 24
                // field 3 varint, 34 field 4 bytes and 40 field 5 varint.
                case 10: {
                    a = input.readBytes();
                    break;
                }
                case 16: {
                    b = input.readUInt64();
                    break;
                }
                case 24: {
                    int value = input.readInt32();
                    // Only 0, 1 or 2 are stored. Any other value is consumed and dropped via
                    // continue, which restarts the outer loop and leaves c unchanged.
                    switch (value) {
                        case w.f:
                        case w.g:
                        case w.h: {
                            c = value;
                            break;
                        }
                        default:continue;
                    }
                    break;
                }
                case 34: {
                    d = input.readBytes();
                    break;
                }
                case 40: {
                    e = input.readUInt64();
                    break;
                }
                default: {
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                }
            }
        }
    }
    /**
     * These are the accepted values of c; f is also its default and the value left out of the
     * encoding.
     */
    public static final int f                       = 0;
    public static final int g                       = 1;
    public static final int h                       = 2;

    public static w parseFrom(CodedInputByteBufferNano input) throws IOException {
        return new w().mergeFrom(input);
    }

    public static w parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new w(), data);
    }
}
