/*
 * SABREEvent that also records the sequence number of the message the event belongs to.
 */
package com.zendanix.jsapi.hssp;

import com.zendanix.jsapi.SABREEvent;

/**
 *
 * @see com.zendanix.jsapi.SABREEvent
 *
 */
public class HSSPSABREEvent extends SABREEvent
{
    /**
     * Transient, so a deserialized event reports 0.
     */
    private transient byte sequenceNumber = 0;

    public HSSPSABREEvent(Object source, int id, byte seqnum)
    {
        super(source, id);
        sequenceNumber = seqnum;
    }

    public HSSPSABREEvent(Object source, int id, String error, byte seqnum)
    {
        super(source, id, error);
        sequenceNumber = seqnum;
    }

    public final byte getSequenceNumber()
    {
        return sequenceNumber;
    }
}
