package com.zendanix.jsapi.util;

/**
 * Use to store index into multi-byte representations of a character for abstractly looking at subsets of bytes that represent the string.
 */
public class MaskBytes {
	static final int ASCII_BYTE_SIZE = 1;						// unencoded ASCII byte ex: A
	static final int URL_ENCODED_ASCII_BYTE_SIZE = 3;			// 3 byte URL encoded ascii character ex: %41
	static final int NCR_ENCODED_ASCII_DEC_999_BYTE_SIZE = 6;	// 6 byte Numeric Character Reference encode ascii decimal character (3 digits) ex: &#065;
	static final int NCR_ENCODED_ASCII_DEC_9999_BYTE_SIZE = 7;	// 7 byte Numeric Character Reference encode ascii decimal character (4 digits) ex: &#0065;
	static final int NCR_ENCODED_ASCII_HEX_FFF_BYTE_SIZE = 7;	// 7 byte Numeric Character Reference encode ascii Hexadecimal character (3 digits) ex: &#x041;
	static final int NCR_ENCODED_ASCII_HEX_FFFF_BYTE_SIZE = 8;	// 8 byte Numeric Character Reference encode ascii Hexadecimal character (4 digits) ex: &#x0041;
		
	static final int EBCDIC_BYTE_SIZE = 1;
	
	static final int MAX_SIZE_OF_ABSTRACT_BYTE = 8;
	static final int MAX_ABSTRACT_MASK_BYTES = 10; 	// number of characters that can be held at once
	static final int MASK_BYTES_BUFFER_SIZE = MAX_SIZE_OF_ABSTRACT_BYTE * MAX_ABSTRACT_MASK_BYTES;
	
	// enumerated type for how the byte represent a character
	static final int UNSET							= 0x00;
	static final int ASCII							= 0x01;
	static final int URL_ENCODED_ASCII				= 0x02;
	static final int EBCDIC							= 0x04;
	static final int NCR_ENCODED_ASCII_DEC_999		= 0x05;
	static final int NCR_ENCODED_ASCII_DEC_9999		= 0x06;
	static final int NCR_ENCODED_ASCII_HEX_FFF		= 0x07;
	static final int NCR_ENCODED_ASCII_HEX_FFFF		= 0x08;
	
	static final int ENCODING_UNKNOWN					= -1;
		
	static final int DEC_RADIX						= 10;		// numeric radix representation for decimal (Base Ten)
	static final int HEX_RADIX						= 16;		// numeric radix representation for Hex (Base Sixteen)
	
	/**
	 * holds how a set of bytes in the buffer represent a character
	 * 
	 */
	class ByteType
	{
		int type = UNSET;
		int index = 0; // index to start of all or some of the bytes of a character in the buffer based on type
	}    	    	
	
	ByteType[] abstractIndex = new ByteType[MAX_ABSTRACT_MASK_BYTES];
	int abstractLength = 0;
	
	// records the bytes to analyze
	byte[] buffer = new byte[MASK_BYTES_BUFFER_SIZE];
	int length = 0;
	
	MaskBytes()
	{
		for(int i=0; i<abstractIndex.length ;i++ )
		{
			this.abstractIndex[i] = new ByteType();
		}
	}
	
	void clear()
	{
		for(int i=0; i<abstractIndex.length ;i++ )
		{
			this.abstractIndex[i].type = UNSET;
			this.abstractIndex[i].index = 0;
		}
		
		for(int i=0; i<abstractIndex.length ;i++ )
		{
			buffer[i] = 0;
		}
		length = 0;
	}
}
