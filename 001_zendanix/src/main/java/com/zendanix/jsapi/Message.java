package com.zendanix.jsapi;

import com.zendanix.jsapi.plugin.filter.Filter;
import com.zendanix.jsapi.util.ByteBuffer;
import com.zendanix.jsapi.util.HTMLDecoder;
import com.zendanix.jsapi.util.HTMLEncoder;
import com.zendanix.jsapi.util.JCSAPIUtilities;
import com.zendanix.jsapi.util.Masker;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.StringTokenizer;

/**
 * Limited StringBuffer-like class implementation which contains both ASCII and EBCDIC messages. However, it
 * has the ability to create a Unicode message from an embedded HTML-type encoded char string.
 */
public class Message implements Serializable {

	/** EBCDIC DLE character */
	public static final byte EBCDIC_DLE = 0x5D;
	/** Change character */
	public static final char CHANGE_CHAR = 0x0080;
	/** Change character (ASCII) */
	public static char ASCII_CHANGE;
	/** Change character (EBCDIC) */
	public static final byte EBCDIC_CHANGE_CHAR = 0x7C;
	/** EBCDIC change character */
	public static final byte EBCDIC_CHANGE = EBCDIC_CHANGE_CHAR;
	/** Cross Lorraine character */
	public static final char CROSS_LORRAINE_CHAR = 0x0081;
	/** Cross Lorraine character (ASCII) */
	public static char ASCII_CROSS_LORRAINE;
	/** Cross Lorraine character (EBCDIC) */
	public static final byte EBCDIC_CROSS_LORRAINE = 0x5B;
	/** End of item character */
	public static final char END_ITEM_CHAR = 0x000A;
	/** End of item character, Java's newline character */
	public static final char END_ITEM = END_ITEM_CHAR;
	/** End of item character (ASCII) */
	public static char ASCII_END_ITEM;
	/** End of item character (EBCDIC) */
	public static final byte EBCDIC_END_ITEM = 0x4F;
	/** Field character */
	public static final char FIELD_CHAR = 0x0083;
	/** Field character (ASCII) */
	public static char ASCII_FIELD;
	/** Field character (EBCDIC) */
	public static final byte EBCDIC_FIELD = 0x4D;
	/** Option character */
	public static final char OPTION_CHAR = 0x0084;
	/** Option character (ASCII) */
	public static char ASCII_OPTION;
	/** Option character (EBCDIC) */
	public static final byte EBCDIC_OPTION = (byte) 0xF8;
	/** EBCDIC DLE-prefixed Option character */
	public static final char EBCDIC_DLE_OPTION = 0x5DF8;
	/** NOP message/Turn Around character */
	public static final char NOP_CHAR = 0x0085;
	/** NOP message/Turn Around character (ASCII) */
	public static final char ASCII_NOP = NOP_CHAR;
	/** NOP message/Turn Around character (EBCDIC) */
	public static final byte EBCDIC_NOP = 0x6C;
	/** Item delimiters character */
	public static final char GDS_ITEM_DELIM_CHAR = 0x0086;
	/** Item delimiters character (ASCII) */
	public static char ASCII_GDS_ITEM_DELIM;
	/** TIctot2 character */
    public static final char TIC2_CHAR = GDS_ITEM_DELIM_CHAR;
    /** TIctot2 character (ASCII) */
    public static char ASCII_TIC2;
	/** Item delimiters character (EBCDIC) */
	public static final byte EBCDIC_GDS_ITEM_DELIM = 0x50;
	/** Line Feed and Carriage Return character */
	public static final char LFCR_CHAR = 0x0087;
	/** Line Feed and Carriage Return character (ASCII) */
	public static char ASCII_LFCR;
	/** Line Feed and Carriage Return character (EBCDIC) */
	public static final byte EBCDIC_LFCR = 0x72;
	/** End of repeat character */
	public static final char GDS_END_REPT_CHAR = 0x0088;
	/** End of repeat character ASCII */
	public static char ASCII_GDS_END_REPT;
	/** End of repeat character EBCDIC */
	public static final byte EBCDIC_GDS_END_REPT = 0x61;
	/** EBCDIC End of repeat character */
	public static final char EBCDIC_DLE_GDS_END_REPT = 0x5D61;
	/** Segment delimiter character */
	public static final char GDS_SEG_DELIM_CHAR = 0x0089;
	/** Segment delimiter character (ASCII) */
	public static char ASCII_GDS_SEG_DELIM;
	/** Segment delimiter character (EBCDIC) */
	public static final byte EBCDIC_GDS_SEG_DELIM = 0x50;
	/** EBCDIC Segment delimiter character */
	public static final char EBCDIC_DLE_GDS_SEG_DELIM = 0x5D50;
	/** Begin blink character */
	public static final char BEGIN_BLINK_CHAR = 0x008A;
	/** Begin blink character (ASCII) */
	public static char ASCII_BEGIN_BLINK;
	/** Begin blink character (EBCDIC) */
	public static final byte EBCDIC_BEGIN_BLINK = (byte) 0xF9;
	/** EBCDIC Begin Blink character */
	public static final char EBCDIC_DLE_BEGIN_BLINK = 0x5DF9;
	/** End blink character */
	public static final char END_BLINK_CHAR = 0x008B;
	/** End blink character (ASCII) */
	public static char ASCII_END_BLINK;
	/** End blink character (EBCDIC) */
	public static final byte EBCDIC_END_BLINK = (byte) 0xF0;
	/** EBCDIC End Blink character */
	public static final char EBCDIC_DLE_END_BLINK = 0x5DF0;
	/** Begin reverse character */
	public static final char BEGIN_REVERSE_CHAR = 0x008C;
	/** Begin reverse character (ASCII) */
	public static char ASCII_BEGIN_REVERSE;
	/** Begin reverse character (EBCDIC) */
	public static final byte EBCDIC_BEGIN_REVERSE = (byte) 0xF3;
	/** EBCDIC Begin Reverse character */
	public static final char EBCDIC_DLE_BEGIN_REVERSE = 0x5DF3;
	/** End reverse character */
	public static final char END_REVERSE_CHAR = 0x008D;
	/** End reverse character (ASCII) */
	public static char ASCII_END_REVERSE;
	/** End reverse character (EBCDIC) */
	public static final byte EBCDIC_END_REVERSE = (byte) 0xF4;
	/** EBCDIC End Reverse character */
	public static final char EBCDIC_DLE_END_REVERSE = 0x5DF4;
	/** Begin blank character */
	public static final char BEGIN_BLANK_CHAR = 0x008E;
	/** Begin blank character (ASCII) */
	public static char ASCII_BEGIN_BLANK;
	/** Begin blank character (EBCDIC) */
	public static final byte EBCDIC_BEGIN_BLANK = (byte) 0xF5;
	/** EBCDIC Begin Blank character */
	public static final char EBCDIC_DLE_BEGIN_BLANK = 0x5DF5;
	/** End blank character */
	public static final char END_BLANK_CHAR = 0x008F;
	/** End blank character (ASCII) */
	public static char ASCII_END_BLANK;
	/** End blank character (EBCDIC) */
	public static final byte EBCDIC_END_BLANK = (byte) 0xF6;
	/** EBCDIC End Blank character */
	public static final char EBCDIC_DLE_END_BLANK = 0x5DF6;
	/** Bell character */
	public static final char BELL_CHAR = 0x0090;
	/** Bell character (ASCII) */
	public static char ASCII_BELL;
	/** Bell character (EBCDIC) */
	public static final byte EBCDIC_BELL = (byte) 0xF7;
	/** EBCDIC Bell character */
	public static final char EBCDIC_DLE_BELL = 0x5DF7;
	/** Start of Message character */
	public static final char SOM_CHAR = 0x0091;
	/** Start of Message character (ASCII) */
	public static char ASCII_SOM;
	/** Start of Message character (EBCDIC) */
	public static final byte EBCDIC_SOM = (byte) 0x6E;
	/** End of Message Conversational character=EOT */
	public static final char EOMC_CHAR = 0x0092;
	/** End of Message Conversational character=EOT (ASCII) */
	public static final char ASCII_EOMC = EOMC_CHAR;
	/** End of Message Conversational character=EOT */
	public static char ASCII_EOMC_CHAR;
	/** End of Message Conversational character=EOT (EBCDIC) */
	public static final byte EBCDIC_EOMC = (byte) 0x4E;
	/** End of Message Inquiry character */
	public static final char EOMI_CHAR = 0x0093;
	/** End of Message Inquiry character (ASCII) */
	public static final char ASCII_EOMI = EOMI_CHAR;
	/** End of Message Inquiry character */
	public static char ASCII_EOMI_CHAR;
	/** End of Message Inquiry character (EBCDIC) */
	public static final byte EBCDIC_EOMI = (byte) 0x6D;
	/** End of Message Unsolicited character */
	public static final char EOMU_CHAR = 0x0094;
	/** End of Message Unsolicited character (ASCII) */
	public static final char ASCII_EOMU = EOMU_CHAR;
	/** End of Message Unsolicited character */
	public static char ASCII_EOMU_CHAR;
	/** End of Message Unsolicited character (EBCDIC) */
	public static final byte EBCDIC_EOMU = (byte) 0x5F;
	/** End of Message Pacing Boundary character */
	public static final char EOMPB_CHAR = 0x0095;
	/** End of Message Pacing Boundary character (ASCII) */
	public static final char ASCII_EOMPB = EOMPB_CHAR;
	/** End of Message Pacing Boundary character */
	public static char ASCII_EOMPB_CHAR;
	/** End of Message Pacing Boundary character (EBCDIC) */
	public static final byte EBCDIC_EOMPB = (byte) 0x7E;
	/** Go Ahead character */
	public static final char GOAHEAD_CHAR = 0x0000;
	/** Go Ahead character (ASCII) */
	public static final char ASCII_GOAHEAD = GOAHEAD_CHAR;
	/** Go Ahead  character (EBCDIC) */
	public static final byte EBCDIC_GOAHEAD = (byte) 0x0F;
	/** US ASCII letter 'A' */
	public static char ASCII_A;
	/** Value of EBCDIC letter 'A' */
	public static final byte EBCDIC_A = (byte) 0xC1;
	/** US ASCII letter 'B' */
	public static char ASCII_B;
	/** Value of EBCDIC letter 'B' */
	public static final byte EBCDIC_B = (byte) 0xC2;
	/** US ASCII letter 'C' */
	public static char ASCII_C;
	/** Value of EBCDIC letter 'C' */
	public static final byte EBCDIC_C = (byte) 0xC3;

