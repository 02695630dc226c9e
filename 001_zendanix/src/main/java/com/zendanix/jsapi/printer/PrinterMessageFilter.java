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
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * Base of a singly linked chain of printer filters. Each filter tests the payload, may handle or
 * rewrite it, and passes its result to the next one. Designations and the driver are static, so
 * every filter and every chain shares them.
 */
public abstract class PrinterMessageFilter implements MessageFilter
{
	// Different types of responses as EBCDIC byte[]
	public static final byte[] EBCDIC_PRINTER_DESIGNATED = { -15, -63, -41, -39, -55, -43, -29, -59, -39, 64, -60, -59, -30, -55, -57, -43, -63, -29, -59, -60, 21, 108, 78 };
	public static final byte[] EBCDIC_PRINTER_NOT_DESIGNATED = { -15, -63, -41, -39, -55, -43, -29, -59, -39, 64, -43, -42, -29, 64, -60, -59, -30, -55, -57, -43, -63, -29, -59, -60, 21, 108, 78 };
	public static final byte[] EBCDIC_STILL_DESIGNATED = { -30, -29, -55, -45, -45, 64, -60, -59, -30, -55, -57, -43, -63, -29, -59, -60, 21, 108, 78 };
	public static final byte[] EBCDIC_PRINTER_UNDESIGNATED = { -15, -63, -41, -39, -55, -43, -29, -59, -39, 64, -28, -43, -60, -59, -30, -55, -57, -43, -63, -29, -59, -60, 21, 108, 78 };
	public static final byte[] EBCDIC_LNIATA = { -15, -63, 91, -45, -43, -55, -63, -29, -63, 91, 21, 108, 78 };
	public static final byte[] EBCDIC_PRINTER_NAME = { -15, -63, 91, -41, -39, -55, -43, -29, -59, -39, 64, -43, -63, -44, -59, 91, 21, 108, 78 };
	public static final byte[] EBCDIC_MESSAGE_SENT_TO_PRINTER = { 108, 108, 64, 64, -44, -59, -30, -30, -63, -57, -59, 64, -30, -59, -43, -29, 64, -29, -42, 64, -41, -39, -55, -43, -29, -59, -39, 21, 78 };
	public static final byte[] EBCDIC_INVALID_ACTION_CODE = { -15, -63, 91, 64, -55, -43, -27, -63, -45, -55, -60, 64, -63, -61, -29, -55, -42, -43, 64, -61, -42, -60, -59, 64, 91, 21, 108, 78 };
	public static final byte[] EBCDIC_LOCAL_PRINT_ERROR = { -15, -63, 91, -45, -42, -61, -63, -45, 64, -41, -39, -55, -43, -29, 64, -59, -39, -39, -42, -39, 122, 64, -61, -56, -59, -61, -46, 64, -30, -47, -41, -44, 64, -58, -42, -39, 64, -60, -59, -29, -63, -55, -45, -30, 91, 21, 108, 78 };
	public static final byte[] EBCDIC_SJPM_UNREACHABLE = { -15, -63, 91, -30, -47, -41, -44, 64, -28, -43, -39, -59, -63, -61, -56, -63, -62, -45, -59, 91, 21, 108, 78 };
	public static final byte[] EBCDIC_FORMAT = { -15, -63, -58, -42, -39, -44, -63, -29, 21, 108, 78 };

	// A hashmap where we save the printer and LNIATA associated to each hostname
	private static HashMap printersPerHost = new HashMap();
	
	// Implementation of DriverPrinterMessage
	private static DriverPrinterMessage driverImpl = null;
	
	// The next filter to process the message
	private PrinterMessageFilter next = null;
	
	/**
	 * Implementation of MessageFilter.isProcessableRequest(ByteBuffer)
	 * 
	 * @param buffer The buffer payload
	 * @return Whether this filter can process this payload
	 */
	public abstract boolean isProcessableRequestImpl(ByteBuffer buffer);
	
