package io.appmetrica.analytics.billing.impl;

import io.appmetrica.analytics.protobuf.nano.CodedInputByteBufferNano;
import io.appmetrica.analytics.protobuf.nano.CodedOutputByteBufferNano;
import io.appmetrica.analytics.protobuf.nano.InternalNano;
import io.appmetrica.analytics.protobuf.nano.InvalidProtocolBufferNanoException;
import io.appmetrica.analytics.protobuf.nano.MessageNano;
import io.appmetrica.analytics.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class r extends MessageNano {

    public static volatile r[] c;
    public static  r[] b() {
        if (c == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (c == null) {
                    c = new r[0];
                }
            }
        }
        return c;
    }
    public boolean a;
     // nullable
    public q b;
    public r() {
        a();
    }
    public r a() {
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

    public static r b(CodedInputByteBufferNano input) throws IOException {
        return new r().mergeFrom(input);
    }

    public static r a(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new r(), data);
    }
}
