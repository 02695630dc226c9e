package com.zendanix.jsapi;

import java.io.Serializable;

/**
 * The LineIaTa class java for SABRE line, ia and ta values. These have a range of 0-FFFFFF.
 *
 * The LineIaTa has no exposed members so that the implementation can be changed without
 * any impact on client code.
 */
public final class LineIaTa implements Serializable
  {
  /**
   * Keep this fixed so serialized LineIaTa instances stay readable after class changes.
   */
  static final long serialVersionUID = -1137969447859515722L;
  int data; 


  /**
   * Builds a LineIaTa with the default value (0).
   */
  public LineIaTa()
    {
    data = 0;
    }


  /**
   * Builds a LineIaTa from an array using the given index. LineIaTa occupy 3 bytes.
   */
  public LineIaTa(byte[] barray, int pos)
    {
    // Reads three bytes big-endian, and each byte is masked with 0xFF to stop sign extension. For
    // example, bytes 0x12 0x34 0x56 give 0x123456. The array must hold pos+2.
    data = ((((barray[pos] & 0xFF) << 8) | (barray[pos + 1] & 0xFF)) << 8) | (barray[pos + 2] & 0xFF);
    }


  /**
   * Constructs a LineIaTa.
   *
   * @param lineIaTa  value in the range 0-"FFFFFF" inclusive.
   */
  public LineIaTa( int lineIaTa )
    {
    // No range check is made. Bits above 24 are stored as given, but getBytes and toString drop
    // them.
    data = lineIaTa;
    }


  /**
   * Constructs a LineIaTa.
   *
   * @param line  value in the range 0-0xFFF inclusive.
   * @param ia  value in the range 0-0xF inclusive.
   * @param ta  value in the range 0-0xFF inclusive.
   */
  public LineIaTa( int line, int ia, int ta )
    {
    // Layout is line in bits 23-12, ia in bits 11-8 and ta in bits 7-0. Wider inputs are masked
    // silently. For example, line 0x123, ia 0x4 and ta 0x56 give 0x123456.
    data = (((line & 0xFFF) << 4) |
            (ia & 0xF)) << 8 | (ta & 0xFF);
    }


  /**
   * Constructs a LineIaTa with a 6 digit hex String argument. Use
   * LineIaTa(int, int, int) or LineIaTa(int) instead.
   * @param lineIaTa value in the range 0-"FFFFFF" inclusive.
   * @exception SABREException If the lineIaTa value is null or not a hex value.
   */
  public LineIaTa( String lineIaTa ) throws SABREException
    {
    Exception e = null;

    try
      {
      if ( lineIaTa != null )
        {
        // Only null and non-hex text are rejected. A leading sign or more than six digits still
        // parses if the result fits in an int.
        data = Integer.valueOf( lineIaTa, 16 ).intValue();
        }
      }
    catch( NumberFormatException nfe )
      {
      e = nfe;
      }

    // Null is handled here so both failures raise one exception. For null there is no cause to
    // attach.
    if (( e != null ) || ( lineIaTa == null ))
      {
      throw new SABREException( "LineIaTa(String): String parameter must be a hex value.", e );
      }
    }



  /**
   * Compares this object against the specified object.
   * @param o the LineIaTa class.
   * @return true if the objects are equal; false otherwise.
   */
  public boolean equals( Object o )
    {
    boolean rval = false;

    if (( o != null ) && ( o instanceof LineIaTa ))
      {
      LineIaTa lineIaTa = (LineIaTa) o;

      // Equality uses only the raw int, which matches hashCode.
      rval = ( data == lineIaTa.data );
      }

    return rval;
    }


  /** Gets bytes out of a LineIaTa.
   * @param barray The array in which the bytes will go.
   * @param pos The index to begin with.
   * @return The next position beyond this LineIaTa.
   */
  public int getBytes( byte[] barray, int pos )
    {
    // Writes the low 24 bits big-endian, the inverse of the byte-array constructor.
    barray[ pos     ] = (byte) (data >>> 16);
    barray[ pos + 1 ] = (byte) (data >>> 8);
    barray[ pos + 2 ] = (byte) data;

    // Returns pos + 3 so callers can chain writes into one buffer.
    return pos + length();
    }


  /**
   * Returns the IA.
   * @return an int, the IA portion of this LineIaTa.
   */
  public int getIA()
    {
    return (data >>> 8) & 0xF;
    }


  /**
   * Returns the LINE.
   * @return an int, the LINE portion of this LineIaTa.
   */
  public int getLine()
    {
    return (data >>> 12) & 0xFFF;
    }


  /**
   * Returns the TA.
   * @return an int, the TA portion of this LineIaTa.
   */
  public int getTA()
    {
    return data & 0xFF;
    }


  /**
   * Returns the raw value of this LineIaTa.
   * @return an int, the raw int value of this LineIaTa.
   */
  public int getValue()
    {
    return data;
    }


  /**
   * Returns the hash code for this object.
   * @return an int, the hash code for this object.
   */
  public int hashCode()
    {
    return data;
    }


  /**
   * Returns the length of a LineIaTa, in bytes.
   * @return an int, the length in bytes.
   */
  public static final int length()
    {
    return 3;
    }


  /**
   * Returns the String representation.
   * @return the 6 digit upper case hex String representation.
   */
  public String toString()
    {
    String tmp = "00000" + Integer.toHexString( data );
    // Pads to at least six digits, then keeps the last six. For example, 0xAB gives "0000AB".
    return tmp.substring( tmp.length() - 6 ).toUpperCase();
    }


  } // end of LineIaTa
