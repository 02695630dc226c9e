package com.zendanix.jsapi.hssp;

import com.zendanix.jsapi.LineIaTa;
import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.util.ByteBuffer;
import com.zendanix.jsapi.util.StreamException;
import com.zendanix.jsapi.util.Streamable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * The purpose of this class is to encapsulate information about a resource id.  A resource id is
 * the totality of state data gathered by the HSSP server for a user's session.  This resource id
 * allows the reestablishment of that session.
 */
class ResourceID implements Cloneable, Streamable, Serializable
{
	/** The ByteBuffer. */
	private ByteBuffer buffer;
	
	/**
	 * Length of a ResourceID.
	 */
	static final int RESID_LENGTH = 8;
	
	/**
	 * Kept fixed so that editing the class does not by itself make earlier serialized forms
	 * unreadable.
	 */
	static final long serialVersionUID = 1823234993201762367L;
	
	/**
	 * Constructs a ResourceID object.
	 */
	ResourceID()
	{
		// Both capacity and length are 8. Bytes 0-2 hold the LineIaTa and the last four hold the
		// lock id, which leaves byte 3 untouched here.
		this.buffer = new ByteBuffer(RESID_LENGTH);
		this.buffer.setLength(RESID_LENGTH);
	}
	
	
	/**
	 * Returns a copy of this ResourceID.
	 * @return a copy of this ResourceID.
	 */
	public Object clone()
	{
		ResourceID rval = null;
		try
		{
			rval = (ResourceID) super.clone();
			// The clone gets its own buffer, so setters on one object do not write through a
			// shared reference.
			rval.buffer = (ByteBuffer) this.buffer.clone();
		}
		catch(CloneNotSupportedException cnse)
		{
		}
		// Null is returned only if super.clone fails, and that cannot happen while the class
		// implements Cloneable.
		return rval;
	}
	
	
	/**
	 * Returns true if this ResourceID and the specified Object
	 * are equal, false otherwise.
	 * @param o Object to test for equality.
	 * @return true if this ResourceID and the specified Object
	 *		   are equal, false otherwise.
	 */
	public boolean equals(Object o)
	{
		boolean rval = false;
		if(o instanceof ResourceID)
		{
			ResourceID rid = (ResourceID) o;
			// Equality depends only on the buffers, and hashCode uses the same buffer hash, so
			// equal ids hash alike.
			rval = this.buffer.equals(rid.buffer);
		}
		return rval;
	}
	
	
	/**
	 * Gets the LineIaTa.
	 * @return The LineIaTa, or an all-zero LineIaTa if none is defined.
	 */
	LineIaTa getLineIaTa()
	{
		LineIaTa rval = null;
		try
		{
			// If this constructor throws, the method returns null whenever bytes 0-2 are zero.
			rval = new LineIaTa("000000");
		}
		catch (SABREException e)
		{
		}
		byte[] data = new byte[3];
		this.buffer.getBytes(0, 3, data, 0);
		// All-zero bytes mean no LineIaTa, since setLineIaTa(null) writes zeros.
		if (data[0] != 0 || data[1] != 0 || data[2] != 0)
		{
			rval = new LineIaTa(data, 0);
		}
		return rval;
	}
	
	
	/**
	 * Return the lock id.
	 */
	int getLockID()
	{
		int rval = 0;
		synchronized (this.buffer)
		{
			// Reads the last four bytes big-endian, so the position follows the current size. For
			// example, trailing bytes 00 00 01 02 give 258.
			for (int i = this.buffer.length() - 4; i < this.buffer.length(); i++)
			{
				rval <<= 8;
				rval |= this.buffer.byteAt(i) & 0xFF;
			}
			return rval;
		}
	}
	
	
	/**
	 * This is the current buffer length, which the lock-id accessors count back from.
	 */
	int getSize()
	{
		return this.buffer.length();
	}
	
	
	/**
	 * Returns the hash code value for this ResourceID.
	 * @return The hash code value for this ResourceID.
	 */
	public int hashCode()
	{
		int rval = this.getClass().getName().hashCode();
		rval ^= this.buffer.hashCode();
		return rval;
	}
	
	
	/**
	 * Reads this ResourceID from the specified input stream.
	 * @param is Stream to read from.
	 * @throws IOException if an IO error occurs.
	 */
	void readOn(InputStream is) throws IOException
	{
		this.buffer.readOn(is);
	}
	
	
	/**
	 * Sets the LineIaTa.
	 * @param lineIaTa The LineIaTa, or null.
	 */
	void setLineIaTa(LineIaTa lineIaTa)
	{
		// Null leaves the array zeroed, so it clears bytes 0-2 and getLineIaTa then returns the
		// "000000" default.
		byte[] data = new byte[3];
		if (lineIaTa != null)
		{
			lineIaTa.getBytes(data, 0);
		}
		synchronized (buffer)
		{
			this.buffer.setByteAt(0, data[0]);
			this.buffer.setByteAt(1, data[1]);
			this.buffer.setByteAt(2, data[2]);
		}
	}
	
	
	void setLockID(int lockID)
	{
		synchronized (this.buffer)
		{
			// Writes the lowest byte last: lockID 258 stores 00 00 01 02 in the final four bytes,
			// which getLockID reads back as 258.
			for (int i = this.buffer.length()-1; i >= this.buffer.length() - 4; i--)
			{
				this.buffer.setByteAt(i, (byte) (lockID & 0xFF));
				lockID >>= 8;
			}
		}
	}
	
	
	/**
	 * Resizing moves the lock id, since it always occupies the last four bytes.
	 */
	void setSize(int size)
	{
		this.buffer.setLength(size);
	}
	
	
	/**
	 * Returns a string representation of this ResourceID.
	 * @return A string representation of this ResourceID.
	 */
	public String toString()
	{
		return this.buffer.toHexString();
	}
	
	
	/**
	 * Writes this ResourceID to the specified output stream.
	 * @param os Output stream to write to.
	 * @throws IOException if an IO error occurs.
	 */
	void writeOn(OutputStream os) throws IOException
	{
		this.buffer.writeOn(os);
	}
	
	
	/**
	 * Reads a Byte from the stream.
	 * @return The Byte from the stream.
	 * @throws StreamException if the stream is in the wrong state.
	 */
	public byte read() throws StreamException
	{
		return this.buffer.read();
	}


	/**
	 * Writes a Byte to the stream.
	 * @param b The Byte to write.
	 * @throws StreamException if the stream is in the wrong state.
	 */
	public void write(byte b) throws StreamException
	{
		this.buffer.write(b);
	}


	/**
	 * Writes a byte array to the stream.
	 * @param bytes The array to write.
	 * @throws StreamException if the stream is in the wrong state.
	 */
	public void write(byte[] bytes) throws StreamException
	{
		this.buffer.write(bytes);
	}


	/**
	 * Prepares the stream for reads.
	 */
	public void initRead()
	{
		this.buffer.initRead();
	}


	/**
	 * Prepares the stream for writes.
	 */
	public void initWrite()
	{
		this.buffer.initWrite();
	}


	/**
	 * Returns if the stream is at the end.
	 * @return True if the stream cannot be read any more, false otherwise.
	 */
	public boolean isReadComplete()
	{
		return this.buffer.isReadComplete();
	}


	/**
	 * Returns if the stream is at the end.
	 * @return True if the stream cannot be written to any more, false otherwise.
	 */
	public boolean isWriteComplete()
	{
		return this.buffer.isWriteComplete();
	}
	
}
