package com.zendanix.jsapi;

/**
 * SessionFinalizer is the interface implemented by solutions that finalize their use of Sessions (channels).
 * 
 */
public interface SessionFinalizer {

    /**
     * Method finalizeSession.
     * @param sess
     *            the session to finalize
     */
    public void finalizeSession(Session sess) throws SABREException;

}
