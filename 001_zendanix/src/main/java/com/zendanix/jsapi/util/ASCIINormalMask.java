/*
 * Splits ASCII input into logical characters and then tests or rewrites them without changing the
 * form each was written in. A logical character is one raw byte, a %HH escape, or one of four
 * numeric character-reference forms. readBytes fills a MaskBytes with the raw bytes and records a
 * type code and byte offset for each logical character: type 1 is a raw byte, 2 is %HH, 5 and 6
 * are three- and four-digit decimal references, and 7 and 8 are three- and four-digit hex
 * references. The predicates decode through maskByteToOrdinal, while substituteChar and
 * copyCharAtIndex build one-character MaskBytes that the write methods append to the output
 * stream. A caller must get a MaskBytes from readBytes before using any test or write method on
 * it.
 */
package com.zendanix.jsapi.util;

import java.io.ByteArrayOutputStream;

public class ASCIINormalMask extends NormalMask {
    /**
     * ASCII values used by the comparisons and substitutions below: ':' replaces a character in
     * writeDigitMaskByte, and 'X' replaces characters in writePWMaskByte and
     * writeMaskedPasswordBlock.
     */
    private static final char PWMASK_START_CHAR = '<';
    private static final char PWMASK_END_CHAR = '>';
    private static final char PERIOD_CHAR = '.';
    private static final char SPACE_CHAR = ' ';
    private static final char DIGIT_MASK_CHAR = ':';
    private static final char PW_MASK_CHAR = 'X';

    /**
     * Decodes logical character index to its value from whichever form it was stored in. It
     * returns (char)0 when the type is unknown or the form would run past length. Equality tests
     * against printable characters then fail, and isDigit and isAlpha return false. Example: "%3C"
     * gives 0x3C and "&#060;" gives 60, and both are '<'.
     */
    private char maskByteToOrdinal(MaskBytes bytes, int index) {
        char value = (char)0;
        // offsetIndex is the byte offset in buffer where this logical character starts, which for
        // every escape is its leading '%' or '&'. Each length check below keeps the whole escape
        // inside the filled part of buffer.
        int offsetIndex = bytes.abstractIndex[index].index;
        switch (bytes.abstractIndex[index].type) {
        case 1: // plain byte
            if (offsetIndex + 1 <= bytes.length) {
                value = convert(bytes.buffer[offsetIndex]);
            }
            break;
        case 2: // %HH
            if (offsetIndex + 3 <= bytes.length) {
                // Skips the '%' at offsetIndex and parses the two hex digits after it.
                String str = new String(bytes.buffer, offsetIndex + 1, 2);
                value = (char)Integer.parseInt(str, 16);
            }
            break;
        case 5: // &#DDD;
            if (offsetIndex + 6 <= bytes.length) {
                // Skips "&#" and parses the decimal digits that come before the ';'.
                String str = new String(bytes.buffer, offsetIndex + 2, 3);
                value = (char)Integer.parseInt(str, 10);
            }
            break;
        case 6: // &#DDDD;
            if (offsetIndex + 7 <= bytes.length) {
                String str = new String(bytes.buffer, offsetIndex + 2, 4);
                value = (char)Integer.parseInt(str, 10);
            }
            break;
        case 7: // &#xHHH;
            if (offsetIndex + 7 <= bytes.length) {
                // Skips "&#x" and parses the hex digits that come before the ';'.
                String str = new String(bytes.buffer, offsetIndex + 3, 3);
                value = (char)Integer.parseInt(str, 16);
            }
            break;
        case 8: // &#xHHHH;
            if (offsetIndex + 8 <= bytes.length) {
                String str = new String(bytes.buffer, offsetIndex + 3, 4);
                value = (char)Integer.parseInt(str, 16);
            }
            break;
        }
        return value;
    }

    /**
     * Character.isDigit is used here and Character.isLetter in isAlpha, so any Unicode digit or
     * letter that a four-digit reference decodes to is accepted, not only ASCII ones.
     */
    public boolean isDigit(MaskBytes bytes, int index) {
        return Character.isDigit(maskByteToOrdinal(bytes, index));
    }

    public boolean isAlpha(MaskBytes bytes, int index) {
        return Character.isLetter(maskByteToOrdinal(bytes, index));
    }

