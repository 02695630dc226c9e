package com.zendanix.jsapi.hssp;

import com.zendanix.jsapi.SABREException;

/**
 * Handles HSSP S01 errors.
 */
class S01ErrorHandler extends HSSPErrorHandler
{
    /**
     * Determines whether error message can be re-formatted in the event it is
     * the first packet or not.
     * @return  Reformat.
     */
    protected boolean canReformat()
    {
        // For cryptic non-fatal errors, the CID may be different.
        // It is, therefore, necessary to transform the message.
        return true;
    }
    
    /**
     * Performs the appropriate actions based on the state of the session.
     * @param session      The HSSPSession that encountered the error.
     * @param context      The current context of the host connection.
     * @param errorMessage The HSSPMessage error message that was received.
     * @throws com.zendanix.jsapi.SABREException
     */
    protected void handleError(HSSPSession session, ConnectionContext context, HSSPMessage errorMessage) throws SABREException
    {
        // Determine what our state is and act accordingly.
        switch(context.getSessionHeader().getState())
        {
        // A state outside 0-4 matches no case, so the error is dropped without being fired. No
        // session state is changed before firing here.
        case 0:                // Just propagate the error.
        	fireError(session, context, errorMessage);
            break;
            
        case 1:                // Just propagate the error.
        case 3:
        case 4:
        	fireError(session, context, errorMessage);
            break;
            
        // This is the only state that swallows the error. The header is kept in maintain mode, so
        // the session carries on.
        case 2:                // Don't propagate the error; keep maintaining the session.
            context.setSessionHeaderToMaintain();
            break;
        }
    }
}
