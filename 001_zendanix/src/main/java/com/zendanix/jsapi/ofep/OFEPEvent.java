package com.zendanix.jsapi.ofep;

import com.zendanix.jsapi.SABREEvent;

/**
 * This class is emitted whenever a connection event occurs within 
 *  OFEP Session(com.zendanix.jsapi.ofep.OFEPSession).  
 *  
 * @see OFEPListener
 * @see OFEPDriver
 * @see com.zendanix.jsapi.Session
 */
public class OFEPEvent extends SABREEvent {
	/**
	 * OFEP_FIRST equals LOAD_BALANCER_CONTACTED, the lowest id defined here.
	 */
	public static final int OFEP_FIRST = 1004;

	public static final int OFEP_LAST = 1010;

	/**
	 * These ids are matched one by one in OFEPDriver.fireOFEPEvent. A new id needs a case there,
	 * or no listener ever receives it.
	 */
	public static final int LOAD_BALANCER_CONTACTED = 1004;
	public static final int OFEP_CONTACTED = 1005;
	public static final int SESSION_ESTABLISHED = 1006;
	public static final int SESSION_DISCONNECTED = 1007;
	//	Reported to listeners as a session disconnect.
	public static final int SESSION_NOT_KEPT_ALIVE = 1008;
	public static final int SENT_DATA_TO_OFEP = 1009;
	public static final int RECVD_DATA_FROM_OFEP = 1010;

	/**
	 * Creates an OFEPEvent.
	 *
	 * @param source The Object emitting the event.
	 * @param id     Indicates the type of event, one of the event id
	 *               constants of this class.
	 */
	public OFEPEvent(Object source, int id) {
		super(source, id);
	}

	/**
	 * Creates an OFEPEvent with the associated error message.
	 *
	 * @param source The Object emitting the event.
	 * @param id     Indicates the type of event, one of the event id
	 *               constants of this class.
	 * @param errMsg The message associated with the event.
	 */
	public OFEPEvent(Object source, int id, String errMsg) {
		super(source, id, errMsg);
	}
}
