/*
 * Token contract for use over RMI: each ISCVPNToken getter is redeclared so that it may throw
 * RemoteException, as remote interface methods must declare.
 */
package com.zendanix.scvpn.rmi;

import com.zendanix.scvpn.ISCVPNToken;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;

public interface IRMIToken
    extends ISCVPNToken, Remote, Serializable
{
    @Override
    Proxy[] getProxies()
        throws RemoteException;

    @Override
    String getSCVPNUser()
        throws RemoteException;

    @Override
    byte[] getSCVPNPassword()
        throws RemoteException;

    @Override
    String getAppName()
        throws RemoteException;

}