	/** US ASCII letter 'S' */
	public static char ASCII_S;
	/** Value of EBCDIC letter 'S' */
	public static final byte EBCDIC_S = (byte) 0xE2;
	/** US ASCII letter 'T' */
	public static char ASCII_T;
	/** Value of EBCDIC letter 'T' */
	public static final byte EBCDIC_T = (byte) 0xE3;
	/** US ASCII question mark character ('?')*/
	public static char ASCII_QUESTION_MARK;
	/** Value of EBCDIC question mark character ('?') */
	public static final byte EBCDIC_QUESTION_MARK = 0x6F;
	/** US ASCII digit equivalent to zero */
	public static char ASCII_ZERO;
	/** Value of EBCDIC digit zero */
	public static final byte EBCDIC_0 = (byte) 0xF0;
	/** US ASCII digit equivalent to one */
	public static char ASCII_ONE;
	/** Value of EBCDIC digit one */
	public static final byte EBCDIC_1 = (byte) 0xF1;
	/** US ASCII digit equivalent to two */
	public static char ASCII_TWO;
	/** Value of EBCDIC digit two */
	public static final byte EBCDIC_2 = (byte) 0xF2;
	/** US ASCII digit equivalent to five */
	public static char ASCII_FIVE;
	/** Value of EBCDIC digit five */
	public static final byte EBCDIC_5 = (byte) 0xF5;
	/** US ASCII digit equivalent to nine */
	public static char ASCII_NINE;
	/** Value of EBCDIC digit nine */
	public static final byte EBCDIC_9 = (byte) 0xF9;



	/**
	* The character translation table Sabre to ASCII for non-DLE characters.
	*/
	private static final char[] sabre2ascii = CommonTranslationTables.sabre2ascii;
	/**
	* The character translation table ASCII to Sabre for non-DLE characters.
	*/
	private static final char[] ascii2sabre = CommonTranslationTables.ascii2sabre;

	/**
	 * Serial version UID for this class.
	 */
	static final long serialVersionUID = -2964185285216155743L;

	// Force initialization at load time
	static {
		// Static initializers run in textual order, so sabre2ascii and ascii2sabre are already
		// assigned when this runs. The non-final ASCII_* fields stay 0 until initialize() has run.
		SABREManager.initialize();
	}

