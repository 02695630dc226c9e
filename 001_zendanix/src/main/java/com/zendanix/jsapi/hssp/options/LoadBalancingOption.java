package com.zendanix.jsapi.hssp.options;

import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.hssp.HSSPDriver;

import java.util.Properties;

/**
 * A type-2 option made of two single bytes, an int CSD, 4 bytes of host text and an int last
 * field. It also converts to and from Properties under the keys lbhost, lbcsd, lbeventnum and
 * lblast, and can decode the host and event number from a hex dump of the option.
 */
public class LoadBalancingOption extends Option {

    private static final int BYTE1_OFFSET = 0;
    /**
     * Layout: a byte at 0, the event number at 1, CSD at 2-5, host at 6-9 and last at 10-13, while
     * OPTION_LENGTH is 16.
     */
    private static final int BYTE2_OFFSET = BYTE1_OFFSET + 1;
    private static final int CSD_OFFSET = BYTE2_OFFSET + 1;
    private static final int HOST_OFFSET = CSD_OFFSET + 4;
    private static final int HOST_LENGTH = 4;
    private static final int LAST_OFFSET = HOST_OFFSET + 4;

    private static final int OPTION_LENGTH = 16;

    public static final int OPTION_TYPE = 2;

    static final long serialVersionUID=5309756929453196762L;

    /**
     * Constructor.
     */
    public LoadBalancingOption() {
        super(OPTION_TYPE, OPTION_LENGTH);
    }

    /**
     * Constructor from an existing Option.
     *
     * @param option The Option to construct from
     *
     * @exception SABREException If the Option is not a Load Balancing.
     */
	public LoadBalancingOption(Option option) throws SABREException {
        super(option);
        if(getType() != OPTION_TYPE) {
            throw new SABREException(HSSPDriver.getResourceString(
            		"INVALID_TYPE_LOADBALANCINGOPTION", new Object[] {String.valueOf(getType())}));
        }
        if(getLength() != OPTION_LENGTH) {
            throw new SABREException(HSSPDriver.getResourceString(
            		"INVALID_LENGTH_LOADBALANCINGOPTION", new Object[] {String.valueOf(getLength())}));
        }
	}

	/**
	 * Constructor.
     *
     * @param host The HSS Server hexadecimal host name.
     * @param csd The control server ID
     * @param eventNum The event number
     * @param last The last field
     *
     * @exception SABREException If a value is not valid.
     */
    public LoadBalancingOption(String host, int csd, int last, byte eventNum) throws SABREException {
        // The arguments come in the order host, csd, last, eventNum. Both csd and last are ints,
        // so swapping them at a call site still compiles.
        super(OPTION_TYPE, OPTION_LENGTH);
        setHost(host);
        setCSD(csd);
        setLast(last);
        setEventNum(eventNum);
    }

	/**
     * Access the CSD from the option bytes.
     */
    public int getCSD() {
        return getInt(CSD_OFFSET);
    }

	/**
     * Access the event number from the option bytes.
     */
    public byte getEventNum() {
        return getByte(BYTE2_OFFSET);
    }

	/**
     * Access the hexadecimal host name.
     */
    public String getHost() {
        return getString(HOST_OFFSET, HOST_LENGTH);
    }

