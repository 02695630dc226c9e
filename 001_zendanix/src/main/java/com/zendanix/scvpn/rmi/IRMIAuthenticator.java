/*
 * Remote interface through which a caller obtains an SCVPN token for a named application.
 */
package com.zendanix.scvpn.rmi;

import com.zendanix.scvpn.ISCVPNToken;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote authenticator for SCVPN
 *
 */
public interface IRMIAuthenticator
    extends Remote
{
    public ISCVPNToken getToken( String appName )
        throws RemoteException;


}
