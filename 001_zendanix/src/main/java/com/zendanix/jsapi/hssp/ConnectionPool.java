package com.zendanix.jsapi.hssp;

import com.zendanix.jsapi.Log;
import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.TimeOutException;
import com.zendanix.jsapi.util.ByteBuffer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Stores <code>Connection</code> objects that are used as the communication
 * link with the host system.
 */
public class ConnectionPool 
{
	/**
	 * A synchronized list of available connections
	 * @see List
	 */
	private List availableConnections = Collections.synchronizedList(new ArrayList());
	
	/**
	 * A synchronized list of busy connections
	 * @see List
	 */
	private List busyConnections = Collections.synchronizedList(new ArrayList());

	/**
	 * A synchronized list of inactive connections when load balancing is executed
	 * @see List 
	 */
	private List inactiveConnections = Collections.synchronizedList(new ArrayList());
	
	/**
	 * Temporary holder to find connection associated with session id when sockets
	 * closed
	 */
	private Hashtable sessionConnection = new Hashtable();
	
	private ConnectionKey connKey;
	
	/**
	 * Starting the clock at construction means the first load balance happens one full period
	 * after the pool is created.
	 */
	private long lastLoadBalancing = System.currentTimeMillis();

	/**
	 * Shared by all pools.
	 */
	private static Random random = new Random(); // A random number generator used for selecting the socket to use in the available pool
	/**
	 * These settings are read once at class load and are shared by every pool until refreshConfig
	 * replaces them.
	 */
	private static boolean isPoolEnabled = HSSPDriver.isSocketPoolEnabled();
	
	private static int maxNumberOfSockets = HSSPDriver.getMaximumNumberOfSockets();
    private static int maxNumberOfSessionsPerSocket = HSSPDriver.getMaximumSessionsPerSocket();
    private static int warningThreshold = HSSPDriver.getSessionsPerSocketWarningThreshold();
	/**
	 * The setting is in minutes; for example, 5 becomes 300000 ms. Zero or less disables load
	 * balancing.
	 */
	private static long loadBalancingFrequency = HSSPDriver.getLoadBalancingFrequency()*60000;

	/**
	 * ConnectionPool Constructor
	 * @param connKey ConnectionKey connection parameters
	 * @exception IOException thrown when connecting with the server
	 * @see IOException
	 */
  public ConnectionPool(ConnectionKey connKey) throws IOException
	{
	  // No socket is opened here. Connections are created lazily by acquireConnection.
	  this.connKey = connKey;
	  if (Log.isInfoEnabled())
	  {
			Log.info(HSSPDriver.getResourceString("CONNECTION_CREATED",
									new Object [] { String.valueOf(connKey) }));
		}
	}
	
	/**
	 * Adds a connection user to a connection from the 
	 * connection pool with specified session ID
	 * @param sessionID session ID of the connection used
	 * @param lineIaTaStr LineIaTa of the session
	 * @exception IOException threw if there is an IO error
	 * @exception SABREException thrown if there is an error while
	 * getting connection from host
	 */
	public void addConnectionUser(int sessionID,String lineIaTaStr) throws IOException, SABREException
	{
		Connection conn = (Connection) sessionConnection.get(new Integer(sessionID));
		// reLoadBalance() is evaluated first on every call, so the timer is checked on each add.
		// After a rebalance the session is placed on an active connection even if it already had
		// one.
		if (reLoadBalance() || (conn == null) || (conn.containsConnectionUser(sessionID)==false))
		{
			acquireConnection(sessionID,lineIaTaStr);
		}
	}
	
	/**
	 * Removes a connection user from a specified connection from
	 * connection pool
	 * @param sessionID session ID of the connection used 
	 * @param lineIaTaStr LineIaTa of the session
	 */
	public void removeConnectionUser(int sessionID,String lineIaTaStr)
	{
		Connection conn = (Connection)sessionConnection.get(new Integer(sessionID));
		if (conn != null)
		{
			conn.removeConnectionUser(sessionID,lineIaTaStr);
			// Freeing a user gives a busy connection room again, so it moves back to available.
			// Connections in the inactive list stay there.
			synchronized (availableConnections)
			{
				synchronized (busyConnections)
				{
					if (busyConnections.contains(conn) == true)
					{	
						busyConnections.remove(conn);	
						availableConnections.add(conn);	
					}
				}
			}
		}
	}
	