	/**
	 * Implementation of MessageFilter.isProcessableResponse(ByteBuffer)
	 * 
	 * @param buffer The buffer payload
	 * @return Whether this filter can process this payload
	 */
	public abstract boolean isProcessableResponseImpl(ByteBuffer buffer);
	
	/**
	 * Implementation of MessageFilter.processRequest(Session, String, ByteBuffer)
	 */
	public abstract ByteBuffer processRequestImpl(Session session, String hostname, ByteBuffer payload);
	
	/**
	 * Implementation of MessageFilter.processResponse(Session, String, ByteBuffer)
	 */
	public abstract ByteBuffer processResponseImpl(Session session, String hostname, ByteBuffer payload);
	
	/**
	 * Implementation of MessageFilter.reset()
	 */
	public abstract void resetImpl();

	/**
	 * Initializes the filter with a DriverPrinterMessage
	 * 
	 * @param filter The driver to use for printer messages
	 */
	public static void init(DriverPrinterMessage filter) {
		// Static, so the last call sets the driver for every filter. Until it is called,
		// redirectResponse only logs a warning and the reply is not sent.
		driverImpl = filter;
	}
	
	/**
	 * @see MessageFilter.addFilter(MessageFilter)
	 */
	public final MessageFilter addFilter(MessageFilter filter)
	{
		// Walks to the tail and appends there, returning the filter just added. The cast makes any
		// filter that is not a PrinterMessageFilter fail with ClassCastException.
		MessageFilter retVal = null;

		if (null != next)
		{
			retVal = next.addFilter(filter);
		}
		else
		{
			this.next = (PrinterMessageFilter) filter;
			retVal = filter;
		}

		return retVal;
	}

	/**
	 * @see MessageFilter.processRequest(Session, String, ByteBuffer)
	 */
	public final ByteBuffer processRequest(Session session, String hostname, ByteBuffer payload)
	{
		ByteBuffer retVal = payload;

		if (isProcessableRequest(payload))
		{
			// A null result ends handling for the rest of the chain: later filters get null,
			// isProcessableRequest rejects it, and the chain returns null.
			retVal = processRequestImpl(session, hostname, payload);
		}

		if (null != next)
		{
			// Filters after this one run even when this one handled the payload, and they see its
			// possibly rewritten result.
			retVal = next.processRequest(session, hostname, retVal);
		}

		return retVal;
	}

	/**
	 * @see MessageFilter.processResponse(Session, String, ByteBuffer)
	 */
	public final ByteBuffer processResponse(Session session, String hostname, ByteBuffer payload)
	{
		ByteBuffer retVal = payload;

		if (isProcessableResponse(payload))
		{
			retVal = processResponseImpl(session, hostname, payload);
		}

		if (null != next)
		{
			retVal = next.processResponse(session, hostname, retVal);
		}

		return retVal;
	}

	/**
	 * @see MessageFilter.reset()
	 */
	public final void reset()
	{
		// Resets run head to tail, this filter first.
		resetImpl();

		if (null != next)
		{
			next.reset();
		}
	}

	/**
	 * @see MessageFilter.isProcessableRequest(ByteBuffer)
	 */
	public final boolean isProcessableRequest(ByteBuffer buffer)
	{
		boolean retVal = false;

		// A null buffer never reaches the subclasses, so their Impl checks can call length and
		// byteAt without a null test.
		if (null != buffer)
		{
			retVal = isProcessableRequestImpl(buffer);
		}

		return retVal;
	}

	/**
	 * @see MessageFilter.isProcessableResponse(ByteBuffer)
	 */
	public final boolean isProcessableResponse(ByteBuffer buffer)
	{
		boolean retVal = false;

		if (null != buffer)
		{
			retVal = isProcessableResponseImpl(buffer);
		}

		return retVal;
	}

	/**
	 * Redirects the response coming from the filters to the terminal
	 * 
	 * @param session A Session
	 * @param response The response to be redirected
	 */
	public void redirectResponse(Session session, ByteBuffer response)
	{
		if (null != driverImpl) {
			driverImpl.redirectResponse(session, response);
		} else {
			Log.warn("In order to redirect the response it is required to provide an implementation of DriverPrinterMessage");
		}
	}
	
