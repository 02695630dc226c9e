/*
 * Wraps a boolean as an RPC parameter. It is written as a type id followed by a 4-byte int, 1 for
 * true and 0 for false, and read back from a stream the same way.
 */
package com.zendanix.jsapi.sabserv;

import com.zendanix.jsapi.util.ByteBuffer;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Boolean parameter container
 */
class CSAPIBool extends CSAPIType {

    private boolean value;

    CSAPIBool() {
        super();
        type = CSAPIRPC.CSAPI_RPC_BOOL;
        typeLength = 4;
    }

    CSAPIBool(boolean paramValue) {
        this();
        value = paramValue;
    }

    CSAPIBool(DataInputStream in) throws IOException {
        this();
        int value1 = 0;
        value1 = CSAPIRPC.htonl(in.readInt());
        // Any nonzero int, not only 1, reads as true.
        if (value1 == 0) {
            value = false;
        } else {
            value = true;
        }
    }

    protected int typeLength() {
        // There is no length field, so the size is the 4-byte value plus the type id.
        return typeLength + CSAPIType.typeIdLength;
    }

    void appendToBuffer(ByteBuffer buf) {
        buf.append(CSAPIRPC.ntohs((short) type));
        buf.append(CSAPIRPC.ntohl((value ? 1 : 0)));
    }

    boolean getValue() {
        return value;
    }
}
