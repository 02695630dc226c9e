package com.zendanix.jsapi.util;

import com.zendanix.jsapi.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

// Mask bytes will be represented as two byte strings
// in EBCDIC. The value (0-0xFF) of the byte will be
// derived from the ordinals of the string.
public class EBCDICStringifiedMask extends StringifiedMask {
	private static final char PWMASK_START_CHAR = '\u0005';
	private static final char PWMASK_END_CHAR = 'L';
	private static final char PERIOD_CHAR = 'K';
	private static final char SPACE_CHAR = '@';
	private static final char DLE_CHAR = ']';
	// 7A - characters
	private static final byte[] DIGIT_MASK_CHAR = {(byte) '7', (byte)'A'};
	// E7 - characters
	private static final byte PW_MASK_CHAR[] = {(byte) 'E', (byte)'7'};
	// Eight password mask bytes followed by the end character, as hex characters
	private static final byte[] PW_MASK_BLOCK = {
			(byte)'E', (byte)'7', (byte)'E', (byte)'7', (byte)'E', (byte)'7', (byte)'E', (byte)'7',
			(byte)'E', (byte)'7', (byte)'E', (byte)'7', (byte)'E', (byte)'7', (byte)'E', (byte)'7',
			(byte)'4', (byte)'C' };

	/* (non-Javadoc)
	 * @see com.zendanix.jsapi.util.IMaskStrategy#isDigit(com.zendanix.jsapi.util.MaskBytes, int)
	 */
	public boolean isDigit(MaskBytes s, int index) {
		index *= 2; // 2 chars/mask byte
		char ordinalValue = hexMaskByteToOrdinal(s, index);
		return ordinalValue >= 0xF0 && ordinalValue <= 0xF9;
	}

	/* (non-Javadoc)
	 * @see com.zendanix.jsapi.util.IMaskStrategy#isAlpha(com.zendanix.jsapi.util.MaskBytes, int)
	 */
	public boolean isAlpha(MaskBytes s, int index) {
		index *= 2; // 2 chars/mask byte
		char ordinalValue = hexMaskByteToOrdinal(s, index);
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
		char ordinalValue = hexMaskByteToOrdinal(unmaskedBytes, 0);
		return PWMASK_START_CHAR == ordinalValue;
	}

	/* (non-Javadoc)
	 * @see com.zendanix.jsapi.util.IMaskStrategy#isPWMaskEndChar(com.zendanix.jsapi.util.MaskBytes, int)
	 */
	public boolean isPWMaskEndChar(MaskBytes unmaskedBytes, int index) {
		index *= 2; // 2 chars/mask byte
		char ordinalValue = hexMaskByteToOrdinal(unmaskedBytes, index);
		return PWMASK_END_CHAR == ordinalValue;
	}

	/* (non-Javadoc)
	 * @see com.zendanix.jsapi.util.IMaskStrategy#isDLE(com.zendanix.jsapi.util.MaskBytes)
	 */
	public boolean isDLE(MaskBytes unmaskedBytes) {
		char ordinalValue = hexMaskByteToOrdinal(unmaskedBytes, 0);
		return DLE_CHAR == ordinalValue;
	}

	/* (non-Javadoc)
	 * @see com.zendanix.jsapi.util.IMaskStrategy#isPeriod(com.zendanix.jsapi.util.MaskBytes, int)
	 */
	public boolean isPeriod(MaskBytes unmaskedBytes, int index) {
		index *= 2; // 2 chars/mask byte
		char ordinalValue = hexMaskByteToOrdinal(unmaskedBytes, index);
		return PERIOD_CHAR == ordinalValue;
	}

	/* (non-Javadoc)
	 * @see com.zendanix.jsapi.util.IMaskStrategy#isSpace(com.zendanix.jsapi.util.MaskBytes, int)
	 */
	public boolean isSpace(MaskBytes unmaskedBytes, int index) {
		index *= 2; // 2 chars/mask byte
		char ordinalValue = hexMaskByteToOrdinal(unmaskedBytes, index);
		return SPACE_CHAR == ordinalValue;
	}

