package com.zendanix.jsapi.hssp;

import com.zendanix.jsapi.SABREException;

/**
 * Handles HSSP S09 errors.
 */
class S09ErrorHandler extends HSSPErrorHandler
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
        // A state outside 0-4 matches no case and the error is dropped. No session state is
        // changed before firing here.
        case 0:                // Just propagate the error.
        	fireError(session, context, errorMessage);
        	break;
            
        case 1:                // Just propagate the error.
        case 3:
        case 4:
        		fireError(session, context, errorMessage);
            break;
            
        // This is the only state that swallows the error, and the session keeps running in
        // maintain mode.
        case 2:                // Don't propagate the error; keep maintaining the session.
            context.setSessionHeaderToMaintain();
            break;
        }
    }
}
