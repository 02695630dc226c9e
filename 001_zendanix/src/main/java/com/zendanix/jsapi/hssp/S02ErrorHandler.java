package com.zendanix.jsapi.hssp;

import com.zendanix.jsapi.Message;
import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.SABREManager;
import com.zendanix.jsapi.util.ByteBuffer;

/**
 * Handles HSSP S02 errors.
 */
class S02ErrorHandler extends HSSPErrorHandler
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
        // Unlike states 1, 3 and 4, the header is not reset to begin in state 0. A state outside
        // 0-4 matches no case and the error is dropped.
        case 0:                // Resend the BBRG and propagate the error.
        	session.setResendBBRG(true);
        	fireError(session, context, errorMessage);
        	break;
            
        case 1:                // Reset the state and resend the BBRG.
        case 3:
        case 4:
            // The header returns to begin on both paths below, including the sign-in.
            context.setSessionHeaderToBegin();
            
            // Resend the BBRG.
            ConnectionKey connKey = context.getConnectionKey();
            session.setResendBBRG(true);
      
            // Sign-in replaces the error only when four conditions hold: the session is pooled
            // terminal, this context is the current host, the last packet sent was not a
            // keep-alive, and the change-host setting is on.
            if(session.isPooledTerminalSession() && session.isThisTheCurrentHost(connKey) && !context.checkLastSentForKA()
                    && SABREManager.isChangeHostError())
            {
                // For a pooled terminal session on the current host, sign in again
                // instead of propagating the error.
                byte seqNum = errorMessage.getSequenceNumber();
                // The sign-in payload is queued under the error message's sequence number rather
                // than a new one.
                Message signInMessage = new Message();
                signInMessage.setC1('1');
                signInMessage.setC2('A');
                signInMessage.append("SIGN IN A");
                signInMessage.append(Message.ASCII_EOMC_CHAR);
                
                ByteBuffer payload = HSSPDriver.translateMessageToPayload(signInMessage, null, 0, true);
                session.doNotHoldChangeChangeMessageEvent();
                session.addPayload(payload, seqNum);
            }
            else
            {
                fireError(session, context, errorMessage);
            }
            break;
            
        // State 2 resets the header quietly, with no error fired and no BBRG flag set.
        case 2:
            context.setSessionHeaderToBegin();
            break;
        }
    }
}
