/*
 * Adapts the ISCVPNLogger interface to the static Log methods. Each of the twelve methods forwards
 * its arguments unchanged to the Log method of the same name, so SCVPN's level checks and messages
 * follow however Log is configured.
 */
package com.zendanix.jsapi.scvpn;

import com.zendanix.jsapi.Log;
import com.zendanix.scvpn.ISCVPNLogger;

/**
 * Routes SCVPN logging to the JCSAPI Log.
 */
public class JCSAPILogger
    implements ISCVPNLogger
{
    /**
     * Only the info and debug levels have such checks here. Callers can test them before building
     * a costly message.
     */
    public boolean isInfoEnabled()
    {
        return Log.isInfoEnabled();
    }

    public boolean isDebugEnabled()
    {
        return Log.isDebugEnabled();
    }

    public void info( String message )
    {
        Log.info( message );
    }

    public void info( String message, Throwable t )
    {
        Log.info( message, t );
    }

    public void debug( String message )
    {
        Log.debug( message );
    }

    public void debug( String message, Throwable t )
    {
        Log.debug( message, t );
    }

    public void warn( String message )
    {
        Log.warn( message );
    }

    public void warn( String message, Throwable t )
    {
        Log.warn( message, t );
    }

    public void error( String message )
    {
        Log.error( message );
    }

    public void error( String message, Throwable t )
    {
        Log.error( message, t );
    }

    public void fatal( String message )
    {
        Log.fatal( message );
    }

    public void fatal( String message, Throwable t )
    {
        Log.fatal( message, t );
    }
}
