package com.zendanix.jsapi.util;

import com.zendanix.jsapi.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

// Mask bytes will be represented as unsigned values (0-0xFF)
// and test functions will treat bytes as an unsigned quantity.
public class EBCDICNormalMask extends NormalMask {
	private static final char PWMASK_START_CHAR = '\u0005';
	private static final char PWMASK_END_CHAR = 'L';
	private static final char PERIOD_CHAR = 'K';
	private static final char SPACE_CHAR = '@';
	private static final char DLE_CHAR = ']';
	private static final int DIGIT_MASK_CHAR = 0x7A;
	private static final int PW_MASK_CHAR = 0xE7;
	// Eight password mask bytes followed by the end character
	private static final byte[] PW_MASK_BLOCK = {
		(byte) PW_MASK_CHAR, 	(byte) PW_MASK_CHAR, 	(byte) PW_MASK_CHAR,
		(byte) PW_MASK_CHAR, 	(byte) PW_MASK_CHAR, 	(byte) PW_MASK_CHAR,
		(byte) PW_MASK_CHAR, 	(byte) PW_MASK_CHAR,	(byte) PWMASK_END_CHAR };


  /* (non-Javadoc)
   * @see com.zendanix.jsapi.util.IMaskStrategy#isDigit(com.zendanix.jsapi.util.MaskBytes, int)
   */
  public boolean isDigit(MaskBytes s, int index) {
  	char ordinalValue = NormalMask.convert(s.buffer[index]);
    return ordinalValue >= 0xF0 && ordinalValue <= 0xF9;
  }

  /* (non-Javadoc)
   * @see com.zendanix.jsapi.util.IMaskStrategy#isAlpha(com.zendanix.jsapi.util.MaskBytes, int)
   */
  public boolean isAlpha(MaskBytes s, int index) {
  	char ordinalValue = NormalMask.convert(s.buffer[index]);
    return (   (ordinalValue >= 0xC1 && ordinalValue <= 0xC9)   // All the EBCDIC block
            || (ordinalValue >= 0xD1 && ordinalValue <= 0xD9)   // alphabetic character
            || (ordinalValue >= 0xE2 && ordinalValue <= 0xE9)   // ranges
            || (ordinalValue >= 0x81 && ordinalValue <= 0x89)
            || (ordinalValue >= 0x91 && ordinalValue <= 0x99)
            || (ordinalValue >= 0xA2 && ordinalValue <= 0xA9) );
  }


  /* (non-Javadoc)
   * @see com.zendanix.jsapi.util.IMaskStrategy#isPWMaskStartChar(com.zendanix.jsapi.util.MaskBytes)
   */
  public boolean isPWMaskStartChar(MaskBytes unmaskedBytes) {
  	return PWMASK_START_CHAR == NormalMask.convert(unmaskedBytes.buffer[0]);
  }

  /* (non-Javadoc)
   * @see com.zendanix.jsapi.util.IMaskStrategy#isPWMaskEndChar(com.zendanix.jsapi.util.MaskBytes, int)
   */
	public boolean isPWMaskEndChar(MaskBytes unmaskedBytes, int index) {
		return PWMASK_END_CHAR == NormalMask.convert(unmaskedBytes.buffer[index]);
  }

  /* (non-Javadoc)
   * @see com.zendanix.jsapi.util.IMaskStrategy#isDLE(com.zendanix.jsapi.util.MaskBytes)
   */
  public boolean isDLE(MaskBytes unmaskedBytes) {
  	return DLE_CHAR == NormalMask.convert(unmaskedBytes.buffer[0]);
  }

  /* (non-Javadoc)
   * @see com.zendanix.jsapi.util.IMaskStrategy#isPeriod(com.zendanix.jsapi.util.MaskBytes, int)
   */
	public boolean isPeriod(MaskBytes unmaskedBytes, int index) {
		return PERIOD_CHAR == NormalMask.convert(unmaskedBytes.buffer[index]);
  }

