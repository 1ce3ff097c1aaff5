package io.appmetrica.analytics.billing.impl;

import io.appmetrica.analytics.protobuf.nano.CodedInputByteBufferNano;
import io.appmetrica.analytics.protobuf.nano.CodedOutputByteBufferNano;
import io.appmetrica.analytics.protobuf.nano.InternalNano;
import io.appmetrica.analytics.protobuf.nano.InvalidProtocolBufferNanoException;
import io.appmetrica.analytics.protobuf.nano.MessageNano;
import io.appmetrica.analytics.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class r extends MessageNano {

    public static volatile r[] _emptyArray;
    public static  r[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new r[0];
                }
            }
        }
        return _emptyArray;
    }
    public boolean a;
     // nullable
    public q b;
    public r() {
        clear();
    }
    public r clear() {
        a = true;
        b = null;
        cachedSize = -1;
        return this;
    }
    @Override
    public int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (!a) {
            size += CodedOutputByteBufferNano.computeBoolSize(1, a);
        }
        if (b != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, b);
        }
        return size;
    }
    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (!a) {
            output.writeBool(1, a);
        }
        if (b != null) {
            output.writeMessage(2, b);
        }
        super.writeTo(output);
    }
    @Override
    public r mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                case 8: {
                    a = input.readBool();
                    break;
                }
                case 18: {
                    if (b == null) {
                        b = new q();
                    }
                    input.readMessage(b);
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

    public static r parseFrom(CodedInputByteBufferNano input) throws IOException {
        return new r().mergeFrom(input);
    }

    public static r parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new r(), data);
    }
}