	/**
	* Initializes the run-time constants from the Sabre to ASCII translation table.
	*/
	static void initialize() {

		// re-initialize the run-time constants
		ASCII_CHANGE = (char) (sabre2ascii[0x7C] & 0xff);
		ASCII_CROSS_LORRAINE = (char) (sabre2ascii[0x5B] & 0xff);
		ASCII_END_ITEM = (char) (sabre2ascii[0x4F] & 0xff);
		ASCII_FIELD = (char) (sabre2ascii[0x4D] & 0xff);
		ASCII_LFCR = (char) (sabre2ascii[0x72] & 0xff);
		// Codes sent after a DLE are read from the high byte of the table entry and plain codes
		// from the low byte, matching translateEBCDICtoASCII. So ASCII_OPTION comes from the
		// DLE-prefixed code 0xF8 (EBCDIC_DLE_OPTION 0x5DF8), not from the plain byte 0xF8.
		ASCII_OPTION = (char) (sabre2ascii[0xF8] >> 8 & 0xff);
		ASCII_GDS_ITEM_DELIM = (char) (sabre2ascii[0x50] & 0xff);
		ASCII_TIC2 = ASCII_GDS_ITEM_DELIM;
		ASCII_GDS_END_REPT = (char) (sabre2ascii[0x61] >> 8 & 0xff);
		// The item delimiter and the segment delimiter share EBCDIC byte 0x50. The plain byte
		// gives ASCII_GDS_ITEM_DELIM (low byte) and DLE 0x50 gives ASCII_GDS_SEG_DELIM (high
		// byte).
		ASCII_GDS_SEG_DELIM = (char) (sabre2ascii[0x50] >> 8 & 0xff);
		ASCII_BEGIN_BLINK = (char) (sabre2ascii[0xF9] >> 8 & 0xff);
		ASCII_END_BLINK = (char) (sabre2ascii[0xF0] >> 8 & 0xff);
		ASCII_BEGIN_REVERSE = (char) (sabre2ascii[0xF3] >> 8 & 0xff);
		ASCII_END_REVERSE = (char) (sabre2ascii[0xF4] >> 8 & 0xff);
		ASCII_BEGIN_BLANK = (char) (sabre2ascii[0xF5] >> 8 & 0xff);
		ASCII_END_BLANK = (char) (sabre2ascii[0xF6] >> 8 & 0xff);
		ASCII_BELL = (char) (sabre2ascii[0xF7] >> 8 & 0xff);
		ASCII_SOM = (char) (sabre2ascii[0x6E] & 0xff);
		ASCII_A = (char) (sabre2ascii[0xC1] & 0xff);
		ASCII_B = (char) (sabre2ascii[0xC2] & 0xff);
		ASCII_C = (char) (sabre2ascii[0xC3] & 0xff);

		ASCII_S = (char) (sabre2ascii[0xE2] & 0xff);
		ASCII_T = (char) (sabre2ascii[0xE3] & 0xff);
		// Same index as ASCII_END_BLINK but the low byte: plain 0xF0 is the digit zero, DLE 0xF0
		// is end blink. Likewise 0xF5 and 0xF9 serve five/begin blank and nine/begin blink.
		ASCII_ZERO = (char) (sabre2ascii[0xF0] & 0xff);
		ASCII_ONE = (char) (sabre2ascii[0xF1] & 0xff);
		ASCII_TWO = (char) (sabre2ascii[0xF2] & 0xff);
		ASCII_FIVE = (char) (sabre2ascii[0xF5] & 0xff);
		ASCII_NINE = (char) (sabre2ascii[0xF9] & 0xff);
		ASCII_QUESTION_MARK = (char) (sabre2ascii[0x6F] & 0xff);
		ASCII_EOMC_CHAR = (char) (sabre2ascii[0x4E] & 0xff);
		ASCII_EOMI_CHAR = (char) (sabre2ascii[0x6D] & 0xff);
		ASCII_EOMPB_CHAR = (char) (sabre2ascii[0x7E] & 0xff);
		ASCII_EOMU_CHAR = (char) (sabre2ascii[0x5F] & 0xff);
	}

	/**
	 * The SABRE non-alphanumeric character
	 * to indicate the beginning of a DLE sequence.
	 */
	private static final char SABRE_DLE_CHAR = 0x005D;

	/**
	 * The StringBuffer object that stores the ASCII message.
	 */
	private StringBuffer asciiBuffer = new StringBuffer();

	/**
	 * The ByteBuffer object that stores the EBCDIC message.
	 */
	private ByteBuffer ebcdicBuffer = new ByteBuffer();

	/**
	 * The ASCII first character of a response.
	 */
	private char c1 = 0;

	/**
	 * The ASCII second character of a response.
	 */
	private char c2 = 0;

	/**
	 * The EBCDIC first character of a response.
	 */
	private byte ebcdicC1 = 0;

	/**
	 * The EBCDIC second character of a response.
	 */
	private byte ebcdicC2 = 0;

	/**
	 * Constructor.
	 */
	public Message() {

	}

	/**
	 * Constructor for a request/command message.
	 * @param text	A string representation of a request/command message.
	 */
	public Message (String text) {
		// The default end character is the run-time ASCII EOMC value, so the translated message
		// ends in EBCDIC_EOMC.
		this(text, ASCII_EOMC_CHAR);
	}

	/**
	 * Constructor for a request/command message.
	 * @param text	A string representation of a request/command message.
	 * @param endChar	The EOM message type character.
	 */
	public Message(String text, char endChar) {
		// Only the ASCII_EOM*_CHAR values are recognised as end markers during translation; any
		// other endChar is handled as text.
		this();
		append(text);
		append(endChar);
	}

	/**
	 * Constructor for a response message.
	 * @param buffer    The ByteBuffer that contains the response.
	 */
	public Message(ByteBuffer buffer) {
		this();
		append(buffer);
	}

	/**
	 * Appends the character array to the buffer.
	 * @param   array     the characters to be appended.
	 * @return  this StringBuffer.
	 */
	public Message append(char[] array) {
		initializeASCII_uninitializeEBCDIC();
		asciiBuffer.append(array);
		return (this);
	}

	/**
	 * Appends the character array to the buffer.
	 * @param   chars     the characters to be appended.
	 * @param   offset  the index of the first character to append.
	 * @param   len the number of characters to be appended.
	 * @return  this StringBuffer.
	 */
	public Message append(char[] chars, int offset, int len) {
		initializeASCII_uninitializeEBCDIC();
		asciiBuffer.append(chars, offset, len);
		return (this);
	}

	/**
	 * Appends the string representation of the char parameter to the buffer.
	 * @param c  The passed value.
	 * @return  this StringBuffer.
	 */
	public Message append(char c) {
		initializeASCII_uninitializeEBCDIC();
		asciiBuffer.append(c);
		return (this);
	}

	/**
	 * Appends the string representation of the passed parameter to the buffer.
	 * @param d    The passed value.
	 * @return  this StringBuffer.
	 */
	public Message append(double d) {
		initializeASCII_uninitializeEBCDIC();
		asciiBuffer.append(d);
		return (this);
	}

	/**
	 * Appends the string representation of the passed parameter to the buffer.
	 * @param f The passed value.
	 * @return  this StringBuffer.
	 */
	public Message append(float f) {
		initializeASCII_uninitializeEBCDIC();
		asciiBuffer.append(f);
		return (this);
	}

	/**
	 * Appends the string representation of the pass parameter to the buffer.
	 * @param   i   The passed value.
	 * @return  a reference to this StringBuffer
	 */
	public Message append(int i) {
		initializeASCII_uninitializeEBCDIC();
		asciiBuffer.append(i);
		return (this);
	}

	/**
	 * Appends the string representation of the passed value to the buffer.
	 * @param   l   The passed value.
	 * @return  a reference to this StringBuffer
	 */
	public Message append(long l) {
		initializeASCII_uninitializeEBCDIC();
		asciiBuffer.append(l);
		return (this);
	}