	/**
	 * Checks that the payload has at least 2 bytes and doesn't start with 0xF9 0x6C.
	 * 
	 * @param payload The payload
	 * @return Whether the payload is valid
	 */
	public boolean isValidResponse(ByteBuffer payload)
	{
		// Requires at least two bytes. A payload starting with the two rejected bytes is invalid
		// whatever its length.
		return (null != payload && payload.length() > 1 && !(payload.byteAt(0) == (byte) 0xF9 && payload.byteAt(1) == 0x6C));
	}
	
	/**
	 * Extracts the printer name from the payload
	 * 
	 * @param payload The string coming from the request
	 * @return The extracted device name
	 */
	public String getDeviceNameFromPayload(Session session, String payload)
	{
		// Example, with # as the cross: "X#LP01#A" gives firstCOL 1, secondCOL 6 and name "LP01".
		// With fewer than two crosses the name is empty.
		String deviceName = "";
		
		// There can be several cross of Lorraine characters in the payload (depending on the command)
		// but we know where is the first one and we just navigate the string to find the second one
		int firstCOL = payload.indexOf(Message.ASCII_CROSS_LORRAINE);
		int secondCOL = payload.indexOf(Message.ASCII_CROSS_LORRAINE, (firstCOL + 1));
		
		if (-1 != secondCOL)
		{
			deviceName = payload.substring((firstCOL + 1), (secondCOL));
		}

		if (Log.isInfoEnabled())
		{
			try
			{
				Log.info(new StringBuffer().append(session.getLineIaTa()).append(" Printer name found in payload: [").append(deviceName).append("]").toString());
			}
			catch (SABREException e)
			{
				// Ignored
			}
		}
		
		return deviceName;
	}
	
	
	/**
	 * Gets the device name configured for the given lniata and hostname
	 * 
	 * @param session A Session
	 * @param host The name of a hostname
	 * @param lniata The LNIATA to search
	 * @return The device name configured for the given lniata and hostname
	 * @throws Exception If it was not possible to retrieve the printer name
	 */
	public String getDeviceNameFromService(Session session, String host, String lniata) throws Exception
	{
		if (Log.isDebugEnabled())
		{
			try
			{
				Log.debug(new StringBuffer().append(session.getLineIaTa()).append(" Getting Printer name for LNIATA [").append(lniata).append("] and host [").append(host).append("]").toString());
			}
			catch (SABREException e)
			{
				// Ignored
			}
		}
		
		// Returns null for a non-200 status or a blank name. Throws, after logging, only when
		// connecting, reading or parsing fails.
		String retVal = null;
		HttpURLConnection conn = null;
		
		// String.valueOf turns a null LNIATA or host into the text "null" before encoding.
		try
        {
			// URL that returns the device name by lniata and host
	        URL url = new URL(new StringBuffer().append(SABREManager.getPtrInterceptionURL()).append(SABREManager.getPtrInterceptionURL().endsWith("/") ? "" : "/").append("getDeviceName?lniata=").append(URLEncoder.encode(String.valueOf(lniata), "UTF-8")).append("&host=").append(URLEncoder.encode(String.valueOf(host), "UTF-8")).toString());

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
	    		
	    		BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        
	    		StringBuffer response = new StringBuffer();
		        String output;
	            while ((output = br.readLine()) != null)
	            {
	        	    response.append(output);
			    }
	            br.close();
		        
	            // It is expected that there will be a single JSON object in this response
	            JSONObject jsonObj = new JSONObject(response.toString());
		        
	            String deviceName = (String) jsonObj.get("deviceName");
	            
	            // A name made only of spaces counts as no printer configured.
	            if (null != deviceName && !"".equals(deviceName.trim()))
		        {
			        retVal = deviceName;
		    		if (Log.isInfoEnabled())
		    		{
		    			try
		    			{
		    				Log.info(new StringBuffer().append(session.getLineIaTa()).append(" Printer name designated to LNIATA ").append(lniata).append(": [").append(deviceName).append("]").toString());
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
	        			Log.error(new StringBuffer().append(session.getLineIaTa()).append(" There is no Printer configured for LNIATA [").append(lniata).append("] and host [").append(host).append("]").toString());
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
        			Log.error(new StringBuffer().append(session.getLineIaTa()).append(" Couldn't retrieve the Printer name. HTTP error code: ").append(conn.getResponseCode()).toString());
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
    			Log.error(new StringBuffer().append(session.getLineIaTa()).append(" Couldn't retrieve the Printer name").toString(), e);
    		}
    		catch (SABREException e2)
    		{
    			// Ignored
    		}
    		
			throw e;
		}
		finally
		{
	        // Runs on every path, including the rethrow.
	        if (null != conn) conn.disconnect();
		}
		
		return retVal;
	}
	
	/**
	 * Create a new Printer object given a device and its LNIATA. By default the spacing will be set to 1.
	 * 
	 * @param name The name of the printer
	 * @param lniata The LNIATA where the printer is configured
	 * @return The new Printer object
	 */
	public Printer createNewPrinter(String name, String lniata)
    {
		return createNewPrinter(name, lniata, 1);
    }
	
	/**
	 * Create a new Printer object with the given parameters
	 * 
	 * @param name The name of the printer
	 * @param lniata The LNIATA where the printer is configured
	 * @param spacing The value of the spacing
	 * @return The new Printer object
	 */
	public Printer createNewPrinter(String name, String lniata, int spacing)
    {
	    return new Printer(name, lniata, spacing);
    }

	/**
	 * Add an entry to the hashmap.
	 * 
	 * @param host The hostname correlated to the printer-lniata pair
	 * @param name The name of the printer
	 * @param lniata The LNIATA where the printer is configured
	 * @param spacing The value of the spacing
	 * @return The object associated with this key previously (only if there is an previous entry)
	 */
	public Printer addPrinterPerHost(String host, String name, String lniata, int spacing)
	{
		// One printer per host: put replaces any earlier entry and returns it, or returns null if
		// there was none.
		return (Printer) printersPerHost.put(host, new Printer(name, lniata, spacing));
	}
	
	/**
	 * Get an entry from the hashmap for the given hostname
	 * 
	 * @param host The hostname
	 * @return A Printer object for the given host
	 */
	public Printer getPrinterPerHost(String host)
	{
		return (Printer) printersPerHost.get(host);
	}

	/**
	 * Remove the entry associated with the given hostname
	 * 
	 * @param host The hostname
	 * @return A Printer object for the given host
	 */
	public Printer removePrinterPerHost(String host)
	{
		return (Printer) printersPerHost.remove(host);
	}
	
	/**
	 * Find out if there is an entry in the hashmap for the given hostname
	 * 
	 * @param host The hostname
	 */
	public boolean containsPrinterPerHost(String host)
	{
		return printersPerHost.containsKey(host);
	}

	/**
	 * Get the number of printers previously added to the filter for all hostnames
	 * 
	 * @return The number of printers
	 */
	public int getPrintersCount()
	{
		return printersPerHost.size();
	}
	
	/**
	 * Gets the area and spacing of the command, if any.
	 * 
	 * @param asciiCommand The full command in ASCII/Unicode
	 * @param reference The index where the spacing should be
	 * @return An object with the given spacing and area
	 * @throws Exception If the request was invalid
	 */
	public AreaAndSpacing getAreaAndSpacing(String asciiCommand, int reference) throws Exception
	{
		// Kept when the character at reference - 2 matches none of the cases below: area stays a
		// blank and spacing stays 1.
		char area = ' ';
		int spacing = 1;
		// With r as reference: a letter A to F or '*' at r-2 is the area. A '/' at r-2 gives area
		// A with the digit at r-1 as spacing. A '1' or '2' at r-2 gives area A with that spacing.
		if (asciiCommand.length() >= reference)
		{
			// The character two positions before the reference is reserved
			// for the area (in case the command is a print to device)
			char charValue = asciiCommand.charAt((reference - 2));  
			if (charValue >= 'A' && charValue <= 'F' || '*' == charValue)
			{
				// The commands comes with an area so the "charValue" variable is the area 
				area = charValue;
				// After an area, spacing is read only when the command ends one character after
				// the digit: area at r-2, '/' at r-1, digit at r, one more character at r+1.
				if (asciiCommand.length() == (reference + 2) && asciiCommand.charAt((reference - 1)) == '/')
				{
					// The commands comes with an area and spacing. The first number after the slash is the "spacing"
					spacing = Integer.parseInt(String.valueOf(asciiCommand.charAt(reference)));
				}
				else
				{
					// If the command only specifies an area and no "/" with a spacing then we use spacing 1 by default
					spacing = 1;
				}
			}
			else if (charValue == '/')
			{
				// If there is a slash instead of an area, the number after
				// that slash will be the spacing and the area "A"
				area = 'A';
				// A non-digit after the slash makes parseInt throw NumberFormatException, which
				// the designation filter answers with its format reply. Only one digit is read, so
				// spacing is 0 to 9.
				spacing = Integer.parseInt(String.valueOf(asciiCommand.charAt(reference - 1))); 					
			}
			else if (charValue == '1' || charValue == '2')
			{
				// If there is no area, a 1 or 2 in that position is the spacing
				area = 'A';
				spacing = Integer.parseInt(String.valueOf(charValue));
			}
		}
		else
		{
			// If the command is too short to hold an area or spacing then we use area "A" and spacing 1 by default
			area = 'A';
			spacing = 1;
		}
		
		if (Log.isDebugEnabled()) Log.debug(new StringBuffer().append("Area found in ").append(asciiCommand).append(": ").append(area).append(System.getProperty("line.separator")).append("Spacing found in ").append(asciiCommand).append(": ").append(spacing).toString());

		return new AreaAndSpacing(area, spacing);
	}

	/**
	 * This represents a printer designated to a single host.
	 */
	public class Printer
	{
		// The name and lniata of the printer
		private String name;
		/**
		 * Left null when the printer was designated by name.
		 */
		private String lniata;
		
		// The spacing of the printer
		private int spacing;
		
		/**
		 * Constructor
		 * 
		 * @param name The name of the printer
		 * @param lniata The LNIATA where the printer is configured
		 * @param spacing The spacing set for this printer
		 */
		public Printer(String name, String lniata, int spacing)
		{
			this.name = name;
			this.lniata = lniata;
			this.spacing = spacing;
		}

		/**
		 * Gets the name of the printer
		 */
		public String getName()
		{
			return name;
		}

		/**
		 * Gets the LNIATA of the printer
		 */
		public String getLNIATA()
		{
			return lniata;
		}

		/**
		 * Gets the spacing of the printer
		 */
		public int getSpacing()
		{
			return spacing;
		}

		/**
		 * Sets the name of the printer
		 */
		public void setName(String name)
		{
			this.name = name;
		}

		/**
		 * Sets the lniata of the printer
		 */
		public void setLNIATA(String lniata)
		{
			this.lniata = lniata;
		}

		/**
		 * Sets the spacing of the printer
		 */
		public void setSpacing(int spacing)
		{
			this.spacing = spacing;
		}
	}

	/**
	 * This class represents the area and spacing from a command 
	 */
	public class AreaAndSpacing
	{
		private char area;
		/**
		 * Stays 1 when only an area is given.
		 */
		private int spacing = 1;
		
		public AreaAndSpacing(char area)
		{
			this.area = area;
		}

		public AreaAndSpacing(char area, int spacing)
		{
			this.area = area;
			this.spacing = spacing;
		}

		public char getArea()
		{
			return area;
		}

		public int getSpacing()
		{
			return spacing;
		}
	}
}
