package com.zendanix.jsapi.util;

/**
 * An implementation of the Streamable interface for an integer.
 * 
 * @see com.zendanix.jsapi.util.Streamable
 * @see com.zendanix.jsapi.util.StreamableShort
 *
 */
public class StreamableInt implements com.zendanix.jsapi.util.Streamable
{

    /**
     * Default constructor.
     */
    public StreamableInt()
    {
        super();
    }

    /**
     * Construct the object with an initial value.
     * 
     * @param value
     *            The initial value.
     */
    public StreamableInt(int value)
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
        // Bytes come out most significant first: 0x12345678 reads as 0x12, 0x34, 0x56, 0x78. After
        // four reads, further reads throw until initRead resets the counter. A new object can be
        // read at once.
        byte rval = 0;

        switch (this.readCounter)
        {
        case 0:
            rval = (byte) (this.value >> 24);
            this.readCounter = 1;
            break;
        case 1:
            rval = (byte) (this.value >> 16);
            this.readCounter = 2;
            break;
        case 2:
            rval = (byte) (this.value >> 8);
            this.readCounter = 3;
            break;
        case 3:
            rval = (byte) (this.value);
            this.readCounter = 4;
            break;
        default:
            throw new StreamException("The StreamableInt is empty.");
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
        // Each write replaces one byte slot, most significant first, and leaves the other slots
        // unchanged. After four writes, further writes throw until initWrite.
        switch (this.writeCounter)
        {
        case 0:
            this.value = (this.value & 0x00ffffff) | ((b << 24) & 0xff000000);
            this.writeCounter = 1;
            break;
        case 1:
            // The mask after the shift drops sign extension from a negative byte. (byte)0x80 << 16
            // is 0xFF800000, and the mask keeps only 0x00800000.
            this.value = (this.value & 0xff00ffff) | ((b << 16) & 0x00ff0000);
            this.writeCounter = 2;
            break;
        case 2:
            this.value = (this.value & 0xffff00ff) | ((b << 8) & 0x0000ff00);
            this.writeCounter = 3;
            break;
        case 3:
            // Without & 0xff, a negative byte would widen to 0xFFFFFFxx and set all the upper
            // bits.
            this.value = (this.value & 0xffffff00) | ((b) & 0x000000ff);
            this.writeCounter = 4;
            break;
        default:
            throw new StreamException("The StreamableInt is full.");
        }
    }

    /**
     * Write an array of bytes to the object all at once.  There must be at least 4 bytes
     * available to be written or an ArrayIndexOutOfBoundsException will result.
     * 
     * @param bytes An array of bytes to be writen to the object.
     * 
     * @throws ArrayIndexOutOfBoundsException if there are not at least four available bytes in the array.
     */
    public void write(byte[] bytes)
    {
        int index = 0;

        // Only the first four bytes are used, and longer arrays are accepted. Marks the write as
        // complete without touching readCounter.
        this.value = (this.value & 0x00ffffff) | ((bytes[index++] << 24) & 0xff000000);
        this.value = (this.value & 0xff00ffff) | ((bytes[index++] << 16) & 0x00ff0000);
        this.value = (this.value & 0xffff00ff) | ((bytes[index++] << 8) & 0x0000ff00);
        this.value = (this.value & 0xffffff00) | ((bytes[index++]) & 0x000000ff);

        this.writeCounter = 4;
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
     * Get the value of the StreamableInt.
     * 
     * @return The data for this object.
     */
    public int getValue()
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
        return this.readCounter == 4;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zendanix.jsapi.util.Streamable#isWriteComplete()
     */
    public boolean isWriteComplete()
    {
        return this.writeCounter == 4;
    }

    /**
     * Set the value of this StreamableInt.
     * 
     * @param value
     *            The new value.
     */
    public void setValue(int value)
    {
        // Neither counter is reset, so a half-finished read or write continues on the new value.
        this.value = value;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        return Integer.toString(this.value);
    }

    private int value;

    /**
     * The read and write counters are independent; reading never affects a write sequence.
     */
    private int readCounter;

    private int writeCounter;
}
