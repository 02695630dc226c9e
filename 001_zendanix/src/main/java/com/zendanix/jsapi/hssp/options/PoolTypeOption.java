package com.zendanix.jsapi.hssp.options;

import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.hssp.HSSPDriver;

/**
 * Title: PoolTypeOption
 * </p>
 * <p/>
 * Description: This class models the Profile Option data element used in the
 * HSSP protocol.
 * </p>
 */
public class PoolTypeOption extends Option {
    // Pool Type Option Type
    // ============================================================================================
    private static final byte POOL_TYPE_OPT_TYPE_1 = 1;
    /**
     * Offsets count from the start of the option data, after the 2-byte type/length header. Data
     * byte 0 is the pool type and byte 1 is the reserved RFU byte.
     */
    private static final int POOL_TYPE_OPT_TYPE_OFFSET = 0;
    private static final int RFU_OFFSET = 1;

    // Regular Profile Name
    private static final int POOL_NAME_OFFSET = 2;
    private static final int POOL_NAME_LENGTH = 8;
    /**
     * Total lengths include the option header. For type 1 that is 2 header + 1 pool type + 1 RFU +
     * 8 name = 12, so the name sits at data offsets 2..9.
     */
    private static final int OPTION_LENGTH_1 = 4 + POOL_NAME_LENGTH;

    // Profile With Profile Key
    // ============================================================================================
    private static final byte POOL_TYPE_OPT_TYPE_2 = 2;
    /**
     * The key follows the name at data offsets 10..17, so a type 2 option is 20 bytes long.
     */
    private static final int POOL_KEY_OFFSET = 10;
    private static final int POOL_KEY_LENGTH = 8;
    private static final int OPTION_LENGTH_2 = 4 + POOL_NAME_LENGTH
        + POOL_KEY_LENGTH;

    // Profile With City Code and Partition Code
    // ============================================================================================
    private static final byte POOL_TYPE_OPT_TYPE_3 = 3;
    /**
     * Type 3 reuses the key's slot for the codes: city at 10..13 and partition at 14..17, also 20
     * bytes in total.
     */
    private static final int CITY_OFFSET_1 = 10;
    private static final int CITY_LENGTH_1 = 4;
    private static final int CODE_OFFSET_1 = 14;
    private static final int CODE_LENGTH_1 = 4;
    private static final int OPTION_LENGTH_3 = 4 + POOL_NAME_LENGTH + CITY_LENGTH_1
        + CODE_LENGTH_1;

    // Profile With Profile Key and Multicode(City and Partition)
    // ============================================================================================
    private static final byte POOL_TYPE_OPT_TYPE_4 = 4;
    /**
     * Type 4 puts the codes after the key: city at 18..21 and partition at 22..25, for 2 + 26 = 28
     * bytes in total.
     */
    private static final int CITY_OFFSET_2 = 18;
    private static final int CITY_LENGTH_2 = 4;
    private static final int CODE_OFFSET_2 = 22;
    private static final int CODE_LENGTH_2 = 4;
    private static final int OPTION_LENGTH_4 = 4 + POOL_NAME_LENGTH + POOL_KEY_LENGTH
        + CITY_LENGTH_2 + CODE_LENGTH_2;

    // PoolType Option Defs
    // ===========================================================================================
    public static final int OPTION_TYPE = 9;
    /**
     * This value is also used as a case label in Option.getClassifiedOption, which routes type 9
     * options to this class.
     */
    static final long serialVersionUID = 3659090175303892137L;

    /**
     * Creates a new PoolTypeOption object. [RFU] Reserved for future use option
     * attribute does not contain this profile's name and profile key. It is all
     * zeros.
     *
     * @param profileName
     *            A NULL terminated String at most 8 bytes long.
     * @throws SABREException
     */
    public PoolTypeOption(String profileName) throws SABREException {
        this(profileName, null, null, null);
    }

    /**
     * Creates a new PoolTypeOption object. Creates a Profile with profile key
     * option with the name profileName, password profileKey. [RFU] Reserved for
     * future use option attribute does not contain this profile's name and
     * profile key. It is all zeros.
     *
     * @param profileName
     *            A NULL terminated String at most 8 bytes long.
     * @param profileKey
     *            A NULL terminated String at most 8 bytes long, set to null if
     *            not user.
     * @throws SABREException
     */
    public PoolTypeOption(String profileName, String profileKey)
        throws SABREException {
        this(profileName, profileKey, null, null);
    }