	/**
	 * Appends the string representation of the passed object to the buffer.
	 * @param   obj The passed value.
	 * @return  a reference to this StringBuffer
	 */
	public Message append(Object obj) {
		initializeASCII_uninitializeEBCDIC();
		asciiBuffer.append(obj);
		return (this);
	}

	/**
	 * Appends the passed string to the buffer.
	 * @param   text The passed value.
	 * @return  a reference to this StringBuffer
	 */
	public Message append(String text) {
		initializeASCII_uninitializeEBCDIC();
		asciiBuffer.append(text);
		return (this);
	}

	/**
	 * Appends the passed ByteBuffer to the buffer.
	 *
	 * @param   buffer	The passed value.
	 * @return  a reference to this StringBuffer
	 */
	public Message append(ByteBuffer buffer) {
		initializeEBCDIC_uninitializeASCII();
		ebcdicBuffer.append(buffer);
		return (this);
	}

	/**
	 * Appends the passed byte to the buffer.
	 * @param   b	The passed value.
	 * @return  a reference to this StringBuffer
	 */
	public Message append(byte b) {
		initializeEBCDIC_uninitializeASCII();
		ebcdicBuffer.append(b);
		return (this);
	}

	/**
	 * Appends the passed byte array to the buffer.
	 * @param   buffer	The passed value.
	 * @return  a reference to this StringBuffer
	 */
	public Message append(byte[] buffer) {
		initializeEBCDIC_uninitializeASCII();
		ebcdicBuffer.append(buffer);
		return (this);
	}

	/**
	 * Appends the passed byte array to the buffer.
	 *
	 * @param   buffer	The passed byte array.
	 * @param	offset		Offset in the buffer from which to read bytes.
	 * @param	len			The number of bytes to read.
	 * @return  a reference to this StringBuffer
	 */
	public Message append(byte[] buffer, int offset, int len) {
		initializeEBCDIC_uninitializeASCII();
		ebcdicBuffer.append(buffer, offset, len);
		return (this);
	}

	/**
	  * Appends the string representation of the passed value to the buffer.
	  * @param   b   The passed value.
	  * @return  a reference to this StringBuffer
	  */
	public Message append(boolean b) {
		initializeASCII_uninitializeEBCDIC();
		asciiBuffer.append(b);
		return (this);
	}

	 /**
	  * Returns the current capacity of the String buffer.
	  * @return  the current capacity of this string buffer.
	  */
	public int capacity() {
		// Pending EBCDIC content is translated first, so the capacity reflects the translated
		// text.
		initializeASCII();
		return (asciiBuffer.capacity());
	}

	 /**
	  * Returns the character at a specified index.
	  * @param   index   The index of the desired character.
	  * @return  the character at the specified index of this string buffer.
	  */
	public char charAt(int index) {
		initializeASCII();
		return (asciiBuffer.charAt(index));
	}

	 /**
	  * Returns the byte at a specified index.
	  *
	  * @param   index   The index of the desired byte.
	  * @return  the byte at the specified index of this string buffer.
	  */
	public byte byteAt(int index) {
		initializeEBCDIC();
		return (ebcdicBuffer.byteAt(index));
	}

    /**
    *  Resets the Message.
    */
	public void clear() {
		setLength(0);
        setByteBufferLength(0);
		// All four return to the "not set" value 0, so they are derived again from the next
		// content.
		c1 = 0;
		c2 = 0;
		ebcdicC1 = 0;
		ebcdicC2 = 0;
	}

	 /**
	  * Ensures that the capacity of this string buffer is at least equal to
	  * the specified minimum.
	  * If the current capacity of this string buffer is less than the
	  * argument, a new internal buffer is allocated with greater capacity.
	  * The new capacity is the larger of
	  * <ul>
	  * <li>The <code>cap</code> argument.
	  * <li>Twice the old capacity, plus <code>2</code>.
	  * </ul>
	  * @param    cap	the minimum desired capacity.
	  */
	public void ensureCapacity(int cap) {
		// Acts on the ASCII buffer only; no translation happens.
		asciiBuffer.ensureCapacity(cap);
	}

    /**
    *  Returns the first character of a response.
    *
    * @return   The first character of a server response in ASCII format.
	*/
	public final char getC1() {
		initializeASCII();
		// Zero means "not set". c1 is derived lazily from ebcdicC1 and cached through setC1.
		if (0 == c1)
			setC1(translateEBCDICtoASCII_C1C2(ebcdicC1));
		return c1;
	}

    /**
    *  Returns the second character of a response.
    *
    * @return   The second character of a server response in ASCII format.
	*/
	public final char getC2() {
		initializeASCII();
		if (0 == c2)
			setC2(translateEBCDICtoASCII_C1C2(ebcdicC2));
		return c2;
	}

	 /**
	  * Copies characters from this string buffer into the destination
	  * character array.
	  * @param   srcBegin	start copying at this offset.
	  * @param   srcEnd  stop copying at this offset.
	  * @param   dst 	the array to copy the data into.
	  * @param   dstBegin    offset into <code>dst</code>.
	  */
	public void getChars(int srcBegin, int srcEnd, char[] dst, int dstBegin) {
		initializeASCII();
		asciiBuffer.getChars(srcBegin, srcEnd, dst, dstBegin);
	}

	/**
	 * Retrieves the Message
	 * @return	The Message
	 */
	public String getMessage() {
		return getText();
	}

	 /**
	  * Returns the first byte of a response in EBCDIC format.
	  * @return  the first byte of the response in EBCDIC format.
	  */
	public byte getC1Byte() {
		// Zero means "not set" here too. The byte is derived from getC1(), which may itself come
		// from ebcdicC1.
		if (0 == ebcdicC1) {
			// addEOMC is false, so a single character does not gain an EOMC byte. An EOM character
			// becomes its matching EBCDIC EOM byte.
			byte[] translatedC1 = translateASCIItoEBCDIC(new byte[] {(byte) getC1()}, false);

			// DLE-prefixed characters translate to two bytes, DLE then code, and the code is the
			// second. An empty result leaves ebcdicC1 at 0, so the translation is tried again on
			// the next call.
			int c1Index = (translatedC1.length == 2)
				? 1
				: 0;

			if (translatedC1.length > 0)
				setC1Byte(translatedC1[c1Index]);

		}
		return ebcdicC1;
	}

	 /**
	  * Returns the second byte of a response in EBCDIC format.
	  * @return  the second byte of the response in EBCDIC format.
	  */
	public byte getC2Byte() {
		if (0 == ebcdicC2) {
			// addEOMC is false here for the same reason as in getC1Byte.
			byte[] translatedC2 = translateASCIItoEBCDIC(new byte[] {(byte) getC2()}, false);

			int c2Index = (translatedC2.length == 2)
				? 1
				: 0;

			if (translatedC2.length > 0)
				setC2Byte(translatedC2[c2Index]);

		}

		return ebcdicC2;
	}

	public void setC1Byte( byte b ) {
		ebcdicC1 = b;
	}

	public void setC2Byte( byte b ) {
		ebcdicC2 = b;
	}