    /**
     * Looks only at logical character 0, so the caller must pass a MaskBytes whose first entry is
     * the candidate start character.
     */
    public boolean isPWMaskStartChar(MaskBytes bytes) {
        return PWMASK_START_CHAR == maskByteToOrdinal(bytes, 0);
    }

    public boolean isPWMaskEndChar(MaskBytes bytes, int index) {
        return PWMASK_END_CHAR == maskByteToOrdinal(bytes, index);
    }

    /**
     * Returns false for every input; the argument is not examined.
     */
    public boolean isDLE(MaskBytes bytes) {
        return false;
    }

    public boolean isPeriod(MaskBytes bytes, int index) {
        return PERIOD_CHAR == maskByteToOrdinal(bytes, index);
        
    }

    public boolean isSpace(MaskBytes bytes, int index) {
        return SPACE_CHAR == maskByteToOrdinal(bytes, index);
    }

    /**
     * General form of isPeriod and isSpace for any expected character; a decoded 0 never equals a
     * printable expectedChar.
     */
    public boolean isChar(MaskBytes bytes, int index, char expectedChar) {
        return expectedChar == maskByteToOrdinal(bytes, index);
    }

    /**
     * Decodes logical character 0 once and returns true on the first match in nonTerminationChars;
     * an empty array gives false.
     */
    public boolean isDigitMaskNonTerminationChar(MaskBytes bytes, char[] nonTerminationChars) {
        boolean retVal = false;
        char value = maskByteToOrdinal(bytes, 0);

        for(int i=0; i<nonTerminationChars.length; ++i) {
            if (value == nonTerminationChars[i]) {
                retVal = true;
                break;
            }
        }
        return retVal;
    }