    /**
     * Creates a Profile with City and Partition code option with the name
     * profileName, cityCode and partitionCode. If only one of cityCode and
     * partitionCode is null, it is initialized as "HDQ" or "AA" respectively.
     * [RFU] Reserved for future use option attribute does not contain this
     * profile's name and profile key. It is all zeros.
     *
     * @param profileName
     * @param cityCode
     * @param partitionCode
     * @throws SABREException
     */

    public PoolTypeOption(String profileName, String cityCode, String partitionCode)
        throws SABREException {
        this(profileName, null, cityCode, partitionCode);
    }

    /**
     * Creates an option that will be setup for with the given values. Accessor
     * methods for values that this option type does not have return null.
     *
     * @param profileName
     *            String of which at most 8 characters are stored.
     * @param profileKey
     *            String of which at most 8 characters are stored. A value of
     *            null means this option has no key.
     * @param cityCode
     * @param partitionCode
     * @throws SABREException
     */
    public PoolTypeOption(String profileName, String profileKey, String cityCode,
                          String partitionCode) throws SABREException {

        // Figuer out which pool type this is
        int optionLength = 0;
        byte poolTypeOptType = 0;

        // A key selects type 2 or 4, and either code selects type 3 or 4. With no key and no codes
        // the option is type 1.
        if (null != profileKey) {
            optionLength = OPTION_LENGTH_2;
            poolTypeOptType = POOL_TYPE_OPT_TYPE_2;
            if ((null != cityCode) || (null != partitionCode)) {
                optionLength = OPTION_LENGTH_4;
                poolTypeOptType = POOL_TYPE_OPT_TYPE_4;
            }
        } else {

            if ((null != cityCode) || (null != partitionCode)) {
                optionLength = OPTION_LENGTH_3;
                poolTypeOptType = POOL_TYPE_OPT_TYPE_3;
            } else {
                optionLength = OPTION_LENGTH_1;
                poolTypeOptType = POOL_TYPE_OPT_TYPE_1;
            }
        }

        // The length must be set before any field is written, because the setters below store into
        // data offsets that need the buffer sized.
        setType(OPTION_TYPE);
        setLength(optionLength);

        // The pool type byte is written first because setProfileKey and
        // setCityCodeAndPartitionCode read it to decide layout and length.
        setPoolTypeOptionType(poolTypeOptType);
        setName(profileName);
        // With a null key these calls keep the type picked above. A type 3 option stays type 3,
        // and the codes are then written at offsets 10 and 14.
        setProfileKey(profileKey);
        setCityCodeAndPartitionCode(cityCode, partitionCode);
    }

    /**
     * This is the constructor called by Option when it creates a subclass of
     * itself.
     *
     * @param option
     *            The option to make a specific pool type option from.
     * @throws SABREException
     *             When there is an error making the specific Option from the
     *             Option object parameter. This will only occur when the option
     *             parameter was NOT constructed correctly. This should normally
     *             be thrown when there is an incorrect length of Option data.
     * @see Option#getClassifiedOption
     */
    public PoolTypeOption(Option option) throws SABREException {
        // The copy takes the type, data and stream state of the source option. The checks below
        // only validate it afterwards.
        super(option);

        // verify that the super class constructor created a valid Option object
        if (getType() != OPTION_TYPE) {
            // This is reached when getClassifiedOption is called with a type other than 9, which
            // happens only through direct use of this constructor.
            throw new SABREException(HSSPDriver.getResourceString("INVALID_TYPE_PROFILEOPTION",
                    new Object[]{String.valueOf(getType())}));
        }
        // A failure here propagates out of Option.getClassifiedOption. While an OptionList is
        // being read, that becomes a StreamException for the whole list.
        if ((getLength() != OPTION_LENGTH_1) && (getLength() != OPTION_LENGTH_2)
            && (getLength() != OPTION_LENGTH_2) && (getLength() != OPTION_LENGTH_4)) {
            throw new SABREException(HSSPDriver.getResourceString("INVALID_LENGTH_PROFILEOPTION",
                    new Object[]{String.valueOf(getLength())}));
        }
    }

    /**
     * Returns an byte representing this pool type option.
     *
     * @return The current pool type option.
     */
    public byte getPoolTypeOptionType() {
        return getByte(POOL_TYPE_OPT_TYPE_OFFSET);
    }