  /* (non-Javadoc)
   * @see com.zendanix.jsapi.util.IMaskStrategy#isSpace(com.zendanix.jsapi.util.MaskBytes, int)
   */
	public boolean isSpace(MaskBytes unmaskedBytes, int index) {
		return SPACE_CHAR == NormalMask.convert(unmaskedBytes.buffer[index]);
  }

	private char convertChar(char expectedChar) {
		String s = new StringBuffer().append(new Character(expectedChar).toString()).append(Message.ASCII_EOMC_CHAR).toString();

		byte[] byteExpected;
		try {
			byteExpected = Message.translateUnicodeToEBCDIC(s);
		} catch (UnsupportedEncodingException e) {
			// Fall back to the platform encoding
			byteExpected = s.getBytes();
		}

		return convert(byteExpected[0]);
	}


  /* (non-Javadoc)
   * @see com.zendanix.jsapi.util.IMaskStrategy#isChar(com.zendanix.jsapi.util.MaskBytes, int, char)
   */
  public boolean isChar(MaskBytes unmaskedBytes, int index, char expectedChar) {
		return convertChar(expectedChar) == NormalMask.convert(unmaskedBytes.buffer[index]);
  }

  /* (non-Javadoc)
   * @see com.zendanix.jsapi.util.IMaskStrategy#isDigitMaskNonTerminationChar(com.zendanix.jsapi.util.MaskBytes, char[])
   */
  public boolean isDigitMaskNonTerminationChar(MaskBytes unmaskedBytes, char[] nonTerminationChars) {

    boolean retVal = false;

    for (int whiteSpacePosition = 0; whiteSpacePosition < nonTerminationChars.length; whiteSpacePosition++) {
    	// Check for DLE. If found, skip to actual data character.
    	if (DLE_CHAR == nonTerminationChars[whiteSpacePosition]) {
    		whiteSpacePosition++;
    	}

      if (NormalMask.convert(unmaskedBytes.buffer[0])
      	== nonTerminationChars[whiteSpacePosition]) {
        retVal = true;
        break;
      }
    }
    return retVal;
  }

  public MaskBytes readBytes(ReadAheadByteArrayInputStream unmaskedBytes, int count) {
  	MaskBytes retVal = new MaskBytes();
  	int bytesExpected;

  	// One byte per character
  	bytesExpected = count;


    // Check for enough bytes to read in buffer
    if (bytesExpected > 10 || unmaskedBytes.available() < bytesExpected) {
    	return retVal;
    }

    if (unmaskedBytes.read(retVal.buffer, 0, bytesExpected) == -1) {
    	retVal.clear();
    	return retVal;
    }


    // All bytes read are unmasked
    for (int index = 0; index < count; index++) {
    	retVal.abstractIndex[index].type = 4;
    	retVal.abstractIndex[index].index = index;
    }
    retVal.abstractLength = count;
    retVal.length = bytesExpected;

  	return retVal;
  }

  public void writeMaskedPasswordBlock(MaskBytes unmaskedBytes, ByteArrayOutputStream maskedBytes) {
  	try {
			maskedBytes.write(PW_MASK_BLOCK);
		} catch (IOException e) {
			// Do nothing, just don't write mask
		}
  }

  public void writePWMaskByte(MaskBytes unmaskedBytes, ByteArrayOutputStream maskedBytes) {
  	// Treat as single byte for NormalMask
   	maskedBytes.write(PW_MASK_CHAR);
  }

  public void writeDigitMaskByte(MaskBytes unmaskedBytes, ByteArrayOutputStream maskedBytes) {
   	maskedBytes.write(DIGIT_MASK_CHAR);
  }

  public void writeUnmasked(MaskBytes unmaskedBytes, int count, ByteArrayOutputStream maskedBytes) {
		// Only write when enough bytes are stored
		if (unmaskedBytes.abstractLength >= count) {
    	maskedBytes.write(unmaskedBytes.buffer, 0, count);
		}
  }

}