	/**
	 * Removes a sessionID from the session to connection lookup
	 * @param sessionID session ID of the connection
	 */
	public void removeSessionID(int sessionID)
	{
			// Call only after close and the count checks, because they find the connection through
			// this entry.
			sessionConnection.remove(new Integer(sessionID));
	}
	
	/**
	 * Returns the number of connection user object associated 
	 * with a connection from the connection pool
	 * @param sessionID session ID of the connection used 
     * @return int number of connection users associated 
     * with the connection
	 */
	public int getConnectionUserCount(int sessionID)
	{
		Connection conn = (Connection)sessionConnection.get(new Integer(sessionID));
		int retVal = 0;
		if (conn != null)
		{
			retVal = conn.getConnectionUserCount();
		}
		return retVal;
	}	
	
	/**
	 * Returns true if specified connection contains a connection user
	 * with the specified session id
	 * @param sessionID session ID of the connection used
	 * @return boolean true if connection contains a connection user
	 * with the specified sessionID, false otherwise
	 */
	public boolean containsConnectionUser(int sessionID)
	{
		Connection conn = (Connection)sessionConnection.get(new Integer(sessionID));
		boolean retVal = false;
		if (conn != null)
		{
			retVal = conn.containsConnectionUser(sessionID);
		}
		return retVal;	
	}
	
	 /**
     * Closes the connection associated with the session and
     * removes it from the pool lists
	 * @param sessionID session ID of the connection used
     */
	public void close(int sessionID)
	{
		// The session mapping is kept; the caller removes it afterwards with removeSessionID. The
		// closed connection is removed from all three lists.
		synchronized (sessionConnection)
		{
			Connection conn = (Connection)sessionConnection.get(new Integer(sessionID));
			if (conn != null)
			{
				if (Log.isInfoEnabled())
				{
					Log.info(HSSPDriver.getResourceString("CLOSING_CONNECTION",
									new Object [] { 
						"UserID = 0x"+Integer.toHexString(sessionID).toUpperCase()
					}));
				}
				conn.close();
				synchronized (availableConnections)
				{
					if (availableConnections.contains(conn) == true)
					{	
						availableConnections.remove(conn);
					}
				}
				synchronized (busyConnections)
				{
					if (busyConnections.contains(conn) == true)
					{
						busyConnections.remove(conn);

					}
				}
				synchronized (inactiveConnections)
				{
					if (inactiveConnections.contains(conn) == true)
					{
						inactiveConnections.remove(conn);
					}
				}			
			}
		}
	}
    
	 /**
   * Signals close to all busy, available and inactive connections
   */
	public void close()
	{
		// This only signals. waitForClose must follow to wait and to empty the lists.
		closeConnections(busyConnections);
	  closeConnections(availableConnections);
	  closeConnections(inactiveConnections);
		
	}
	
	 /**
   * Waits for pool to close gracefully.  Calls in from Connection Manager 
	 * after it signaled all pools to close. 
   */
	public void waitForClose()
	{
		waitForClose(busyConnections);
	  waitForClose(availableConnections);
	  waitForClose(inactiveConnections);
		
	}

	/**
	 * Sends a message using associated connection for the specified user
	 * @param sessionID session ID of the connection used
	 * @param payload the content of the message to send -- not including TPF or TERI headers
	 * @exception IOException a socket exception occurred while
	 * sending to host
	 */
	public void send(int sessionID, SessionHeader header, ByteBuffer payload) throws IOException, SABREException
	{
		Connection conn = (Connection) sessionConnection.get(new Integer(sessionID));
		// If the load-balance period has passed, the session is moved to a fresh connection before
		// sending. acquireConnection throws if no socket has room.
		if (reLoadBalance() || (conn == null))
		{
			conn = acquireConnection(sessionID,header.getResourceID().getLineIaTa().toString());
		}
		if (conn != null)
		{
            conn.send(header, payload);
		}
	}

    /**
     * Services the connection with the specified sessionID for a specified
     * amount of time.
     * @param sessionID session ID of the connection used
     * @param block blocking/nonblocking
     * @param timeOut time out value
     * @exception TimeOutException if time out occurs waiting for the
     * response from host
     * @exception IOException a socket exception occurred while servicing
     */
	public void service(int sessionID, boolean block, long timeOut)
        throws TimeOutException, IOException
	{
        Connection conn = (Connection) sessionConnection.get(new Integer(sessionID));
        if (conn != null)
        {
            conn.service(block, timeOut);
			
        }    
	}
	