    /**
     * Returns the profile name in this PoolTypeOption.
     *
     * @return The pool name for this PoolTypeOption.
     */
    public String getName() {
        // getString drops trailing zero bytes, so a name shorter than 8 characters comes back
        // without its padding.
        return getString(POOL_NAME_OFFSET, POOL_NAME_LENGTH);
    }

    /**
     * Returns the pool key in this PoolTypeOption.
     *
     * @return The pool key for this PoolTypeOption.
     */
    public String getProfileKey() {
        String rval = null;
        // The key is only read for types 2 and 4. In type 3 the same offsets hold the city and
        // partition codes.
        byte poolType = getPoolTypeOptionType();

        if ((POOL_TYPE_OPT_TYPE_2 == poolType) || (POOL_TYPE_OPT_TYPE_4 == poolType)) {
            rval = getString(POOL_KEY_OFFSET, POOL_KEY_LENGTH);
        }

        return rval;
    }

    /**
     * Returns the City Code in this PoolTypeOption.
     *
     * @return The City code for this PoolTypeOption.
     */
    public String getCityCode() {
        String rval = null;
        // Which offsets hold the city code depends on the pool type byte, so this reads offset 10
        // for type 3 and offset 18 for type 4.
        byte poolType = getPoolTypeOptionType();
        if (POOL_TYPE_OPT_TYPE_3 == poolType) {
            // City code follows the name
            rval = getString(CITY_OFFSET_1, CITY_LENGTH_1);
        } else if (POOL_TYPE_OPT_TYPE_4 == poolType) {
            // Multi-code, City code follows the profile key
            rval = new String(getString(CITY_OFFSET_2, CITY_LENGTH_2));
        }

        return rval;
    }

    /**
     * Returns the Partition (pseudo city) Code in this PoolTypeOption.
     *
     * @return The partition code for this PoolTypeOption.
     */
    public String getPartitionCode() {
        String rval = null;
        byte poolType = getPoolTypeOptionType();
        if (POOL_TYPE_OPT_TYPE_3 == poolType) {
            // Partition code follows the city code
            rval = getString(CODE_OFFSET_1, CODE_LENGTH_1);
        } else if (POOL_TYPE_OPT_TYPE_4 == poolType) {
            // Multi-code, Partition code follows the city code
            rval = new String(getString(CODE_OFFSET_2, CODE_LENGTH_2));
        }
        return rval;
    }

    /**
     * Sets the type of this pool option type in the option data.
     *
     * @param poolTypeOptType
     *            The new pool type.
     * @throws SABREException
     *             SABREException
     * @see #getPoolTypeOptionType()
     */
    private void setPoolTypeOptionType(byte poolTypeOptType)
        throws SABREException {
        setByte(POOL_TYPE_OPT_TYPE_OFFSET, poolTypeOptType);
    }

    /**
     * Sets the name value of the named pool option.
     *
     * @param name
     *            The new name for this named pool option.
     * @throws SABREException
     *             SABREException
     */
    public void setName(String name) throws SABREException {
        // At most 8 characters are stored; shorter names are padded with zeros up to the 8-byte
        // field.
        setString(POOL_NAME_OFFSET, POOL_NAME_LENGTH, name);
    }

    /**
     * Sets the pool key value of the pool option.
     *
     * @param profileKey
     *            The new profile key or null for no password.
     * @throws SABREException
     *             SABREException
     */
    public void setProfileKey(String profileKey) throws SABREException {

        // The current type decides the new layout, so this must be read before any setLength or
        // type change below.
        byte poolType = getPoolTypeOptionType();

        if (null != profileKey) {
            if (POOL_TYPE_OPT_TYPE_3 == poolType) {
                // The codes are captured while the type is still 3. Once the type becomes 4 the
                // getters read offsets 18 and 22, and the key overwrites offsets 10..17 where the
                // codes were.
                String cityCode = getCityCode();
                String partitionCode = getPartitionCode();
                setLength(OPTION_LENGTH_4);
                setPoolTypeOptionType(POOL_TYPE_OPT_TYPE_4);
                setString(POOL_KEY_OFFSET, POOL_KEY_LENGTH, profileKey);
                setCityCodeAndPartitionCode(cityCode, partitionCode);
            } else if (POOL_TYPE_OPT_TYPE_4 == poolType) {
                setLength(OPTION_LENGTH_4);
                setPoolTypeOptionType(POOL_TYPE_OPT_TYPE_4);
                setString(POOL_KEY_OFFSET, POOL_KEY_LENGTH, profileKey);
            } else {
                setLength(OPTION_LENGTH_2);
                setPoolTypeOptionType(POOL_TYPE_OPT_TYPE_2);
                setString(POOL_KEY_OFFSET, POOL_KEY_LENGTH, profileKey);
            }
        } else {
            if (POOL_TYPE_OPT_TYPE_4 == poolType) {
                // The codes are captured while the type is still 4, because they sit past the
                // 20-byte type 3 length. They are then rewritten at offsets 10 and 14.
                String cityCode = getCityCode();
                String partitionCode = getPartitionCode();
                setLength(OPTION_LENGTH_3);
                setPoolTypeOptionType(POOL_TYPE_OPT_TYPE_3);
                setCityCodeAndPartitionCode(cityCode, partitionCode);
            } else if (POOL_TYPE_OPT_TYPE_3 == poolType) {
                setLength(OPTION_LENGTH_3);
                setPoolTypeOptionType(POOL_TYPE_OPT_TYPE_3);
            } else {
                setLength(OPTION_LENGTH_1);
                setPoolTypeOptionType(POOL_TYPE_OPT_TYPE_1);
            }
        }
    }