    /**
     * Consumes bytes from unmaskedBytes until count logical characters are built or the input runs
     * short. For each character it reads a single byte. After a '%' or '&' it peeks ahead with
     * readAhead, and only when the peeked bytes form a complete escape does it consume them with
     * advancePos and store the escape as one entry. Example: input "a%41" with count 2 gives entry
     * 0 of type 1 at offset 0 and entry 1 of type 2 at offset 1, with length 4 and abstractLength
     * 2.
     */
    public MaskBytes readBytes(ReadAheadByteArrayInputStream unmaskedBytes, int count) {
        MaskBytes retVal = new MaskBytes();
        int abstractIndex = 0;
        int actualBytesRead = 0;

        // available is sampled once; subtracting actualBytesRead in each check below gives the
        // bytes left, counting the byte read in the current round.
        int available = unmaskedBytes.available();
        while (abstractIndex < count) {
            // We need at least one byte to start a mask or an unmasked octet at this point
            if (available-actualBytesRead < 1) {
                // Resetting abstractIndex makes the final comparison with count fail, so a short
                // input clears the result instead of returning a partial one.
                abstractIndex = 0;
                break;
            }
            byte[] firstByte = new byte[1];
            if (-1 == unmaskedBytes.read(firstByte, 0, 1)) {
                // A failed read ends the loop with abstractIndex below count, so the result is
                // cleared at the end.
                break;
            }

            // A '%' escape is taken only when the two bytes after it parse as hex. Otherwise the
            // empty catch lets control fall to the plain-byte path at the end of the loop, and
            // because those bytes were only peeked, they are read again as the next characters.
            if ('%' == firstByte[0]) {
                if (available-actualBytesRead >= 2) {
                    byte[] bytes = new byte[2];
                    if (-1 == unmaskedBytes.readAhead(bytes, 0, 2)) {
                        break;
                    }
                    try {
                        // Throws if the two bytes are not hex digits
                        int unused = Integer.parseInt(new String(bytes), 16);
                        // advancePos consumes the two peeked bytes only after the parse succeeds,
                        // which keeps the stream position in step with buffer.
                        unmaskedBytes.advancePos(2);
                        retVal.abstractIndex[abstractIndex].type = 2;
                        retVal.abstractIndex[abstractIndex].index = actualBytesRead;
                        retVal.buffer[actualBytesRead++] = firstByte[0];
                        retVal.buffer[actualBytesRead++] = bytes[0];
                        retVal.buffer[actualBytesRead++] = bytes[1];
                        abstractIndex++;
                        continue;
                    }
                    catch(Exception e) {
                    }
                }
            }
            else if ('&' == firstByte[0]) {
                // Each reference form is checked at its full length, closing ';' included, trying
                // seven bytes for "&#xHHHH;" first, then six, then five. When none matches, the
                // '&' becomes a plain byte and the peeked bytes stay in the stream.
                if (available-actualBytesRead >= 7) {
                    byte[] bytes = new byte[7];
                    if (-1 == unmaskedBytes.readAhead(bytes, 0, 7)) {
                        break;
                    }
                    if ('#' == bytes[0] && 'x' == bytes[1] &&
                        isHexDigit(convert(bytes[2])) &&
                        isHexDigit(convert(bytes[3])) && 
                        isHexDigit(convert(bytes[4])) && 
                        isHexDigit(convert(bytes[5])) &&
                        ';' == bytes[6]) {
                        
                        unmaskedBytes.advancePos(7);
                        retVal.abstractIndex[abstractIndex].type = 8;
                        retVal.abstractIndex[abstractIndex].index = actualBytesRead;
                        retVal.buffer[actualBytesRead++] = firstByte[0];
                        retVal.buffer[actualBytesRead++] = bytes[0];
                        retVal.buffer[actualBytesRead++] = bytes[1];
                        retVal.buffer[actualBytesRead++] = bytes[2];
                        retVal.buffer[actualBytesRead++] = bytes[3];
                        retVal.buffer[actualBytesRead++] = bytes[4];
                        retVal.buffer[actualBytesRead++] = bytes[5];
                        retVal.buffer[actualBytesRead++] = bytes[6];
                        abstractIndex++;
                        continue;
                    }
                }
                if (available-actualBytesRead >= 6) {
                    byte[] bytes = new byte[6];
                    if (-1 == unmaskedBytes.readAhead(bytes, 0, 6)) {
                        break;
                    }
                    if ('#' == bytes[0] && 'x' == bytes[1] &&
                        isHexDigit(convert(bytes[2])) &&
                        isHexDigit(convert(bytes[3])) && 
                        isHexDigit(convert(bytes[4])) && 
                        ';' == bytes[5]) {
                        
                        unmaskedBytes.advancePos(6);
                        retVal.abstractIndex[abstractIndex].type = 7;
                        retVal.abstractIndex[abstractIndex].index = actualBytesRead;
                        retVal.buffer[actualBytesRead++] = firstByte[0];
                        retVal.buffer[actualBytesRead++] = bytes[0];
                        retVal.buffer[actualBytesRead++] = bytes[1];
                        retVal.buffer[actualBytesRead++] = bytes[2];
                        retVal.buffer[actualBytesRead++] = bytes[3];
                        retVal.buffer[actualBytesRead++] = bytes[4];
                        retVal.buffer[actualBytesRead++] = bytes[5];
                        abstractIndex++;
                        continue;
                    }
                    // The same six-byte peek also serves the four-digit decimal form, which
                    // differs from the three-digit hex form by having a digit where the 'x' would
                    // be.
                    if ('#' == bytes[0] &&
                        Character.isDigit(convert(bytes[1])) &&
                        Character.isDigit(convert(bytes[2])) && 
                        Character.isDigit(convert(bytes[3])) && 
                        Character.isDigit(convert(bytes[4])) &&
                        ';' == bytes[5]) {
                        
                        unmaskedBytes.advancePos(6);
                        retVal.abstractIndex[abstractIndex].type = 6;
                        retVal.abstractIndex[abstractIndex].index = actualBytesRead;
                        retVal.buffer[actualBytesRead++] = firstByte[0];
                        retVal.buffer[actualBytesRead++] = bytes[0];
                        retVal.buffer[actualBytesRead++] = bytes[1];
                        retVal.buffer[actualBytesRead++] = bytes[2];
                        retVal.buffer[actualBytesRead++] = bytes[3];
                        retVal.buffer[actualBytesRead++] = bytes[4];
                        retVal.buffer[actualBytesRead++] = bytes[5];
                        abstractIndex++;
                        continue;
                    }
                }
                if (available-actualBytesRead >= 5) {
                    byte[] bytes = new byte[5];
                    if (-1 == unmaskedBytes.readAhead(bytes, 0, 5)) {
                        break;
                    }
                    if ('#' == bytes[0] &&
                        Character.isDigit(convert(bytes[1])) &&
                        Character.isDigit(convert(bytes[2])) && 
                        Character.isDigit(convert(bytes[3])) && 
                        ';' == bytes[4]) {
                        
                        unmaskedBytes.advancePos(5);
                        retVal.abstractIndex[abstractIndex].type = 5;
                        retVal.abstractIndex[abstractIndex].index = actualBytesRead;
                        retVal.buffer[actualBytesRead++] = firstByte[0];
                        retVal.buffer[actualBytesRead++] = bytes[0];
                        retVal.buffer[actualBytesRead++] = bytes[1];
                        retVal.buffer[actualBytesRead++] = bytes[2];
                        retVal.buffer[actualBytesRead++] = bytes[3];
                        retVal.buffer[actualBytesRead++] = bytes[4];
                        abstractIndex++;
                        continue;
                    }
                }
            }

            // Reached for any byte that does not start a complete escape, including a lone '%' or
            // '&'; the byte is stored exactly as read.
            retVal.abstractIndex[abstractIndex].type = 1;
            retVal.abstractIndex[abstractIndex].index = actualBytesRead;
            retVal.buffer[actualBytesRead++] = firstByte[0];
            abstractIndex++;
        }

        // On success, length is the number of raw bytes consumed and abstractLength equals count;
        // a count of 0 skips the loop and succeeds with length 0. Otherwise clear() discards the
        // entries, but the stream is not rewound here, so the bytes already read stay consumed.
        if (abstractIndex == count) {
            retVal.length = actualBytesRead;
            retVal.abstractLength = count;
        }
        else {
            // Buffer didn't contain "count" maskable characters
            retVal.clear();
        }

        return retVal;
    }

