package com.zendanix.jsapi.hssp.registry;

/**
 * Defines an interface which reference objects obtained from remote JVMs must support.
 */
public interface IJVMReference extends java.rmi.Remote
{
    /**
     * Determines whether the JVM represented by this remote reference is alive.
     * @return      true iff the underlying JVM is alive.
     */
    public boolean isAlive() throws java.rmi.RemoteException;
}
