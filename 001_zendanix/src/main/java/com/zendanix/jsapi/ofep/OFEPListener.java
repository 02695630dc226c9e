package com.zendanix.jsapi.ofep;

import java.util.EventListener;

/**
 * The interface that will be notified by OFEPEvents that occur.
 */
public interface OFEPListener extends EventListener {
	/** Invoked when the load balancer is contacted. */
	public void loadBalancerContacted(OFEPEvent evt);

	/** Invoked when the OFEP is contacted. */
	public void ofepContacted(OFEPEvent evt);

	/** Invoked when a Session disconnects from the driver. */
	public void sessionDisconnected(OFEPEvent evt);

	/** Invoked when a Session has successfully established. */
	public void sessionEstablished(OFEPEvent evt);

	/** Invoked when data is sent to the OFEP server. */
	public void sentDataToOFEP(OFEPEvent evt);

	/** Invoked when data is received from the OFEP server. */
	public void recvdDataFromOFEP(OFEPEvent evt);

}