	 /**
	  * Returns the message in EBCDIC format.
	  *
	  * @return  the message in EBCDIC format.
	  */
	public ByteBuffer getBytes() {
		initializeEBCDIC();
		// The internal buffer itself is returned; changes made through it neither clear nor update
		// the ASCII side.
		return ebcdicBuffer;
	}

	 /**
	  * Getting the message as a String
	    * @return   A String containing the message
	    */
	public String getText() {
		initializeASCII();
		return asciiBuffer.toString();
	}

	 /**
	  * Inserts the string representation of the second argument into
	  * this string buffer.
	  *
	  * @param index the index.
	  * @param carray the character array.
	  * @return  a reference to this object.
	  */
	public Message insert(int index, char[] carray) {
		initializeASCII_uninitializeEBCDIC();
		asciiBuffer.insert(index, carray);
		return (this);
	}

	 /**
	  * Inserts the string representation of the char argument into this
	  * string buffer.
	  * @param index the index.
	  * @param c the char to insert
	  * @return  a reference to this object.
	  */
	public Message insert(int index, char c) {
		initializeASCII_uninitializeEBCDIC();
		asciiBuffer.insert(index, c);
		return (this);
	}

	 /**
	  * Insert bytes into this string buffer.
	  * @param offset the offset.
	  * @param buffer The buffer
	  * @return  a reference to this object.
	  */
	public Message insert(int offset, byte[] buffer) {
		initializeEBCDIC_uninitializeASCII();
		ebcdicBuffer.insert( offset, buffer );
		return (this);
	}

	 /**
	  * Insert bytes into this string buffer.
	  * @param offset the offset.
	  * @param b The byte
	  * @return  a reference to this object.
	  */
	public Message insert(int offset, byte b) {
		initializeEBCDIC_uninitializeASCII();
		ebcdicBuffer.insert( offset, b );
		return (this);
	}

    /**
	  * Returns the current length of the EBCDIC buffer.
	  * @return  the length of this ByteBuffer.
	  */
	public int byteBufferLength() {
		initializeEBCDIC();
		return ebcdicBuffer.length();
	}

	 /**
	  * Inserts the string representation of the second argument into
	  * this string buffer.
	  * @param index the index.
	  * @param d    the double.
	  * @return  a reference to this object.
	  */
	public Message insert(int index, double d) {
		initializeASCII_uninitializeEBCDIC();
		asciiBuffer.insert(index, d);
		return (this);
	}

	 /**
	  * Inserts the string representation of the second argument into
	  * this string buffer.
	  * @param index the index.
	  * @param f the float.
	  * @return  a reference to this object.
	  */
	public Message insert(int index, float f) {
		initializeASCII_uninitializeEBCDIC();
		asciiBuffer.insert(index, f);
		return (this);
	}

	 /**
	  * Inserts the string representation of the <code>int</code>
	  * argument into this string buffer.
	  * @param index the index.
	  * @param i the int to insert
	  * @return  a reference to this object.
	  */
	public Message insert(int index, int i) {
		initializeASCII_uninitializeEBCDIC();
		asciiBuffer.insert(index, i);
		return (this);
	}

	 /**
	  * Inserts the string representation of the <code>long</code>
	  * argument into this string buffer.
	  * @param index the index.
	  * @param l the long to insert
	  * @return  a reference to this object.
	  */
	public Message insert(int index, long l) {
		initializeASCII_uninitializeEBCDIC();
		asciiBuffer.insert(index, l);
		return (this);
	}

	 /**
	  * Inserts the string representation of the second argument into
	  * this string buffer.
	  * @param index the index.
	  * @param obj the object.
	  * @return  a reference to this object.
	  */
	public Message insert(int index, Object obj) {
		initializeASCII_uninitializeEBCDIC();
		asciiBuffer.insert(index, obj);
		return (this);
	}

	 /**
	  * Inserts the string representation of the second argument into
	  * this string buffer.
	  * @param index the index.
	  * @param text the string.
	  * @return  a reference to this object.
	  */
	public Message insert(int index, String text) {
		initializeASCII_uninitializeEBCDIC();
		asciiBuffer.insert(index, text);
		return (this);
	}

	 /**
	  * Inserts the string representation of the second argument into
	  * this string buffer.
	  * @param index the index.
	  * @param b the boolean variable to be inserted
	  * @return  a reference to this object.
	  */
	public Message insert(int index, boolean b) {
		initializeASCII_uninitializeEBCDIC();
		asciiBuffer.insert(index, b);
		return (this);
	}

	 /**
	  * Returns the current length of this string buffer.
	  * @return  the length of this string buffer.
	  */
	public int length() {
		initializeASCII();
		return (asciiBuffer.length());
	}

	 /**
	  * The character sequence contained in this string buffer is replaced
	  * by the reverse of the sequence.
	  * @return  a string buffer that contains the reverse sequence of
	  *        characters.
	  */
	public Message reverse() {
		initializeASCII_uninitializeEBCDIC();
		asciiBuffer.reverse();
		return (this);
	}

	/**
	 * Sets the first character
	 * @param c1 The first character of a response, as a char
	 */
	public final void setC1(char c1) {
		this.c1 = c1;
	}

	/**
	 * Sets the second character
	 * @param c2 The second character of a response, as a char
	 */
	public final void setC2(char c2) {
		this.c2 = c2;
	}

	 /**
	  * The character at the specified index of this string buffer is set
	  * to <code>ch</code>.
	  * @param index the index of the character to modify.
	  * @param ch	the new character.
	  */
	public void setCharAt(int index, char ch) {
		initializeASCII_uninitializeEBCDIC();
		asciiBuffer.setCharAt(index, ch);
	}

	 /**
	  * The byte at the specified index of this string buffer is set
	  * to <code>b</code>.
	  * @param index the index of the byte to modify.
	  * @param b the new byte.
	  */
	public void setByteAt(int index, byte b) {
		initializeEBCDIC_uninitializeASCII();
		ebcdicBuffer.setByteAt( index, b );
	}

	 /**
	  * Sets the length of this String buffer.
	  * This string buffer is altered to represent a new character sequence
	  * whose length is specified by the argument. For every nonnegative
	  * index <i>k</i> less than <code>len</code>, the character at
	  * index <i>k</i> in the new character sequence is the same as the
	  * character at index <i>k</i> in the old sequence if <i>k</i> is less
	  * than the length of the old character sequence; it is the null
	  * character otherwise.
	  * In other words, if the <code>len</code> argument is less than
	  * the current length, the length is changed to the specified length.
	  * If the <code>len</code> argument is greater than or equal
	  * to the current length, sufficient null characters
	  * are appended at the end of the buffer
	  * so that length becomes the <code>len</code> argument.
	  * The <code>len</code> argument must be greater than or equal
	  * to <code>0</code>.
	  */
	public void setLength(int len) {
		// Acts on the ASCII buffer only and does not translate first. On a message held as EBCDIC,
		// a non-zero length fills the empty buffer with null characters, after which the EBCDIC
		// content is no longer translated into it.
		asciiBuffer.setLength(len);
	}

