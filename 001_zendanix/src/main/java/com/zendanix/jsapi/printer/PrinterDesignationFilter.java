package com.zendanix.jsapi.printer;

import com.zendanix.jsapi.Log;
import com.zendanix.jsapi.Message;
import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.SABREManager;
import com.zendanix.jsapi.Session;
import com.zendanix.jsapi.util.ByteBuffer;

import java.io.UnsupportedEncodingException;

/**
 * Derived Filter to Process Designation of a Printer
 * based on the Printer Name, and informs on the 
 * success of such operation.
 *
 */
public class PrinterDesignationFilter extends PrinterMessageFilter {
	
	protected AreaAndSpacing areaAndSpacing;
	
	/**
	 * Checks if a request message should be processed
	 * by the PrinterDesignationFilter.
	 * @param request ByteBuffer to be tested
	 * @return true if match otherwise false
	 */
	@Override
	public boolean isProcessableRequestImpl(ByteBuffer request) 
	{
		// Applies only in the "all" interception mode and only to 11 to 20 bytes, so the address
		// at 4..9 is present.
		return "all".equals( SABREManager.getPtrInterceptionMode() ) &&
					request.length() >= 11 && request.length() <= 20 &&
					request.byteAt(0) == (byte)215 && 
        		       request.byteAt(1) == (byte)227 && 
        		       request.byteAt(2) == (byte)217 &&  
        		       request.byteAt(3) == (byte)97 && 
        		       (
        		    	   	   request.byteAt(0) != (byte)215 || 
        		    	   	   request.byteAt(1) != (byte)227 ||
        		    	   	   request.byteAt(2) != (byte)217 ||  
        		    	   	   request.byteAt(3) != (byte)97 || 
      		    	   		   request.byteAt(4) != (byte)91 

        		       	);
	}

	/**
	 * Response are not Processable by 
	 * PrinterDesignationFilter.
	 */
	@Override
	public boolean isProcessableResponseImpl(ByteBuffer buffer) 
	{
		return false;
	}

	/**
	 * Sends the deviceName to be 
	 * assigned to the host.
	 * @param session SABREAPI session
	 * @param hostname String hostname to be route
	 * @param request ByteBuffer Request message
	 * @return ByteBuffer response message
	 */
	@Override
	public ByteBuffer processRequestImpl(Session session, String hostname, ByteBuffer request) 
	{
		if ( Log.isInfoEnabled() ) 
		{
			try {
				Log.info(session.getLineIaTa() + " Processing Printer Designation request");
			}
			catch ( SABREException e ) { /* Should never happen */ }
		}
		
		ByteBuffer response = new ByteBuffer();
		
		String designatedLniata = "";
		String asciiCommand = "";
		
		try {
			asciiCommand = Message.translateEBCDICToUnicode( request.toByteArray() );
			// Characters 4..9 hold the six-character terminal address to designate.
			designatedLniata = asciiCommand.substring(4, 10);
		}
		catch (UnsupportedEncodingException ex) { /* Never happen */ }
		
		try {
			String deviceName = getDeviceNameFromService(session, hostname, designatedLniata);
			
			
			// When no device is found for that address, the answer is the LNIATA message.
			if ( null == deviceName ) {
				response.append( EBCDIC_LNIATA );
			}
			else {
				
				try {

			        // Area and spacing are parsed from index 12. Any parse failure answers with
			        // the format message at once.
			        areaAndSpacing = getAreaAndSpacing(asciiCommand, 12);

				}catch (Exception ex ) {
					response.append( EBCDIC_FORMAT );
					redirectResponse( session, response );
					return null;
				}

				Printer currentPrinter = getPrinterPerHost( hostname );
				
				// A host keeps its first designation. A later request only reports the printer it
				// already holds.
				if ( null == currentPrinter ) { // Printer Designated
					
					addPrinterPerHost(hostname, deviceName, designatedLniata, areaAndSpacing.getSpacing());
					response.append( EBCDIC_PRINTER_DESIGNATED );
				}
				else {
					//printer had been designated before
					setPreviousPrinterStillDesignated( currentPrinter, response );
				}
			}
		}
		catch (Exception e) {
			// Any other failure, including the lookup, answers with the unreachable message.
			response.append( EBCDIC_SJPM_UNREACHABLE );
		}

		redirectResponse( session, response );
		
		// Always null, because every path has already redirected its answer.
		return null;
	}
	
	/**
	 * No response to be processed.
	 */
	@Override
	public ByteBuffer processResponseImpl(Session session, String hostname, ByteBuffer response) {
		return null;
	}

	/**
	 * Not used internally
	 */
	@Override
	public void resetImpl() {}
	
	protected void setPreviousPrinterStillDesignated( Printer currentPrinter, ByteBuffer response ) {

		// Shows the printer's address if it has one, otherwise its name.
		String printerID = null != currentPrinter.getLNIATA() ? currentPrinter.getLNIATA() : currentPrinter.getName();
		
		response.append(  (byte)241 );    //0xf1
		response.append(  (byte)193 );	  //0xc1
		response.append( Message.translateASCIItoEBCDIC(printerID.toUpperCase().getBytes(), false) );
		
		// 0x40, EBCDIC space
		response.append( (byte)(64) ); 
		
		response.append( EBCDIC_STILL_DESIGNATED );
	}
	
	
}
