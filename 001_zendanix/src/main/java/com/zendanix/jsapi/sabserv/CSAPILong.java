/*
 * Wraps a 4-byte int as an RPC long parameter. It is written as the long type id plus the value
 * passed through ntohl, and read from a stream as an int reversed with htonl.
 */
package com.zendanix.jsapi.sabserv;

import com.zendanix.jsapi.util.ByteBuffer;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Long parameter container
 */
class CSAPILong extends CSAPIType {

    private int value;

    CSAPILong() {
        super();
        type = CSAPIRPC.CSAPI_RPC_LONG;
        typeLength = 4;
    }

    CSAPILong(int paramValue) {
        this();
        value = paramValue;
    }

    CSAPILong(DataInputStream in) throws IOException {
        this();
        value = CSAPIRPC.htonl(in.readInt());
    }

    protected int typeLength() {
        // The size is the fixed 4-byte value plus the type id; there is no length field.
        return (typeLength + CSAPIType.typeIdLength);
    }

    void appendToBuffer(ByteBuffer buf) {
        buf.append(CSAPIRPC.ntohs((short) type));
        buf.append(CSAPIRPC.ntohl(value));
    }

    int getValue() {
        return value;
    }
}