    /**
     * Writes srcBytes right-aligned into a field of count bytes starting at maskBytesStartOffSet
     * and fills the left side with ASCII '0'. Example: srcBytes "58" with count 4 at offset 3
     * fills positions 3 to 6 with "0058". Assumes srcBytes.length is at most count.
     */
    void copyWithZeroPad(MaskBytes destMaskBytes, int maskBytesStartOffSet, 
        byte[] srcBytes, int count) {
        int bytesToPad = count - srcBytes.length;
        for (int i=maskBytesStartOffSet; i<maskBytesStartOffSet+bytesToPad; ++i) {
            destMaskBytes.buffer[i] = '0';
        }

        int srcIndex = 0;
        for (int i=maskBytesStartOffSet+bytesToPad; i<maskBytesStartOffSet+count; ++i) {
            destMaskBytes.buffer[i] = srcBytes[srcIndex++];
        }
    }

    /**
     * Builds a one-entry MaskBytes that holds subChar in the same form as logical character index,
     * so the output keeps the input's escaping. Hex forms use Integer.toHexString, which gives
     * lowercase digits, and decimal forms use Integer.toString; copyWithZeroPad zero-pads both.
     * When the type matches no case or the length check fails, the new MaskBytes is returned
     * unfilled, and the write methods write only when abstractLength is above zero.
     */
    MaskBytes substituteChar(MaskBytes bytes, int index, char subChar) {
        MaskBytes retVal = new MaskBytes();

        switch (bytes.abstractIndex[index].type) {
        case 1:
            if (1 <= bytes.length) {
                // Example: 'X' becomes the single byte 0x58.
                retVal.buffer[0] = (byte)subChar;
                retVal.length = 1;
                retVal.abstractIndex[0].type = 1;
                retVal.abstractIndex[0].index = 0;
                retVal.abstractLength = 1;
            }
            break;
        case 2:
            if (3 <= bytes.length) {
                // Example: ':' is 0x3a, so toHexString gives "3a" and the escape becomes "%3a";
                // 'X' gives "%58".
                byte[] temp = Integer.toHexString(subChar).getBytes();
                retVal.buffer[0] = (byte)'%';
                copyWithZeroPad(retVal, 1, temp, 2);
                retVal.length = 3;
                retVal.abstractIndex[0].type = 2;
                retVal.abstractIndex[0].index = 0;
                retVal.abstractLength = 1;
            }
            break;
        case 8:
            if (8 <= bytes.length) {
                byte[] temp = Integer.toHexString(subChar).getBytes();
                retVal.buffer[0] = (byte)'&';
                retVal.buffer[1] = (byte)'#';
                retVal.buffer[2] = (byte)'x';
                // 'X' becomes "&#x0058;".
                copyWithZeroPad(retVal, 3, temp, 4);
                retVal.buffer[7] = (byte)';';
                retVal.length = 8;
                retVal.abstractIndex[0].type = 8;
                retVal.abstractIndex[0].index = 0;
                retVal.abstractLength = 1;
            }
            break;
        case 6:
            if (7 <= bytes.length) {
                // 'X' is 88 in decimal, padded to four digits: "&#0088;".
                byte[] temp = Integer.toString(subChar).getBytes();
                retVal.buffer[0] = (byte)'&';
                retVal.buffer[1] = (byte)'#';
                copyWithZeroPad(retVal, 2, temp, 4);
                retVal.buffer[6] = (byte)';';
                retVal.length = 7;
                retVal.abstractIndex[0].type = 6;
                retVal.abstractIndex[0].index = 0;
                retVal.abstractLength = 1;
            }
            break;
        case 7:
            if (7 <= bytes.length) {
                // ':' is 0x3a, padded to three digits: "&#x03a;".
                byte[] temp = Integer.toHexString(subChar).getBytes();
                retVal.buffer[0] = (byte)'&';
                retVal.buffer[1] = (byte)'#';
                retVal.buffer[2] = (byte)'x';
                copyWithZeroPad(retVal, 3, temp, 3);
                retVal.buffer[6] = (byte)';';
                retVal.length = 7;
                retVal.abstractIndex[0].type = 7;
                retVal.abstractIndex[0].index = 0;
                retVal.abstractLength = 1;
            }
            break;
        case 5:
            if (6 <= bytes.length) {
                // Example: 'X' is 88, padded to three digits: "&#088;"; ':' is 58 and gives
                // "&#058;".
                byte[] temp = Integer.toString(subChar).getBytes();
                retVal.buffer[0] = (byte)'&';
                retVal.buffer[1] = (byte)'#';
                copyWithZeroPad(retVal, 2, temp, 3);
                retVal.buffer[5] = (byte)';';
                retVal.length = 6;
                retVal.abstractIndex[0].type = 5;
                retVal.abstractIndex[0].index = 0;
                retVal.abstractLength = 1;
            }
            break;
        }

        return retVal;
    }

