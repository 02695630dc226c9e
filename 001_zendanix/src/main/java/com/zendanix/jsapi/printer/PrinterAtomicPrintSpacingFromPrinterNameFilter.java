package com.zendanix.jsapi.printer;

import com.zendanix.jsapi.Log;
import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.Session;
import com.zendanix.jsapi.util.ByteBuffer;

/**
 * PrinterAtomicPrintFromPrinterNameFilter Derived Filter
 * Processes Atomic Printing from Printer Name with Spacing
 *
 */
public class PrinterAtomicPrintSpacingFromPrinterNameFilter extends PrinterAtomicPrintFromPrinterNameFilter 
{
	
	/**
	 * Test if request message is a atomic print command
	 * using printer name
	 * 
	 * @param Request EBCDIC String to be tested
	 * @return true if EBCDIC String is print command with spacing
	 */
	@Override
	public boolean isProcessableRequestImpl(ByteBuffer request) {
		// Like the LNIATA spacing form, but byte 9 must be 91, the printer-name marker the parent
		// expects at index 7.
		return (request.length() > 10 && 
					request.byteAt(0) == (byte)215 && 
        		       request.byteAt(1) == (byte)227 && 
        		       request.byteAt(2) == (byte)217 && 
        		       request.byteAt(3) == (byte)215 && 
        		       request.byteAt(4) == (byte)227 && 
        		       request.byteAt(5) == (byte)217 && 
        		       request.byteAt(6) == (byte)97 && 
        		       ( request.byteAt(7) == (byte)241 || request.byteAt(7) == (byte)242 ) && 
        		        request.byteAt(8) == (byte)97 && 
        		        request.byteAt(9) == (byte)91 );
	}

	/**
	 * Request processed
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
				Log.info(session.getLineIaTa() + " Processing Printer Print Print from Printer Name with Spacing request");
			} 
			catch ( SABREException e ) { /* Can't happen */ }
		}
		
		
		spacing = ( request.getByteAt(7) & 0xFF ) - 240;// EBCDIC digit 0xF1 -> 1, 0xF2 -> 2
		
		// After this removal, byte 91 sits at index 7, and the parent's cross-Lorraine search from
		// index 8 still starts past the prefix.
		request.delete(6, 8);	//removing the delimiter and spacing digit (241 or 242) from the message
				
		// spacing must be set before this call, since the parent hands it to createNewPrinter.
		return super.processRequestImpl(session, hostname, request);
	}

}
