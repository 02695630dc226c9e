package com.zendanix.jsapi.hssp.options;

import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.hssp.HSSPDriver;

import java.util.Properties;

/**
 * A typed view over a type-12 option holding three shorts and an int, laid out back to back. The
 * accessors read and write the option's bytes directly, and this class keeps no fields of its own
 * that could drift out of sync.
 */
public class BBOption extends Option {

    // Constants for location of fields
    private static final int BBINDEX_OFFSET = 0;
    /**
     * Each short takes two bytes, so index, mode and correlate ID sit at 0, 2 and 4, and the int
     * anchor sits at 6, ending at byte 10.
     */
    private static final int BBMODE_OFFSET = BBINDEX_OFFSET + 2;
    private static final int BBCORRELATEID_OFFSET = BBMODE_OFFSET + 2;
    private static final int BBANCHOR_OFFSET = BBCORRELATEID_OFFSET + 2;
    private static final int BBANCHOR_LENGTH = 4;
    private static final int LAST_OFFSET = BBANCHOR_OFFSET + 4;

    // Constants for option
	private static final int OPTION_LENGTH = 12;

	/**
	 * OPTION_LENGTH is 12, two more than the 10 bytes the offsets cover. The wrapping constructor
	 * rejects any other length, and any type other than this one.
	 */
	public static final int OPTION_TYPE = 12;

    static final long serialVersionUID=2132387324678656854L;

    /**
     * Constructor for a BlackBeard option.
	 *
     */
	public BBOption() {
		super(OPTION_TYPE, OPTION_LENGTH);
	}

	/**
	 * Constructor from an existing Option.
	 *
	 * @param option The existing Option
	 *
	 * @exception SABREException If the Option is not valid.
	 */
	public BBOption(Option option) throws SABREException {
		// The base is built from the given option before the checks, because getType and getLength
		// read from it.
		super(option);
        if(getType() != OPTION_TYPE) {
            throw new SABREException(HSSPDriver.getResourceString(
            		"INVALID_TYPE_BLACKBEARDOPTION", new Object[] {String.valueOf(getType())}));
        }
        if(getLength() != OPTION_LENGTH) {
            throw new SABREException(HSSPDriver.getResourceString(
            		"INVALID_LENGTH_BLACKBEARDOPTION", new Object[] {String.valueOf(getLength())}));
        }
	}

	/**
	* Constructor using all of the data as parameters.
     *
     */
    public BBOption(short bbIndex, short bbMode, short bbCorrelateID, int bbAnchor)
		throws SABREException {
        super(OPTION_TYPE, OPTION_LENGTH);
        // The order does not matter, since each setter writes its own slot and no two slots
        // overlap.
        setBBIndex(bbIndex);
        setBBMode(bbMode);
        setBBCorrelateID(bbCorrelateID);
        setBBAnchor(bbAnchor);
    }

	/**
     * Access the BBIndex.
     */
    public short getBBIndex() {
        return getShort(BBINDEX_OFFSET);
    }

	/**
	 * Access the BBMode.
	 */
	public short getBBMode() {
        return getShort(BBMODE_OFFSET);
    }

	/**
	 * Access the BBCorrelateID.
	 */
	public short getBBCorrelateID() {
        return getShort(BBCORRELATEID_OFFSET);
    }

	/**
     * Access the BBAnchor.
     */
	public int getBBAnchor() {
        return getInt(BBANCHOR_OFFSET);
    }

	/**
     * Set the BBIndex.
     */
	public void setBBIndex(short bbIndex) throws SABREException {
        setShort(BBINDEX_OFFSET, bbIndex);
    }

	/**
	 * Set the BBMode.
	 */
	public void setBBMode(short bbMode) throws SABREException {
        setShort(BBMODE_OFFSET, bbMode);
    }

	/**
	 * Set the BBCorrelateID.
	 */
	public void setBBCorrelateID(short bbCorrelateID) throws SABREException {
        setShort(BBCORRELATEID_OFFSET, bbCorrelateID);
    }

	/**
	 * Set the BBAnchor.
	 */
    public void setBBAnchor(int bbAnchor) {
        setInt(BBANCHOR_OFFSET, bbAnchor);
    }

