package com.zendanix.jsapi.util;

import java.io.ByteArrayOutputStream;

/**
 * <p>
 * The common functionality for a strategy that masks/unmasks Strings.
 * </p>
 *
 */
public abstract class StringifiedMask implements com.zendanix.jsapi.util.IMaskStrategy
{
    /**
     * Return true if the byte in this mask is a decimal digit (0 - 9 or 30-39
     * hex.)
     */
    public abstract boolean isDigit(MaskBytes maskBytes, int index);

    /**
     * Return true if the byte in this mask is one that could be part of a
     * password.
     */
    public abstract boolean isAlpha(MaskBytes maskBytes, int index);

    /**
     * Return true if the byte pair in this mask is a password mask start char.
     */
    public abstract boolean isPWMaskStartChar(MaskBytes maskBytes);

    /**
     * Return true if the byte pair in this mask is a password mask end char.
     */
    public abstract boolean isPWMaskEndChar(MaskBytes maskBytes, int index);

    /**
     * Return true if the byte pair in this mask is a data link escape.
     */
    public abstract boolean isDLE(MaskBytes maskBytes);

    /**
     * Return true if the byte pair in this mask is a period.
     */
    public abstract boolean isPeriod(MaskBytes maskBytes, int index);

    /**
     * Return true if the byte pair in this mask is a space.
     */
    public abstract boolean isSpace(MaskBytes maskBytes, int index);

    /**
     * Return true if the byte pair in this mask matches the specified char.
     */
    public abstract boolean isChar(MaskBytes maskBytes, int index, char iChr);

    /**
     * Return true if this pair of bytes in the mask is not a termination
     * character and the specified array does not contain the b2 byte value.
     */
    public abstract boolean isDigitMaskNonTerminationChar(MaskBytes maskBytes, char[] terminators);

    public abstract void writeMaskedPasswordBlock(MaskBytes maskBytes, ByteArrayOutputStream maskedBytes);

    public abstract void writePWMaskByte(MaskBytes maskBytes, ByteArrayOutputStream maskedBytes);

    public abstract void writeDigitMaskByte(MaskBytes maskBytes, ByteArrayOutputStream maskedBytes);

    /**
     * Return the default type to use for isAlpha(), isDigit(), etc.
     * ONE_BYTE_ASCII for ASCII or ONE_BYTE_UNICODE for encoded unicode.
     */
    protected abstract int getMaskByteType();


    /**
     * Return true if the char at the location specified by index is a char that
     * can be password masked.
     */
    public boolean isPWMaskableChar(MaskBytes maskBytes, int index)
    {
        // A character can be password masked if it is a digit, an alpha character, a space or a
        // period, as the subclass defines each of these.
        return (this.isDigit(maskBytes, index) || this.isAlpha(maskBytes, index) || this.isSpace(maskBytes, index)
                || this.isPeriod(maskBytes, index));
    }

    /**
     * Check for the availability of the specified count of abstract mask bytes,
     * where the true count refers to twice that many bytes for Stringified
     * masks.
     */
    public boolean isAvailable(ReadAheadByteArrayInputStream unmaskedBytes, int maskByteCount)
    {
        // Each abstract mask character is two bytes of input, so maskByteCount 3 needs at least 6
        // available bytes.
        return (unmaskedBytes.available() >= (maskByteCount * 2));
    }

    /**
     * Read the specified count of abstract mask chars from the unmasked data
     * and return the new MaskBytes.
     * Count refers to the abstract mask char count, where 2x that many bytes
     * are read for a Stringified mask.
     */
    public MaskBytes readBytes(ReadAheadByteArrayInputStream unmaskedBytes, int count)
    {
        MaskBytes newMaskBytes = new MaskBytes();

        // For more than 10 characters, or when fewer bytes are available than needed, an empty
        // MaskBytes is returned and nothing is read from the stream.
        if (count <= 10)
        {
            int bytesExpected = (count * 2);

            if (unmaskedBytes.available() >= bytesExpected)
            {
                if (unmaskedBytes.read(newMaskBytes.buffer,0, bytesExpected) != -1)
                {
                    for (int cCtr = 0; cCtr < count; cCtr++)
                    {
                        newMaskBytes.abstractIndex[cCtr].type = this.getMaskByteType();
                        // Character i starts at byte 2*i: count 3 gives indexes 0, 2 and 4 and a
                        // length of 6. All of them share the type from getMaskByteType().
                        newMaskBytes.abstractIndex[cCtr].index = (cCtr * 2);
                    }

                    newMaskBytes.abstractLength = count;
                    newMaskBytes.length = bytesExpected;
                }
                else
                {
                    // A failed read leaves the result cleared rather than partly filled.
                    newMaskBytes.clear();
                }
            }
        }
        return newMaskBytes;
    }

    /**
     * Copy the next unmasked bytes to the masked Stream without masking.
     */
    public void copyNextUnmasked(ReadAheadByteArrayInputStream unmaskedBytes, ByteArrayOutputStream maskedBytes)
    {
        // Copies one character, two bytes, unchanged. With fewer than two bytes left, nothing is
        // read or written.
        MaskBytes byte1 = this.readBytes(unmaskedBytes, 1);

        if (byte1.abstractLength > 0)
        {
            this.writeUnmasked(byte1, 1, maskedBytes);
        }
    }

    /**
     * Write the specified number abstract mask bytes to the masked bytes Stream
     * (i.e. 2x count real Stringified bytes.
     * If there are < count*2 bytes in the MaskBytes, nothing happens
     */
    public void writeUnmasked(MaskBytes unmaskedBytes, int count, ByteArrayOutputStream maskedBytes)
    {
        // Always writes from the start of the buffer. Asking for more bytes than the MaskBytes
        // holds writes nothing.
        int bytesToWrite = count * 2;

        if ((bytesToWrite <= unmaskedBytes.length))
        {
            maskedBytes.write(unmaskedBytes.buffer, 0, bytesToWrite);
        }
    }

    /**
     * Return the ordinal value of the hex digits in this mask at the specified
     * location.
     * For example, if the digits in the mask @ location index are (0x31 0X37)
     * return ("17" parsed as hex) == 0x17
     */
    protected char hexMaskByteToOrdinal(MaskBytes maskBytes, int index)
    {
        int value = 0;

        // The two bytes are read as hex digits: '4','1' gives 0x41. Too few bytes or a non-hex
        // pair gives 0, which cannot be told apart from a real "00".
        if (maskBytes.length > index + 1)
        {
            byte[] Bytes = new byte[2];

            Bytes[0] = maskBytes.buffer[index];
            Bytes[1] = maskBytes.buffer[index + 1];
            try
            {
                value = Integer.parseInt(new String(Bytes), 16);
            }
            catch (NumberFormatException nfe)
            {
                value = 0;
            }
        }

        return ((char) value);
    }

}