	 /**
	  * Sets the length of this ByteBuffer.
	  * @param   len	The new length.
	  */
	public void setByteBufferLength(int len) {
		ebcdicBuffer.setLength(len);
	}

	/**
	 * Setting the text of the message
	 * @param msg	The String to set the Message equal to.
	 */
	public void setMessage(String msg) {
		setText(msg);
	}

	/**
	 * Setting the text of the message and the message delimiter.
	 * @param msg	The String to set the Message equal to.
	 * @param endChar	The end-of message character, End-of-Message Conversational
	 *                      End-of-Message Inquiry, End-of-Message Unsolicited,
	 *                      End-of-Message Pacing Boundary
	 */
	public void setMessage(String msg, char endChar) {
		setText(msg, endChar);
	}

	/**
	 * Setting the text of the message
	 * @param text	The String to set the Message equal to.
	 */
	public void setText(String text) {
		setText(text, ASCII_EOMC_CHAR);
	}

	/**
	 * Setting the text of the message and the message delimiter.
	 * @param text	The String to set the Message equal to.
	 * @param endChar	The end-of message character, End-of-Message Conversational
	 *                      End-of-Message Inquiry, End-of-Message Unsolicited,
	 *                      End-of-Message Pacing Boundary
	 */
	public void setText(String text, char endChar) {
		setLength( 0 );
        // Both buffers are emptied first. Otherwise append would translate the old EBCDIC content
        // into the empty ASCII buffer and add the new text after it.
        setByteBufferLength( 0 );
		append(text);
		append(endChar);
	}

	/**
	 * Setting the ByteBuffer of the message
	 * @param buffer	The ByteBuffer.
	 */
	public void setByteBuffer(ByteBuffer buffer) {
		setLength( 0 );
        // Both buffers are emptied first. Otherwise append would translate the old text into the
        // empty EBCDIC buffer and place the new bytes after it.
        setByteBufferLength( 0 );
		append(buffer);
	}

	 /**
	  * Converts to a string representing the data in this string buffer.
	  * @return  A string representation of header messages and raw data.
	  */
	public String toString() {
		// getC1, getC2 and getText may translate pending EBCDIC content before formatting.
		Object[] args = {
			new Character(getC1()).toString(),
			new Character(getC2()).toString(),
			getText()
		};

		return MessageFormat.format(
			SABREManager.resource.getString("MESSAGE_TOSTRING"),
			args
		);
	}

	/**
	 * Private helper method to append into an byte array that will be flushed to a
	 * ByteBuffer automatically when full. Used by code implementing intensive byte-by-byte
	 * manipulations.
	 * @param intermediateArray	The temporary byte array to use
	 * @param nextInsertIndex	The index in the array where to insert the next entry
	 * @param byteToInsert	The byte to insert.
	 * @param flushBuffer	The ByteBuffer to flush to when full
	 * @return The index in the array where to insert the next entry
	 */
	private static int appendByte( byte[] intermediateArray, int nextInsertIndex, byte byteToInsert, ByteBuffer flushBuffer ) {
		// Precondition: intermediateArray has at least one element. After a flush the index
		// restarts at 0, and a zero-length array would then fail on the store below. Both callers
		// only get here with non-empty input, so their arrays are never empty.
		if (nextInsertIndex >= intermediateArray.length)
			nextInsertIndex = flushRemainderToBuffer(intermediateArray, nextInsertIndex, flushBuffer);

		intermediateArray[nextInsertIndex] = byteToInsert;
		return ++nextInsertIndex;
	}

	/**
	 * Private helper method to flush an byte array to a
	 * ByteBuffer regardless if the temporary array is full or not. This
	 * method is called once after byte-by-byte processing has finished
	 *  to ensure all data has been sent to the main buffer.
	 * @param intermediateArray	The temporary byte array to use
	 * @param nextInsertIndex	The index in the array where to insert the next entry
	 * @param flushBuffer	The ByteBuffer to flush to when full
	 * @return The index in the array where to insert the next entry
	 */
	private static int flushRemainderToBuffer( byte[] intermediateArray, int nextInsertIndex, ByteBuffer flushBuffer ) {
   		if( nextInsertIndex > 0 ) {
  			flushBuffer.append(intermediateArray, 0, nextInsertIndex);
  			// Returning 0 lets the caller keep filling from the start of the same array.
  			nextInsertIndex = 0;
     	}

     	return nextInsertIndex;
	}

	 /**
	  * Translates a message in sabre format to ASCII.
	  * @param inputEBCDIC The message to translate in EBCDIC.
	  * @return The message translated in ASCII.
	  */
	public static byte[] translateEBCDICtoASCII( byte[] inputEBCDIC) {

		int inputEBCDICLength		=	inputEBCDIC.length;
		// Twice the input length covers the usual case, but space compaction can emit up to 29
		// bytes from 3 input bytes, so output may outgrow this array. appendByte flushes it to
		// outputASCII whenever it fills: with a 10-byte input the array holds 20 bytes, and the
		// 21st byte triggers a flush.
		byte[] intermediateArray	= 	new byte[inputEBCDICLength * 2];
		ByteBuffer outputASCII	= 	new ByteBuffer();

		final int NORMAL_MODE = 0;
		final int DLE_MODE = 1;
		final int SPACE_COMPACTION_MODE = 2;

		int    state = NORMAL_MODE;
		char   c = 0;
		int nextInsertIndex = 0;

		for (int i = 0; i < inputEBCDICLength; i++){
			// Masking with 0xff gives an index 0..255, so sabre2ascii needs 256 entries.
			c = (char)(inputEBCDIC[i] & 0xff);

			switch (state) {
				case NORMAL_MODE:
					switch (c) {
						case SABRE_DLE_CHAR:
							state = DLE_MODE;
							continue;
						default:
							// Plain bytes use the low byte of the entry; a zero result drops the
							// byte, so codes without an ASCII form vanish from the output.
							c = (char)(sabre2ascii[c] & 0xff);
							if (c != 0)
								nextInsertIndex = appendByte( intermediateArray, nextInsertIndex, (byte)c, outputASCII );
							continue;
					}

				case DLE_MODE:
					// After a DLE the byte is looked up in the high byte of its table entry, while
					// plain bytes use the low byte. A zero high byte drops both the DLE and this
					// byte.
					c = (char)(sabre2ascii[c] >> 8 & 0xff);
					switch (c) {
						case 0:
							state = NORMAL_MODE;
							continue;
						case ' ':
							state = SPACE_COMPACTION_MODE;
							continue;
						default:
							nextInsertIndex = appendByte( intermediateArray, nextInsertIndex, (byte)c, outputASCII );
							state = NORMAL_MODE;
							continue;
					} // end switch(c)

				case SPACE_COMPACTION_MODE:
					c = (char)(sabre2ascii[c] & 0xff);
					if (c >= 'A' && c <= 'Z') {
						// Space compaction: after a DLE and a byte whose DLE translation is a
						// space, the next byte's plain translation gives a run length of letter
						// offset plus four. So 'A' yields 4 spaces, 'C' yields 6 and 'Z' yields
						// 29. Any other byte ends the run without emitting anything, and that byte
						// itself is consumed.
						for (int n = (c - 'A' + 4); n > 0; n--)
							nextInsertIndex = appendByte( intermediateArray, nextInsertIndex, (byte) ' ', outputASCII );
					} // end if
					state = NORMAL_MODE;
					break;
				default:
					break;
			} // end switch (state)
		}// end for

		 // A DLE or a compaction marker still pending when the input ends produces no output.
		 flushRemainderToBuffer( intermediateArray, nextInsertIndex, outputASCII );
		return outputASCII.toByteArray();

   }

