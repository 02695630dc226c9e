/*
 * Chooses between reporting an HSSP error and keeping the session header, based on the state read
 * from the connection's session header.
 */
package com.zendanix.jsapi.hssp;

import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.SABREManager;

class C02ErrorHandler extends HSSPErrorHandler
{

	C02ErrorHandler()
	{
	}

	protected boolean canReformat()
	{
		return true;
	}

	protected void handleError(HSSPSession session, ConnectionContext conn, HSSPMessage msg)
		throws SABREException
	{
		SessionHeader cSession = conn.getSessionHeader();
		switch(cSession.getState())
		{
		// Any state other than 0 to 4 falls here and the message is neither fired nor handled.
		default:
			break;

		case 0:
			fireError(session, conn, msg);
			break;

		case 1:
		case 3:
		case 4:
		{
			// With the change-host setting, the ID is taken out of the message before it is fired.
			if (SABREManager.isChangeHostError())
				removeIDFromErrorMessage(msg);
			fireError(session, conn, msg);
			break;
		}

		case 2:
			conn.setSessionHeaderToMaintain();
			break;
		}
	}
}
