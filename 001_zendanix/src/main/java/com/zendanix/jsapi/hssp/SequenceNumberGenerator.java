package com.zendanix.jsapi.hssp;

/**
 * Sequence number generator.  This class just generates a sequential, incrementing number
 * during the session and allows for it to wrap around after 256.  It is thread safe.
 */
public class SequenceNumberGenerator
{
    /** The next number to use. */
    private int nextNumber;
    
    /**
     * Constructor.
     */
    public SequenceNumberGenerator()
    {
        reset();
    }
    
    /**
     * Gets the next number.
     * @return  The next number in the sequence.
     */
    public synchronized byte getNextNumber()
    {
        // Once 255 has been returned, the counter restarts at 0, so the 257th call returns 0
        // again.
        if(nextNumber >= 256)
        {
            reset();
        }
        // Values 128-255 come back as negative bytes, from -128 to -1.
        return (byte) (nextNumber++ & 0xFF);
    }
    
    /**
     * Resets the sequence generator.
     */
    public synchronized void reset()
    {
        nextNumber = 0;
    }
}