	/**
	 * Enables keep alive for a specified connection
	 * @param sessionID session ID of the connection used
	 * @exception IOException if there is an IO error
	 * @exception SABREException thrown if there is an error
     */
	public void enableKeepAlive(int sessionID) throws IOException, SABREException
	{
		Connection conn = (Connection) sessionConnection.get(new Integer(sessionID));
		if (reLoadBalance() || (conn == null))
		{
			// Keep-alive has no session header, so a fixed LineIaTa string is passed.
			conn = acquireConnection(sessionID,"000000");
		}
		if (conn != null)
		{
            conn.enableKeepAlive();
		}
	}   
	
	/**
	 * Returns true if the Connection for the specified userID
	 * has been marked inactive due to load balancing, returns 
	 * false otherwise
	 */
	public boolean isConnectionInactive(int sessionID)
	{
		// True only while the connection sits in the inactive list, which happens after a load
		// balance.
		Connection conn = (Connection) sessionConnection.get(new Integer(sessionID));
		boolean retVal = false;
		if (null != conn)
		{
			retVal = inactiveConnections.contains(conn);
		}
		return retVal;
	}
	
	/**
	 * Returns true if connection pool doesn't contain any connections
	 * @return boolean true if connection pool doesn't contain any connections 
	 */
	public boolean isEmpty()
	{
		// Inactive connections are not counted, so a pool holding only inactive connections
		// reports empty.
		return (availableConnections.size() == 0)&&(busyConnections.size() == 0);
	}
	
	/**
	 * Returns the size of the connection pool
	 * @return int The size of the connection pool
	 */
	public int getSize()
	{
		// Inactive connections are excluded. After a load balance, for example with a maximum of
		// 4, all 4 move to inactive, the size drops to 0, and the next 4 acquisitions open new
		// sockets.
		return availableConnections.size() + busyConnections.size();
	}

	/**
	 * Returns boolean true if pool has available connections.
	 */
	public boolean hasCapacity()
	{
		return ((availableConnections.size() > 0) || (getSize()<maxNumberOfSockets));	
	}
    
    /**
     * Refreshes the pool configuration properties from the properties file
     */
    public static void refreshConfig()
    {
		isPoolEnabled = HSSPDriver.isSocketPoolEnabled();
        maxNumberOfSockets = HSSPDriver.getMaximumNumberOfSockets();
        maxNumberOfSessionsPerSocket = HSSPDriver.getMaximumSessionsPerSocket();
        warningThreshold = HSSPDriver.getSessionsPerSocketWarningThreshold();
		loadBalancingFrequency = HSSPDriver.getLoadBalancingFrequency()*60000;
    }
	
	/**
	 * Creates a new connection in the connection pool
	 */
	private Connection createConnection(int sessionID, String lniata) throws IOException 
	{
		Connection conn = new Connection(connKey);
		conn.addConnectionUser(sessionID, lniata);
		// This reduces to: pooling off, or no per-socket cap, or the count is below the cap. With
		// a cap of 1, a new connection already has 1 user and goes straight to busy.
		if ( !isPoolEnabled || 
			(isPoolEnabled && 
			( 
			(maxNumberOfSessionsPerSocket == 0) || 
				(conn.getConnectionUserCount() < maxNumberOfSessionsPerSocket)
			) // if enabled, check if full	
			)
			)
		{
			availableConnections.add(conn);
		}
		else
		{
			busyConnections.add(conn);
		}
		sessionConnection.put(new Integer(sessionID), conn);

		if (Log.isInfoEnabled())
		{
			Log.info(HSSPDriver.getResourceString("CONNECTION_CREATED",
									new Object [] { String.valueOf(connKey) }));
		}
		return conn;
	}

