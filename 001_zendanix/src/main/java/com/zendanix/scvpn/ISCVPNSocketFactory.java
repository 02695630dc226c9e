package com.zendanix.scvpn;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Properties;

/**
 * Interface definition for a factory capable of returning an authenticated TCP
 * socket for communication with a remote destination using a preconfigured SCVPN token.
 *
 */
public interface ISCVPNSocketFactory {

    /**
     * Allows configuration of the factory before it is used.  This method must be called before any other method on this
     * interface.
     *
     * @param config Configuration values for the factory
     * @param logger Logger to be used by the factory in case it needs to output information to logs
     * @param tokenMgr Instance of {@link ISCVPNTokenManager} which is to be used to perform the task of acquiring/returning
     *                 SCVPN tokens.
     */
    public abstract void configure(Properties config, ISCVPNLogger logger, ISCVPNTokenManager tokenMgr);

    /**
     * Creates a new socket connected to the destination using this factory's preconfigured SCVPN token.
     *
     * @param dstHost Name or IP address of the remote destination, i.e. server name
     * @param dstPort Port number at which the remote destination is listening
     * @return An open connection to the remote destination
     * @throws IOException if an error occurs during socket creation
     */
    public abstract Socket createSocket(String dstHost, int dstPort) throws IOException;

    /**
     * Creates a new socket connected to the destination using this factory's preconfigured SCVPN token.
     *
     * @param dstHost IP address of the remote destination
     * @param dstPort Port number at which the remote destination is listening
     * @return An open connection to the remote destination
     * @throws IOException if an error occurs during socket creation
     */
    public abstract Socket createSocket(InetAddress dstHost, int dstPort) throws IOException;

}
