package com.zendanix.jsapi.hssp.options;

import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.hssp.HSSPDriver;
import com.zendanix.jsapi.util.ByteBuffer;
import com.zendanix.jsapi.util.StreamException;
import com.zendanix.jsapi.util.Streamable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Properties;

/**
 * <p/>
 * Title: Option
 * </p>
 * <p/>
 * Description: This class models the option data element used in the HSSP
 * protocol.
 * </p>
 */
public class Option implements Cloneable, Streamable, Serializable {
    // ////////////////////////////////////////////////////////////
    // HSSP Defined Protocol Constants
    // ////////////////////////////////////////////////////////////
    static final long serialVersionUID = 7331116027095056024L;

    /**
     * The length of an option header.
     */
    protected static final int OPTION_HEADER_LENGTH = 2;
    /**
     * The type of the option.
     */
    private int type;
    /**
     * The buffer where the option data is stored
     */
    protected ByteBuffer buffer = new ByteBuffer();

    /**
     * The current read state variable.
     */
    private transient int readState;
    /**
     * The current write state variable.
     */
    private transient int writeState;

    /**
     * Creates an empty Option.
     */
    public Option() {
    }

    /**
     * Creates a new option with the value type and length length is the length
     * of the option header plus the length of the option body.
     *
     * @param type
     *            The option type.
     * @param length
     *            The total length of the option.
     */
    public Option(int type, int length) {
        setType(type);
        setLength(length);
    }

    /**
     * Creates an option with the value type and buffer being a byte array of the
     * option body.
     *
     * @param type
     *            The option type
     * @param buffer
     *            The data associated with this option.
     */
    public Option(int type, ByteBuffer buffer) {
        setType(type);
        this.buffer = (ByteBuffer) buffer.clone();
    }

    /**
     * Creates an option that is a copy of the other option.
     *
     * @param option
     *            The option to copy.
     */
    public Option(Option option) {
        setType(option.type);
        // get a copy of the data
        this.buffer = (ByteBuffer) option.buffer.clone();
        // set the state information to be the same.
        readState = option.readState;
        writeState = option.writeState;
    }

    /**
     * Creates a clone of this option. Will classify the option based on it's
     * type.
     *
     * @return A clone of this object.
     */
    public Object clone() {
        Option rval = null;
        try {
            // returns a subclass of option is valid.
            rval = getClassifiedOption();
        } catch (SABREException sabree) {
            // exception is thrown when option could
            // not be classified correctly.
            // This is not needed if the option is
            // already classified using one of the object
            // type option classes
            rval = new Option(this);
        }
        return rval;
    }

    /**
     * @param o
     *            Another Option object to compare with this for equality.
     *
     * @return Whether the argument is equal to this, i.e., the same type and
     *         both buffers have the same length and bytes.
     */
    public boolean equals(Object o) {
        boolean rval = false;
        if (o instanceof Option) {
            // cast to an option
            Option option = (Option) o;
            // compare the type and the data
            rval = (type == option.type) && this.buffer.equals(option.buffer);
        }
        return rval;
    }

    /**
     * Returns a hash code value for the object.
     *
     * @return An integer that has probabilistic correspondence to the contents
     *         of the object.
     */
    public int hashCode() {
        int rval = 0;
        // exclusive OR the type
        rval ^= (16909320 * 2 * type);
        // and the buffer
        rval ^= this.buffer.hashCode();
        return rval;
    }

    /**
     * Gets a byte at index of the data within the option.
     *
     * @param offset
     *            from the start of the option data
     * @return byte value at the specified index of the option data
     */
    public byte getByte(int offset) {
        return this.buffer.byteAt(offset);
    }

    /**
     * Gets a char at index in the option data. Converts the Sabre char to Java
     * char.
     *
     * @param offset
     *            The index to get the data element at.
     * @return The data value at the index specified.
     */
    public char getChar(int offset) {
        return (char) (HSSPDriver.sabre2ascii[this.buffer.byteAt(offset) & 0xFF] & 0xFF);
    }