  /**
	 * Creates a new connection or picks a random available one from the pool
	 * and adds the session to it.
	 * @return the connection used by the session
	 * @exception IOException threw if there is an IO error
   * @exception SABREException thrown if no connection is available
	 * @see IOException
	 */
	private synchronized Connection acquireConnection(int sessionID,String lniata)
		throws IOException, SABREException
	{
		// Synchronized on the pool, so two sessions cannot both pass the size check and open more
		// than maxNumberOfSockets sockets.
		Connection retVal = null;
		// A session moved by a load balance leaves its old connection first; an inactive one left
		// without users is closed, since no later removeConnectionUser finds it.
		Connection oldConn = (Connection) sessionConnection.get(new Integer(sessionID));
		if (oldConn != null)
		{
			oldConn.removeConnectionUser(sessionID, lniata);
			if (oldConn.getConnectionUserCount() == 0 && inactiveConnections.contains(oldConn))
			{
				close(sessionID);
			}
		}
		// A new socket is preferred while under the limit. With a maximum of 3, the first three
		// sessions each get their own socket, and the fourth shares a random available one.
		if ( getSize() < maxNumberOfSockets)
		{
			retVal = createConnection(sessionID,lniata);
		}
		else
		{
			synchronized(availableConnections)
			{
				int availableSize = availableConnections.size();
				
				if (availableSize > 0)
				{
					retVal = (Connection)availableConnections.get(random.nextInt(availableSize));
					retVal.addConnectionUser(sessionID,lniata);
					sessionConnection.put(new Integer(sessionID),retVal);
					// The per-socket cap applies only when pooling is enabled and the cap is
					// positive. The connection moves to busy when it reaches the cap.
					if (isPoolEnabled && (maxNumberOfSessionsPerSocket > 0))
					{
						checkSessionsPerSocketWarningThreshold(retVal);
						
						if (retVal.getConnectionUserCount() == maxNumberOfSessionsPerSocket)
						{
							busyConnections.add(retVal);
							availableConnections.remove(retVal);
						}
					}
				}
				else
				{
					// Every socket is open and none is below its cap, so the session cannot be
					// placed.
					throw new SABREException("S06- RA8S.");
				}
			}
		}
        return retVal;
	}
	
	/**
     * Signal close to connections gracefully
     */
	private void closeConnections(List connections)
	{
		// A Collections.synchronizedList must be locked by hand while it is iterated.
		synchronized (connections)
		{
			Iterator iterator = connections.iterator();
			while (iterator.hasNext())
			{
				Connection conn = (Connection) iterator.next();
				conn.close();
				if (Log.isInfoEnabled())
				{
					Log.info(HSSPDriver.getResourceString("CLOSING_CONNECTION",
									new Object [] { String.valueOf(conn) }));
				}
			}
		}
	}
	
 	/**
     * Wait for connection closing gracefully
     */
	private void waitForClose(List connections)
	{
		synchronized (connections)
		{
			Iterator iterator = connections.iterator();
			while (iterator.hasNext())
			{
				Connection conn = (Connection) iterator.next();
				conn.waitForClose();
			}
			// The list is cleared only after every connection has finished closing, so isEmpty
			// becomes true afterwards.
			connections.clear();
		}
	}
	
	/**
	 * Helper function used to monitor the percentage of sessions for a connection and
	 * logging an warning if the threshold configured is exceeded.
	 */
	private void checkSessionsPerSocketWarningThreshold(Connection conn)
	{
		// Reached only with a positive cap, so there is no division by zero. For example, 45 users
		// with a cap of 50 gives 90%, which warns at a threshold of 80.
		float percentageOfSessions = ((float)conn.getConnectionUserCount()/
			(float)maxNumberOfSessionsPerSocket)*100;
		if (percentageOfSessions >= warningThreshold)
		{
			Log.warn("The percentage of sessions in the socket [" + conn.toString()
			+ "] exceeds " + warningThreshold + "%: " + percentageOfSessions + "%");
		}
	}

	/** 
	 * Returns a boolean defining whether or not load balancing needs to be run based on the 
	 * frequency and time of the last load balancing.
	 */
	private boolean reLoadBalance()
	{
		 boolean reLoadBalance = false;

		if (loadBalancingFrequency > 0) // If loadBalancingFrequency == 0, it means the feature has been disabled
		{
			if (System.currentTimeMillis() - lastLoadBalancing >= loadBalancingFrequency)
			{
				if (Log.isDebugEnabled())
				{
					Log.debug("Executing Load Balancing for " + connKey.toString());
				}
				reLoadBalance = true;

				// move all connections to inactive
				synchronized (availableConnections)
				{
					synchronized (busyConnections)
					{
						inactiveConnections.addAll(availableConnections);
						inactiveConnections.addAll(busyConnections);
					}
					availableConnections.clear();
					busyConnections.clear();
				}
				// The next period is measured from the end of this rebalance.
				lastLoadBalancing = System.currentTimeMillis();
			}
		}
		return reLoadBalance;
	}
}
