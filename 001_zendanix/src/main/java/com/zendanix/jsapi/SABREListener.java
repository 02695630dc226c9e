package com.zendanix.jsapi;

import java.util.EventListener;

/**
 * Event hook for SABRE connections.
 */
public interface SABREListener
    extends EventListener {

    /** Listener interface for incoming message event. */
	public void messageReady(SABREEvent evt);

    /** Listener interface for session disconnect event. */
	public void sessionDisconnected(SABREEvent evt);

    /** Listener interface for error event. */
	public void errorOccurred(SABREEvent evt);

    /** Listener interface for internal broadcast event. */
	public void internalBroadcast(SABREEvent evt);

}
