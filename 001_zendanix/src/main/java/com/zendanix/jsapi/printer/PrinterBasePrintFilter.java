package com.zendanix.jsapi.printer;

import com.zendanix.jsapi.Log;
import com.zendanix.jsapi.Message;
import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.SABREManager;
import com.zendanix.jsapi.Session;
import org.json.JSONObject;
import com.zendanix.jsapi.util.ByteBuffer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Nested Private Class and
 * Derived class has to implement
 * - isProcessableRequestImpl
 * - protected abstract void createHeader(ByteBuffer)
 * - protected abstract ByteBuffer preFormatDataToPrint(ByteBuffer)
 * - protected abstract boolean isPrintable(String)
 * 
 *
 */
public abstract class PrinterBasePrintFilter extends PrinterMessageFilter 
{
	protected String header;
	protected String footer;
	protected int numberOfCopies = 1;
	
	/**
	 * Private helper class
	 * It encapsulates the status of the
	 * Printing process
	 * statusCode:
	 *             0: Success
	 *             other: errors.
	 *   detailedStatus:
	 *             "": Success
	 *             not "": Error.
	 *             
	 *   transactionStatus:
	 *             "": Success
	 *             not "": Error.   
	 */
	private class PrintResult
	{
		/**
		 * Starts as a failure, so a result that is never filled in is reported as a print error.
		 */
		int statusCode = 1;
		String transactionStatus = "";
		String detailedStatus = "";
	}

	/**
	 * Creates a header for the message to send
	 */
	protected abstract void createHeader(ByteBuffer request);
	
	/**
	 * Strips the command prefix from the payload,
	 * leaving the data to print.
	 */
	protected abstract ByteBuffer preFormatDataToPrint(ByteBuffer payload);
	
	/**
	 * Check if the payload is printable.
	 * @param payloadStr String corresponding to the payload.
	 * @return true if printable.
	 */
	protected abstract boolean isPrintable( String payloadStr );
	
	/**
	 * Sends data to printer
	 * prints data and returns the result of this operation
	 * 
	 * @param session SABRE session
	 * @param currentPrinter Printer used for printing
	 * @param payload ByteBuffer to be printed
	 * @param response ByteBuffer response
	 * @return String Data to be printed
	 */
	protected String printData(Session session, Printer currentPrinter, ByteBuffer payload, ByteBuffer response) 
	{
		String dataToPrint = null;
		PrintResult printResult;
		
		// null when the formatted payload is not printable. The response is then left untouched.
		if ( null != ( dataToPrint = formatDataToPrint( payload ) ) )
		{
			response.delete(0, response.length() ); //initialize
			printResult = new PrintResult();

			// Each copy is a separate request, and only the last result decides the reported
			// status.
			for (int i = 0; i < numberOfCopies ; i++)
			{
				try 
				{
					printResult = print( session, currentPrinter.getName(), dataToPrint, currentPrinter.getSpacing() );
					
				} catch (Exception e) {
					// The first failed copy answers with the unreachable message, and later copies
					// are not tried.
					response.append( EBCDIC_SJPM_UNREACHABLE );
					return dataToPrint;
				}
			}
			
			if ( 0 == printResult.statusCode )
			{
				response.append( EBCDIC_MESSAGE_SENT_TO_PRINTER ); //MESSAGE SENT TO PRINTER 
			}
			else 
			{
				response.append( EBCDIC_LOCAL_PRINT_ERROR );
			}
		}
		return dataToPrint;
	}
	
