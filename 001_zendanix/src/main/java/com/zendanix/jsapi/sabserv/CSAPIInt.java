/*
 * Keeps an int handed to the constructor, with a typeLength of 4, and returns it from getValue.
 */
package com.zendanix.jsapi.sabserv;

import java.io.DataInputStream;

/**
 * Integer parameter container.
 */
class CSAPIInt extends CSAPIType {

    private int value;

    CSAPIInt() {
    }

    CSAPIInt(int paramValue) {
        value = paramValue;
        typeLength = 4;
    }

    CSAPIInt(DataInputStream in) {
    }

    int getValue() {
        return value;
    }
}