    /**
     * Copies logical character index, with all of its raw bytes, unchanged into a new one-entry
     * MaskBytes at offset 0. The type decides how many bytes are copied: 1, 3, 8, 7, 7 or 6 for
     * types 1, 2, 8, 6, 7 and 5. As in substituteChar, an unknown type leaves the result unfilled.
     */
    MaskBytes copyCharAtIndex(MaskBytes bytes, int index) {
        MaskBytes retVal = new MaskBytes();

        switch (bytes.abstractIndex[index].type) {
        case 1:
            if (1 <= bytes.length) {
                retVal.buffer[0] =
                    bytes.buffer[bytes.abstractIndex[index].index];
                retVal.length = 1;
                retVal.abstractIndex[0].type = 1;
                retVal.abstractIndex[0].index = 0;
                retVal.abstractLength = 1;
            }
            break;
        case 2:
            if (3 <= bytes.length) {
                retVal.buffer[0] =
                    bytes.buffer[bytes.abstractIndex[index].index];
                retVal.buffer[1] =
                    bytes.buffer[bytes.abstractIndex[index].index+1];
                retVal.buffer[2] =
                    bytes.buffer[bytes.abstractIndex[index].index+2];
                retVal.length = 3;
                retVal.abstractIndex[0].type = 2;
                retVal.abstractIndex[0].index = 0;
                retVal.abstractLength = 1;
            }
            break;
        case 8:
            if (8 <= bytes.length) {
                retVal.buffer[0] =
                    bytes.buffer[bytes.abstractIndex[index].index];
                retVal.buffer[1] =
                    bytes.buffer[bytes.abstractIndex[index].index+1];
                retVal.buffer[2] =
                    bytes.buffer[bytes.abstractIndex[index].index+2];
                retVal.buffer[3] =
                    bytes.buffer[bytes.abstractIndex[index].index+3];
                retVal.buffer[4] =
                    bytes.buffer[bytes.abstractIndex[index].index+4];
                retVal.buffer[5] =
                    bytes.buffer[bytes.abstractIndex[index].index+5];
                retVal.buffer[6] =
                    bytes.buffer[bytes.abstractIndex[index].index+6];
                retVal.buffer[7] =
                    bytes.buffer[bytes.abstractIndex[index].index+7];
                retVal.length = 8;
                retVal.abstractIndex[0].type = 8;
                retVal.abstractIndex[0].index = 0;
                retVal.abstractLength = 1;
            }
            break;
        case 6:
            if (7 <= bytes.length) {
                retVal.buffer[0] =
                    bytes.buffer[bytes.abstractIndex[index].index];
                retVal.buffer[1] =
                    bytes.buffer[bytes.abstractIndex[index].index+1];
                retVal.buffer[2] =
                    bytes.buffer[bytes.abstractIndex[index].index+2];
                retVal.buffer[3] =
                    bytes.buffer[bytes.abstractIndex[index].index+3];
                retVal.buffer[4] =
                    bytes.buffer[bytes.abstractIndex[index].index+4];
                retVal.buffer[5] =
                    bytes.buffer[bytes.abstractIndex[index].index+5];
                retVal.buffer[6] =
                    bytes.buffer[bytes.abstractIndex[index].index+6];
                retVal.length = 7;
                retVal.abstractIndex[0].type = 6;
                retVal.abstractIndex[0].index = 0;
                retVal.abstractLength = 1;
            }
            break;
        case 7:
            if (7 <= bytes.length) {
                retVal.buffer[0] =
                    bytes.buffer[bytes.abstractIndex[index].index];
                retVal.buffer[1] =
                    bytes.buffer[bytes.abstractIndex[index].index+1];
                retVal.buffer[2] =
                    bytes.buffer[bytes.abstractIndex[index].index+2];
                retVal.buffer[3] =
                    bytes.buffer[bytes.abstractIndex[index].index+3];
                retVal.buffer[4] =
                    bytes.buffer[bytes.abstractIndex[index].index+4];
                retVal.buffer[5] =
                    bytes.buffer[bytes.abstractIndex[index].index+5];
                retVal.buffer[6] =
                    bytes.buffer[bytes.abstractIndex[index].index+6];
                retVal.length = 7;
                retVal.abstractIndex[0].type = 7;
                retVal.abstractIndex[0].index = 0;
                retVal.abstractLength = 1;
            }
            break;
        case 5:
            if (6 <= bytes.length) {
                retVal.buffer[0] =
                    bytes.buffer[bytes.abstractIndex[index].index];
                retVal.buffer[1] =
                    bytes.buffer[bytes.abstractIndex[index].index+1];
                retVal.buffer[2] =
                    bytes.buffer[bytes.abstractIndex[index].index+2];
                retVal.buffer[3] =
                    bytes.buffer[bytes.abstractIndex[index].index+3];
                retVal.buffer[4] =
                    bytes.buffer[bytes.abstractIndex[index].index+4];
                retVal.buffer[5] =
                    bytes.buffer[bytes.abstractIndex[index].index+5];
                retVal.length = 6;
                retVal.abstractIndex[0].type = 5;
                retVal.abstractIndex[0].index = 0;
                retVal.abstractLength = 1;
            }
            break;
        }

        return retVal;
    }

