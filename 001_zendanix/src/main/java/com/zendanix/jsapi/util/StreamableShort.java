package com.zendanix.jsapi.util;

/**
 * An implementation of the Streamable interface for a short.
 * 
 * @see com.zendanix.jsapi.util.Streamable
 * @see com.zendanix.jsapi.util.StreamableInt
 *
 */
public class StreamableShort implements Streamable
{
    /**
     * Default constructor.
     */
    public StreamableShort()
    {
        super();
    }

    /**
     * Construct the object with an initial value.
     * 
     * @param value
     *            The initial value.
     */
    public StreamableShort(short value)
    {
        super();
        this.setValue(value);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zendanix.jsapi.util.Streamable#read()
     */
    public byte read() throws StreamException
    {
        byte rval = 0;

        switch (this.readCounter)
        {
        case 0:
            // High byte first: 0x1234 reads as 0x12 then 0x34. A third read throws until initRead.
            rval = (byte) (this.value >> 8);
            this.readCounter = 1;
            break;
        case 1:
            rval = (byte) (this.value);
            this.readCounter = 2;
            break;
        default:
            throw new StreamException("The StreamableShort is empty.");
        }

        return rval;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zendanix.jsapi.util.Streamable#write(byte)
     */
    public void write(byte b) throws StreamException
    {
        switch (this.writeCounter)
        {
        case 0:
            // The shift is done in int. & 0xff00 keeps only the new high byte whatever the sign of
            // b, and the cast back to short is needed because the expression is an int.
            this.value = (short) ((this.value & 0x00ff) | (((short) b << 8) & 0xff00));
            this.writeCounter = 1;
            break;
        case 1:
            // & 0x00ff stops a negative b from overwriting the high byte. (byte)0xFF widens to
            // 0xFFFF and is masked to 0x00FF.
            this.value = (short) ((this.value & 0xff00) | (((short) b) & 0x00ff));
            this.writeCounter = 2;
            break;
        default:
            throw new StreamException("The StreamableShort is full.");
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zendanix.jsapi.util.Streamable#initRead()
     */
    public void initRead()
    {
        this.readCounter = 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zendanix.jsapi.util.Streamable#initWrite()
     */
    public void initWrite()
    {
        this.writeCounter = 0;
    }

    /**
     * Get the value of the StreamableShort.
     * 
     * @return The value for this object.
     */
    public short getValue()
    {
        return this.value;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zendanix.jsapi.util.Streamable#isReadComplete()
     */
    public boolean isReadComplete()
    {
        return this.readCounter == 2;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zendanix.jsapi.util.Streamable#isWriteComplete()
     */
    public boolean isWriteComplete()
    {
        return this.writeCounter == 2;
    }

    /**
     * Set the value of this StreamableShort.
     * 
     * @param value
     *            The new value of this object.
     */
    public void setValue(short value)
    {
        // Counters are left as they are.
        this.value = value;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        return Short.toString(this.value);
    }

    private short value;

    private int readCounter;

    private int writeCounter;
}
