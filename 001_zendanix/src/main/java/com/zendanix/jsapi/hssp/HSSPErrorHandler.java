/*
 * Turns an HSSP error reply into a session event, a queued payload or a thrown SABREException,
 * using a handler subclass chosen by error code. getErrorHandler caches one instance per code in a
 * static table, and handleError delegates to fireError. The two text-rewriting helpers change text
 * only when a subclass makes canReformat return true.
 */
package com.zendanix.jsapi.hssp;

import com.zendanix.jsapi.Log;
import com.zendanix.jsapi.Message;
import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.SABREManager;
import com.zendanix.jsapi.util.ByteBuffer;

import java.util.Hashtable;
import java.util.MissingResourceException;

/**
 * Internal object used to handle HSSP errors.  
 *
 */
class HSSPErrorHandler
{
    //  Module Scope members
    private static Hashtable handlers = new Hashtable();

    //  Protected interface
    protected HSSPErrorHandler()
    {
    }

    /**
     * The base class returns false, so removeIDFromErrorMessage and reformatErrorMessage leave the
     * text unchanged unless a subclass returns true.
     */
    protected boolean canReformat()
    {
        return false;
    }

    /**
     * Loads the class <this package><errorCode>ErrorHandler, so code "ABC" maps to
     * com.zendanix.jsapi.hssp.ABCErrorHandler. One instance per code is cached and reused. Unknown
     * codes share one UnknownErrorHandler stored under "XXX".
     */
    static HSSPErrorHandler getErrorHandler(String errorCode) throws SABREException
    {
        HSSPErrorHandler rval = (HSSPErrorHandler)handlers.get(errorCode);
        if(rval == null)
        {
            try
            {
                String className = (hsspErrorHandlerClass == null ? hsspErrorHandlerClass = classForName("com.zendanix.jsapi.hssp.HSSPErrorHandler") : hsspErrorHandlerClass).getName();
                // Keeps the trailing dot, so the result is a package prefix ready to have the code
                // and the ErrorHandler suffix appended.
                String pkgName = className.substring(0, className.lastIndexOf('.') + 1);
                Class cls = Class.forName(pkgName + errorCode + "ErrorHandler");
                rval = (HSSPErrorHandler)cls.newInstance();
                handlers.put(errorCode, rval);
            }
            catch(ClassNotFoundException cnfe)
            {
                // Codes with no matching class are not cached under their own key, so each later
                // lookup of such a code tries Class.forName again.
                rval = (HSSPErrorHandler) handlers.get("XXX");
                if(rval == null)
                {
                    rval = new UnknownErrorHandler();
                    handlers.put("XXX", rval);
                }
            }
            catch(IllegalAccessException iae)
            {
                throw new SABREException(HSSPDriver.getResourceString("CANT_CREATE_ERROR_HANDLER", new Object[] {
                    errorCode
                }), iae);
            }
            catch(InstantiationException ie)
            {
                throw new SABREException(HSSPDriver.getResourceString("CANT_CREATE_ERROR_HANDLER", new Object[] {
                    errorCode
                }), ie);
            }
        }
        return rval;
    }

    protected void handleError(HSSPSession session, ConnectionContext context, HSSPMessage errorMessage) throws SABREException
    {
        fireError(session, context, errorMessage);
    }

    protected void removeIDFromErrorMessage(Message msg)
    {
        if(canReformat())
        {
            StringBuffer sb = new StringBuffer();
            // Starts after the first three chars, then skips one '-' and any spaces; e.g. "ABC-
            // FOO.?" gives "FOO", because the loops stop before the last two chars and the '.'
            // there is dropped.
            int p = 3;
            if(p < msg.length() - 2 && msg.charAt(p) == '-')
            {
                p++;
            }
            for(; p < msg.length() - 2 && msg.charAt(p) == ' '; p++);
            for(; p < msg.length() - 2; p++)
            {
                sb.append(msg.charAt(p));
            }

            // The last char of the text is never copied, and the one before it is kept unless it
            // is a period.
            if(p < msg.length() - 1 && msg.charAt(p) != '.')
            {
                sb.append(msg.charAt(p));
            }
            msg.setText(sb.toString());
        }
    }

