package com.zendanix.jsapi.sabserv;

import com.zendanix.jsapi.util.ByteBuffer;

class CSAPIType
{
	protected int type = 0;

	protected int typeLength = 0;

	protected static int typeIdLength = 2;

	/*
	 * 
	 * Name: typeLength Description: returns the number of bytes this object will
	 * take up NOT including the content handle Returns - int
	 */
	protected int typeLength()
	{
		return typeLength;
	}

	/*
	 * 
	 * Name: appendToBuffer Description: Copies this object into the buffer
	 * passed in. Returns none.
	 */
	void appendToBuffer(ByteBuffer buffer)
	{
	}

	/*
	 * 
	 * Name: type Description: returns the type id Returns - int
	 */
	int type()
	{
		return type;
	}
	
}