    /**
     * Decodes the host from a hexadecimal string of the option bytes,
     * translating each byte from Sabre to ASCII.
     */
    public static String getHost(String lbHexByteStr) {
	    String lbHost = null;
	
	    // Null or empty input gives null. Any non-empty input must have at least 24 hex chars, or
	    // substring throws StringIndexOutOfBoundsException.
	    if ((null != lbHexByteStr) && (lbHexByteStr.length() > 0)) {
	    	// Hex chars 16-23 are bytes 8-11 of the dump, which is HOST_OFFSET 6 plus two bytes
	    	// that come before the fields in the string.
	    	String lbHostHexStr = lbHexByteStr.substring(16, 24);
	    	
	    	StringBuffer lbHostStrBuf = new StringBuffer();
            int i = 0;
            // j steps two hex chars per byte while i counts bytes, so the loop runs 8 / 2 = 4
            // times, once per host byte.
            for (int j = 0; i < lbHostHexStr.length() / 2; j = j + 2) {
                // parseInt throws NumberFormatException on a pair that is not hex. The byte cast
                // makes values above 0x7F negative, and the & 0xFF on the next line undoes this
                // for indexing.
                byte tempB = (byte) Integer.parseInt(lbHostHexStr.substring(j, j + 2), 16);
                // Each byte indexes HSSPDriver.sabre2ascii in the range 0-255, and the second mask
                // keeps the resulting char within 0-255.
                lbHostStrBuf.append((char) (HSSPDriver.sabre2ascii[tempB & 0xFF] & 0xFF));
                i++;
            }
            lbHost = lbHostStrBuf.toString();  	    	
	    }
	    return lbHost;
    }
    
	/**
     * Access the last field from the option bytes.
     */
    public int getLast() {
        return getInt(LAST_OFFSET);
    }

    /**
     * Set the CSD.
     *
     * @param csd The new value
     */
    public void setCSD(int csd) {
        setInt(CSD_OFFSET, csd);
    }

    /**
     * Set the event number field.
     *
     * @param eventNum The new value
     */
    public void setEventNum(byte eventNum) {
        setByte(BYTE2_OFFSET, eventNum);
    }
    
    /**
     * Decodes the event number from a hexadecimal string of the option bytes.
     */
    public static byte getEventNum(String lbHexByteStr) {
	    byte lbEventNum = 0;
	
	    // Null or empty input gives 0; any other input needs at least 8 chars.
	    if ((null != lbHexByteStr) && (lbHexByteStr.length() > 0)) {
	    	// Hex chars 6-7 are byte 3 of the dump, which is BYTE2_OFFSET 1 plus the same two
	    	// leading bytes as in getHost. The byte cast wraps, so "FF" gives -1.
	    	String lbEventNumHexStr = lbHexByteStr.substring(6, 8);
	    	lbEventNum = (byte) Integer.parseInt(lbEventNumHexStr.substring(0, 2), 16);
	    }
	    return lbEventNum;
    }

    /**
     * Set the host.
     *
     * @param host The new value
     *
     * @exception SABREException If the value is not valid.
     */
    public void setHost(String host) throws SABREException {
        setString(HOST_OFFSET, HOST_LENGTH, host);
    }

    /**
     * Set the last field.
     *
     * @param last The new value
     */
    public void setLast(int last) {
        setInt(LAST_OFFSET, last);
    }

	/**
	 * Sets the LoadBalancingOption from a list of properties.  The following fields are set from
	 * the properties:
	 * <ul>
	 *   <li>lbhost</li>
	 *   <li>lblast</li>
	 *   <li>lbcsd</li>
	 *   <li>lbeventnum</li>
	 * </ul>
	 *
	 * @param optionProperties The Properties to read values from
	 *
	 * @exception SABREException If the Properties are not valid
	 */
    public void setOption(Properties optionProperties) throws SABREException {
		// Unlike get below, getProperty also searches the defaults of the Properties, and it
		// returns null for a value that is not a String, so such an lbhost is skipped without
		// error.
		String host = optionProperties.getProperty("lbhost");
		if(host != null) {
			setHost(host);
		}
		// An absent key leaves its field unchanged; present values are converted through
		// Option.getIntValue or getByteValue.
		Object csd = optionProperties.get("lbcsd");
		if(csd != null) {			
			setCSD(Option.getIntValue(csd));
		}
		Object eventNum = optionProperties.get("lbeventnum");
		if(eventNum != null) {
			setEventNum(Option.getByteValue(eventNum));
		}
		Object last = optionProperties.get("lblast");
		if(last != null) {
			setLast(Option.getIntValue(last));
		}
    }
    
