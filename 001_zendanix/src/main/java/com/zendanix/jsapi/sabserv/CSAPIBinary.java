/*
 * Holds a byte payload as an RPC parameter and converts it to and from its wire form: a type id, a
 * byte count, then the raw bytes. It is built either from a ByteBuffer or by reading a stream. The
 * marshaller adds typeLength to the packet length before appendToBuffer writes the bytes.
 */
package com.zendanix.jsapi.sabserv;

import com.zendanix.jsapi.util.ByteBuffer;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Binary data parameter container
 */
class CSAPIBinary extends CSAPIType {

    private ByteBuffer value = null;

    CSAPIBinary() {
        super();
        type = CSAPIRPC.CSAPI_RPC_STRING;
        typeLength = 4;
    }

    CSAPIBinary(ByteBuffer paramValue) {
        this();
        // The bytes are copied one by one, so later changes to paramValue do not reach this
        // parameter.
        value = new ByteBuffer(paramValue.length());
        for (int i = 0; i < paramValue.length(); i++) {
            value.append(paramValue.byteAt(i));
        }
    }

    CSAPIBinary(DataInputStream in) throws IOException {
        this();
        // The count arrives byte-reversed and is restored with htonl; a negative result is
        // rejected before any buffer is sized.
        int valueLength = CSAPIRPC.htonl(in.readInt());
        if (valueLength < 0) {
            throw new IOException("Invalid binary parameter length: " + valueLength);
        }
        value = new ByteBuffer();
        // Reading in chunks of at most 4096 bytes avoids allocating a huge array from an untrusted
        // length; 10000 bytes are read as 4096, 4096, 1808. A zero length reads nothing.
        byte[] chunk = new byte[Math.min(valueLength, 4096)];
        int remaining = valueLength;
        while (remaining > 0) {
            int count = Math.min(remaining, chunk.length);
            in.readFully(chunk, 0, count);
            for (int i = 0; i < count; i++) {
                value.append(chunk[i]);
            }
            remaining -= count;
        }
    }

    protected int typeLength() {
        // With no payload the size falls back to the base class value.
        if (value != null)
            return CSAPIType.typeIdLength + typeLength + value.length();
        else
            return super.typeLength();
    }

    void appendToBuffer(ByteBuffer buf) {
        buf.append(CSAPIRPC.ntohs((short) type));
        buf.append(CSAPIRPC.ntohl(value.length()));
        for (int i = 0; i < value.length(); i++) {
            buf.append(value.byteAt(i));
        }
    }

    ByteBuffer getValue() {
        return value;
    }
}
