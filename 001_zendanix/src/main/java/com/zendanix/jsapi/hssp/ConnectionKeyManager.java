package com.zendanix.jsapi.hssp;

import com.zendanix.jsapi.Log;
import com.zendanix.jsapi.SABREException;

import java.util.Hashtable;

/**
 * Maintains and provides access to the <code>ConnectionKey</code>
 */
class ConnectionKeyManager 
{
	/** ConnectionKeyManager Constructor */
	private ConnectionKeyManager()
	{	
	}
	
	/**
	 * Cache of ConnectionKeys keyed by the normalized "HOST:port:async" string
	 * @see Hashtable
	 */
	private static Hashtable m_connectionCache = new Hashtable();
		
	/**
	 * Helper function used to create the key into the Hashtable
	 */
	private static Integer computeHashCode(String hostDNSName, int port, boolean bAsync)
		{
			// Same formula as ConnectionKey.hashCode; the cache itself is keyed by the
			// normalized endpoint string.
			return new Integer(hostDNSName.trim().toUpperCase().hashCode() ^ port ^ (bAsync ? -1 : 0));
		}
	
	/**
	 * Retrieves an existing or creates and stores a new <code>ConnectionKey</code> object
	 * @param hostDNSName the DNSName for the host computer
	 * @param port port to connect to
	 * @param bAsync true if this connection is to be asynchronous,
	 * false if it is to be synchronous
	 * @return The ConnectionKey
	 * @exception SABREException thrown if there is a problem prior to connecting with the server
	 */
	static synchronized ConnectionKey getConnectionKey(String hostDNSName, int port, boolean bAsync) throws SABREException
		{
			// The method is synchronized, so lookup and insert are atomic and callers with equal
			// arguments get the same ConnectionKey instance. ConnectionManager synchronizes on
			// that instance.
			String cacheKey = hostDNSName.trim().toUpperCase() + ":" + port + ":" + bAsync;
			ConnectionKey connKey = (ConnectionKey)m_connectionCache.get(cacheKey);
			if( connKey == null )
			{
				connKey = new ConnectionKey(hostDNSName, port, bAsync);
				m_connectionCache.put(cacheKey, connKey);

				// Logs only when a key is first created, not on cache hits.
				if (Log.isInfoEnabled())
				{
					Log.info(HSSPDriver.getResourceString("CONNECTION_KEY_CREATED",
									new Object [] { String.valueOf(connKey) }));
				}
			}
			return connKey;
		}
}
