package com.zendanix.jsapi.plugin.network;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * NetworkAccess plug-in reading the hardware address from java.net.NetworkInterface.
 */
public class NetworkAccessImpl implements NetworkAccess
{
  /**
   * Returns the hardware address of the first interface that has one, as 12 upper-case hex
   * digits, or null when none has.
   */
  public String getHardwareAddress()
  {
    try
    {
      for (Enumeration e = NetworkInterface.getNetworkInterfaces(); e != null && e.hasMoreElements();)
      {
        byte[] mac = ((NetworkInterface) e.nextElement()).getHardwareAddress();
        if (mac != null && mac.length == 6)
        {
          StringBuffer hex = new StringBuffer();
          for (int i = 0; i < mac.length; i++)
            hex.append(Integer.toHexString((mac[i] & 0xff) | 0x100).substring(1).toUpperCase());
          return hex.toString();
        }
      }
    }
    catch (SocketException ignored)
    {
    }
    return null;
  }
}