    /**
     * Returns a description of the Option.  The description is of the form
     * <em>LoadBalancingOption[type=N,length=N,eventnum=N,csd=N,host=H,last=N]</em>.
     */
    public String toString() {
        StringBuffer rval = new StringBuffer();
        rval.append("LoadBalancingOption[type=");
        rval.append(getType());
        rval.append(",length=");
        rval.append(getLength());
        rval.append(",eventnum=");
        rval.append(getEventNum());
        rval.append(",csd=");
        rval.append(getCSD());
        rval.append(",host=");
        rval.append(getHost());
        rval.append(",last=");
        rval.append(getLast());
        rval.append(']');
        return rval.toString();
    }

    //Properties-based functions    

    /**
     * Is this LoadBalancingOption represented in the given Properties?
     *
     * @param props Properties to check for
     */
    public static boolean isOption(Properties props) {
        // True when any one of the four keys is present.
        return props.containsKey("lbhost")
                || props.containsKey("lbeventnum")
                || props.containsKey("lblast")
                || props.containsKey("lbcsd");
    }

    /**
     * Extract the HSS host name, lb host.
     *
     * @param optionProps Properties to extract from
     */
    public static String getHost(Properties optionProps) {
        return optionProps.getProperty("lbhost");
    }

    /**
     * Extract the LB CSD
     *
     * @param optionProps Properties to extract from
     */
    public static int getCSD(Properties optionProps) {
        // When lbcsd is absent, null is passed on to getIntValue, so check isOption or containsKey
        // first where that matters.
        return Option.getIntValue(optionProps.get("lbcsd"));
    }

    /**
     * Extract the LB EventNum.
     *
     * @param optionProps Properties to extract from
     */
    public static byte getEventNum(Properties optionProps) {
        return Option.getByteValue(optionProps.get("lbeventnum"));
    }

    /**
     * Extract the LB Last.
     *
     * @param optionProps Properties to extract from
     */
    public static int getLast(Properties optionProps) {
        return Option.getIntValue(optionProps.get("lblast"));
    }

    /**
     * Set the LB Host
     *
     * @param optionProps The Properties to set from.
     * 
     * @exception SABREException If the property is invalid.
     */
    public void setHost(Properties optionProps) throws SABREException {
        String property = optionProps.getProperty("lbhost");
        if(property != null) {
            setHost(property);
        }
    }

    /**
     * Set the LB CSD
     *
     * @param optionProps The Properties to set from.
     * 
     * @exception SABREException If the property is invalid.
     */
    public void setCSD(Properties optionProps) throws SABREException {
        Object property = optionProps.get("lbcsd");
        if(property != null) {
            setCSD(Option.getIntValue(property));
        }
    }

    /**
     * Set the LB EventNum
     *
     * @param optionProps The Properties to set from.
     * 
     * @exception SABREException If the property is invalid.
     */
    public void setEventNum(Properties optionProps) throws SABREException {
        Object property = optionProps.get("lbeventnum");
        if(property != null) {
            setEventNum(Option.getByteValue(property));
        }
    }

    /**
     * Set the LB Last
     *
     * @param optionProps The Properties to set from.
     * 
     * @exception SABREException If the property is invalid.
     */
    public void setLast(Properties optionProps) throws SABREException {
        Object property = optionProps.get("lblast");
        if(property != null) {
            setLast(Option.getIntValue(property));
        }
    }

	/**
     * The LoadBalancingOption as a Properties.
     */
    public Properties asProperties() {
		Properties props = new Properties();
		// The host is stored as a String, so getProperty and setOption can find it. The numbers
		// are boxed, so read them back with get.
		props.put("lbhost", getHost());
		props.put("lbeventnum", new Byte(getEventNum()));
		props.put("lblast", new Integer(getLast()));
		props.put("lbcsd", new Integer(getCSD()));
		return props;
    }
}