	/**
	 * Sets the BlackbeardOption from a list of properties.  The following fields are set from
	 * the properties:
	 * <ul>
	 *   <li>bbmode</li>
	 *   <li>bbindex</li>
	 *   <li>bbcorrelateid</li>
	 *   <li>bbanchor</li>
	 * </ul>
	 *
	 * @param optionProperties The Properties to extract from.
	 */
	public void setOption(Properties optionProperties) throws SABREException {
		// A missing key leaves that field unchanged, so this can update an option in part. Keys
		// are read with get, which ignores any defaults of the Properties.
		Object property = optionProperties.get("bbmode");
		if(property != null) {
			setBBMode(Option.getShortValue(property));
		}
		property = optionProperties.get("bbindex");
		if(property != null) {
			setBBIndex(Option.getShortValue(property));
		}
		property = optionProperties.get("bbanchor");
		if(property != null) {
			setBBAnchor(Option.getIntValue(property));
		}
		property = optionProperties.get("bbcorrelateid");
		if(property != null) {
			setBBCorrelateID(Option.getShortValue(property));
		}
	}

	/**
	 * Returns a description of the BlackBeard Option.
	 */
	public String toString() {
		StringBuffer rval = new StringBuffer();
		rval.append("BlackBeardOption[type=");
		rval.append(getType());
		rval.append(",length=");
		rval.append(getLength());
		rval.append(",index=");
		rval.append(getBBIndex());
		rval.append(",mode=");
		rval.append(getBBMode());
		rval.append(",correlateID=");
		rval.append(getBBCorrelateID());
		rval.append(",BBAnchor=");
		rval.append(getBBAnchor());
		rval.append(']');
		return rval.toString();
	}

    // Properties-based functions

    /**
     * Is this BlackbeardOption represented in the given Properties?
     *
     * @param props Properties to check
     */
    public static boolean isOption(Properties props) {
        // True when any one of the four keys is present, even if the others are missing.
        return props.containsKey("bbmode")
                || props.containsKey("bbanchor")
                || props.containsKey("bbindex")
                || props.containsKey("bbcorrelateid");
    }

    /**
     * Extract the BBMode.
     *
     * @param optionProps Properties to extract from
     */
    public static short getBBMode(Properties optionProps) {
        // When bbmode is absent, null is passed on to getShortValue, so check isOption or
        // containsKey first where that matters.
        return Option.getShortValue(optionProps.get("bbmode"));
    }

    /**
     * Extract the BBAnchor.
     *
     * @param optionProps Properties to extract from
     */
    public static int getBBAnchor(Properties optionProps) {
        return Option.getIntValue(optionProps.get("bbanchor"));
    }

    /**
     * Extract the BBIndex.
     *
     * @param optionProps Properties to extract from
     */
    public static short getBBIndex(Properties optionProps) {
        return Option.getShortValue(optionProps.get("bbindex"));
    }

    /**
     * Extract the bBCorrelate ID.
     *
     * @param optionProps Properties to extract from
     */
    public static short getBBCorrelateID(Properties optionProps) {
        return Option.getShortValue(optionProps.get("bbcorrelateid"));
    }

    /**
     * Set the BBMode.
     *
     * @param optionProps The Properties to extract from.
     * 
     * @exception SABREException If the property is invalid.
     */
    public void setBBMode(Properties optionProps) throws SABREException {
        Object property = optionProps.get("bbmode");
        if(property != null) {
            setBBMode(Option.getShortValue(property));
        }
    }

    /**
     * Set the BBAnchor.
     *
     * @param optionProps The Properties to extract from.
     * 
     * @exception SABREException If the property is invalid.
     */
    public void setBBAnchor(Properties optionProps) throws SABREException {
        Object property = optionProps.get("bbanchor");
        if(property != null) {
            setBBAnchor(Option.getIntValue(property));
        }
    }

    /**
     * Set the BBIndex.
     *
     * @param optionProps The Properties to extract from.
     * 
     * @exception SABREException If the property is invalid.
     */
    public void setBBIndex(Properties optionProps) throws SABREException {
        Object property = optionProps.get("bbindex");
        if(property != null) {
            setBBIndex(Option.getShortValue(property));
        }
    }

    /**
     * Set the BBCorrelateID.
     *
     * @param optionProps The Properties to extract from.
     * 
     * @exception SABREException If the property is invalid.
     */
    public void setBBCorrelateID(Properties optionProps) throws SABREException {
        Object property = optionProps.get("bbcorrelateid");
        if(property != null) {
            setBBCorrelateID(Option.getShortValue(property));
        }
    }

    /**
     * The BlackbeardOption as a Properties.
     */
	public Properties asProperties() {
		Properties props = new Properties();
		// These are the same four keys setOption reads, so setOption(asProperties()) restores
		// every field. The values are boxed Short and Integer rather than Strings, so getProperty
		// returns null for them; read them back with get.
		props.put("bbmode", new Short(getBBMode()));
		props.put("bbanchor", new Integer(getBBAnchor()));
		props.put("bbindex", new Short(getBBIndex()));
		props.put("bbcorrelateid", new Short(getBBCorrelateID()));
		return props;
	}
}
