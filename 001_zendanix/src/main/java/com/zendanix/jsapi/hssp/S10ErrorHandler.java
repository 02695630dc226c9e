package com.zendanix.jsapi.hssp;

import com.zendanix.jsapi.SABREException;

/**
 * Handles HSSP S10 errors.
 */
class S10ErrorHandler extends HSSPErrorHandler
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
        // A state outside 0-4 matches no case and the error is dropped. State 0 leaves the header
        // unchanged.
        case 0:                // Resend the BBRG and propagate the error.
        	session.setResendBBRG(true);
        	fireError(session, context, errorMessage);
        	break;
            
        case 1:
        case 3:
        case 4:
            // The header is reset to begin before firing, so it is already at begin when the error
            // is delivered.
            context.setSessionHeaderToBegin();

            // Reset the state, resend the BBRG and propagate the error.
            session.setResendBBRG(true);

            fireError(session, context, errorMessage);
            break;
            
        // This only resets the header: nothing fires and the BBRG flag is left unchanged.
        case 2:
            context.setSessionHeaderToBegin();
            break;
        }
    }
}
