package com.zendanix.jsapi.sabserv;

import com.zendanix.jsapi.util.ByteBuffer;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

class CSAPIRPCUnMarshal extends CSAPIRPC
{

	private Vector paramList; // storage for the parameter list and return values
	private int dispId; // the dispatch id
	private boolean isParamsValid = false;

	CSAPIRPCUnMarshal()
	{
	}

	/*
	 * 
	 * Name: CSAPIRPCUnMarshal Description: reads the incoming stream
	 * from the Middleware and store the values in a vector. Returns none.
	 */
	CSAPIRPCUnMarshal(DataInputStream i, int dispid) throws IOException
	{
		this();
		paramList = new Vector(5);
		dispId = dispid;
		getReturnValues(i);
		return;
	}

	/*
	 * 
	 * Name: getReturnValues Description: Reads the input stream from the
	 * Middleware and builds a list of parameters.
	 */
	private void getReturnValues(DataInputStream isStream) throws IOException
	{
		int paramCount = getParamCount(dispId);
		if (paramCount == -1)
			return;

		for (int i = 0; i < paramCount; i++)
		{
			short argType = htons(isStream.readShort());
			switch (argType)
			{
				case 2 : // short
				case 3 : // unsigned short
					paramList.addElement(new CSAPIShort(isStream));
					break;
				case 4 :
				case 5 :
					paramList.addElement(new CSAPILong(isStream));
					break;
				case 6 : // bool
					paramList.addElement(new CSAPIBool(isStream));
					break;
				case 1 : // string
					paramList.addElement(new CSAPIString(isStream));
					break;
			}
		}
		isParamsValid = validateParams(dispId);
	}

	/*
	 * 
	 * Name: isParametersValid Description: Returns whether the parameters are
	 * valid or not. Returns - true if correct - false if invalid
	 */
	boolean isParametersValid()
	{
		return isParamsValid;
	}

	/*
	 * 
	 * Name: getBoolValue Description: Returns the Boolean value at index
	 * Returns - boolean
	 */
	boolean getBoolValue(int s)
	{
		CSAPIBool param = (CSAPIBool) paramList.elementAt(s);
		return param.getValue();
	}

	/*
	 * 
	 * Name: getIntValue Description: Returns the integer value found at index
	 * Returns - integer
	 */
	int getIntValue(int s)
	{
		CSAPIInt param = (CSAPIInt) paramList.elementAt(s);
		return param.getValue();
	}

	/*
	 * 
	 * Name: getLongValue Description: Returns the long value at location
	 * Returns - integer
	 */
	int getLongValue(int s)
	{
		CSAPILong param = (CSAPILong) paramList.elementAt(s);
		return param.getValue();
	}

	/*
	 * 
	 * Name: getStringValue Description: Returns the string at location Returns -
	 * ByteBuffer
	 */
	ByteBuffer getStringValue(int s)
	{
		CSAPIString param = (CSAPIString) paramList.elementAt(s);
		return param.getValue();
	}

	/*
	 * 
	 * Name: getShortValue Description: Returns the short int at location
	 * Returns - short
	 */
	short getShortValue(int s)
	{
		CSAPIShort param = (CSAPIShort) paramList.elementAt(s);
		return param.getValue();
	}

	/*
	 * 
	 * Name: getError Description: Returns an error string equivalent to the enum
	 * number passed in. Returns - String
	 */
	String getError(short er)
	{
		return getCSAPIError(er);
	}

	/*
	 * 
	 * Name: validateParams Description: Validates the incoming parameters
	 * against what is expected. Returns - true if correct - false if incorrect
	 */
	private boolean validateParams(int dispid)
	{
		boolean retValue = true;
		Vector v = getParamTypes(dispid);
		if (v == null)
        {
			return false;
        }

		for (int i = 0; i < v.size(); i++)
		{
			// a received short (2) is also accepted where an unsigned short (3) is expected
			if (!(((CSAPIType) paramList.elementAt(i)).type() == ((Integer) v.elementAt(i)).intValue()
                  || (((CSAPIType) paramList.elementAt(i)).type() == 2 && (((Integer) v.elementAt(i)).intValue() == 3))))
			{
				retValue = false;
				break;
			}
		}
		if (!retValue)
		{
			v.setSize(0);
			paramList.setSize(0);
		}
		return retValue;
	}
}