    /**
     * Will construct a subclass of Option if the options data and type are
     * correct. If the option data does not constitute a given subclass then an
     * exception will be thrown and it is the responsibility of the caller to
     * decide if the Option object should be used instead.
     *
     * @return A new subclass of Option representing this option.
     * @throws SABREException
     *             if there is an error constructing the Option as the subclass
     *             it corresponds to.
     */
    public final Option getClassifiedOption() throws SABREException {
        // The Option subclasses are required to override the
        // constructor Option(Option). When a new Option subclass
        // is written its corresponding option type needs to be
        // included in this switch statement so that the correct
        // Option subclass will be constructed for this option.
        Option rval = null;

        switch (type) {
            case LoadBalancingOption.OPTION_TYPE:
                rval = new LoadBalancingOption(this);
                break;

            case SequenceHandleOption.OPTION_TYPE:
                rval = new SequenceHandleOption(this);
                break;

            case EndToEndOption.OPTION_TYPE:
                rval = new EndToEndOption(this);
                break;

            case EndToEndPerformanceOption.OPTION_TYPE:
                rval = new EndToEndPerformanceOption(this);
                break;

            case ProfileOption.OPTION_TYPE:
                rval = new ProfileOption(this);
                break;

            case CredentialOption.OPTION_TYPE:
                rval = new CredentialOption(this);
                break;

            case DebugOption.OPTION_TYPE:
                rval = new DebugOption(this);
                break;

            case PoolTypeOption.OPTION_TYPE:
                rval = new PoolTypeOption(this);
                break;
            case BBOption.OPTION_TYPE:
                rval = new BBOption(this);
                break;
            default:
                rval = new Option(this);
                break;
        }
        return rval;
    }

    /**
     * Gets an int located at offset within this option.
     *
     * @param offset
     *            The index where the int begins.
     * @return The integer represented by 4 bytes beginning at the specified
     *         location.
     */
    public int getInt(int offset) {
        return this.buffer.getIntAt(offset);
    }

    /**
     * Gets the length of this option. Returns the optionHeaderLength plus the
     * length of data it holds.
     *
     * @return The length of this Option in bytes.
     */
    public int getLength() {
        return this.buffer.length() + OPTION_HEADER_LENGTH;
    }

    /**
     * Gets a short located at offset within this option.
     *
     * @param offset
     *            The index where the short begins
     * @return The short represented by 2 bytes beginning at the specified
     *         location.
     */
    public short getShort(int offset) {
        return this.buffer.getShortAt(offset);
    }

    /**
     * Gets a String beginning at offset within this element's data. Does this
     * by first copying the byte data then trimming the trailing zeros of the
     * copied data then converting to a String object.
     *
     * @param offset
     *            The index that begins the string.
     * @param length
     *            The maximum length of the string.
     * @return The string without trailing zeros.
     */
    public String getString(int offset, int length) {
        byte buf[] = new byte[length];

        this.buffer.getBytes(offset, offset + length, buf, 0);

        // trim trailing zeros
        while (length > 0 && buf[length - 1] == '\u0000') {
            length--;
        }

        StringBuffer sbuf = new StringBuffer();

        // convert from SABRE characters
        for (int i = 0; i < length; i++) {
            sbuf.append((char) (HSSPDriver.sabre2ascii[buf[i] & 0xFF] & 0xFF));
        }

        return sbuf.toString();
    }

    /**
     * Returns an integer representing this instance's option type.
     *
     * @return the option's type.
     */
    public int getType() {
        return (this.type);
    }

    /**
     * Reads the Option from the specified InputStream. Uses {@link #write write}
     * for each byte read and will block until the final byte has been read
     * before returning control to the caller.
     *
     * @throws IOException
     *             When there is a problem accessing the stream.
     * @throws SABREException
     *             When the data being read does not contain a valid Option.
     * @param is The InputStream to read from.
     */
    public void readOn(InputStream is) throws IOException, SABREException {
        initWrite();
        int read = 0;
        while ((read = is.read()) != -1) {
            write((byte) read);
            if (isWriteComplete())
                break;
        }
        if (!isWriteComplete())
            throw new IOException(
                HSSPDriver.getResourceString("EOF_WHILE_READING_OPTION"));
    }

    /**
     * Stores a byte at index in this Options data.
     *
     * @param offset
     *            The index to store the value.
     * @param b
     *            The value to store at the index.
     */
    public void setByte(int offset, byte b) {
        this.buffer.setByteAt(offset, b);
    }

