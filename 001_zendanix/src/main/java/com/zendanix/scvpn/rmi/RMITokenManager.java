/*
 * Obtains tokens and reports token use by calling two remote servers found in an RMI registry on
 * the local host. configure must run first to supply the registry port and the two binding names.
 * The first getToken or updateTokenUseStatus call then runs lookup, which caches both remote stubs
 * in fields for later calls.
 */
package com.zendanix.scvpn.rmi;

import com.zendanix.scvpn.ISCVPNToken;
import com.zendanix.scvpn.ISCVPNTokenManager;
import com.zendanix.scvpn.ISCVPNTokenManagerConfig;

import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Properties;

/**
 * Implement SCVPN RMI Token acquisition and status update
 *
 */
public class RMITokenManager
    implements ISCVPNTokenManager
{
    private int port;
    private String authServerName;
    private String statusServerName;
    private IRMIAuthenticator authServer;
    private IRMIStatus statusServer;

    @Override
    public void configure(ISCVPNTokenManagerConfig config)
        throws Exception
    {
        Properties props = config.getConfig();
        // The port key is required: if it is missing, get returns null and toString throws, and
        // non-numeric text throws NumberFormatException.
        this.port = new Integer( props.get( "port" ).toString() );
        this.authServerName = props.getProperty( "authServerName" );
        this.statusServerName = props.getProperty( "statusServerName" );
    }

    @Override
    public ISCVPNToken getToken(String appName)
        throws Exception
    {
        if( null == this.authServer ) {
            lookup();
        }
        return authServer.getToken( appName );
    }

    public void updateTokenUseStatus( ISCVPNToken token )
        throws Exception
    {
        if( null == this.statusServer ) {
            lookup();
        }
        statusServer.updateTokenUseStatus( token );
    }

    private void lookup()
        throws Exception
    {
        // Both stubs are fetched in one lookup, so whichever method runs first also prepares the
        // other.
        Registry registry = LocateRegistry.getRegistry( "127.0.0.1", this.port );
        this.authServer = (IRMIAuthenticator) registry.lookup( this.authServerName );
        this.statusServer = (IRMIStatus) registry.lookup( this.statusServerName );
    }
}