    /**
     * Needs at least nine logical characters: the first eight are each replaced by 'X' in their
     * own encoding, and the ninth is copied unchanged. All nine pieces are built before anything
     * is written, and they are written only if each one has a positive abstractLength, so the
     * stream never gets part of a block. With fewer than nine characters nothing is written.
     * Example: raw "<secret1>" becomes "XXXXXXXX>".
     */
    public void writeMaskedPasswordBlock(MaskBytes bytes,
        ByteArrayOutputStream maskedBytes) {
        if (9 <= bytes.abstractLength) {
            MaskBytes toWritePWMaskChar1 = substituteChar(bytes, 0, PW_MASK_CHAR);
            MaskBytes toWritePWMaskChar2 = substituteChar(bytes, 1, PW_MASK_CHAR);
            MaskBytes toWritePWMaskChar3 = substituteChar(bytes, 2, PW_MASK_CHAR);
            MaskBytes toWritePWMaskChar4 = substituteChar(bytes, 3, PW_MASK_CHAR);
            MaskBytes toWritePWMaskChar5 = substituteChar(bytes, 4, PW_MASK_CHAR);
            MaskBytes toWritePWMaskChar6 = substituteChar(bytes, 5, PW_MASK_CHAR);
            MaskBytes toWritePWMaskChar7 = substituteChar(bytes, 6, PW_MASK_CHAR);
            MaskBytes toWritePWMaskChar8 = substituteChar(bytes, 7, PW_MASK_CHAR);
            MaskBytes toWritePWMaskChar9 = copyCharAtIndex(bytes, 8);
            if (toWritePWMaskChar1.abstractLength > 0 &&
                toWritePWMaskChar2.abstractLength > 0 &&
                toWritePWMaskChar3.abstractLength > 0 &&
                toWritePWMaskChar4.abstractLength > 0 &&
                toWritePWMaskChar5.abstractLength > 0 &&
                toWritePWMaskChar6.abstractLength > 0 &&
                toWritePWMaskChar7.abstractLength > 0 &&
                toWritePWMaskChar8.abstractLength > 0 &&
                toWritePWMaskChar9.abstractLength > 0) {
                maskedBytes.write(toWritePWMaskChar1.buffer, 0, toWritePWMaskChar1.length);
                maskedBytes.write(toWritePWMaskChar2.buffer, 0, toWritePWMaskChar2.length);
                maskedBytes.write(toWritePWMaskChar3.buffer, 0, toWritePWMaskChar3.length);
                maskedBytes.write(toWritePWMaskChar4.buffer, 0, toWritePWMaskChar4.length);
                maskedBytes.write(toWritePWMaskChar5.buffer, 0, toWritePWMaskChar5.length);
                maskedBytes.write(toWritePWMaskChar6.buffer, 0, toWritePWMaskChar6.length);
                maskedBytes.write(toWritePWMaskChar7.buffer, 0, toWritePWMaskChar7.length);
                maskedBytes.write(toWritePWMaskChar8.buffer, 0, toWritePWMaskChar8.length);
                maskedBytes.write(toWritePWMaskChar9.buffer, 0, toWritePWMaskChar9.length);
            }
        }
    }

