package com.zendanix.jsapi.util;

/**
 * This class handles mask operations when the characters in the
 * input are normal (1 character has 1 byte) and do not have
 * embedded control characters.
 *
 * This handles the "normal" case where a device send uses 
 * "normal" characters that are one byte each.
 * 
 */
public abstract class NormalMask
    implements IMaskStrategy
{
    /**
     * Create an instance of a NormalMask object.
     */
    public NormalMask()
    {
    }
    
	/** 
	 * Check if the maskBytes at position i are all digits.
	 * @param data the data to check.
	 * @return true if at position i in maskBytes there are digits.
	 */
	public abstract boolean isDigit(
	    MaskBytes data, 
	    int i);

	/** 
	 * Check if the maskBytes at position i are all alphabetic characters.
	 * @param data the data to check.
	 * @return true if at position i in maskBytes there are alphabetic 
	 * characters.
	 */
	public abstract boolean isAlpha(
	    MaskBytes data, 
	    int i);
	    
	/**
	 * Determine if the start character has been detected.
	 * 
	 * @param data the data to check.
	 * @return true if the start char is detected in maskBytes, otherwise false.
	 */
	public abstract boolean isPWMaskStartChar(
	    MaskBytes data);

	/**
	 * Determine if the end character has been detected.
	 * 
	 * @param data the data to check.
	 * @param pos the position in the MaskBytes.
	 * @return true if the end char is detected in maskBytes, otherwise false.
	 */
	public abstract boolean isPWMaskEndChar(
	    MaskBytes data, 
	    int pos);

	/**
	 * Determine if the DLE character has been detected.
	 * 
	 * @param data the data to check.
	 * @return true if the DLE char is detected in maskBytes, otherwise false.
	 */
	public abstract boolean isDLE(
	    MaskBytes data);

	/**
	 * Determine if the character at the specified index is a period (.)
	 * @param data the data to check.
	 * @param i the position in the data
	 * @return true if ch is a period.  Otherwise false.
	 */
	public abstract boolean isPeriod(
	    MaskBytes data, 
	    int i);
	    
	/**
	 * Determine if the character at the specified index is a space.
	 * 
	 * @param data the data to check.
	 * @param i the position in the data.
	 * @return true if ch is a space, otherwise false.
	 */
	public abstract boolean isSpace(
	    MaskBytes data, 
	    int i);

	/**
	 * Determine if the character at the specified index is the
	 * specified character.
	 * 
	 * @param data the data to check.
	 * @param i the position in the data.
	 * @param ch the character to check for.
	 * @return true if there is a match, otherwise false.
	 */
	public abstract boolean isChar(
	    MaskBytes data, 
	    int i, 
	    char ch);
	    
	/**
	 * Determine if the data is one of the characters that do not end
	 * a block of masked digits.
	 * 
	 * @param data the data to check.
	 * @param nonTerminationChars an array of characters that do not
	 * indicate the end of a block of masked digits.
	 * 
	 * @return true if the data is a non-termination character.
	 * 
	 */
	public abstract boolean isDigitMaskNonTerminationChar(
	    MaskBytes data, char [] nonTerminationChars); 

	/**
	 * Read abstract bytes from an unmasked input stream.
	 * 
	 * @param in the stream to read from.
	 * @param abstractLength the maximum number of abstract characters to read.
	 * @return the bytes read.
	 */
	public abstract MaskBytes readBytes(ReadAheadByteArrayInputStream in, 
	    int abstractLength); 
		
	/**
	 * Writes a masked block of digits to the masking stream.
	 * @param data the data to write.
	 * @param maskedOut the stream to write the data to.
	 */
	public abstract void writeMaskedPasswordBlock(
	    MaskBytes data,	    
	    java.io.ByteArrayOutputStream maskedOut);

	/**
	 * Determine if the character is allowed in a password field.
	 * @param data the data of interest
	 * @param pos the current position
	 * @return true if the character is either a digit, alphabetic character, period, or space.
	 */
	public boolean isPWMaskableChar(MaskBytes data, int pos)  {
	    return (isDigit(data, pos) || isAlpha(data, pos) || isSpace(data, pos) || isPeriod(data, pos));
	}

	/**
	 * Writes a masked byte to the masking stream.
	 * @param data the data to write.
	 * @param maskedOut the stream to write the data to.
	 */
	public abstract void writePWMaskByte(
	    MaskBytes data,
        java.io.ByteArrayOutputStream maskedOut);

	/**
	 * Writes a masked digit to the masking stream.
	 * @param data the data to write.
	 * @param maskedOut the stream to write the data to.
	 */
	public abstract void writeDigitMaskByte(
	    MaskBytes data,
        java.io.ByteArrayOutputStream maskedOut);
        
    /**
     * Determine if the input stack contains enough characters
     * to handle the request.
     * 
     * @param in the stream with unmasked data.
     * @param count the number of characters needed.
     *
     * @return true if there are count characters in the stream
     * after the current position.
     */
	public boolean isAvailable(
	    ReadAheadByteArrayInputStream in,
	    int count)
	{
	    return ( in.available() >= count);
	}
    
	/**
	 * Write the specified bytes to the output stream without changing
	 * them.
	 * 
	 * @param data the data to write.
	 * @param abstractLength the maximum number of abtract characters
	 * to write.
	 * @param out the stream to write to.
	 */
	public abstract void writeUnmasked(
	    MaskBytes data, 
	    int abstractLength, 
	    java.io.ByteArrayOutputStream out);
	    
    /**
     * Copy the next byte (unmasked) to the unmasked input stream
     * to the masked output stream.
     * 
     * @param in the unmasked input stream.
     * @param out the masked output stream.  This is where the data
     * is written.
     */
	public void copyNextUnmasked(
	    ReadAheadByteArrayInputStream in,
	    java.io.ByteArrayOutputStream out)
	{
	    MaskBytes b = readBytes(in, 1);
	    if (b.abstractLength > 0) 
        {
            writeUnmasked(b, 1, out);
        }
	}

	/**
	 * Receives a value of type <code>byte</code>, which could be a signed byte, and returns
	 * a <code>char</code> type value.
	 */
	protected static char convert(byte c)   
	{
		if (c < 0) 
		{
			byte[] ca = new byte[1];
			ca[0] = c;
			return (new String(ca, java.nio.charset.StandardCharsets.ISO_8859_1)).charAt(0);
		}
		else 
		{
			return (char)c;
		}
	}


	/**  
	 * This method determines if a character is a hex digit (0-9 or a-f) or an uppercase
	 *  hex digit (A-F).
	 *  
	 * @param c char
	 * @return boolean
	 * 
	 */
	protected static boolean isHexDigit(char c) 
	{
	   return Character.isDigit(c) || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f');
	} 
	
}