    /**
     * Sets the value of the city code and partition code of the profile option.
     *
     * @param cityCode
     *            The new City Code or null for no cityCode.
     * @param partitionCode
     *            The new Partition Code or null for no partitionCode.
     * @throws SABREException
     *             SABREException
     */
    public void setCityCodeAndPartitionCode(String cityCode, String partitionCode)
        throws SABREException {

        byte poolType = getPoolTypeOptionType();

        // Removing both codes drops back to type 2 or type 1, keeping any key at offsets 10..17.
        if ((null == cityCode) && (null == partitionCode)) {

            if (POOL_TYPE_OPT_TYPE_4 == poolType) {
                setLength(OPTION_LENGTH_2);
                setPoolTypeOptionType(POOL_TYPE_OPT_TYPE_2);
            } else if (POOL_TYPE_OPT_TYPE_3 == poolType) {
                setLength(OPTION_LENGTH_1);
                setPoolTypeOptionType(POOL_TYPE_OPT_TYPE_1);
            } else if (POOL_TYPE_OPT_TYPE_2 == poolType) {
                setLength(OPTION_LENGTH_2);
                setPoolTypeOptionType(POOL_TYPE_OPT_TYPE_2);
            } else {
                setLength(OPTION_LENGTH_1);
                setPoolTypeOptionType(POOL_TYPE_OPT_TYPE_1);
            }
        } else {

            // When only one code is given, the other gets a default of "HDQ" for the city or "AA"
            // for the partition, so both fields are always filled.
            if (null == cityCode) {
                cityCode = "HDQ";
            }

            if (null == partitionCode) {
                partitionCode = "AA";
            }

            // A key already present means the codes must go after it, at offsets 18 and 22, in a
            // type 4 layout.
            if ((POOL_TYPE_OPT_TYPE_2 == poolType) || (POOL_TYPE_OPT_TYPE_4 == poolType)) {
                setLength(OPTION_LENGTH_4);
                setPoolTypeOptionType(POOL_TYPE_OPT_TYPE_4);
                setString(CITY_OFFSET_2, CITY_LENGTH_2, cityCode);
                setString(CODE_OFFSET_2, CODE_LENGTH_2, partitionCode);
            } else {
                setLength(OPTION_LENGTH_3);
                setPoolTypeOptionType(POOL_TYPE_OPT_TYPE_3);
                setString(CITY_OFFSET_1, CITY_LENGTH_1, cityCode);
                setString(CODE_OFFSET_1, CODE_LENGTH_1, partitionCode);
            }
        }
    }

    /**
     * Returns a String representation of this object.
     *
     * @return The String representation of this object.
     */
    public String toString() {
        StringBuffer rval = new StringBuffer();
        rval.append("PoolTypeOption[type=");
        rval.append(getType());

        rval.append(",length=");
        rval.append(getLength());

        rval.append(",poolTypeOptionType=");
        rval.append(getPoolTypeOptionType());

        rval.append(",name=");
        rval.append(getName());

        rval.append(",profileKey=");
        rval.append(getProfileKey());

        rval.append(",cityCode=");
        rval.append(getCityCode());

        rval.append(",partitionCode=");
        rval.append(getPartitionCode());

        rval.append(']');

        return rval.toString();
    }
}
