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
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Handles a request that designates a printer by name. It binds that printer to the requesting
 * host when no printer is bound yet and the print service confirms the name. Responses are never
 * intercepted.
 */
public class PrinterDesignationFromPrinterNameFilter extends PrinterDesignationFilter
{
	/**
	 * Implementation of MessageFilter.isProcessableRequestImpl(ByteBuffer)
	 */
	public boolean isProcessableRequestImpl(ByteBuffer payload)
	{
		// Only in interception mode "all", and only when the payload starts with this fixed
		// five-byte prefix and has at least one more byte.
		return ("all".equals(SABREManager.getPtrInterceptionMode()) &&
				payload.length() > 5 &&
				payload.byteAt(0) == (byte) 0xD7 &&
				payload.byteAt(1) == (byte) 0xE3 &&
				payload.byteAt(2) == (byte) 0xD9 &&
				payload.byteAt(3) == 0x61 &&
				payload.byteAt(4) == 0x5B);
	}

	/**
	 * Implementation of MessageFilter.isProcessableResponseImpl(ByteBuffer)
	 */
	public boolean isProcessableResponseImpl(ByteBuffer buffer)
	{
		return false;
	}

	/**
	 * Implementation of MessageFilter.processRequestImpl(Session, String, ByteBuffer)
	 */
	public ByteBuffer processRequestImpl(Session session, String hostname, ByteBuffer payload)
	{
		if (Log.isInfoEnabled())
		{
			try
			{
				Log.info(new StringBuffer().append(session.getLineIaTa()).append(" Processing Printer Designation from Printer Name request").toString());
			}
			catch (SABREException e)
			{
				// Ignored
			}
		}
		
		ByteBuffer response = new ByteBuffer();
		String asciiPayload = "";
		try {
			// If the encoding is unsupported the payload stays empty. Both indexOf calls then
			// return -1, area and spacing fall back to their defaults and the device name is
			// empty.
			asciiPayload = Message.translateEBCDICToUnicode(payload.toByteArray());
		} catch (UnsupportedEncodingException e) { }
		
		// There can be several cross of Lorraine characters in the payload (depending on the command)
		// but we know where is the first one and we just navigate the string to find the second one
		int firstCOL = asciiPayload.indexOf(Message.ASCII_CROSS_LORRAINE);
		int secondCOL = asciiPayload.indexOf(Message.ASCII_CROSS_LORRAINE, (firstCOL + 1));
		
		// getAreaAndSpacing reads the area at reference - 2, so secondCOL + 3 points it at the
		// first character after the second cross. A non-digit spacing makes parseInt throw, which
		// lands in the format reply below.
		try
		{
			// The area and spacing follow the second cross of Lorraine
			areaAndSpacing = getAreaAndSpacing(asciiPayload, (secondCOL + 3));
		}
		catch (Exception e)
		{
			// An exception means that the area and spacing could not be parsed,
			// so the request was invalid
			response.append(EBCDIC_FORMAT);
			redirectResponse(session, response);
			// Later filters receive null and skip it, because the reply has already gone out
			// through redirectResponse.
			return null;
		}
		
		// A StringBuffer lets deviceExists overwrite the typed name with the service's spelling.
		// The stored designation then uses that spelling even when the match ignored case.
		StringBuffer device = new StringBuffer(getDeviceNameFromPayload(session, asciiPayload));
		Printer currentPrinter = getPrinterPerHost(hostname);
		// A host holds one printer at a time and must send the end request before designating
		// another. The new entry is stored with a null LNIATA. Any exception from the service
		// check is answered as unreachable, not as a name error.
		try
		{
			// Verify if there is already a printer designated to this host
			if (null != currentPrinter)
			{
				// Yes. Then, it will respond that the previous printer is still designated in that host 
				setPreviousPrinterStillDesignated(currentPrinter, response);
			}
			else
			{
				// No. Then, verify by a query to the service if a device with this name exists
				if (!deviceExists(session, hostname, device))
				{
					// If the device doesn't exist then it will respond with the printer name error
					response.append(EBCDIC_PRINTER_NAME);
				}
				else
				{
					// Finally, we respond that the printer has been designated and we keep this information in memory
					addPrinterPerHost(hostname, device.toString(), null, areaAndSpacing.getSpacing());
					response.append(EBCDIC_PRINTER_DESIGNATED);
				}
			}
		}
		catch (Exception e)
		{
			// In case that there was a problem, SJPM is unreachable
			response.append(EBCDIC_SJPM_UNREACHABLE);
		}
		
		redirectResponse(session, response);
		return null;
	}

	/**
	 * Implementation of MessageFilter.processResponseImpl(Session, String, ByteBuffer)
	 */
	public ByteBuffer processResponseImpl(Session session, String hostname, ByteBuffer payload)
	{
		return null;
	}

