/*
 * Handles HSSP errors by session header state: in states 0, 1, 3 and 4 it reports the error
 * through fireError, and in state 2 it switches the connection context's session header to
 * maintain without reporting. It ignores other states, and canReformat() always returns true.
 */
package com.zendanix.jsapi.hssp;

import com.zendanix.jsapi.SABREException;

class P02ErrorHandler
    extends HSSPErrorHandler
{
    protected boolean canReformat()
    {
        return true;
    }

    protected void handleError( HSSPSession session,
                                ConnectionContext context,
                                HSSPMessage errorMessage )
        throws SABREException
    {
        switch ( context.getSessionHeader().getState() )
        {
        case 0:
            fireError( session,
                       context,
                       errorMessage );
            break;

        case 1:
        case 3:
        case 4:
            fireError( session,
                       context,
                       errorMessage );
            break;

        // State 2 is handled without reporting an error: the context is told to maintain its
        // session header instead.
        case 2:
            context.setSessionHeaderToMaintain();
            break;

        default:
            break;
        }
    }
}
