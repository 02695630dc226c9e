package com.zendanix.jsapi.hssp.options;

import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.hssp.HSSPDriver;

/**
 * A type-7 option holding a single short debug code at offset 0, with OPTION_LENGTH 4.
 */
public class DebugOption extends Option {

    private static final int DEBUG_CODE_OFFSET = 0;

    private static final int OPTION_LENGTH = 4;

    public static final int OPTION_TYPE = 7;

    static final long serialVersionUID=-6068468713263846849L;

    /**
     * Constructor from an existing Option.
     *
     * @param option existing Option
     *
     * @exception SABREException If the Option is not a Debug.
     */
	public DebugOption(Option option) throws SABREException {
        super(option);
        if(getType() != OPTION_TYPE) {
            throw new SABREException(HSSPDriver.getResourceString(
            		"INVALID_TYPE_DEBUGOPTION", new Object[] {String.valueOf(getType())}));
        }
        if(getLength() != OPTION_LENGTH) {
            throw new SABREException(HSSPDriver.getResourceString(
            		"INVALID_LENGTH_DEBUGOPTION", new Object[] {String.valueOf(getLength())}));
        }
	}

	/**
	 * Constructor.
     *
     * @param unique The debug code.
     *
     * @exception SABREException If the code is not valid.
     */
    public DebugOption(short unique) throws SABREException {
        super(OPTION_TYPE, OPTION_LENGTH);
        // Any short is accepted here, including zero and negative values; only incrementDebug
        // keeps the code positive.
        setDebug(unique);
	}

    /**
	 * Set the debug.
     *
     * @param unique The new code.
     */
	private void setDebug(short unique) throws SABREException {
        setShort(DEBUG_CODE_OFFSET, unique);
    }

    /**
	 * Access the debug.
     */
    public short getDebug() {
        return getShort(DEBUG_CODE_OFFSET);
    }

	/**
     * Increments the code.
     */
    public void incrementDebug() throws SABREException {
        // Keeps the code in 1..32767. A short wraps from 32767 to -32768, and any result at or
        // below zero restarts at 1. For example, 32767 becomes 1 and -5 becomes 1.
        short unique = getDebug();
        unique ++;
        if(unique <= 0) {
            unique = 1;
        }
        setDebug(unique);
    }

    /**
	 * Returns a description of the Option.
     */
	public String toString() {
        StringBuffer rval = new StringBuffer();
        rval.append("DebugOption[type=");
        rval.append(getType());
        rval.append(",length=");
        rval.append(getLength());
        rval.append(",Debug=");
        rval.append(getDebug());
        rval.append(']');
        return rval.toString();
	}
}
