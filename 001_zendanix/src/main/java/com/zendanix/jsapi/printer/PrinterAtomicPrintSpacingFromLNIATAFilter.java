package com.zendanix.jsapi.printer;

import com.zendanix.jsapi.Log;
import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.Session;
import com.zendanix.jsapi.util.ByteBuffer;

/**
 * PrinterAtomicPrintFromLNIATAFilter Derived Filter
 * Processes Atomic Printing from LNIATA with Spacing
 *
 */
public class PrinterAtomicPrintSpacingFromLNIATAFilter extends PrinterAtomicPrintFromLNIATAFilter
{
	
	/**
	 * Tests if request message is a print command
	 * with LNIATA
	 * 
	 * @param Request EBCDIC String to be tested
	 * @return true if EBCDIC String is print command
	 */
	@Override
	public boolean isProcessableRequestImpl(ByteBuffer request) 
	{
		// Two bytes longer than the plain form: a spacing digit (241 or 242) at index 7 and a byte
		// 97 at index 8, so the address starts at index 9.
		return ( request.length() > 10 &&
				request.byteAt(0) == (byte)215 && 
						request.byteAt(1) == (byte)227 &&
						request.byteAt(2) == (byte)217 &&
						request.byteAt(3) == (byte)215 &&
						request.byteAt(4) == (byte)227 &&
						request.byteAt(5) == (byte)217 &&
						request.byteAt(6) == (byte)97 &&
						( request.byteAt(7) == (byte)241 || request.byteAt(7) == (byte)242 ) && 
						 request.byteAt(8) == (byte)97 &&
						 isValidTerminalAddress(request, 9) );	
	}
	
	/**
	 * Request processed
	 * 
	 * @param Session SABRE session
	 * @param Request Request to be processed
	 * @return ByteBuffer null means the response has already been redirected
	 */
	@Override
	public ByteBuffer processRequestImpl(Session session, String hostname, ByteBuffer request) 
	{
		if(Log.isInfoEnabled())
		{
			try 
			{
				Log.info(session.getLineIaTa() + " Processing Printer Print Print from LNIATA with Spacing request");
			} 
			catch ( SABREException e ) { /* Can't happen */ }
		}
		
		
		// Masking before subtracting keeps a signed byte from going negative: 0xF1 gives 241 - 240
		// = 1.
		spacing = ( request.getByteAt(7) & 0xFF ) - 240;// EBCDIC digit 0xF1 -> 1, 0xF2 -> 2
		
		// After this removal, the address sits at index 7 as in the non-spacing layout the parent
		// parses.
		request.delete(6, 8);	//removing the delimiter and spacing digit (241 or 242) from the message
				
		// The parent passes the spacing set above to createNewPrinter.
		return super.processRequestImpl(session, hostname, request);
	}
}
