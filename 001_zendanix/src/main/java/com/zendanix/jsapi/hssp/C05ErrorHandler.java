/*
 * Fires HSSP errors as received for session header states 0, 1, 3 and 4; state 2 maintains the
 * header and other states leave the message untouched.
 */
package com.zendanix.jsapi.hssp;

import com.zendanix.jsapi.SABREException;

class C05ErrorHandler extends HSSPErrorHandler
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
        // Unlisted states end here, so the error is silently dropped.
        default:
            break;

        case 0:
            fireError(session, conn, msg);
            break;

        case 1:
        case 3:
        case 4:
            fireError(session, conn, msg);
            break;

        case 2:
            conn.setSessionHeaderToMaintain();
            break;
        }
    }
}
