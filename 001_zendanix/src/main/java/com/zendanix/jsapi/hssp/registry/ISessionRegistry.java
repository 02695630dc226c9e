package com.zendanix.jsapi.hssp.registry;

import java.net.InetAddress;
import java.util.Properties;

/**
 * This interface publishes the semantics implemented by a session registry.
 */
public interface ISessionRegistry
{
    /**
     * Places the provided parameters in the registry.
     * @param jvm                   The origin JVM. Can be null.
     * @param clientIP              The remote client's IP address. Can be null.
     * @param super_clientPort      The remote client's string port.
     * @param URL                   The URL to be associated with this string port.
     */
    public void putSessionURL(JVM jvm, InetAddress clientIP, int super_clientPort, String URL)
        throws java.rmi.RemoteException;
    /**
     * Removes values from the registry that correspond to the provided parameters.
     * @param clientIP      The remote client's IP address. Can be null.
     * @param key           The string port and/or other param values which are used to find the URL.
     * @return              The URL associated with the provided parameters, or null.
     */
    public String removeSessionURL(InetAddress clientIP, Properties key)
        throws java.rmi.RemoteException;
    /**
     * Removes values from the registry that correspond to the provided parameters.
     * @param clientIP      The remote client's IP address. Can be null.
     * @param clientPort    The remote client's string port.
     * @return              The URL associated with the provided parameters, or null.
     */
    public String removeSessionURL(InetAddress clientIP, int clientPort)
        throws java.rmi.RemoteException;
    /**
     * Returns the value corresponding to the provided parameters.
     * @param clientIP      The remote client's IP address. Can be null.
     * @param key           The string port and/or other param values which are used to find the URL.
     * @return              The URL associated with the provided parameters, or null.
     */
    public String takeSessionURL(InetAddress clientIP, Properties key)
        throws java.rmi.RemoteException;
    /**
     * Returns the value corresponding to the provided parameters.
     * @param clientIP      The remote client's IP address. Can be null.
     * @param clientPort    The remote client's string port.
     * @return              The URL associated with the provided parameters, or null.
     */
    public String takeSessionURL(InetAddress clientIP, int clientPort)
        throws java.rmi.RemoteException;
    /**
     * Clears the registry.
     */
    public void clear()
        throws java.rmi.RemoteException;

}
