package com.zendanix.jsapi.hssp.options;

import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.hssp.HSSPDriver;

/**
 * A typed view over a type-6 option: two one-byte chars followed by three 8-byte text fields. It
 * can only be built from an existing Option, which must match OPTION_TYPE and OPTION_LENGTH.
 */
public class CredentialOption extends Option {

    // Location constants
    private static final int DUTY_OFFSET = 0;
    /**
     * Layout: duty code at 0, area at 1, user ID at 2-9, password at 10-17 and city suffix at
     * 18-25, 26 bytes in all, while OPTION_LENGTH is 28.
     */
    private static final int AREA_OFFSET = DUTY_OFFSET + 1;
    private static final int USERID_OFFSET = AREA_OFFSET + 1;
    private static final int USERID_LENGTH = 8;
    private static final int PASSWD_OFFSET = USERID_OFFSET + USERID_LENGTH;
    private static final int PASSWD_LENGTH = 8;
    private static final int CTYSUF_OFFSET = PASSWD_OFFSET + PASSWD_LENGTH;
    private static final int CTYSUF_LENGTH = 8;
    
    // Constants for option
    private static final int OPTION_LENGTH = 28;

    /**
     * The constructor rejects any Option whose type is not 6 or whose length is not 28.
     */
    public static final int OPTION_TYPE = 6;

    static final long serialVersionUID=-7558402240590502115L;

    /**
     * Constructor from an existing Option.
     *
     * @param option The existing Option
     *
     * @exception SABREException If the Option is not valid.
     */
	public CredentialOption(Option option) throws SABREException {
        super(option);
        if(getType() != OPTION_TYPE) {
            throw new SABREException(HSSPDriver.getResourceString(
            		"INVALID_TYPE_CREDENTIALOPTION", new Object[] {String.valueOf(getType())}));
        }
        if(getLength() != OPTION_LENGTH) {
            throw new SABREException(HSSPDriver.getResourceString(
            		"INVALID_LENGTH_CREDENTIALOPTION", new Object[] {String.valueOf(getLength())}));
        }
	}

	/**
	 * Access the Area field.
     */
    public char getArea() {
        // The area slot is one byte wide, since AREA_OFFSET is only one past DUTY_OFFSET.
        return getChar(AREA_OFFSET);
    }

	/**
     * Access the City Suffix field.
     */
    public String getCitySuffix() {
        return getString(CTYSUF_OFFSET, CTYSUF_LENGTH);
    }

	/**
     * Access the Duty Code field.
     */
	public char getDutyCode() {
        return getChar(DUTY_OFFSET);
    }

	/**
     * Access the Password field.
     */
	public String getPassword() {
        return getString(PASSWD_OFFSET, PASSWD_LENGTH);
    }

	/**
     * Access the User ID field.
     */
    public String getUserID() {
        return getString(USERID_OFFSET, USERID_LENGTH);
    }

    /**
     * Set the Area field.
     *
     * @param area The desired new value
     */
    public void setArea(char area) {
        setChar(AREA_OFFSET, area);
    }

    /**
     * Set the City Suffix field.
     *
     * @param citySuffix The desired new value
     * 
     * @exception SABREException If the value is not valid.
     */
    public void setCitySuffix(String citySuffix) throws SABREException {
        // Writes into a fixed 8-byte slot. Values that do not fit are handled by setString, which
        // may throw SABREException.
        setString(CTYSUF_OFFSET, CTYSUF_LENGTH, citySuffix);
    }

    /**
     * Set the Duty Code field.
     *
     * @param dutyCode The desired new value
     */
    public void setDutyCode(char dutyCode) {
        setChar(DUTY_OFFSET, dutyCode);
    }

    /**
     * Set the Password field.
     *
     * @param password The desired new value
     * 
     * @exception SABREException If the value is not valid.
     */
    public void setPassword(String password) throws SABREException {
        setString(PASSWD_OFFSET, PASSWD_LENGTH, password);
    }

    /**
     * Set the User ID field.
     *
     * @param userID The desired new value
     * 
     * @exception SABREException If the value is not valid.
     */
    public void setUserID(String userID) throws SABREException {
        setString(USERID_OFFSET, USERID_LENGTH, userID);
    }

	/**
	 * Returns a description of the Option.
     */
    public String toString() {
        StringBuffer rval = new StringBuffer();
        rval.append("CredentialOption[type=");
        rval.append(getType());
        rval.append(",length=");
        rval.append(getLength());
        rval.append(",dutyCode=");
        rval.append(getDutyCode());
        rval.append(",area=");
        rval.append(getArea());
        rval.append(",userID=");
        rval.append(getUserID());
        rval.append(",password=");
        rval.append(getPassword());
        rval.append(",citySuffix=");
        rval.append(getCitySuffix());
        rval.append(']');
        return rval.toString();
    }
}
