package com.zendanix.jsapi.hssp;

import com.zendanix.jsapi.LineIaTa;
import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.util.JCSAPIUtilities;

class ConnectionToken
{
	// cluster name
	private String m_clusterNameKey = null;
	// Session identifer
	private LineIaTa m_lineIaTa = null;
	// Lock identifier
	private int m_lockID = 0;
	// Connection state
	private int m_state = 0;
	//*****************************************************************
	ConnectionToken(
					Object oLineIaTa, // LineIaTa for the sign on request
					Object oLockID, // Lock identifier
					Object oState, // connection state
					String clusterName) // cluster name
					throws SABREException
	{
		m_clusterNameKey = clusterName;
		// Raw values go through the converters. A type that is not accepted becomes null or 0
		// rather than an error.
		update(getLineIaTa(oLineIaTa), getLockID(oLockID), getState(oState));
	}
	//*****************************************************************
	/**
	 * Gets the cluster name
	 * @return the cluster name given at construction
	 */
	String getClusterName()
	{
		return m_clusterNameKey;
	}
	
	/**
	 * Converts alphanumeric lineIaTa to its corresponding LineIaTa object
	 */
	private LineIaTa getLineIaTa(Object oLineIaTa)
	{
		LineIaTa lineIaTa = null;
		if (oLineIaTa != null)
		{
			// A string that LineIaTa rejects yields null without error. Types other than String
			// and LineIaTa also yield null.
			if (oLineIaTa instanceof String)
			{
				try
				{
					lineIaTa = new LineIaTa( (String) oLineIaTa );
				}
				catch (SABREException ignore)
				{
				}
			}
			else if (oLineIaTa instanceof LineIaTa)
			{
				lineIaTa = (LineIaTa) oLineIaTa;
			}
		}
		return lineIaTa;
	}

	/**
	 * Converts hexadecimal lockID to its corresponding int value
	 */
	private int getLockID(Object oLockID) throws SABREException
	{
		int lockID = 0;
		if (oLockID != null)
		{
			if (oLockID instanceof String)
			{
				// Only a String is parsed, and it is read as hexadecimal, so "1A" gives 26. Any
				// other type leaves 0.
				lockID = JCSAPIUtilities.intFromHexString( (String) oLockID );
			}
		}
		return lockID;
	}	
	
	/**
	 * Converts decimal state to its corresponding int value
	 */
	private int getState(Object oState) throws SABREException
	{
		int state = 0;
		if (oState != null)
		{
			// A decimal String or an Integer is accepted. Anything else, including null, leaves 0.
			if (oState instanceof String)
			{
				state = JCSAPIUtilities.intFromDecString( (String) oState );
			}
			else if (oState instanceof Integer)
			{
				state = ( (Integer) oState ).intValue();
			}
		}
		return state;
	}		
	
	/**
	 * Set the token attributes
	 */
	void update(LineIaTa lineIaTa, int lockID, int state)
	{
		setLineIaTa(lineIaTa);
		setLockID(lockID);
		setState(state);
	}
	
	void setLineIaTa(LineIaTa lineIaTa)
	{
		m_lineIaTa = lineIaTa;
	}
	LineIaTa getLineIaTa()
	{
		return m_lineIaTa;
	}
	
	int getLockID()
	{
		return m_lockID;
	}
	void setLockID(int lockID)
	{
		m_lockID = lockID;
	}	

	int getState()
	{
		return m_state;
	}
	void setState(int state)
	{
		m_state = state;
	}
	
	boolean isClosed()
	{
		// Zero means closed. Because a missing or unsupported state also becomes 0, such a token
		// counts as closed.
		return (m_state == 0);
	}
	
	/** returns the String representation of this object */
	public String toString()
	{
		// The lock ID is shown as uppercase hexadecimal; for example, 26 prints as "1A".
		return new StringBuffer().append("ConnectionToken[m_lineIaTa=")
			.append(m_lineIaTa)
			.append(",m_lockID=")
			.append(Integer.toHexString(m_lockID).toUpperCase())
			.append(",m_state=").append(m_state)			
			.append("]").toString();
	}	
	
}