	private char ASCIItoEBCDIC(char expectedChar) {
		String s = new StringBuffer().append(new Character(expectedChar).toString()).append(Message.ASCII_EOMC_CHAR).toString();

		byte[] byteExpected;
		try {
			byteExpected = Message.translateUnicodeToEBCDIC(s);
		} catch (UnsupportedEncodingException e) {
			// Fall back to the platform encoding
			byteExpected = s.getBytes();
		}

		return (char) (byteExpected[0] & 0xFF);
	}


	/* (non-Javadoc)
	 * @see com.zendanix.jsapi.util.IMaskStrategy#isChar(com.zendanix.jsapi.util.MaskBytes, int, char)
	 */
	public boolean isChar(MaskBytes unmaskedBytes, int index, char expectedChar) {
		index *= 2; // 2 chars/mask byte
		char ordinalValue = hexMaskByteToOrdinal(unmaskedBytes, index);
		char ebcdicExpectedChar = ASCIItoEBCDIC(expectedChar);
		return (ebcdicExpectedChar == ordinalValue);
	}

	/* (non-Javadoc)
	 * @see com.zendanix.jsapi.util.IMaskStrategy#isDigitMaskNonTerminationChar(com.zendanix.jsapi.util.MaskBytes, char[])
	 */
	public boolean isDigitMaskNonTerminationChar(MaskBytes unmaskedBytes, char[] nonTerminationChars) {

		boolean retVal = false;

		int ordinalValue = hexMaskByteToOrdinal(unmaskedBytes, 0);
		int nonTerminationCharOrdinal = 0;
		MaskBytes nonTerminationByte = new MaskBytes();

		for (int whiteSpacePosition = 0; whiteSpacePosition < nonTerminationChars.length; whiteSpacePosition += 2) {
			nonTerminationByte.clear();
			nonTerminationByte.buffer[0] = (byte) nonTerminationChars[whiteSpacePosition];
			nonTerminationByte.buffer[1] = (byte) nonTerminationChars[whiteSpacePosition+1];
			nonTerminationByte.length = 2;
			nonTerminationByte.abstractIndex[0].type = 4;
			nonTerminationByte.abstractIndex[0].index = 0;
			nonTerminationByte.abstractLength = 1;
			nonTerminationCharOrdinal = hexMaskByteToOrdinal(nonTerminationByte, 0);

			// Check for DLE. If found, skip to actual characters.
			if (DLE_CHAR == nonTerminationCharOrdinal ) {
				whiteSpacePosition+=2;

				// Make sure there was an extra character available.
				if (whiteSpacePosition < nonTerminationChars.length) {
					nonTerminationByte.clear();
					nonTerminationByte.buffer[0] = (byte) nonTerminationChars[whiteSpacePosition];
					nonTerminationByte.buffer[1] = (byte) nonTerminationChars[whiteSpacePosition+1];
					nonTerminationByte.length = 2;
					nonTerminationByte.abstractIndex[0].type = 4;
					nonTerminationByte.abstractIndex[0].index = 0;
					nonTerminationByte.abstractLength = 1;
					nonTerminationCharOrdinal = hexMaskByteToOrdinal(nonTerminationByte, 0);
				}

			}

			if (nonTerminationCharOrdinal == ordinalValue) {
				retVal = true;
				break;
			}
		}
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
		try {
			maskedBytes.write(PW_MASK_CHAR);
		} catch (IOException e) {
			// Do nothing, just don't write mask
		}
	}

	public void writeDigitMaskByte(MaskBytes unmaskedBytes, ByteArrayOutputStream maskedBytes) {
		try {
			maskedBytes.write(DIGIT_MASK_CHAR);
		} catch (IOException e) {
			// Do nothing, just don't write mask
		}
	}

	protected int getMaskByteType() {
		return 4;
	}

}
