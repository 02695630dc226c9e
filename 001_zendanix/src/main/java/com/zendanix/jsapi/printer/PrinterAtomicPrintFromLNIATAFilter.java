package com.zendanix.jsapi.printer;

import com.zendanix.jsapi.Log;
import com.zendanix.jsapi.Message;
import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.Session;
import com.zendanix.jsapi.util.ByteBuffer;

import java.io.UnsupportedEncodingException;

/**
 * processes request of atomic printing from LNIATA request
 * sends data to printer and returns response immediately
 *
 */
public class PrinterAtomicPrintFromLNIATAFilter extends PrinterBaseAtomicPrintFilter 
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
		// Needs more than eight bytes: seven fixed prefix bytes, then a terminal address checked
		// from index 7.
		return ( request.length() > 8 &&
					request.byteAt(0) == (byte)215 && 
							request.byteAt(1) == (byte)227 &&
							request.byteAt(2) == (byte)217 &&
							request.byteAt(3) == (byte)215 &&
							request.byteAt(4) == (byte)227 &&
							request.byteAt(5) == (byte)217 &&
							request.byteAt(6) == (byte)97 && 
								isValidTerminalAddress(request, 7) );	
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

		if(Log.isInfoEnabled()) {
			try {
				Log.info(session.getLineIaTa() + " Processing Printer Print Print from LNIATA request");
			}
			catch ( SABREException e ) { }
		}
		
		boolean isPlainText = false;
		String payloadStr = "";
		String lniata = "";
		
		try 
		{
            payloadStr = Message.translateEBCDICToUnicode( request.toByteArray() );
            // Character 13 follows the six address characters at 7..12; the code 47 there marks
            // the request as plain text. A request of 13 characters or fewer has none.
            isPlainText = ( payloadStr.length() > 13 && payloadStr.charAt(13) == 47 );

            // Takes at most six characters from index 7, e.g. indexes 7..12 for any payload of 13
            // or more characters.
            lniata = payloadStr.substring( 7, payloadStr.length() >= 13 ? 13 : payloadStr.length());
		
		}catch (UnsupportedEncodingException ex) { /* Never happens */ }

		String deviceName = null;
		try {
			// Any failure of the lookup answers the terminal directly with the unreachable
			// message, and nothing is sent on to the host.
			deviceName = getDeviceNameFromService(session, hostname, lniata);
		} catch (Exception e) {
			redirectResponse( session , new ByteBuffer( EBCDIC_SJPM_UNREACHABLE ) ); 
			return null;
		}

		// No device for that address is answered, as in the designation, with the LNIATA message.
		if ( null == deviceName ) {
			redirectResponse( session , new ByteBuffer( EBCDIC_LNIATA ) );
			return null;
		}

		// spacing stays 1 unless a spacing subclass set it before calling this method.
		atomicPrinter = createNewPrinter(deviceName, lniata, spacing);

		// The data to send or print starts at index 13, right after the address.
		return processRequest( session, hostname, request, payloadStr, isPlainText, 13);
	}
	
	
	/**
	 * Test if terminal address is a valid one encoded in EBCDIC
	 * 
	 * @param request 
	 * @param from 
	 * @return true if EBCDIC board ID is correct
	 */
	protected boolean isValidTerminalAddress(ByteBuffer request, int from)
	{
		// Verify format of the lniata
		boolean retVal = true;
		// Checks up to six digits, stopping at the buffer end. A 0x5D byte is stepped over and
		// does not count as one of the six.
		for(int i = 0, j = from ; i < 6 && j < request.length(); i++, j++ )
		{
			if ( request.byteAt(j) == (byte)93 )	// skip 0x5D
				j++;	
			if ( j >= request.length() )
				break;
			if ( !isHexDigit(request.byteAt(j)) ) {
				retVal = false;
				break;
			}
                   
		}
		return retVal;
	}
	
	/**
	 * Check if an EBCDIC byte is a hexadecimal digit.
	 * @param digit byte representing an EBCDIC hexadecimal digit
	 * @return true if EBCDIC hexadecimal otherwise false
	 */
	private boolean isHexDigit(byte digit)
	{
	    // Accepts the EBCDIC digits 0-9 and the upper and lower case letters A-F.
	    return (digit >= (byte)0xf0 && digit <= (byte)0xf9) ||
	           (digit >= (byte)0xc1 && digit <= (byte)0xc6) ||
	           (digit >= (byte)0x81 && digit <= (byte)0x86);    
	}
	
	
	

}