    /**
     * Stores a char at offset within this options data. Converts the Java char
     * and stores it as a Sabre char.
     *
     * @param offset
     *            The index to store the value.
     * @param c
     *            The value to store at the index.
     */
    public void setChar(int offset, char c) {
        this.buffer.setByteAt(offset, (byte) (HSSPDriver.ascii2sabre[c & 0xFF] & 0xFF));
    }

    /**
     * Sets an int beginning at offset within the options data.
     *
     * @param offset
     *            The index that begins the int.
     * @param n
     *            The value to store at the index.
     */
    public void setInt(int offset, int n) {
        this.buffer.setIntAt(offset, n);
    }

    /**
     * Sets the length of this option in bytes includes the option header in the
     * length.
     *
     * @param length
     *            The total length in bytes of this option.
     */
    public void setLength(int length) {
        this.buffer.setLength(length - OPTION_HEADER_LENGTH);
    }

    /**
     * Sets a short beginning at offset within the options data.
     *
     * @param offset
     *            The index that begins the string.
     * @param s
     *            The value to store at the index.
     */
    public void setShort(int offset, short s) {
        this.buffer.setShortAt(offset, s);
    }

    /**
     * Sets the data beginning at offset with length length to a String in the
     * data. The String is truncated to length and padded with zeros.
     *
     * @param offset
     *            The index to store the string.
     * @param length
     *            The maximum length of the string.
     * @param str
     *            The String to store into the data.
     */
    public void setString(int offset, int length, String str)
        throws SABREException {
        int i = 0;
        for (; i < str.length() && i < length; i++) {
            this.buffer.setByteAt(i + offset, (byte) (HSSPDriver.ascii2sabre[str.charAt(i)
                & 0xFF] & 0xFF));
        }
        for (; i < length; i++) {
            this.buffer.setByteAt(i + offset, (byte) 0);
        }
    }

    /**
     * Sets the type of this option.
     *
     * @param type
     *            The new type of this option
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * This method is implemented by Option subclasses which can set themselves
     * using a properties object containing the (key, value) pairs for the
     * various fields associated with that option type.
     *
     * @param optionProperties
     *            the properties object
     * @throws SABREException
     *             SABREException
     */
    public void setOption(Properties optionProperties) throws SABREException {
    }

    /**
     * Returns a string representation of the object.
     *
     * @return A string representation of the object.
     */
    public String toString() {
        StringBuffer rval = new StringBuffer();

        rval.append("Option[type=");
        rval.append(getType());

        rval.append(",length=");
        rval.append(getLength());

        rval.append(",data=");
        rval.append(
            this.buffer != null ? this.buffer.toHexMaskedString() : null);

        rval.append(",readState=");
        rval.append(this.readState);

        rval.append(",writeState=");
        rval.append(this.writeState);

        rval.append(']');

        return rval.toString();
    }

    /**
     * Copies the Option to the OutputStream. Handles the blocking while reading
     * from this option.
     *
     * @param os The OutputStream to write to.
     * @throws IOException
     *             When there is a problem accessing the stream.
     */
    public void writeOn(OutputStream os) throws IOException {
        try {
            initRead();
            do {
                int b = ((int) read()) & 0xFF;
                os.write(b);
            } while (!isReadComplete());
        } catch (StreamException se) {
            throw new IOException(se.getMessage());
        }
    }

    /**
     * Reads the next byte from this option. If all of the data of this option
     * has already been read, then a StreamException is thrown. This method, in
     * order to be thread safe, it not blocking.
     *
     * @return byte The value of the next byte in this option.
     * @throws StreamException
     *             When all of the data in this option has previously been read.
     * @see #writeOn
     */
    public byte read() throws StreamException {
        byte rval = 0;
        switch (this.readState) {
            case 0:
                // read type first
                rval = (byte) this.type;
                this.readState = 1;
                break;
            case 1:
                // read length for reals length includes 2 byte option bytes on
                // bottom
                rval = (byte) (this.buffer.length() + OPTION_HEADER_LENGTH);
                this.readState = this.buffer.length() == 0 ? 3 : 2;
                break;
            case 2:
                // fill the read in option length bytes but exclude the option
                // bytes
                rval = this.buffer.read();
                if (this.buffer.isReadComplete())
                    this.readState = 3;
                break;
            default:
                throw new StreamException(
                    HSSPDriver.getResourceString("OPTION_EMPTY"));
        }
        return rval;
    }

