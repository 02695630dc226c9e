package com.zendanix.jsapi.hssp;

import com.zendanix.jsapi.Log;
import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.util.ByteBuffer;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Manages the <code>Connection</code>s within the HSSP protocol driver
 */

class ConnectionManager
{
   /**
    * The cache of remote host connections stored by host ConnectionKey
	* @see Hashtable
    */
	private static Hashtable m_connections = new Hashtable();
		
	/**
	 * private ConnectionManager constructor
	 */
	private ConnectionManager()
	{}
	
	/**
    * Closes all connection pools and waits for them to close
    */
  public static void closeConnections() 
	{
		// The lock is held through both passes so no pool is added or removed between signalling
		// and waiting.
		synchronized( m_connections )
		{
			Enumeration e = m_connections.keys();
			// First, signal close to each connection
			while (e.hasMoreElements())
			{
				ConnectionKey connKey = (ConnectionKey)e.nextElement();
				if (connKey != null)
				{
					ConnectionPool connPool = (ConnectionPool) m_connections.get(connKey);
					if (connPool != null)
					{
						if (Log.isInfoEnabled())
						{
							Log.info(HSSPDriver.getResourceString("CLOSING_CONNECTION",
									new Object [] { String.valueOf(connKey) }));
						}
						connPool.close();
					}
				}
			}
			// Then wait for each connection to close gracefully
			e = m_connections.keys();
			while (e.hasMoreElements())
			{
				ConnectionKey connKey = (ConnectionKey)e.nextElement();
				if (connKey != null)
				{
					ConnectionPool connPool = (ConnectionPool) m_connections.get(connKey);
					connPool.waitForClose();
				}
			}
		}		
    }
	
    /**
	 * Close the connection of the given session and remove the pool
	 * from the ConnectionManager list once it is empty.
	 * @param connKey The ConnectionKey for the <code>Connection</code>
	 * to be closed from the host
     * @param sessionID session ID of the session to be removed
	 */
	private static void closeConnection(ConnectionKey connKey, int sessionID)
	{
        // Takes the same monitor as getConnectionPool, so a pool cannot be recreated for this key
        // while it is being removed.
        synchronized (m_connections)
        {
            ConnectionPool connPool = (ConnectionPool) m_connections.get(connKey);
            if (connPool != null)
            {
                if (Log.isInfoEnabled())
                {
                    Log.info(HSSPDriver.getResourceString("CLOSING_CONNECTION",
                                    new Object [] { String.valueOf(connKey) }));
                }
                connPool.close(sessionID);
				
				// The pool leaves the map only when it has no available or busy connections left.
				if (connPool.isEmpty())
				{
					m_connections.remove(connKey);
				}
            }
        }		
	}
	
	/**
	 * The lock object for connection user add and remove
	 */
	private static Object m_connUserAddRemoveLock = new Object();
	
	/**
	 * Removes a connection user from a specified <code>Connection</code> in the
	 * cache. If all connection users are removed from the Connection,
     * and if CloseIdleSocket parameter is set to true or a session is inactive
     * as a result of load balance, the Connection will be closed
	 * @param connKey The ConnectionKey for the <code>Connection</code>
	 * @param sessionID session ID of the session to be removed
	 * @param lineIaTaStr LineIaTa of the session to be removed
     * @exception IOException if there is an IO error
     * @exception SABREException thrown if there is an error while
	 * removing a connection user
	 */
	static void removeConnectionUser(
			ConnectionKey connKey, 
			int sessionID, 
			String lineIaTaStr
			) throws IOException, SABREException
	{
		// This looks up the pool, or creates an empty one, before taking the add/remove lock. Lock
		// order is always m_connUserAddRemoveLock, then m_connections.
		ConnectionPool connPool = getConnectionPool(connKey);
		synchronized (m_connUserAddRemoveLock) 
		{
			if (connPool != null)
			{
				connPool.removeConnectionUser(sessionID, lineIaTaStr);
				// Zero means no session is left on the connection that held this session.
				if (connPool.getConnectionUserCount(sessionID) == 0)
				{
					if (HSSPDriver.isCloseIdleSocketsSet() ||
						connPool.isConnectionInactive(sessionID))
					{
						closeConnection(connKey, sessionID);
					}
				}
				// Must run last: getConnectionUserCount, isConnectionInactive and close(sessionID)
				// all find the connection through this session mapping.
				connPool.removeSessionID(sessionID);
			}
		}
	}
	
	/**
	 * Adds a connection user to a specified <code>Connection</code> 
	 * from the cache of connections
	 * @param connKey The ConnectionKey for the <code>Connection</code>
	 * @param sessionID The session ID used by the connection
	 * @param lineIaTaStr LineIaTa of the connection user
     * @exception IOException if there is an IO error
	 * @exception SABREException thrown if there is an error while
	 * adding a connection user
	 */
	static void addConnectionUser(
			ConnectionKey connKey, 
			int sessionID,
			String lineIaTaStr) throws IOException, SABREException
	{
		synchronized (m_connUserAddRemoveLock)
		{
			// Holding the add/remove lock stops a concurrent remove from closing the connection
			// this session is joining.
			ConnectionPool connPool = getConnectionPool(connKey);
			if (connPool != null)
			{
				connPool.addConnectionUser(sessionID,lineIaTaStr);
			}
		}
	}
	
