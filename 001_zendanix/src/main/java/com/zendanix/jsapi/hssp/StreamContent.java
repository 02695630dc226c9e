package com.zendanix.jsapi.hssp;

import com.zendanix.jsapi.Log;
import com.zendanix.jsapi.util.ByteBuffer;
import com.zendanix.jsapi.util.StreamException;
import com.zendanix.jsapi.util.Streamable;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * 
 *  This class represents the stream structure made of a stream header,
 * the session header bytes and the payload bytes.  The structure looks like the following:
 * 
 *    <PRE>
 * typedef struct TPF_t /{
 *   StreamHeader_t StreamHeader; /[ stream header /]
 *   uint8_t        pSessionHeader[]; /[ Session header bytes /]
 *   uint8_t        pPayload[]; /[ Payload bytes /]
 * }
 *    </PRE>
 * 
 */
class StreamContent implements Streamable
{

	/**
	 * Stream header.
	 */
	private StreamHeader streamHeader = new StreamHeader();

	/**
	 * Session header
	 */
	private SessionHeader sessionHeader = new SessionHeader();

	/**
	 * payload.
	 */
	private ByteBuffer payload = new ByteBuffer();

	/**
	 * read state.
	 */
	private int readState;
 
	/**
	 * variable used to buffer the IO
	 */
	private ByteBuffer ioBuffer = new ByteBuffer( 32768 );

	/**
	 * Number of session header and payload bytes in the message read from the socket
	 */
	private int sessionHeaderAndPayloadTotalBytes = 0;

	/**
	 * Number of session header and payload bytes left in the message to read from the socket
	 */
	private int sessionHeaderAndPayloadRemainingBytes = 0;

	/**
	 * Bytes of session header and payload read from the socket
	 */
	byte[] sessionHeaderAndPayloadBytes = new byte[ 32768 ];

	/**
	 * Flag indicating if the session header and payload has been completely read from the socket. 
	 */
	boolean isSessionHeaderAndPayloadComplete = false; 
	
	/**
	 * Flag indicating if the packet is corrupted. 
	 */
	boolean isPacketCorrupted = false; 
	

	/**
	 * Get the payload
	 */
	ByteBuffer getPayload()
	{
		return payload;
	}

	/**
	 * Get the session header
	 */
	SessionHeader getSessionHeader()
	{
		return sessionHeader;
	}

	/**
	 * Get the stream header
	 */
	StreamHeader getStreamHeader()
	{
		return streamHeader;
	}

	/**
	 * to string.
	 */
	public String toString()
	{
		StringBuffer rval = new StringBuffer();
		rval.append( this.getClass().getName() );
		rval.append( "[streamHeader=" );
		rval.append( this.streamHeader );
		rval.append( ",sessionHeader=" );
		rval.append( this.sessionHeader );
		rval.append( ",payload=" );
		rval.append( ( this.payload != null ) ? this.payload.toHexMaskedString() : null );
		rval.append( ",readState=" );
		rval.append( this.readState );
		rval.append( ",isStreamHeaderComplete=" );
		rval.append( this.streamHeader.isWriteComplete() );
		rval.append( ",isStreamSessionAndPayloadComplete=" );
		rval.append( this.isSessionHeaderAndPayloadComplete );
		rval.append( "]" );
		return rval.toString();
	}

	/**
	 * Read the next byte.
	 */
	public byte read() throws StreamException
	{
		byte rval = 0;
		switch ( this.readState )
		{
			case 0:
				rval = this.streamHeader.read();
				if ( this.streamHeader.isReadComplete() )
				{
					this.readState = 1;
				}
				break;
			case 1:
				rval = this.sessionHeader.read();
				if ( this.sessionHeader.isReadComplete() )
				{
					if ( this.payload.length() > 0 )
					{
						this.readState = 2;
					}
					else
					{
						this.readState = 3;
					}
				}
				break;
			case 2:
				rval = this.payload.read();
				if ( this.payload.isReadComplete() )
				{
					this.readState = 3;
				}
				break;
			default:
				throw new StreamException( HSSPDriver.getResourceString( "STREAMCONTENT_FULL" ) );
		}
		return rval;
	}
	
	/**
	 * Get a dump of the buffered bytes
	 */
	public String toHexDumpString()
	{
		return ioBuffer.toHexDumpString( "Cp037" );
	}
	
