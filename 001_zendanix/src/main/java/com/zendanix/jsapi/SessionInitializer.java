package com.zendanix.jsapi;

/**
 * Allows the user to initialize a SABRE host once a connection has been established.
 * Once use for example is to issue the SIGNature to TPF automatically when the connection
 * is established for the first time.
 * <BR>
 * This can be used to grab shared resources, if a host creates one (e.g. GDS).
 * 
 */
public interface SessionInitializer {

    /**
     * Implementing this method will allow developers to autoinitialize their connection upon creation.
     * This is useful in the case for servers (e.g. TPF) that require initialization upon creation, or 
     * certain sequences of commands depending on the current state. This permits consistency among all 
     * connections created from this connection pool.
     * This method should be separate from a SABRE driver instance. It is used only when a user 
     * establishes a new connection and shouldn't be required on a per driver basis.
     *
     * @param session The session to establish a connection with.
     * @exception SABREException Thrown if the connection cannot be established.
     */
    public void initializeSession(Session session) throws SABREException;

    /**
     * Tells a user whether or not a session needs initialization.
     * This method should be used to determine whether or not each session needs to be 
     * initialized each time it is handed out to a client. This does not mean that the 
     * <code>initializeSession()</code> has been executed. This function may be called
     * more than once by the connection pool, but the initializeSession() may not. See 
     * <code>initializeSession( com.zendanix.jsapi.Session )</code> for additional information.
     * This method should return true if the session does require initialization and false
     * otherwise. 
     *
     * return boolean true if the session needs initialization. false otherwise.
     */
    public boolean sessionNeedsInitialization(Session session) throws SABREException;

}