	/**
	 * Translates a Unicode message to EBCDIC.  A Unicode message typically
	 * contains embedded HTML-encoded characters.
	 * @param inputUnicode	The message to translate.
	 * @return The message translated in EBCDIC.
	 */
	public static byte[] translateUnicodeToEBCDIC(String inputUnicode)
		throws UnsupportedEncodingException {

		return translateUnicodeToEBCDIC(inputUnicode, SABREManager.getEmbeddedHTMLEncodedStrings());
	}

	/**
	 * Translates an EBCDIC message to Unicode.
	 * @param inputEBCDIC	The message to translate.
	 * @return The message translated as a Unicode string.
	 */
	public static String translateEBCDICToUnicode(byte[] inputEBCDIC)
		throws UnsupportedEncodingException {

		return translateEBCDICToUnicode(inputEBCDIC, SABREManager.getEmbeddedHTMLEncodedStrings());
	}

	/**
	 * Translates a Unicode message to EBCDIC.  A Unicode message typically
	 * contains embedded HTML-encoded characters.
	 * @param inputUnicode	The message to translate.
	 * @param embeddedHTMLEncodedStrings	A space-delimited string of embedded HTML-encoded strings.
	 * @return The message translated in EBCDIC.
	 */
	public static byte[] translateUnicodeToEBCDIC(String inputUnicode, String embeddedHTMLEncodedStrings)
		throws UnsupportedEncodingException {

		// Outbound order: HTML-encode, then client-to-host filters, then bytes in the configured
		// encoding, then EBCDIC. translateEBCDICToUnicode undoes these steps in reverse order, so
		// filters always see HTML-encoded text.
		String encoded = HTMLEncoder.encode(inputUnicode, embeddedHTMLEncodedStrings);
		String filtered = executeFilterPlugins(encoded, SABREManager.getClientToHostFilterPlugins());
		return translateASCIItoEBCDIC(filtered.getBytes(SABREManager.getCharacterEncoding()));
	}

	/**
	 * Translates an EBCDIC message to Unicode.
	 * @param inputEBCDIC	The message to translate.
	 * @param embeddedHTMLEncodedStrings	A space-delimited string of embedded HTML-encoded strings.
	 * @return The message translated as a Unicode string.
	 */
	public static String translateEBCDICToUnicode(byte[] inputEBCDIC, String embeddedHTMLEncodedStrings)
		throws UnsupportedEncodingException {

		// Inverse of translateUnicodeToEBCDIC: EBCDIC to ASCII bytes, decode with the configured
		// encoding, host-to-client filters, then HTML-decode.
		byte[] b = translateEBCDICtoASCII(inputEBCDIC);
		String filtered =
			executeFilterPlugins(
				new String(b, SABREManager.getCharacterEncoding()),
				SABREManager.getHostToClientFilterPlugins());

		return HTMLDecoder.decode(filtered, embeddedHTMLEncodedStrings);
	}

	/**
	 * Executes the list of comma delimited filters.
	 * @param message	The message to filter
	 * @param filters	Comma delimited list of filters to apply in order specified.
	 * @return String
	 */
	private static String executeFilterPlugins(String message, String filters) {
		String retVal = message;

		// A null or empty filter list leaves the message unchanged.
		if ((filters != null) && (filters.length() > 0)) {
			Filter filter = createFilter(filters);
			if (filter != null)
				retVal = filter.process(message);
		}

		return retVal;
	}

	/**
	 * Creates a filter chain consisting of the list of comma delimited filters.
	 * @param filters	Comma delimited list of filters to apply in order specified.
	 * @return Filter
	 */
	private static Filter createFilter(String filters) {
		Filter retVal = null;
		// StringTokenizer skips empty tokens, so "a,,b" yields two filters. Tokens are not
		// trimmed, so a space after a comma stays part of the plug-in name.
		StringTokenizer tokens = new StringTokenizer(filters, ",");

		while (tokens.hasMoreTokens()) {
			String filterStr = tokens.nextToken();
			try {
				Filter filter = (Filter) JCSAPIUtilities.loadPlugIn(filterStr);
				// The first loaded filter heads the chain; later ones are joined through
				// appendFilter, and its return value becomes the chain kept.
				retVal = (retVal == null)
					? filter
					: retVal.appendFilter(filter);
			} catch (Exception e) {
				// A filter that fails to load is logged and skipped, and the rest of the chain is
				// still built in list order. If none loads, null is returned and the message
				// passes through unchanged.
				Log.error(
					new StringBuffer().append("The filter ").append(filterStr).append(
						" couldn't be executed").toString(),
					e);
			}
		}

		return retVal;
	}

	/**
	 * Returns the string value of Message object passed with masking
	 * of all card number (decrement debit cards, etc.)
	 * @return String  A request string after masking the card number
	 */
	public String toMaskedRequestString() {
		return (Masker.mask(this.getText(), true, false));
	}

	/**
	 * Returns the string value of Message object passed with masking
	 * of all card number (decrement debit cards, etc.)
	 * @return String  A response string after masking the card number
	 */
	public String toMaskedResponseString() {
		// C1 and C2 are placed ahead of the text so they also appear in the masked output.
		return (Masker.mask(new String(new char[] { getC1(), getC2()}) + this.getText(), true, false));
	}

	/**
	 * Returns the hex dump string representation of this request buffer
	 * with PCI mask data applied to the dump.
	 *
	 * @return     The hex dump string
	 */
	public String toHexMaskedRequestDumpString() {
		return new ByteBuffer(this.getText().toCharArray()).toHexMaskedDumpString();
	}

	/**
	 * Returns the hex mask dump string representation of this response buffer
	 * with PCI mask data applied to the dump.
	 *
	 * @return     The hex dump string
	 */
	public String toHexMaskedResponseDumpString() {
		return new ByteBuffer(
			(new String(new char[] { getC1(), getC2()}) + this.getText()).toCharArray()).toHexMaskedDumpString();
	}

	/* Private Helper Methods */

