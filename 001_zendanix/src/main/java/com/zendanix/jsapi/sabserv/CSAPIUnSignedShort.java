package com.zendanix.jsapi.sabserv;

import com.zendanix.jsapi.util.ByteBuffer;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * <p>UnSignedShort Object for JSabServ-CSAPI communication.</p>
 * 
 */

public class CSAPIUnSignedShort extends CSAPIType
{
	private short value;

	/*
	 * 
	 * Name: CSAPIUnSignedShort Description: base constructor.
	 * Returns none.
	 */
	CSAPIUnSignedShort()
	{
		type = 3;
		typeLength = 2;
	}

	/*
	 * 
	 * Name: CSAPIUnSignedShort
	 * Description: constructor.
	 * Returns none.
	 */
	CSAPIUnSignedShort(DataInputStream s) throws IOException
	{
		this();
		value = CSAPIRPC.htons(s.readShort());
	}

	/*
	 * 
	 * Name: CSAPIUnSignedShort Description: constructor.
	 * Returns none.
	 */
	CSAPIUnSignedShort(short s)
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
