package com.zendanix.jsapi.hssp;

import com.zendanix.jsapi.SABREException;

/**
 * Handles HSSP S08 errors.
 */
class S08ErrorHandler extends HSSPErrorHandler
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
        // A state outside 0-4 matches no case and the error is dropped. State 0 leaves the header
        // unchanged.
        case 0:                // Resend the BBRG and propagate the error.
        	session.setResendBBRG(true);
        	fireError(session, context, errorMessage);
        	break;
            
        case 1:                // Reset the state and propagate the error.
        case 3:
        case 4:
            // The header is reset to begin before firing, so it is already at begin when the error
            // is delivered.
            context.setSessionHeaderToBegin();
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
