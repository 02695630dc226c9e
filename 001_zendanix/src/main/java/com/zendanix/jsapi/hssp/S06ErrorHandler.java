package com.zendanix.jsapi.hssp;

import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.SABREManager;

/**
 * Handles HSSP S06 errors.
 */
class S06ErrorHandler extends HSSPErrorHandler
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
     * Retrieves the pertinent information from the error header and fires
     * the error for processing.
     * @param session      The HSSPSession that fired the error.
     * @param context      The current state of the connection.
     * @param errorMessage The received error message.
     * @throws com.zendanix.jsapi.SABREException
     */
    protected void handleError(HSSPSession session, ConnectionContext context, HSSPMessage errorMessage) throws SABREException
    {
        // Determine what our state is and act accordingly.
        switch(context.getSessionHeader().getState())
        {
        // A state outside 0-4 matches no case and the error is dropped. In state 0 the error
        // always keeps its id.
        case 0:                // Just propagate the error.
        	fireError(session, context, errorMessage);
        	break;
            
        case 1:                // Propagate the error, without the id when the host changes.
        case 3:
        case 4:
        	// The id is stripped only in these states, and only while the change-host setting is
        	// on.
        	if (SABREManager.isChangeHostError())
        	{
        		removeIDFromErrorMessage(errorMessage);
        	}
        	fireError(session, context, errorMessage);
        	break;
            
        // The header is kept in maintain mode rather than reset, unlike S02-S05.
        case 2:                // Don't propagate the error; keep maintaining the session.
            context.setSessionHeaderToMaintain();
            break;
        }
    }
}