	/**
	 * Get a masked dump of the buffered bytes
	 */
	public String toHexMaskedDumpString()
	{
		return ioBuffer.toHexMaskedDumpString( "Cp037" );
	}
	
	/**
	 * Get a dump of the stream
	 */
	public String toHexDumpString( String encoding )
	{
		return ioBuffer.toHexDumpString( encoding );
	}

	/**
	 * Get a masked dump of the stream
	 */
	public String toHexMaskedDumpString( String encoding )
	{
		return ioBuffer.toHexMaskedDumpString( encoding );	
	}

	/**
	 * Init read.
	 */
	public void initRead()
	{
		this.streamHeader.initRead();
		this.sessionHeader.initRead();
		this.payload.initRead();
		this.readState = 0;
	}

	/**
	 * Init write.
	 */
	public void initWrite()
	{
		this.streamHeader.initWrite();
		this.sessionHeader.initWrite();
		this.sessionHeaderAndPayloadRemainingBytes = 0;
		this.isSessionHeaderAndPayloadComplete = false;
		this.isPacketCorrupted = false;
	}

	/**
	 * returns true if read is complete
	 */
	public boolean isReadComplete()
	{
		return ( this.readState == 3 );
	}

	/**
	 * returns true if write is complete
	 */
	public boolean isWriteComplete()
	{
		return ( this.sessionHeader.isWriteComplete() && this.isSessionHeaderAndPayloadComplete );
	}

	/**
	 * write a byte
	 */
	public void write( byte b ) throws StreamException
	{
		// Do nothing.
	}
	
	/**
	 * set the stream header
	 */
	public void setStreamHeader(InputStream m_is, byte []data) throws IOException
	{ 
		try
		{			
			// Catch the hexadecimal bytes of the StreamHeader
			ioBuffer.write(data, 0, StreamHeader.HEADER_LENGTH);
		
			// Check the sync and version bytes of the stream header
			if ((data[0] != (byte)StreamHeader.SYNC) || (data[1] != StreamHeader.VERSION))
			{
				Log.warn("Error in the StreamHeader: first 2 bytes are corrupted. Expected FE01 but was: 1st: " + 
				Integer.toHexString(data[0]) + " and 2nd: " + Integer.toHexString(data[1]) +
				". In order to continue the process a valid packet has to be found." );				
 				getValidStreamHeader(m_is, data);
			}
					
			// Write the StreamHeader
			streamHeader.write(data);
			
			// Calculate size of session header plus payload
			sessionHeaderAndPayloadTotalBytes = streamHeader.getLength() - StreamHeader.HEADER_LENGTH; 
			sessionHeaderAndPayloadRemainingBytes = sessionHeaderAndPayloadTotalBytes;
			
			// Allocate buffer to read the session header and payload if the current one is not big enough
			if (sessionHeaderAndPayloadBytes.length < sessionHeaderAndPayloadTotalBytes)
			{
				sessionHeaderAndPayloadBytes = new byte[sessionHeaderAndPayloadTotalBytes];
			}
		}
		// Re-throw any IOException
		catch ( IOException e )
		{	
			throw e;
		}
		catch ( Exception e )
		{
			Log.error( getSessionHeader().getResourceID().getLineIaTa() + " Error while reading the StreamHeader", e );
			Log.error( "Bytes read from the StreamHeader:\r\n " + toHexDumpString() );
		}
	}

	
	public void setSessionHeaderAndPayload(InputStream m_is) throws IOException
	{ 
		try
		{		
			// If there are more bytes to read (session header and payload)
			if (sessionHeaderAndPayloadRemainingBytes > 0)
			{				
				int bytesJustRead = m_is.read( sessionHeaderAndPayloadBytes, sessionHeaderAndPayloadTotalBytes - sessionHeaderAndPayloadRemainingBytes, sessionHeaderAndPayloadRemainingBytes );
				
				// Update number of session header and payload bytes left to read
				if ( bytesJustRead > 0)
				{
					sessionHeaderAndPayloadRemainingBytes -= bytesJustRead;
				}
				// End of stream is reached
				else if ( bytesJustRead == -1 )
				{
					throw new EOFException( HSSPDriver.getResourceString( "EOF_ERROR" )  ); 
				}
				
				// Catch the hexadecimal bytes read 
				ioBuffer.write(sessionHeaderAndPayloadBytes, 0,StreamHeader.HEADER_LENGTH ,sessionHeaderAndPayloadTotalBytes);
				
				// If there are more bytes to read
				if ( sessionHeaderAndPayloadRemainingBytes > 0)
				{
					return;
				}
								
				// Write the SessionHeader
				sessionHeader.write(sessionHeaderAndPayloadBytes); 
				
				// Write the Payload
				int payloadSize = sessionHeaderAndPayloadTotalBytes - sessionHeader.getLength();
				if (payloadSize < 0)
				{
					throw new StreamException( HSSPDriver.getResourceString( "STRM_HDR_WRONG_LEN", 
							new Object[] { String.valueOf( streamHeader.getLength() ) } ) );
				}
				payload.write(sessionHeaderAndPayloadBytes, sessionHeader.getLength(), payloadSize);
				
				isSessionHeaderAndPayloadComplete = true;
			}
		}
		// Re-throw any IOException
		catch ( IOException e )
		{	
			throw e;
		}
		catch ( Exception e )
		{
			isPacketCorrupted = true;
			
			Log.error( getSessionHeader().getResourceID().getLineIaTa()+ " Error while reading the SessionHeader and Payload", e );
			Log.error( "Bytes read from the SessionHeader and Payload:\r\n " + toHexDumpString() );
		}
	}
	
	
	/**
	 * Get the length.
	 */
	public int getLength()
	{
		return ( this.streamHeader.getLength() + this.sessionHeader.getLength() + this.payload.length() );
	}

