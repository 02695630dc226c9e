package com.zendanix.jsapi.hssp.registry;

/**
 * This interface publishes the semantics implemented by a remote session registry.
 * The only difference between this interface and ISessionRegistry is it extends java.rmi.Remote.
 */
public interface IRemoteSessionRegistry
    extends ISessionRegistry, java.rmi.Remote
{
    // no additional methods beyond those specified by ISessionRegistry.
}
