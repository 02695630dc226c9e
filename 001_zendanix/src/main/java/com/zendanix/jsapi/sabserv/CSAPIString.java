package com.zendanix.jsapi.sabserv;

import com.zendanix.jsapi.util.ByteBuffer;

import java.io.DataInputStream;
import java.io.IOException;

class CSAPIString extends CSAPIType
{
	private ByteBuffer value = null;

	/*
	 * 
	 * Name: CSAPIString Description: base constructor.
	 * Returns none.
	 */
	CSAPIString()
	{
		type = 1;
		typeLength = 4;
	}

	/*
	 * 
	 * Name: CSAPIString Description: reads the input stream to create a
	 * CSAPIString.
	 * Returns none.
	 */
	CSAPIString(DataInputStream in) throws IOException
	{
		this();
		int length = CSAPIRPC.htonl(in.readInt());
		value = new ByteBuffer();
		value.setLength(length);
		value.readOn(in);
	}

	/*
	 * 
	 * Name: CSAPIString Description: constructor.
	 * Returns none.
	 */
	CSAPIString(String s)
	{
		this();
		value = new ByteBuffer(s.length());
		value.append(s.getBytes());
	}

	/*
	 * 
	 * Name: typeLength Description: returns the number of bytes this object will
	 * take up including the content handle Returns - integer
	 */
	protected int typeLength()
	{
		if (value != null)
        {
			return typeIdLength + typeLength + value.length();
        }
		else
		{
			return super.typeLength();
		}
	}

	/*
	 * 
	 * Name: appendToBuffer Description: Copies this object into the buffer
	 * passed in. Returns none.
	 */
	void appendToBuffer(ByteBuffer buffer)
	{
		buffer.append(CSAPIRPC.ntohs((short) type));
		buffer.append(CSAPIRPC.ntohl(value.length()));
		buffer.append(value.toString().getBytes());
	}

	/*
	 * 
	 * Name: getValue Description: returns the stored value Returns - ByteBuffer
	 */
	ByteBuffer getValue()
	{
		return value;
	}
}
