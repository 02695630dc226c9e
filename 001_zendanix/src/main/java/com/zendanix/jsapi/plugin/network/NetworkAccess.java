package com.zendanix.jsapi.plugin.network;

/**
 * Interface the package that provides network specific functionality. Currently the only API provided is
 * one that allows fetching of the local hardware address.
 */
public interface NetworkAccess
{
  /**
   * Returns the local hardware address as a string.
   */
  public String getHardwareAddress();
}
