/*
 * Handles an HSSP error by the connection's session header state: states 0, 1, 3 and 4 report it
 * through fireError, state 2 only marks the header to be maintained, and other states drop it.
 */
package com.zendanix.jsapi.hssp;

import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.SABREManager;

class C01ErrorHandler extends HSSPErrorHandler
{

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
        default:
            break;

        case 0:
            fireError(session, conn, msg);
            break;

        case 1:
        case 3:
        case 4:
        {
            // In states 1, 3 and 4 the ID is stripped from the message first when the change-host
            // setting is on.
            if (SABREManager.isChangeHostError())
            {
                removeIDFromErrorMessage(msg);
            }
            fireError(session, conn, msg);
            break;
        }

        case 2:
            conn.setSessionHeaderToMaintain();
            break;
        }
    }

}