	/**
	 * Returns true if specified <code>Connection</code> contains a 
	 * connection user with specified session ID
	 * @param connKey The ConnectionKey for the <code>Connection</code>
	 * @param sessionID The session ID used by the connection
     * @exception IOException if there is an IO error
	 * @exception SABREException thrown if there is an error while
	 * retrieving the connection pool
	 */
	static boolean containsConnectionUser(
			ConnectionKey connKey, 
			int sessionID) throws IOException, SABREException
	{
		boolean retVal = false;
		synchronized (m_connUserAddRemoveLock)
		{
			ConnectionPool connPool = getConnectionPool(connKey);
			if (connPool != null)
			{
				retVal = connPool.containsConnectionUser(sessionID);
			}
		}
		return retVal;
	}
	
	/**
	 * Returns true if a ConnectionPool for the specified connKey exists in
	 * the cache, and if it contains a session with the specified sessionID
	 * @param connKey The ConnectionKey for the Connection
	 * @param sessionID The sessionID for the session
	 * @return boolean True if specified ConnectionPool contains a session
	 * with the specified sessionID, false otherwise
	 */
	static boolean isConnectionAvailable(ConnectionKey connKey, int sessionID)
	{
		boolean retVal = false;
		// This reads without locking and never creates a pool, so an unknown key returns false.
		// containsConnectionUser instead creates an empty pool.
		ConnectionPool connPool = (ConnectionPool) m_connections.get(connKey);
		if (connPool != null)
		{
			retVal = connPool.containsConnectionUser(sessionID);
		}
		return retVal;
	}
	
	/**
	 * Sends a message using a connection for the specified user
	 * @param connKey the ConnectionKey to use
	 * @param header the session header of the message
     * @param sessionID session ID of the connection
	 * @param payload the content of the message to send -- not including TPF or TERI headers
     * @exception IOException if there is an IO error
	 * @exception SABREException thrown if there is an error while
	 * sending to host
	 */
	static void sendToHost(
			ConnectionKey connKey,
            SessionHeader header,
            int sessionID,
			ByteBuffer payload) throws IOException, SABREException
	{
		// The pool is created on first use. The pool acquires a connection itself if the session
		// has none.
		ConnectionPool connPool = getConnectionPool(connKey);
		connPool.send(sessionID,header,payload);
	}

    /**
     * Services the port with specified connection key for a specified
     * amount of time
     * @param connKey ConnectionKey used by the session
     * @param sessionID session ID of the session
     * @param block blocking/nonblocking
     * @param timeOut time out value
     * @exception IOException if there is an IO error
     * @exception SABREException thrown if there is an error while servicing
     */
	static void service(
			ConnectionKey connKey,
            int sessionID,
			boolean block,
			long timeOut) throws IOException, SABREException
	{
		ConnectionPool connPool = getConnectionPool(connKey);
		connPool.service(sessionID,block,timeOut);
	}
	
    /**
     * Enables keep alive for a particular connection pool
	 * @param connKey ConnectionKey of the connection to enable keep alive for
     * @param sessionID session ID of the connection
	 * @exception IOException if there is an IO error
	 * @exception SABREException if the connection could not be acquired
     */
    static void enableKeepAlive(ConnectionKey connKey,int sessionID) throws IOException, SABREException
    {
        ConnectionPool connPool = getConnectionPool(connKey);
		connPool.enableKeepAlive(sessionID);
    }
			
    /**
     * Retrieves an existing or creates and stores a new
	 * <code>ConnectionPool</code> object in the cache of connections
     * @param connKey ConnectionKey for the connection pool
     * @return ConnectionPool
     * @exception IOException if there is an IO error
     * @exception SABREException thrown if there is an error while retrieving
	 * the ConnectionPool
     */
    private static ConnectionPool getConnectionPool(ConnectionKey connKey)
		throws IOException, SABREException
    {
        ConnectionPool rval = null;		
		synchronized (m_connections)
		{
	        rval = (ConnectionPool)m_connections.get(connKey);
			// Creating under the m_connections monitor ensures that equal keys, even as different
			// instances, map to exactly one pool.
			if (rval == null)
			{
				synchronized (connKey)
				{
					rval = (ConnectionPool) m_connections.get(connKey);
					if (rval == null)
					{
						rval = new ConnectionPool(connKey);
						m_connections.put(connKey,rval);
						if (Log.isInfoEnabled())
						{
							Log.info(HSSPDriver.getResourceString("CONNECTION_POOL_CREATED",
											new Object[] { String.valueOf(connKey) }));
						}
					}
				}
			}
		}
        return rval;	
    }					
}
