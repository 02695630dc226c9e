package com.zendanix.jsapi.printer;

import com.zendanix.jsapi.Log;
import com.zendanix.jsapi.Message;
import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.Session;
import com.zendanix.jsapi.util.ByteBuffer;

import java.io.UnsupportedEncodingException;

/*
 * Atomic Printing steps follow
 * 1- we identify the processable request; plain text is printed at once and answered directly.
 * 2- otherwise the remaining data is sent on as the request
 * 	  and we indicate that we are AtomicPrint processing  isAtomicPrintCommandInProgress = true; 
 * 3- we process the response by sending the data to the printer and wait for printing Result
 * 4- we deliver the printing result as the response
 * 5- we set isAtomicPrintCommandInProgress = false till we process another atomic print request
 */

/**
 * abstract sub class of PrinterPrintFilter
 * handles Atomic Printing
 *
 */
public abstract class PrinterBaseAtomicPrintFilter extends PrinterPrintFilter 
{
	/**
	 * Set when data is forwarded to the host. Every later response is then claimed by this filter
	 * until a valid one arrives or reset runs.
	 */
	protected boolean isAtomicPrintCommandInProgress = false;	// in processing a PTR request
	protected Printer atomicPrinter;	// used by AtomicPrinting commands
	//default; if spacing info is provided in the request it overrides this value
	protected int spacing = 1;

	/**
	 * will test if atomic printing is in progress 
	 * before responding to the response
	 * 
	 * @return true if atomic printing is in progress
	 */
	
	@Override
	public boolean isProcessableResponseImpl(ByteBuffer buffer) 
	{
		// Any response is claimed while a print is pending, whatever its content.
		return isAtomicPrintCommandInProgress;
	}
	
	/**
	 * wait for the printing results sent as a response and deliver it
	 * to the calling CICS transaction
	 * @return the response, replaced by the printing result if it was valid
	 */
	@Override
	public ByteBuffer processResponseImpl(Session session, String hostname, ByteBuffer response) 
	{
		if ( Log.isInfoEnabled() )
		{
			try 
			{
				Log.info(session.getLineIaTa() + " Processing Printer Print Print response");
			} 
			catch ( SABREException e ) { /* Can't happen */ }
		}
		
		// The copy is taken before the response is trimmed. printData clears the copy and refills
		// it with the print outcome.
		ByteBuffer responseComposed = new ByteBuffer( response.toByteArray() );

		createHeader( null );
		createFooter( session );	
		
		
		if ( isValidResponse( response ) )
		{	
			// Drops the two leading bytes of the host response before printing.
			response.delete(0, 2);
			printData(session, atomicPrinter, response, responseComposed);
			response.delete(0, response.length());
			response.append( responseComposed.toByteArray() );			
			
			// Only a valid response ends the print. Otherwise the flag stays set and the next
			// response is tried.
			isAtomicPrintCommandInProgress = false;
		}
		else 
		{
			try 
			{
				Log.warn(session.getLineIaTa() + " Incoming response is unsolicited therefore printer print is still in progress");
			} 
			catch ( SABREException e ) { /* Can't happen */ }
		}
        
		return response;
	}
	
	/**
	 * Process a given request message in its entirety.
	 * This assumes that the given message is processable by this
	 * filter, or else the behavior is undefined.
	 * 
	 * @param session casabac session object
	 * @param hostname the hostname to route
	 * @param request the request to process
	 * @return the request to send on, or null if the response has already been redirected.
	 */
	protected ByteBuffer processRequest(  Session session, 
								   String hostname, 
								   ByteBuffer request, 
								   String payloadStr, 
								   boolean isPlainText, 
								   int indexFrom  )
	{
		
		// Plain text is printed now and answered without reaching the host.
		if ( isPlainText )	
		{
			ByteBuffer response = new ByteBuffer();
			createHeader( null ); // will use PTRPTR
			createFooter( session );
			if ( null == printData( session, atomicPrinter, request, response ) ) 
			{
				response.append( EBCDIC_INVALID_ACTION_CODE );
				try 
				{
					Log.warn(session.getLineIaTa() + " There is nothing to print, returning INVALID ACTION CODE.");
				} 
				catch ( SABREException e ) { /* Can't happen */ }
			}
			
			redirectResponse( session, response );
			// null tells the chain that the answer has already been redirected.
			request = null;
		}
		else 
		{
			// Keeps the text from indexFrom on. One character or fewer is treated as nothing to
			// send.
			payloadStr = payloadStr.substring( indexFrom );
			if ( payloadStr.length() > 1 )
			{
				// Set before forwarding, so the host's reply is routed to processResponseImpl.
				isAtomicPrintCommandInProgress = true;
				try {
					request.delete(0, request.length() );
					request.append( Message.translateUnicodeToEBCDIC( payloadStr ) );
				} 
				catch (UnsupportedEncodingException e) { /* Cant happen */ }
			}
			else 
			{ 
				try 
				{
					Log.warn(session.getLineIaTa() + " There is nothing to send, returning INVALID ACTION CODE.");
					
				} 
				catch ( SABREException e ) { /* Can't happen */ }
				ByteBuffer response = new ByteBuffer();
				response.append( EBCDIC_INVALID_ACTION_CODE ); //INVALID ACTION CODE
				redirectResponse( session, response );
				request = null;
			}
		}	
		
		return request;
	}
	
	@Override
	protected void createHeader(ByteBuffer request) {
		header = "PTRPTR";
	}
	
	@Override
	protected ByteBuffer preFormatDataToPrint(ByteBuffer payload) 
	{
		// The host's reply to a forwarded command (still in progress here) has no command prefix
		// and is printed whole.
		if ( isAtomicPrintCommandInProgress )
			return payload;
		int indexSecondSlash = -1;
		// Searches the plain text request from index 8 for byte 97, the end of the command prefix.
		// If it is absent, -1 + 1 gives 0 and nothing is deleted.
		for(int i=8; i< payload.length(); i++)
		{
			if ( 97 == payload.getByteAt(i)) {
				indexSecondSlash = i;
				break;
			}
		}

		return payload.delete( 0, indexSecondSlash + 1 ); 
	}
	
	@Override
	protected boolean isPrintable( String payloadStr )
	{
		// Any non-empty text is printable.
		return  (0 < payloadStr.length());
	}
	
	/**
	 * resets the engine / this filter
	 */
	@Override
	public void resetImpl() {
		isAtomicPrintCommandInProgress = false;
	}
	
}
