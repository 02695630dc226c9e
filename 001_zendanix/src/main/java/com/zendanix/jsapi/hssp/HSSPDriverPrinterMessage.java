package com.zendanix.jsapi.hssp;

import com.zendanix.jsapi.Session;
import com.zendanix.jsapi.printer.DriverPrinterMessage;
import com.zendanix.jsapi.util.ByteBuffer;

/**
  * The driver implementation of DriverPrinterMessage.
  *
  * @see com.zendanix.jsapi.printer.DriverPrinterMessage
 */
public class HSSPDriverPrinterMessage implements DriverPrinterMessage
{
	/**
	  * Redirect responses
	  *
	  * @param session The session
	  * @param response The response
	  */
	public void redirectResponse(Session session, ByteBuffer response)
	{
		// The session must be an HSSPSession; any other Session type throws ClassCastException.
		HSSPSession hsspSession=(HSSPSession)session;
		ConnectionContext context=hsspSession.getConnectionContext();
		// The response is dispatched with the session's current key and header, just as a host
		// reply would be.
		hsspSession.dispatch(context.getConnectionKey(),context.getSessionHeader(),response);
	}
}
