package com.zendanix.jsapi.hssp;

import com.zendanix.jsapi.SABREException;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;

/**
 * The host and port specification for a <code>RAE</code> and remote system.
 * Only one connection can exist between an athena host and a particular
 * RAE on the remote system.
 */
public class ConnectionKey implements Serializable
{
	/**
	 * The DNS name or IP address for the athena node
	 */
	private String m_hostDNSName;
	
	/**
     * The port on which the RAE is listening
	 */
    private int m_port;
	
	/**
	 * True-Asynchronous sends to athena
	 * False-Synchronous sends to athena
	 */
	private boolean m_isAsynchronous;
	
	
	/**
	 * Creates a new <code>ConnectionKey</code>
	 * @param hostDNSName DNS name of the remote system
	 * @param port of the RAE on the remote system
	 * @param isAsynchronous true for asynchronous messages to athena
	 * false for synchronous messages to athena (RIR)
	 */
	public ConnectionKey(String hostDNSName, int port, boolean isAsynchronous) throws SABREException
	{
		// Trimming and upper-casing make " host1" and "HOST1" the same key, so they share one
		// cache entry and one pool. A null name throws NullPointerException here.
		m_hostDNSName = hostDNSName.trim().toUpperCase();
        m_port = port;
		m_isAsynchronous = isAsynchronous;
	}
	
	/**
	 * Performs an equality check for this object versus an reference object
	 * passed in
	 * @param obj a reference object to check for equality
	 * @return true if and only if the reference object is a
	 *  ConnectionKey and all attributes of that object are
	 *  equal to the attributes of the underlying object
	 */
	public boolean equals(Object obj)
	{
		boolean rval = false;
		if (obj instanceof ConnectionKey)
		{
			ConnectionKey key = (ConnectionKey)obj;
			// A synchronous key and an asynchronous key for the same host and port are never
			// equal, so each gets its own pool.
			rval = (m_hostDNSName.equals(key.m_hostDNSName) &&
                m_port == key.m_port &&
				m_isAsynchronous == key.m_isAsynchronous);
		}
		return rval;
	}
	
	/**
	 * Gets the resolved host address of the remote system
	 * @return the InetAddress of the remote system
	 */
	public InetAddress getHostAddress() throws IOException
	{
		// Resolves the stored name on every call. A name that cannot be resolved throws
		// UnknownHostException, which is an IOException.
		return InetAddress.getByName(m_hostDNSName);
	}
	
	/**
	 * Gets the host DNS name of the remote system
	 * @return the host DNS name of the remote system
	 */
	public String getHostDNSName()
	{
		return m_hostDNSName;
	}
	
	/**
     * Gets the port of the RAE on the remote system
     * @return the port of the RAE on the remote system
	 */
    public int getPort()
	{
        return m_port;
	}
	
	/**
	 * Gets the hash code for this object
	 * @return the hash code for this object
	 */
	public int hashCode()
	{
        // Must agree with equals and with ConnectionKeyManager.computeHashCode. XOR with -1 flips
        // every bit for asynchronous keys; for example, name hash 0 with port 5000 gives 5000, or
        // -5001 when asynchronous.
        return m_hostDNSName.hashCode() ^ m_port ^ (m_isAsynchronous ? -1 : 0);
	}
	
	/**
	 * Gets whether connections based on this key are to be asynchronous
	 * or synchronous
	 * @return true if connections made using this key are to be asynchronous
	 * or false if they are to be synchronous
	 */
	public boolean isAsynchronous()
	{
		return m_isAsynchronous;
	}
	
	/**
	 * Returns the String representation of the ConnectionKey object
	 * @return The String representation of the ConnectionKey object
	 */
	public String toString()
	{
		return new StringBuffer().append("ConnectionKey[m_hostDNSName=")
			.append(m_hostDNSName)
			.append(",m_port=")
            .append(m_port)
			.append(",m_isAsynchronous=")
            .append(m_isAsynchronous)
			.append("]").toString();
	}
}
