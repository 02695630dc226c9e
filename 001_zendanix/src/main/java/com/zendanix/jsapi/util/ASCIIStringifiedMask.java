/*
 * Tests characters at given positions of a mask buffer that stores two bytes per character, and
 * appends fixed byte sequences to masked output. Each test method doubles the character position
 * to get a byte offset, converts the pair there with the inherited hexMaskByteToOrdinal, and
 * compares the resulting char with a constant or a character class. The write methods append whole
 * constant arrays to the caller's stream. getMaskByteType reports type tag 1, the same tag
 * isDigitMaskNonTerminationChar puts on the scratch buffer it builds.
 */
package com.zendanix.jsapi.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ASCIIStringifiedMask extends StringifiedMask {

	private static final char PWMASK_START_CHAR = '<';
	private static final char PWMASK_END_CHAR = '>';
	private static final char PERIOD_CHAR = '.';
	private static final char SPACE_CHAR = ' ';

	private static final byte[] DIGIT_MASK_CHAR = new byte[] { (byte) 0x33, (byte) 0x41 };
	private static final byte[] PW_MASK_CHAR = new byte[] { (byte) 0x35, (byte) 0x38 };
	/**
	 * Eighteen bytes, that is nine two-byte mask characters, which writeMaskedPasswordBlock
	 * appends as one unit.
	 */
	private static final byte[] PW_MASK_BLOCK = new byte[] { 0x35, 0x38, 0x35, 0x38, 0x35, 0x38, 0x35, 0x38, 0x35, 0x38,
			0x35, 0x38, 0x35, 0x38, 0x35, 0x38, 0x33, 0x45 };

	public boolean isDigit(MaskBytes Bytes, int index) {

		char ordinalValue;
		// Character position 3 maps to byte offset 6, because each mask character takes two bytes.
		int offsetIndex = index * 2;
		ordinalValue = hexMaskByteToOrdinal(Bytes, offsetIndex);
		return Character.isDigit(ordinalValue);
	}

	public boolean isAlpha(MaskBytes Bytes, int index) {

		char ordinalValue;
		int offsetIndex = index * 2;
		ordinalValue = hexMaskByteToOrdinal(Bytes, offsetIndex);
		return Character.isLetter(ordinalValue);
	}

	public boolean isPWMaskStartChar(MaskBytes Bytes) {

		char ordinalValue;

		// Only the first character is checked, so the start marker must sit at position 0, while
		// isPWMaskEndChar takes the position to test.
		ordinalValue = hexMaskByteToOrdinal(Bytes, 0);
		return PWMASK_START_CHAR == ordinalValue;

	}

	public boolean isPWMaskEndChar(MaskBytes Bytes, int index) {
		char ordinalValue;
		int offsetIndex = index * 2;
		ordinalValue = hexMaskByteToOrdinal(Bytes, offsetIndex);
		return PWMASK_END_CHAR == ordinalValue;
	}

	public boolean isDLE(MaskBytes Bytes) {
		// No byte is examined, so the answer is false for every input.
		return false;
	}

	public boolean isPeriod(MaskBytes Bytes, int index) {
		char ordinalValue;
		int offsetIndex = index * 2;
		ordinalValue = hexMaskByteToOrdinal(Bytes, offsetIndex);
		return PERIOD_CHAR == ordinalValue;
	}

	public boolean isSpace(MaskBytes Bytes, int index) {
		char ordinalValue;
		int offsetIndex = index * 2;
		ordinalValue = hexMaskByteToOrdinal(Bytes, offsetIndex);
		return SPACE_CHAR == ordinalValue;
	}

	public boolean isChar(MaskBytes Bytes, int index, char expectedChar) {

		char ordinalValue;
		int offsetIndex = index * 2;
		ordinalValue = hexMaskByteToOrdinal(Bytes, offsetIndex);
		return expectedChar == ordinalValue;
	}

	public boolean isDigitMaskNonTerminationChar(MaskBytes Bytes, char[] nonTerminationChars) {

		boolean retVal = false;
		char ordinalValue = hexMaskByteToOrdinal(Bytes, 0);
		char nonTerminationCharOrdinal = '\0';
		MaskBytes nonTerminationByte = new MaskBytes();

		// nonTerminationChars holds two chars per candidate, each narrowed to one byte, so an odd
		// length makes the read at whiteSpacePosition + 1 throw ArrayIndexOutOfBoundsException.
		// Only the first character of Bytes is compared, and the loop stops at the first match.
		for (int whiteSpacePosition = 0; whiteSpacePosition < nonTerminationChars.length; whiteSpacePosition += 2) {

			// Clearing before each pair keeps the previous candidate's bytes out of the scratch
			// buffer. The fields set below describe one two-byte character of type 1, so it goes
			// through the same conversion as Bytes.
			nonTerminationByte.clear();
			nonTerminationByte.buffer[0] = (byte) nonTerminationChars[whiteSpacePosition];
			nonTerminationByte.buffer[1] = (byte) nonTerminationChars[whiteSpacePosition + 1];
			nonTerminationByte.length = 2;
			nonTerminationByte.abstractIndex[0].type = 1;
			nonTerminationByte.abstractIndex[0].index = 0;
			nonTerminationByte.abstractLength = 1;
			nonTerminationCharOrdinal = hexMaskByteToOrdinal(nonTerminationByte, 0);

			if (nonTerminationCharOrdinal == ordinalValue) {
				retVal = true;
				break;
			}
		}

		return retVal;
	}

	public void writeMaskedPasswordBlock(MaskBytes bytes, ByteArrayOutputStream maskedBytes) {
		// OutputStream.write(byte[]) declares IOException, so the catch is required to compile. An
		// in-memory ByteArrayOutputStream simply appends the array.
		try {
			maskedBytes.write(PW_MASK_BLOCK);
		} catch (IOException ex) {
		}
	}

	public void writePWMaskByte(MaskBytes bytes, ByteArrayOutputStream maskedBytes) {

		try {
			maskedBytes.write(PW_MASK_CHAR);
		} catch (IOException ex) {
		}
	}

	public void writeDigitMaskByte(MaskBytes bytes, ByteArrayOutputStream maskedBytes) {

		try {
			maskedBytes.write(DIGIT_MASK_CHAR);
		} catch (IOException ex) {
		}
	}

	protected int getMaskByteType() {

		return 1;
	}
}
