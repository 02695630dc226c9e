package com.zendanix.jsapi.hssp;

import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.SABREManager;

/**
 * Handles HSSP S07 errors.
 */
class S07ErrorHandler extends HSSPErrorHandler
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
     * Processes the error based on the current state of the session.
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
        // A state outside 0-4 matches no case and the error is dropped. In state 0 a later-packet
        // error always loses its id, whatever the change-host setting.
        case 0:                // On the first packet, recover; otherwise propagate the error without the id.
        	// The first packet is recovered from without firing anything.
        	if (session.isFirstPacket())
        	{
        		handleStateAfterNonFatalConnectError(session);
        	}
        	else
        	{
        		removeIDFromErrorMessage(errorMessage);
        		fireError(session, context, errorMessage);
        	}
        	break;
            
        case 1:                // On the first packet, recover; otherwise propagate the error.
        case 3:
        case 4:
        	if (session.isFirstPacket())
        	{
        		handleStateAfterNonFatalConnectError(session);
        	}
        	else
        	{
        		// Here, unlike state 0, the id is removed only while the change-host setting is
        		// on.
        		if (SABREManager.isChangeHostError())
        		{
        			removeIDFromErrorMessage(errorMessage);
        		}
        		fireError(session, context, errorMessage);
        	}
            break;
            
        // Even on the first packet, state 2 only keeps the header in maintain mode.
        case 2:                // Don't propagate the error; keep maintaining the session.
            context.setSessionHeaderToMaintain();
            break;
        }
    }
}