    /**
     * Writes the next byte of this option: first the type, then the total
     * length including the 2 byte header, then the option data. Use
     * {@link #isWriteComplete isWriteComplete} to find out whether the whole
     * option has been written, or use the {@link #readOn readOn} method instead.
     *
     * @param b The byte to write.
     * @see #readOn(InputStream)
     * @throws StreamException
     *             When all required option data has already been written.
     */
    public void write(byte b) throws StreamException {
        switch (this.writeState) {
            case 0:
                this.type = b & 0xFF;
                this.writeState = 1;
                break;
            case 1:
                // set the length of this option for reals his length includes 2
                // byte option bytes on bottom
                int length = b & 0xFF;
                this.buffer.setLength(length - OPTION_HEADER_LENGTH);
                this.writeState = this.buffer.length() == 0 ? 3 : 2;
                break;
            case 2:
                // fill the remaining option length bytes, after the type and
                // length
                this.buffer.write(b);
                if (this.buffer.isWriteComplete())
                    this.writeState = 3;
                break;
            default:
                throw new StreamException(
                    HSSPDriver.getResourceString("OPTION_FULL"));
        }
    }

    /**
     * Sets this whole option from the bytes beginning at offset.
     *
     * @param bytes The bytes holding the option.
     * @param offset The index where the option begins.
     * @throws StreamException StreamException
     */
    public void write(byte bytes[], int offset) throws StreamException {
        // set the type
        type = bytes[offset++] & 0xFF;
        // read the length and adjust for shared 2 byte header
        int length = bytes[offset++] & 0xFF;
        // set buffer to that length
        this.buffer.append(bytes, offset, length - OPTION_HEADER_LENGTH);
        writeState = 3;
    }

    /**
     * Initialize the read state of this object to its ready to begin reading
     * state.
     */
    public void initRead() {
        this.buffer.initRead();
        this.readState = 0;
    }

    /** Initialize this object to its ready-to-write state. */
    public void initWrite() {
        this.buffer.initWrite();
        writeState = 0;
    }

    /**
     * Determines whether reading of this object is complete.
     *
     * @return Whether reading of this object is complete.
     */
    public boolean isReadComplete() {
        return (this.readState == 3);
    }

    /**
     * Determines whether writing of this object is complete.
     *
     * @return Whether writing of this object is complete.
     */
    public boolean isWriteComplete() {
        return (writeState == 3);
    }

    /**
     * @param optObj Object
     * @return short
     */
    static short getShortValue(Object optObj) {
        short shortValue = 0;

        if (optObj != null) {
            if (optObj instanceof Short)
                shortValue = ((Short) optObj).shortValue();
            if (optObj instanceof Integer)
                shortValue = ((Integer) optObj).shortValue();
            if (optObj instanceof String)
                shortValue = Short.parseShort((String) optObj);
        }
        return (shortValue);
    }

    /**
     * @param optObj Object
     * @return int
     */
    static int getIntValue(Object optObj) {
        int intValue = 0;

        if (optObj != null) {
            if (optObj instanceof Integer)
                intValue = ((Integer) optObj).intValue();
            if (optObj instanceof String)
                intValue = Integer.parseInt((String) optObj);
        }
        return (intValue);
    }

    /**
     * @param optObj Object
     * @return byte
     */
    static byte getByteValue(Object optObj) {
        byte byteValue = 0;

        if (optObj != null) {
            if (optObj instanceof Byte)
                byteValue = ((Byte) optObj).byteValue();
            if (optObj instanceof Integer)
                byteValue = ((Integer) optObj).byteValue();
            if (optObj instanceof String)
                byteValue = Byte.parseByte((String) optObj);
        }
        return (byteValue);
    }

    /**
     * Prints the positive entries of the ASCII to SABRE table.
     *
     * @param arg String[]
     */
    public static void main(String[] arg) {
        for (int i = 0; i < 500; i++) {
            if ((byte) (HSSPDriver.ascii2sabre[i & 0xFF] & 0xFF) > 0)
                System.out.println((byte) (HSSPDriver.ascii2sabre[i & 0xFF] & 0xFF));
        }
    }

}
