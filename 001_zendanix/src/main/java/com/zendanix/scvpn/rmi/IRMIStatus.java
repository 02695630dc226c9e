/*
 * Remote interface for reporting a token's use to a status server, plus connected and disconnected
 * connection states.
 */
package com.zendanix.scvpn.rmi;

import com.zendanix.scvpn.ISCVPNToken;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote status manager for SCVPN
 *
 */
public interface IRMIStatus
    extends Remote
{
    public enum VPNConnectionState {
        CONNECTED, DISCONNECTED
    }
    public void updateTokenUseStatus( ISCVPNToken token )
        throws RemoteException;
}
