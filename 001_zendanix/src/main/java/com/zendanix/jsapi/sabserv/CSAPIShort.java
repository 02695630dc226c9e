package com.zendanix.jsapi.sabserv;

import com.zendanix.jsapi.util.ByteBuffer;

import java.io.DataInputStream;
import java.io.IOException;

class CSAPIShort extends CSAPIType
{
	private short value;

	/*
	 * 
	 * Name: CSAPIShort Description: base constructor.
	 * Returns none.
	 */
	CSAPIShort()
	{
		type = 2;
		typeLength = 2;
	}

	/*
	 * 
	 * Name: CSAPIShort
	 * Description: constructor.
	 * Returns none.
	 */
	CSAPIShort(DataInputStream s) throws IOException
	{
		this();
		value = CSAPIRPC.htons(s.readShort());
	}

	/*
	 * 
	 * Name: CSAPIShort Description: constructor.
	 * Returns none.
	 */
	CSAPIShort(short s)
	{
		this();
		value = s;
	}

	/*
	 * 
	 * Name: typeLength Description: returns the number of bytes this object will
	 * take up including the content handle Returns - integer
	 */
	protected int typeLength()
	{
		return typeLength + typeIdLength;
	}

	/*
	 * 
	 * Name: appendToBuffer Description: Copies this object into the buffer
	 * passed in. Returns none.
	 */
	void appendToBuffer(ByteBuffer buffer)
	{
		buffer.append(CSAPIRPC.ntohs((short) type));
		buffer.append(CSAPIRPC.ntohs(value));
	}

	/*
	 * 
	 * Name: getValue Description: returns the stored value Returns - short
	 */
	short getValue()
	{
		return value;
	}
}
