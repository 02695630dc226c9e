package com.zendanix.jsapi.sabserv;

import com.zendanix.jsapi.SABREEvent;

/**
 * Event fired by the SABSERV driver.
 * @see com.zendanix.jsapi.SABREEvent
 */
public class SABSERVEvent extends SABREEvent
{
    /**
     * Constructs a SABSERVEvent object with a null message.
     * @param source A reference to the object that is the source of the event.
     * @param eventType An integer value defining the event type.
     *
     */
    public SABSERVEvent(Object source, int eventType)
    {
        // Builds the event with the given source and type and no message.
        super(source, eventType);
    }
    /**
     * Constructs a SABSERVEvent object with the passed in source and message.
     * @param source A reference to the object that is the source of the event.
     * @param eventType An integer value defining the event type.
     * @param message The event message.
     */
    public SABSERVEvent(Object source, int eventType, String message)
    {
        // Same as above, but adds the event message.
        super(source, eventType, message);
    }
}
