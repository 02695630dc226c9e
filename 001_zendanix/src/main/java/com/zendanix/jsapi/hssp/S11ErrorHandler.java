package com.zendanix.jsapi.hssp;

import com.zendanix.jsapi.SABREException;

/**
 * Handles HSSP S11 errors.  On the first packet the session recovers from the
 * error; otherwise the error is propagated.
 */
class S11ErrorHandler extends HSSPErrorHandler
{
    /** Default constructor. */
    public S11ErrorHandler()
    {
        super();
    }
    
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
        // A state outside 0-4 matches no case and the error is dropped. Neither branch touches the
        // header or the BBRG flag.
        case 0:
        	// On the first packet, recover from the error.
        	// Otherwise propagate the error.
        	if (session.isFirstPacket())
        	{
        		handleStateAfterNonFatalConnectError(session);
        	}
        	else
        	{
        		fireError(session, context, errorMessage);
        	}
        	break;
            
        case 1:                // On the first packet, recover; otherwise propagate the error.
        case 3:
        case 4:
        	// The first packet is recovered from without firing. Later packets fire the error
        	// unchanged, with the id kept.
        	if (session.isFirstPacket())
        	{
        		handleStateAfterNonFatalConnectError(session);
        	}
        	else
        	{
        		fireError(session, context, errorMessage);
        	}
            break;
            
        // Unlike S01 and S09, state 2 resets to begin instead of maintaining, even on the first
        // packet.
        case 2:
            context.setSessionHeaderToBegin();
            break;
        }
    }
}
