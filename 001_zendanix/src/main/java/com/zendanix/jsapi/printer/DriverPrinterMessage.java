package com.zendanix.jsapi.printer;

import com.zendanix.jsapi.Session;
import com.zendanix.jsapi.util.ByteBuffer;

/**
 * Public interface for printer directed messages that requires special handling
 *
 */
public interface DriverPrinterMessage {
	/**
	 * Implementers send the response straight to the session; request processing then returns
	 * null.
	 */
	public void redirectResponse(Session session, ByteBuffer response);
}