	 /**
	  * Private Helper method to make this Message object's ASCII version consistent with it's EBCDIC
	  * version.
	  */
	private void initializeASCII() {
		try {
			// An empty ASCII buffer means "not yet translated". Translation only happens while it
			// is empty and EBCDIC bytes exist, so text already present is never retranslated. On
			// an encoding failure the error is logged and the buffer stays empty, so the next read
			// tries again.
			if (asciiBuffer.length() == 0 && ebcdicBuffer.length() > 0){
				asciiBuffer.append(translateEBCDICToUnicode(ebcdicBuffer.toByteArray()));
				// asciiBuffer is already non-empty here, so Message calls made from this line do
				// not start another translation.
				CommonTranslationTables.forceNewLinesInMessage(this, -1);
			} // end if
		} catch (UnsupportedEncodingException e) {
			Log.error("The message was not translated to Unicode", e);
		} // end try-catch
	}

	/**
	  * Private Helper method to make this Message object's EBCDIC version consistent with it's ASCII
      * version.
	  */
	private void initializeEBCDIC() {
		try {
			// Same rule in the other direction: bytes are built from the text only while the
			// EBCDIC buffer is empty. translateUnicodeToEBCDIC adds EOMC when the text ends with
			// no EOM character.
			if (ebcdicBuffer.length() == 0 && asciiBuffer.length() > 0) {
				ebcdicBuffer.append(new ByteBuffer(translateUnicodeToEBCDIC(asciiBuffer.toString())));
			} // end if
		} catch (UnsupportedEncodingException e) {
			Log.error("The message was not translated to EBCDIC", e);
		} // end try-catch
	}

	/**
	  *  Synchronizing EBCDIC data to ASCII data and setting ByteBuffer data to zero.
	  */
	private void initializeASCII_uninitializeEBCDIC() {
		// Once this returns, only the ASCII side holds content. The ASCII side is brought up to
		// date from EBCDIC, then the EBCDIC side is dropped so the next EBCDIC read retranslates
		// from the edited text. Reversing the two steps would lose EBCDIC content not yet
		// translated.
		initializeASCII();
		setByteBufferLength (0);
	}

	/**
	  *  Synchronizing ASCII data to EBCDIC data and setting StringBuffer data to zero.
	  */
	private void initializeEBCDIC_uninitializeASCII() {
		// Mirror of the above: the bytes are brought up to date from the text before the text is
		// dropped, and the next ASCII read rebuilds the text from the bytes.
		initializeEBCDIC();
		setLength(0);
	}

	/**
	 * Translate a NOP character to Turn Around character, which is not in the sabre2ascii table.
	 * @param ebcdicChar	any byte
	 * @return Turn Around character if ebcdicChar is "l", another character from the sabre2ascii table otherwise.
	 */
	private char translateEBCDICtoASCII_C1C2(byte ebcdicChar) {
		char asciiChar;
		char ebcdicControlChar = (char) (ebcdicChar & 0xff);
		// The comparison works because EBCDIC_NOP (0x6C) is positive as a byte. A constant at 0x80
		// or above would widen to a negative int and never equal the 0..255 value here.
		if (ebcdicControlChar == EBCDIC_NOP)
			asciiChar = NOP_CHAR;
		else
			asciiChar = (char) (sabre2ascii[ebcdicControlChar] & 0xff);
		return asciiChar;
	}

	/**
	 * Translate an ASCII message into a Sabre EBCDIC.
	 * @param 	inputASCII	ASCII Message to translate.
	 * @return	Sabre EBCDIC Version of message.
	 */
	public static byte[] translateASCIItoEBCDIC(byte[] inputASCII) {
		return translateASCIItoEBCDIC(inputASCII, true);
	}

	/**
	 * Translate ASCII into  Sabre EBCDIC format.
	 * @param 	inputASCII 	ASCII Message to translate.
	 * @param	addEOMC 	true to append EOMC if no EOM character ends the message
	 * @return	Sabre EBCDIC Version of message.
	 */
	public static byte[] translateASCIItoEBCDIC(byte[] inputASCII, boolean addEOMC) {
		int inputASCIILength		=	inputASCII.length;

		byte[] intermediateArray	=	new byte[inputASCIILength *2];
		ByteBuffer outputEBCDIC	=	new ByteBuffer();

		int jStart	=	0;
		int nextInsertIndex = 0;

		/*
		**	The last byte is processed separately, since it may be an EOM character.
		*/
		if (inputASCII.length > 0) {
			boolean appendEOMCAtTheEnd = false;

			char lastChar = (char) (inputASCII[inputASCII.length - 1] & 0xff);
			// These are the run-time values set by initialize(), not constants such as EOMC_CHAR.
			// Only the last byte is checked; an EOM character elsewhere is translated like any
			// other byte.
			if ((lastChar == ASCII_EOMC_CHAR) || (lastChar == ASCII_EOMI_CHAR) || (lastChar == ASCII_EOMU_CHAR) || (lastChar == ASCII_EOMPB_CHAR))
				jStart = inputASCIILength - 1;
			else {
				jStart = inputASCIILength;
				// With addEOMC false and no trailing EOM character, the output carries no EOM byte
				// at all.
				appendEOMCAtTheEnd = addEOMC;
			}

			// Do translation
			char code;
			byte b;
			for (int j = 0; j < jStart; j++) {

				// Masking with 0xff turns the signed byte into an index 0..255, so ascii2sabre
				// needs 256 entries.
				code = ascii2sabre[(char)(inputASCII[j] & 0xff)];

				// Bit 0x8000 of an ascii2sabre entry marks a code that must be sent after a DLE
				// byte (0x5D); the low byte is the code itself. An entry whose low byte is 0 emits
				// nothing, or only the DLE if the flag is set.
				if ((code & 0x8000) != 0)
					nextInsertIndex = appendByte( intermediateArray, nextInsertIndex, (byte)SABRE_DLE_CHAR, outputEBCDIC );

				b = (byte) (code & 0xff);
				if (b != 0)
					nextInsertIndex = appendByte( intermediateArray, nextInsertIndex, b, outputEBCDIC );
			}


			// Filter the last character
			if (appendEOMCAtTheEnd) {
				Log.warn("No EOM at the end. Adding EOMC");
				nextInsertIndex = appendByte( intermediateArray, nextInsertIndex, EBCDIC_EOMC, outputEBCDIC );
			} else if (lastChar == ASCII_EOMC_CHAR)
				nextInsertIndex = appendByte( intermediateArray, nextInsertIndex, EBCDIC_EOMC, outputEBCDIC );
			else if (lastChar == ASCII_EOMI_CHAR)
				nextInsertIndex = appendByte( intermediateArray, nextInsertIndex, EBCDIC_EOMI, outputEBCDIC );
			else if (lastChar == ASCII_EOMU_CHAR)
				nextInsertIndex = appendByte( intermediateArray, nextInsertIndex, EBCDIC_EOMU, outputEBCDIC );
			else if (lastChar == ASCII_EOMPB_CHAR)
				nextInsertIndex = appendByte( intermediateArray, nextInsertIndex, EBCDIC_EOMPB, outputEBCDIC );
		}

		// For empty input nothing was appended, so the result is an empty array even when addEOMC
		// is true.
		flushRemainderToBuffer( intermediateArray, nextInsertIndex, outputEBCDIC );
		return outputEBCDIC.toByteArray();
	}

}
