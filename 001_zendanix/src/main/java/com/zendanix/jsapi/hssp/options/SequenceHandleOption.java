package com.zendanix.jsapi.hssp.options;

import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.hssp.HSSPDriver;
import com.zendanix.jsapi.hssp.SequenceNumberGenerator;

import java.util.Properties;

/**
 * This class represents a Session Sequence/Handle Option Control
 * object in the (Binary) SSP protocol. For more information,
 * see the ControlOption class javadoc.
 */
public class SequenceHandleOption extends Option {
  /**
   * Layout: flags in byte 0, sequence number in byte 1, handle from byte 2 onward, within a fixed
   * length of 8.
   */
  private static final int FLAGS_OFFSET = 0x0000;
  private static final int SEQNUM_OFFSET = 0x0001;
  private static final int HANDLE_OFFSET = 0x0002;
  private static final int OPTION_LENGTH = 0x0008;
  /** Session Sequence/Handle Option Tag/Type */
  public static final int OPTION_TYPE = 0x0003;
  /** Session Sequence/Handle Error Changes Option Flag */
  public static final byte FLAG_CHANGE_CHANGE = 0x0001;
  public static final byte FLAG_ALL = (byte)0xFF;
  static final long serialVersionUID = 8006225077917003899L;

  /**
   * Constructor  user for "unmarshalling", i.e. building
   * a SequenceHandleOption object from a piece of an incoming
   * byte array (see ControlOption for more information).
   * @param option Option object to be used to build an SequenceHandleOption object.
   */
  public SequenceHandleOption(Option option) throws SABREException {
    super(option);

    if (getType() != OPTION_TYPE)
      throw new SABREException(HSSPDriver.getResourceString(
          "INVALID_TYPE_SEQUENCEHANDLEOPTION", new Object[] {String.valueOf(getType())}));

    if (getLength() != OPTION_LENGTH)
      throw new SABREException(HSSPDriver.getResourceString(
          "INVALID_LENGTH_SEQUENCEHANDLEOPTION", new Object[] {String.valueOf(getLength())}));
  }

  public SequenceHandleOption() {
    super(OPTION_TYPE, OPTION_LENGTH);
  }

  public boolean getFlag(int type) {
    // True if any bit of type is set, so FLAG_ALL tests whether any flag is set at all.
    return (getByte(FLAGS_OFFSET) & type) != 0;
  }

  public byte getSequenceNumber() {
    return getByte(SEQNUM_OFFSET);
  }

  public int getHandle() {
    return getInt(HANDLE_OFFSET);
  }

  public void setFlag(int type, boolean b) {
    // Clears the bits in type, then sets them again only if b is true. Other flag bits are kept.
    // Example: flags 0x03 with type 0x01 and b false give 0x02.
    setByte(FLAGS_OFFSET, (byte)(getByte(FLAGS_OFFSET) & ~type | (b ? type : 0)));
  }

  public void incrementSequenceNumber() {
    // Wraps as a signed byte: 0x7F becomes 0x80, and 0xFF becomes 0x00.
    setSequenceNumber((byte)(getSequenceNumber() + 1));
  }

  public void setSequenceNumber(byte seqNum) {
    setByte(SEQNUM_OFFSET, seqNum);
  }

  public void setHandle(int handle) {
    setInt(HANDLE_OFFSET, handle);
  }

  /** Set the control opion sequence-number based on the provided properties */
  public void setOption(Properties optionProperties){
	  setSequenceNumber(SequenceHandleOption.getSequenceNumber(optionProperties));
  }
  
  public String toString() {
    StringBuffer rval = new StringBuffer();

    rval.append("SequenceHandleOption[");
    rval.append("type=");
    rval.append(getType());
    rval.append(',');
    rval.append("length=");
    rval.append(getLength());
    rval.append(',');
    rval.append("flags=");
    rval.append(getByte(FLAGS_OFFSET));
    rval.append(',');
    rval.append("seqNum=0x");
    // Masked to 0..255 so a negative byte prints as two hex digits. For example, -1 prints as FF.
    rval.append(Integer.toHexString(getSequenceNumber() & 0x00FF).toUpperCase());
    rval.append(',');
    rval.append("handle=0x");
    rval.append(Integer.toHexString(getHandle()).toUpperCase());
    rval.append(']');

    return rval.toString();
  }
  
  /** Retrieve the control option sequence-number from the provided properties */
  public static byte getSequenceNumber(Properties optionProps){
	  // Returns 0 when the key is missing or the value is not a Byte, Integer or String.
	  byte sequenceNumber = 0;
	  Object seqNum = optionProps.get("sequencenumber");

	  if(seqNum == null) return sequenceNumber;
	  
	  if(seqNum instanceof Byte)
	  {
		  sequenceNumber = ((Byte) seqNum).byteValue();
	  }
	  if(seqNum instanceof Integer)
	  {
		  // Keeps only the low 8 bits. For example, 300 becomes 44.
		  sequenceNumber = ((Integer) seqNum).byteValue();
	  }
	  if(seqNum instanceof String)
	  {
		  // Parsed as decimal and then truncated, so "255" becomes -1. A non-numeric String throws
		  // NumberFormatException.
		  sequenceNumber = (byte)Integer.parseInt((String) seqNum);
	  }
	  return sequenceNumber;
	  
  }
  
  /** Retrieve a Properties object for the provided sequence number */
  public static Properties asProperties(SequenceNumberGenerator seqNumGen){
	  Properties props = new Properties();
	  // Each call takes the next number from the generator. The key must match the one read by
	  // getSequenceNumber and isOption.
	  props.put("sequencenumber",new Byte(seqNumGen.getNextNumber()));
	  return props;
  }

  /** Retrieve true if the provided Properties represent a sequence number */
  public static boolean isOption(Properties props){
	  // Checks only that the key is present, not that its value can be parsed.
	  return props.containsKey("sequencenumber");
  }
  
}