    /**
     * Writes logical character 0 as 'X' in its original encoding: "%41" becomes "%58" and a raw
     * byte becomes 'X'. An unfilled result writes nothing.
     */
    public void writePWMaskByte(MaskBytes bytes, ByteArrayOutputStream maskedBytes) {
        MaskBytes toWrite = substituteChar(bytes, 0, PW_MASK_CHAR);
        if (toWrite.abstractLength > 0) {
            maskedBytes.write(toWrite.buffer, 0, toWrite.length);
        }
    }

    /**
     * Works like writePWMaskByte but puts in ':'. For example, a raw '7' becomes ':' and "&#055;"
     * becomes "&#058;".
     */
    public void writeDigitMaskByte(MaskBytes bytes, ByteArrayOutputStream maskedBytes) {
        MaskBytes toWrite = substituteChar(bytes, 0, DIGIT_MASK_CHAR);
        if (toWrite.abstractLength > 0) {
            maskedBytes.write(toWrite.buffer, 0, toWrite.length);
        }
    }

    /**
     * Writes the first count logical characters as they are, copying buffer from offset 0 to the
     * end of entry count-1. That end is the entry's start offset plus the byte width of its type.
     * Example: a raw byte at 0 followed by "%2E" at 1, with count 2, gives 1 + 3 = 4 bytes. count
     * must be at least 1, and nothing is written when abstractLength is below count.
     */
    public void writeUnmasked(MaskBytes bytes, int count, ByteArrayOutputStream maskedBytes) {
        if (bytes.abstractLength >= count) {
            int bytesToWrite = bytes.abstractIndex[count-1].index;
            switch (bytes.abstractIndex[count-1].type) {
            case 1:
                bytesToWrite++;
                break;
            case 2:
                bytesToWrite+=3;
                break;
            case 8:
                bytesToWrite+=8;
                break;
            case 6:
                bytesToWrite+=7;
                break;
            case 7:
                bytesToWrite+=7;
                break;
            case 5:
                bytesToWrite+=6;
                break;
            // For an unrecognised type this returns before the write below, so the call puts out
            // no bytes.
            default:
                bytesToWrite++;
                return;
            }
            maskedBytes.write(bytes.buffer, 0, bytesToWrite);
        }
    }
}
