package com.zendanix.jsapi.hssp;

import com.zendanix.jsapi.SABREException;

/**
 * Handles HSSP S04 errors.
 */
class S04ErrorHandler extends HSSPErrorHandler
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
        // A state outside 0-4 matches no case and the error is dropped. State 0 sends no terminate
        // message.
        case 0:                // Resend the BBRG and propagate the error.
        	session.setResendBBRG(true);
        	fireError(session, context, errorMessage);
        	break;
            
        case 1:                // Terminate, reset the state and propagate the error.
        case 3:
        case 4:
            // The order is terminate, then reset to begin, then set the flag, then fire. S05
            // follows the same steps.
            context.sendTerminateMessage();
            context.setSessionHeaderToBegin();
            session.setResendBBRG(true);
            fireError(session, context, errorMessage);
            break;
            
        // State 2 sends no terminate and fires nothing; it only resets the header to begin.
        case 2:
            context.setSessionHeaderToBegin();
            break;
        }
    }
}