	/**
	 * Returns true if the packet is corrupted.
	 */
	public boolean isPacketCorrupted()
	{
		return isPacketCorrupted;
	}

	/**
	 * Scans the stream for a SYNC/VERSION pair and leaves a full stream header in data.
	 * @param data
	 * @throws IOException
	 */
	private void getValidStreamHeader(InputStream m_is, byte []data) throws IOException
	{
		int bytesRead = 2, lastBytePosition =  StreamHeader.HEADER_LENGTH - 1;
		boolean isValidPacket = false;
	
		do
		{
			if (data[bytesRead - 1] == (byte)StreamHeader.SYNC && data[bytesRead] == StreamHeader.VERSION)
			{
				isValidPacket =true;
				continue;
			}
			// No SYNC/VERSION pair in the buffer: read a fresh block of bytes
			else if(bytesRead == StreamHeader.HEADER_LENGTH - 1)
			{
				int startingPosition = 0, lengthToStop = StreamHeader.HEADER_LENGTH;
				// If the last byte is 0xFE it can be the SYNC byte, so keep it at position 0.
				if (data[lastBytePosition] == (byte)StreamHeader.SYNC)
				{
					data[0] = (byte)StreamHeader.SYNC;
					startingPosition = 1;
					lengthToStop = StreamHeader.HEADER_LENGTH - 1;
				}
				// Reads 8 bytes, or 7 bytes after a kept SYNC byte
				read(m_is, data, startingPosition, lengthToStop);
				bytesRead = 0;
			}
			bytesRead ++;
		}
		while (!isValidPacket);
		// Move the header start to position 0 and read the missing bytes
		if(bytesRead > 1)
		{
			System.arraycopy(data, bytesRead - 1, data, 0, ((StreamHeader.HEADER_LENGTH + 1 )- bytesRead));			
			read(m_is, data, StreamHeader.HEADER_LENGTH - bytesRead + 1, bytesRead - 1);
		}
		// Log to ioBuffer
		ioBuffer.write(data, 0, StreamHeader.HEADER_LENGTH);
	}

	private void read(InputStream m_is, byte []data, int startingPosition, int bytesToRead) throws IOException
	{
		int  localBytesRead = 0, bytesRead = 0, totalBytesRead = 0;
		do 
		{		
			localBytesRead = m_is.read( data, startingPosition + totalBytesRead, bytesToRead - totalBytesRead );
			if ( localBytesRead == -1 )
			{
				throw new EOFException( HSSPDriver.getResourceString( "EOF_ERROR" ) );
			}
			totalBytesRead = totalBytesRead + localBytesRead;	
			bytesRead = totalBytesRead;		
		} while(bytesRead < bytesToRead);
	}	

}
