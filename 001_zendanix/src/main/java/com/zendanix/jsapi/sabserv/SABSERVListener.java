/*
 * Defines the callbacks a listener gets when a SABSERV session connects or disconnects and when
 * data is exchanged, each receiving a SABSERVEvent.
 */
package com.zendanix.jsapi.sabserv;

import java.util.EventListener;

/**
 * Listener for SABSERV session events.
 */
public interface SABSERVListener extends EventListener
{
public void sessionDisconnected(SABSERVEvent event);
public void sessionEstablished(SABSERVEvent event);
public void sentDataToSABSERV(SABSERVEvent event);
public void recvdDataFromSABSERV(SABSERVEvent event);

} // SABSERVListener