    protected void reformatErrorMessage(Message msg)
    {
        if(canReformat())
        {
            StringBuffer sb = new StringBuffer();
            int p = 0;
            // Wraps the text in ASCII_CROSS_LORRAINE chars with the same tail handling, so "FOO.?"
            // becomes the marker, then "FOO", then the marker.
            sb.append(Message.ASCII_CROSS_LORRAINE);

            for(; p < msg.length() - 2; p++)
            {
                sb.append(msg.charAt(p));
            }

            if(p < msg.length() - 1 && msg.charAt(p) != '.')
            {
                sb.append(msg.charAt(p));
            }

            sb.append(Message.ASCII_CROSS_LORRAINE);
            msg.setText(sb.toString());
        }
    }

    protected void fireError(HSSPSession session, ConnectionContext context, HSSPMessage errorMessage)
        throws SABREException
    {
		StringBuffer sbuf = new StringBuffer(errorMessage.getText());
		// Only one trailing char is removed, and only when it is one of the four end-of-message
		// chars.
		char lastChar = sbuf.charAt(sbuf.length() - 1);
		if (lastChar == Message.ASCII_EOMC_CHAR || lastChar == Message.ASCII_EOMPB_CHAR || lastChar == Message.ASCII_EOMI_CHAR
			|| lastChar == Message.ASCII_EOMU_CHAR) {
			sbuf.setLength(sbuf.length() - 1);
		}
		// Captured before reformatErrorMessage runs below, so the event text and exception text
		// stay unwrapped.
		String errorText = sbuf.toString();
        ConnectionKey connKey = context.getConnectionKey();
        byte seqNum = errorMessage.getSequenceNumber();

        if (session.isPrinterSession()) 
        {
            // Printer sessions get an error event that names the host, instead of a queued
            // payload.
            session.fireErrorOccurred(errorText + " - " + connKey.getHostDNSName(), seqNum);
        } 
        else if (session.isThisTheCurrentHost(connKey) && !context.checkLastSentForKA()) 
        {
            // Errors from the current host are rewritten, converted and queued under the message's
            // sequence number, but only when checkLastSentForKA returns false.
            reformatErrorMessage(errorMessage);
            ByteBuffer payload = HSSPDriver.translateMessageToPayload(errorMessage, null, 0, true);
            session.doNotHoldChangeChangeMessageEvent();
            session.addPayload(payload, seqNum);
        }
        
        // Only an error on the first packet is thrown to the caller; otherwise the method returns
        // after the event or payload above.
        if (session.isFirstPacket()) {

            if (SABREManager.isDetailedErrorOccurredTextEnabled()) {

                if (errorText != null && errorText.length() > 3) {

                    try {
                        // The first three chars select a resource key, e.g. "ABC..." looks up
                        // ABC_DETAILED_ERROR_MESSAGE; a missing key leaves the text as it is.
                        errorText = errorText + System.getProperty("line.separator")
                                + HSSPDriver.getResourceString(errorText.substring(0, 3) + "_DETAILED_ERROR_MESSAGE");
                    } catch (MissingResourceException m) {
                        // Ignore it. Can't build the second part of the errorText.
                    }
                }
            }

            throw new SABREException(errorText);
        }
    }

    protected void handleStateAfterNonFatalConnectError(HSSPSession session)
    {
        try
        {
            if(Log.isInfoEnabled())
            {
                Log.info((new StringBuffer()).append(session.getLineIaTa()).append("  HSSPErrorHandler.handleStateAfterConnectError()").toString());
            }
        }
        catch(SABREException sabreexception) { }
        // Runs even when getLineIaTa throws, because that exception is swallowed only around the
        // log call.
        session.clearBBRGPending();
    }

    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static Class hsspErrorHandlerClass;
}
