package com.zendanix.jsapi.hssp;

import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.util.StreamException;
import com.zendanix.jsapi.util.Streamable;
import com.zendanix.jsapi.util.StreamableInt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 
 *
 * This class AKA StreamHeader_t is used to represent the stream header in
 * stream messages.  It looks like:
 * 
 *    <PRE>
 * typedef struct StreamHeader_t 
 * {
 *    uint8_t   Sync;       // 0xFE
 *    uint8_t   Version;    // 1
 *    uint8_t   Error;      // error code
 *    uint8_t   Padding;    // for 32-bit alignment
 *    uint32_t Length;      // number of bytes in Stream, including the Header
 *  } StreamHeader_t;
 *    </PRE>
 * 
 */
class StreamHeader implements Streamable
{

	/**
	 * error.
	 */
	private int error;

	/**
	 * length.
	 */
	private StreamableInt length = new StreamableInt();

	/**
	 * read state.
	 */
	private int readState;

	/**
	 * write state.
	 */
	private int writeState;

	// Constants
	/**
	 * SYNC.
	 */
	static final int SYNC = 0xFE;

	/**
	 * VERSION.
	 */
	static final int VERSION = 1;

	/**
	 * length.
	 */
	static final int HEADER_LENGTH = 8;

	/**
	 * Get the error
	 */
	int getError()
	{
		return this.error;
	}

	/**
	 * Return length.
	 */
	int getLength()
	{
		return this.length.getValue();
	}

	/**
	 * Read the StreamHeader off the stream
	 */
	void readOn( InputStream is ) throws IOException, SABREException
	{
		// init write...
		this.initWrite();

		/*
		 * read off the entire StreamHeader
		 */
		int read;
		while ( ( read = is.read() ) != -1 )
		{
			this.write( (byte) read );
			if ( this.isWriteComplete() )
			{
				break;
			}
		}
		if ( !this.isWriteComplete() )
		{
			throw new IOException( HSSPDriver
					.getResourceString( "EOF_WHILE_READING_OPTION" ) );
		}
	}

	/**
	 * Set the error
	 */
	void setError( int errorCode )
	{
		this.error = errorCode;
	}

	/**
	 * Set the length
	 */
	void setLength( int len )
	{
		this.length.setValue( len );
	}

	/**
	 * write the StreamHead to a stream.
	 */
	void writeOn( OutputStream os ) throws IOException
	{
		/*
		* init read
		*/
		try
		{
			this.initRead();
			do
			{
				int b = ( this.read() & 0xFF );
				os.write( b );
			}
			while ( !this.isReadComplete() );
		}
		catch ( StreamException se )
		{
			throw new IOException( se.getMessage() );
		}
	}

	/**
	 * to string.
	 */
	public String toString()
	{
		return getClass().getName() + " [error=" + error + ",length=" + length +
		       ",readState=" + readState + ",writeState=" + writeState + "]";
	}

	/**
	 * read a byte.
	 */
	public byte read() throws StreamException
	{
		byte rval = 0;
		switch ( this.readState )
		{
			case 0:
				rval = (byte) SYNC;
				this.readState = 1;
				break;
			case 1:
				rval = (byte) VERSION;
				this.readState = 2;
				break;
			case 2:
				rval = (byte) ( this.error & 0xFF );
				this.readState = 3;
				break;
			case 3:
				rval = 0; // padding
				this.readState = 4;
				break;
			case 4:
				rval = this.length.read();
				if ( this.length.isReadComplete() )
				{
					this.readState = 5;
				}
				break;
			default:
				throw new StreamException( HSSPDriver
						.getResourceString( "STREAMHEADER_FULL" ) );
		}
		return rval;
	}

	/**
	 * write a byte
	 */
	public void write( byte b ) throws StreamException
	{
		switch ( this.writeState )
		{
			case 0:
				if ( ( b & 0xFF ) != SYNC )
				{
					throw new StreamException( HSSPDriver
							.getResourceString( "STRM_HDR_SYNC_INVALID",
							                    new Object[] { Integer
							                    		    .toHexString( b & 0xFF ) } ) );
				}
				this.writeState = 1;
				break;
			case 1:
				if ( ( b & 0xFF ) != VERSION )
				{
					throw new StreamException( HSSPDriver
							.getResourceString( "STRM_HDR_VERS_INVALID",
							                    new Object[] { String.valueOf( ( b & 0xFF ) ) } ) );
				}
				this.writeState = 2;
				break;
			case 2:
				this.error = ( b & 0xFF );
				this.writeState = 3;
				break;
			case 3: // just skip padding
				this.writeState = 4;
				break;
			case 4:
				this.length.write( b );
				if ( this.length.isWriteComplete() )
				{
					this.writeState = 5;
				}
				break;
			default:
				throw new StreamException( HSSPDriver
						.getResourceString( "STREAMHEADER_FULL" ) );
		}
	}

	/**
	 * write a byte[]
	 */
	public void write( byte [] bytes ) throws StreamException
	{	
		int index = 0;
		
		if ( ( bytes[index++] & 0xFF ) != SYNC )
		{
			throw new StreamException( HSSPDriver
					.getResourceString( "STRM_HDR_SYNC_INVALID",
					                    new Object[] { Integer
					                    		    .toHexString( bytes[0] & 0xFF ) } ) );
		}
		
		if ( ( bytes[index++] & 0xFF ) != VERSION )
		{
			throw new StreamException( HSSPDriver
					.getResourceString( "STRM_HDR_VERS_INVALID",
					                    new Object[] { String.valueOf( ( bytes[1] & 0xFF ) ) } ) );
		}
		
		this.error = bytes[index++] & 0xFF;
		
		// jump over the padding byte
		index++;

		byte [] lengthBytes = new byte[4];
			
		// Get the 4 bytes which represents the packet length  
		System.arraycopy( bytes, index, lengthBytes, 0, 4 );
		
		this.length.write( lengthBytes );	
		this.writeState = 5;
		
	}

	/**
	 * Init read.
	 */
	public void initRead()
	{
		this.length.initRead();
		this.readState = 0;
	}

	/**
	 * Init write.
	 */
	public void initWrite()
	{
		this.length.initWrite();
		this.writeState = 0;
	}

	/**
	 * Returns true if read is complete.
	 */
	public boolean isReadComplete()
	{
		return ( this.readState == 5 );
	}

	/**
	 * Returns true if write is complete.
	 */
	public boolean isWriteComplete()
	{
		return ( this.writeState == 5 );
	}
}
