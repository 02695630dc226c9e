package com.zendanix.jsapi.hssp.options;

import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.hssp.HSSPDriver;

/**
 * This class represents a Session Profile Option Control
 * object in the (Binary) SSP protocol. For more information,
 * see the ControlOption class javadoc.
 */
public class ProfileOption extends Option {
  /**
   * Layout: a 6-byte name at offset 0, followed by an 8-byte profile key at offset 6. Only the
   * name is present when the length is OPTION1_LENGTH.
   */
  private static final int NAME_OFFSET = 0x0000;
  private static final int NAME_LENGTH = 0x0006;
  private static final int OPTION1_LENGTH = 0x0008;
  private static final int PROFILE_KEY_OFFSET = NAME_OFFSET + NAME_LENGTH;
  private static final int PROFILE_KEY_LENGTH = 0x0008;
  private static final int OPTION2_LENGTH = 0x0010;
  /** Session Profile Option Tag/Type */
  public static final int OPTION_TYPE = 0x0005;
  static final long serialVersionUID = 969852917246245251L;

  /**
   * Constructor  user for "unmarshalling", i.e. building a
   * ProfileOption object from a piece of an incoming byte array
   * (see ControlOption for more information).
   * @param option Option object to be used to build a ProfileOption object.
   */
  public ProfileOption(Option option) throws SABREException {
    super(option);

    if (getType() != OPTION_TYPE)
      throw new SABREException(HSSPDriver.getResourceString(
          "INVALID_TYPE_PROFILEOPTION", new Object[] {String.valueOf(getType())}));

    // Only the two known lengths are accepted: 8 for name only, or 16 for name plus key.
    if (getLength() != OPTION1_LENGTH && getLength() != OPTION2_LENGTH)
      throw new SABREException(HSSPDriver.getResourceString(
          "INVALID_LENGTH_PROFILEOPTION", new Object[] {String.valueOf(getLength())}));
  }

  public ProfileOption(String profileName) throws SABREException {
    this(profileName, null);
  }

  public ProfileOption(String profileName, String profileKey) throws SABREException {
    // The length records whether a key is present: 0x0010 with a key, 0x0008 without.
    // getProfileKey relies on this to decide between returning the key and returning null.
    super(OPTION_TYPE, (profileKey != null) ? OPTION2_LENGTH : OPTION1_LENGTH);
    setName(profileName);
    setProfileKey(profileKey);
  }

  public String getName() {
    return getString(NAME_OFFSET, NAME_LENGTH);
  }

  public String getProfileKey() {
    String rval = null;

    // A name-only option (length 8) has no key bytes, so this returns null rather than reading
    // past the name.
    if (getLength() == OPTION2_LENGTH)
      rval = getString(PROFILE_KEY_OFFSET, PROFILE_KEY_LENGTH);

    return rval;
  }

  public void setName(String name) throws SABREException {
    setString(NAME_OFFSET, NAME_LENGTH, name);
  }

  public void setProfileKey(String profileKey) throws SABREException {
    // Switching to a null key shrinks the option back to the name-only length, so later reads
    // report no key. A non-null key grows it to the long form before the key is written.
    if (profileKey != null) {
      if (getLength() != OPTION2_LENGTH)
        setLength(OPTION2_LENGTH);

      setString(PROFILE_KEY_OFFSET, PROFILE_KEY_LENGTH, profileKey);
    } else {
      if (getLength() != OPTION1_LENGTH)
        setLength(OPTION1_LENGTH);
    }
  }

  public String toString() {
    StringBuffer rval = new StringBuffer();

    rval.append("ProfileOption[");
    rval.append("type=");
    rval.append(getType());
    rval.append(',');
    rval.append("length=");
    rval.append(getLength());
    rval.append(',');
    rval.append("name=");
    rval.append(getName());
    rval.append(',');
    rval.append("profileKey=");
    rval.append(getProfileKey());
    rval.append(']');

    return rval.toString();
  }
}
