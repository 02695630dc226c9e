package com.zendanix.jsapi;

/**
 * Both getSession forms may return null instead of throwing, so callers must test the result. The
 * initializer set here is the one used for sessions allocated afterwards.
 */
public interface SessionFactory {
    
    /**
     * Allows the user to get a session from the SABRE connection pool.
     * @return Session A new session from the SABRE host. null if one could not be established.
     */
    public Session getSession() throws SABREException;

    /**
     * Allows the user to get a session from the SABRE connection pool.
     * @param timeout The maximum time to wait for a session.
     * @return Session A new session from the SABRE host. null if one could not be established.
     */
    public Session getSession(long timeout) throws SABREException;

    /**
     * Allows the user to fetch the current SessionInitializer
     * @return A SessionInitializer
     * @exception SABREException Thrown if a problem occurs while fetching the SessionInitializer.
     */
    public SessionInitializer getSessionInitializer() throws SABREException;

    /**
     * Allows the user to change the current SessionInitializer.
     * @param initializer The SessionInitializer to use when allocating sessions.
     */
    public void setSessionInitializer(SessionInitializer initializer) throws SABREException;
    
}