	/**
	 * Verify if the device with the given device name exists in the current hostname.
	 * 
	 * @param session A Session
	 * @param host The name of a hostname
	 * @param deviceName The name of the device to search
	 * @return Whether the device exists or not
	 * @throws Exception If it was not possible to retrieve the list of devices
	 */
	private boolean deviceExists(Session session, String host, StringBuffer deviceName) throws Exception
	{
		if (Log.isDebugEnabled())
		{
			try
			{
				Log.debug(new StringBuffer().append(session.getLineIaTa()).append(" Checking if device [").append(deviceName).append("] exists").toString());
			}
			catch (SABREException e)
			{
				// Ignored
			}
		}
		
		// Returns false on a non-200 status or a name mismatch. Throws, after logging, only when
		// connecting, reading or JSON parsing fails.
		boolean retVal = false;
		HttpURLConnection conn = null;
		BufferedReader br = null;
		
		// Both values are URL-encoded as UTF-8. String.valueOf turns a null host into the text
		// "null".
		try
        {
			// URL that checks whether the device exists for the host
	        URL url = new URL(new StringBuffer().append(SABREManager.getPtrInterceptionURL()).append(SABREManager.getPtrInterceptionURL().endsWith("/") ? "" : "/").append("isDevice?name=").append(URLEncoder.encode(String.valueOf(deviceName), "UTF-8")).append("&host=").append(URLEncoder.encode(String.valueOf(host), "UTF-8")).toString());

	        conn = (HttpURLConnection) url.openConnection();
	        conn.setRequestMethod("GET");
	        
	        // Request a JSON object
	        conn.setRequestProperty("Accept", "application/json");
	        
	        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
	        {
	    		if (Log.isDebugEnabled())
	    		{
	    			try
	    			{
	    				Log.debug(new StringBuffer().append(session.getLineIaTa()).append(" Response successfully retrieved from service").toString());
	    			}
	    			catch (SABREException e)
	    			{
	    				// Ignored
	    			}
	    		}
	    		
	    		br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        
	    		StringBuffer response = new StringBuffer();
		        String output;
	            while ((output = br.readLine()) != null)
	            {
	        	    response.append(output);
			    }
	            br.close();
		        
	            // It is expected that there will be a single JSON object in this response
	            JSONObject jsonObj = new JSONObject(response.toString());
		        
	            // Unboxing fails with an exception if the field is null or not a Boolean. That
	            // exception reaches the caller as an unreachable-service case.
	            boolean isDevice = (Boolean) jsonObj.get("isDevice");
	            // A reply that is not a device need not carry a name.
	            String deviceNameSJPM = isDevice ? (String) jsonObj.get("name") : null;
	            
	            // isDevice alone is not enough: the returned name must match the requested one,
	            // exactly or ignoring case, according to the case-sensitivity setting.
	            if (isDevice &&
	            	((SABREManager.isPtrInterceptionCaseSensitiveEnabled() && deviceNameSJPM.equals(deviceName.toString())) ||
	        		(!SABREManager.isPtrInterceptionCaseSensitiveEnabled() && deviceNameSJPM.equalsIgnoreCase(deviceName.toString()))))
		        {
	            	// Replace the contents of the deviceName parameter with the name returned by the service
	            	deviceName.replace(0, deviceName.length(), (String) jsonObj.get("name"));
			        retVal = true;
                }
		        
		        if (!retVal)
		        {
	        		try
	        		{
	        			Log.error(new StringBuffer().append(session.getLineIaTa()).append(" The printer [").append(deviceName).append("] was not found").toString());
	        		}
	        		catch (SABREException e)
	        		{
	        			// Ignored
	        		}
		        }
	        }
	        else
	        {
        		try
        		{
        			Log.error(new StringBuffer().append(session.getLineIaTa()).append(" Couldn't retrieve the list of devices. HTTP error code: ").append(conn.getResponseCode()).toString());
        		}
        		catch (SABREException e)
        		{
        			// Ignored
        		}
	        }
        }
		catch (Exception e)
		{
    		try
    		{
    			Log.error(new StringBuffer().append(session.getLineIaTa()).append(" Couldn't retrieve the list of devices").toString(), e);
    		}
    		catch (SABREException e2)
    		{
    			// Ignored
    		}
    		
			throw e;
		}
		finally
		{
	        // On a normal read the reader is already closed. Closing it again here covers the
	        // paths where reading failed.
	        if (null != conn) conn.disconnect();
	        try
	        {
	        	if (br != null) br.close();
	        }
	        catch (Exception e) {}
		}
		
		return retVal;
	}
}
