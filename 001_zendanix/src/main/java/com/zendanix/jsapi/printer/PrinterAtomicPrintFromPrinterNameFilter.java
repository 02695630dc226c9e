package com.zendanix.jsapi.printer;

import com.zendanix.jsapi.Log;
import com.zendanix.jsapi.Message;
import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.Session;
import com.zendanix.jsapi.util.ByteBuffer;

import java.io.UnsupportedEncodingException;

/**
 * processes request of atomic printing from Printer Name request
 * sends data to printer and returns response immediately
 *
 */
public class PrinterAtomicPrintFromPrinterNameFilter extends PrinterBaseAtomicPrintFilter {

	/**
	 * Test if request message is a print command
	 * using printer name
	 * 
	 * @param Request EBCDIC String to be tested
	 * @return true if EBCDIC String is print command
	 */
	@Override
	public boolean isProcessableRequestImpl(ByteBuffer request) {
		// Same seven prefix bytes as the LNIATA form, but byte 7 must be 91. 91 is not an accepted
		// hex digit byte, so the LNIATA form never matches here.
		return (request.length() > 8 && 
				   request.byteAt(0) == (byte)215 && 
        		       request.byteAt(1) == (byte)227 && 
        		       request.byteAt(2) == (byte)217 && 
        		       request.byteAt(3) == (byte)215 && 
        		       request.byteAt(4) == (byte)227 && 
        		       request.byteAt(5) == (byte)217 && 
        		       request.byteAt(6) == (byte)97 && 
        		       request.byteAt(7) == (byte)91);
	}

	/**
	 * Request processed maybe in one call
	 * 
	 * @param Session SABRE session
	 * @param request Request to be processed
	 * @return ByteBuffer null means the response has already been redirected
	 */
	@Override
	public ByteBuffer processRequestImpl(Session session, String hostname, ByteBuffer request) 
	{
		if(Log.isInfoEnabled())
		{
			try 
			{
				Log.info(session.getLineIaTa() + " Processing Printer Print Print from Printer Name request");
			} 
			catch ( SABREException e ) { /* Can't happen */ }
		}
		
		
		boolean isPlainText = false;
		String payloadStr = "";
						
		try 
		{	
			payloadStr = Message.translateEBCDICToUnicode( request.toByteArray() );
			// Plain text is flagged when the cross-Lorraine character followed by a slash appears
			// anywhere in the payload.
			isPlainText = payloadStr.indexOf(Message.ASCII_CROSS_LORRAINE +"/") != -1;
		}
		catch (UnsupportedEncodingException ex) { /* Never happens */ }
		
		// The device name comes from the payload itself, so no terminal address is given to the
		// printer.
		atomicPrinter = createNewPrinter(getDeviceNameFromPayload(session, payloadStr), null, spacing);

		// Data starts just after the first cross-Lorraine at or after index 8. If there is none,
		// indexOf gives -1 and the start is 0.
		return processRequest( session, hostname, request, payloadStr, isPlainText, payloadStr.indexOf(Message.ASCII_CROSS_LORRAINE, 8) + 1);
	}
}