	private PrintResult print( Session session, String deviceName, String dataToPrint, int spacing ) throws Exception 
	{
		if(Log.isDebugEnabled()) 
		{
			try {
				Log.debug(session.getLineIaTa() + " Sending data to Printer [" + deviceName +"]");
			}
			catch ( SABREException e ) {
				// It should never happen.
			}
		}
		
		PrintResult printResult = new PrintResult();
		
		// Empty data sends nothing and keeps the default failure result.
		if ( null != dataToPrint && dataToPrint.length() > 0 ) 
		{
			HttpURLConnection conn = null;
			BufferedReader br = null;
			try 
			{
				// String.valueOf turns a null name into the text "null" instead of failing.
				String urlQuery = "printData?deviceName=" + URLEncoder.encode( String.valueOf( deviceName ), "UTF-8"); 
				urlQuery += SABREManager.isPtrInterceptionHeaderEnabled() ? "&header=" + URLEncoder.encode( String.valueOf( header ), "UTF-8") : "";
				urlQuery += SABREManager.isPtrInterceptionSignatureEnabled() ? "&footer=" + URLEncoder.encode( String.valueOf( footer ), "UTF-8") : "";
				// Spacing is sent only when it is 2. Any other value leaves it out of the query.
				urlQuery += (2 == spacing ? "&spacing=2" : ""); 
				
				// A slash is added only when the configured URL does not already end with one.
				URL url = new URL( SABREManager.getPtrInterceptionURL() + (SABREManager.getPtrInterceptionURL().endsWith("/") ? "" : "/") + urlQuery);

				conn = (HttpURLConnection) url.openConnection();
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/json");			
				
				JSONObject input = new JSONObject();
				input.put("data", dataToPrint);	
	
				OutputStream os = conn.getOutputStream();
				os.write(input.toString().getBytes());
				os.flush();

				if(Log.isDebugEnabled()) 
				{
					try {
						Log.debug(session.getLineIaTa() + " URL requested for Printer [" + deviceName +"]: " + url.toString());
					}
					catch ( SABREException e ) {
						// It should never happen.
					}
				}

				if (conn.getResponseCode() == 200) 
				{

					if(Log.isDebugEnabled()) {
						try {
							Log.debug(session.getLineIaTa() + " Data successfully sent to Printer [" + deviceName +"]");
						}
						catch ( SABREException e ) {
							// It should never happen.
						}
					}
					br = new BufferedReader( new InputStreamReader( (conn.getInputStream()) ) );

					StringBuffer response = new StringBuffer();
					for ( String output; ( output = br.readLine() ) != null ; )
					{
						response.append( output );
					}
					br.close();
					
					if(Log.isDebugEnabled()) {
						try {
							Log.debug(session.getLineIaTa() + " JSON returned from PrintData service: " + response);
						}
						catch ( SABREException e ) {
							// It should never happen.
						}
					}
					
					JSONObject jsonObj = new JSONObject(response.toString());
					// The reply holds one object per device name, carrying an integer
					// Transaction_Status_Code.
					JSONObject devStatus = (JSONObject) jsonObj.get( String.valueOf( deviceName ) );
					printResult.statusCode = (Integer) devStatus.get("Transaction_Status_Code");
					
					if ( 0 != printResult.statusCode ) {		//Print Failed
						printResult.transactionStatus = (String) devStatus.get("Transaction_Status");
						printResult.detailedStatus = (String) devStatus.get("Detailed_Status");
						try {
							Log.error(session.getLineIaTa() + " Error while sending data to Printer [" + deviceName +"]: "
									+ printResult.transactionStatus + " - " + printResult.detailedStatus);
						}
						catch ( SABREException e ) { /* Should never happened */}
					}				
				}
				else {
					// A non-200 status is only logged. statusCode stays 1, so it is reported as a
					// print error.
					try {
						Log.error(session.getLineIaTa() + " Error while sending data to Printer [" + deviceName +"]."
						+  " HTTP error code: " + conn.getResponseCode());
					}
					catch ( SABREException e ) { /* Should never happened */} 
				}
			} 
			catch (Exception e) 
			{
				try {
					Log.error(session.getLineIaTa() + " Error while sending data to Printer [" + deviceName +"]",e);
				}
				catch ( SABREException sabrexc ) { /* Should never happened */}
				// Rethrown so that printData answers with the unreachable message.
				throw e;
			}
			finally {
				// The connection and the reader are released on every path.
				if ( null != conn ) {
					conn.disconnect();
				}
				try {
					if ( br != null ) {
						br.close();
					}	
				}catch (Exception e) {/*Well, we tried*/}
			}
		}
		else {
			try {
				Log.warn(session.getLineIaTa() + " There is nothing to print");
			}
			catch ( SABREException e ) { /* Should never happened */ } 
		}
		
		return printResult;
	}
	
	protected void createFooter(Session session) 
	{
		
		// The footer is rebuilt only when signatures are enabled. Otherwise it keeps its previous
		// value.
		if ( SABREManager.isPtrInterceptionSignatureEnabled() ) 
		{
			String lniata = "";
			try {
				lniata = session.getLineIaTa().toString();
			}catch(Exception e) {
				//nothing to do
			}		
			
			// Format: HHmm, a space, dd-MMM-yyyy, a space, then the session address, all
			// upper-cased. The address is empty if it cannot be read.
			footer = (new SimpleDateFormat("HHmm").format(new Date()) + " "
					+ new SimpleDateFormat("dd-MMM-yyyy").format(new Date()) + " "
					+ lniata).toUpperCase();
		}
	}

	protected String formatDataToPrint(ByteBuffer payload) 
	{
		ByteBuffer aux = preFormatDataToPrint( payload );
		
		// Read as a Message, so the host's line breaks (LFCR) become new lines as in getText().
		String payloadStr = new Message( aux ).getText();
		
		if ( payloadStr.length() > 0 )
		{
			// Drops the final character, so a 5-character text prints as 4.
			payloadStr = payloadStr.substring( 0,  payloadStr.length() - 1 );//removes the trailing character
		}
		return !isPrintable( payloadStr ) ? null : payloadStr; 
	}
}
