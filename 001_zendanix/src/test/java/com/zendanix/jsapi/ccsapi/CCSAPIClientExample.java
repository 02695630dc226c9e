package com.zendanix.jsapi.ccsapi;

import com.zendanix.jsapi.plugin.directbytebuffer.ConcreteDirectByteBuffer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Example of the part the native CSAPI client plays: it is the host of CCSAPIAdapter and calls its
 * static methods through JNI. This class makes the same calls from Java, in the same order, and
 * nothing more. Routes come from ccsapi.properties (system property
 * CCSAPIAdapter.ccsapiProperties.path, read when CCSAPIAdapter is first used); the built-in route
 * CCSAPIADAPTERJCSAPITEST needs no host.
 * <p>
 * Usage: <code>java ... com.zendanix.jsapi.ccsapi.CCSAPIClientExample ROUTE COMMAND [hex|direct] [URL_OVERRIDE]</code>
 */
public class CCSAPIClientExample
{
  /** Capacity of each direct buffer. */
  private static final int CAPACITY = 4096;

  /**
   * Connects on the route (with the URL override, lines of name=value, or null), sends the command
   * (ASCII text), receives one reply, reads the session facts and disconnects. With direct, the
   * data goes through direct buffers instead of hex.
   *
   * @return each call's name with its return code and out-parameter, in call order
   */
  public static Map<String, String> converse(String route, String urlOverride, String command, boolean direct)
  {
    Map<String, String> calls = new LinkedHashMap<String, String>();
    StringBuffer handle = new StringBuffer();
    StringBuffer out = new StringBuffer();
    int rc = CCSAPIAdapter.connectToHostGetSid(handle, route, out, urlOverride);
    calls.put("connectToHostGetSid", rc + " " + out);
    if (CCSAPIAdapter.NOERR != rc)
      return calls;
    String h = handle.toString();

    ConcreteDirectByteBuffer receiveBuffer = new ConcreteDirectByteBuffer();
    if (direct) {
      ConcreteDirectByteBuffer sendBuffer = new ConcreteDirectByteBuffer();
      Object send = newDirectBuffer(sendBuffer);
      sendBuffer.put(command.getBytes());
      rc = CCSAPIAdapter.setDirectBuffers(h, newDirectBuffer(receiveBuffer), send);
      calls.put("setDirectBuffers", rc + "");
      rc = CCSAPIAdapter.sendData(h, "", null);
    } else {
      rc = CCSAPIAdapter.sendData(h, "", toHex(command.getBytes()));
    }
    calls.put("sendData", rc + "");

    out.setLength(0);
    rc = CCSAPIAdapter.receiveData(h, out);
    calls.put("receiveData", rc + " " + (direct ? new String(receiveBuffer.get()) : fromHex(out.toString())));
    out.setLength(0);
    rc = CCSAPIAdapter.receiveDataWithTimeOut(h, out, "1");
    calls.put("receiveDataWithTimeOut", rc + " " + (direct ? "" : fromHex(out.toString())));

    rc = CCSAPIAdapter.getSid(h, out);
    calls.put("getSid", rc + " " + out);
    rc = CCSAPIAdapter.getSessionData(h, out);
    calls.put("getSessionData", rc + " " + out);
    rc = CCSAPIAdapter.getTotalMessageLength(h, "BYTES_SENT", out);
    calls.put("BYTES_SENT", rc + " " + out);
    rc = CCSAPIAdapter.getTotalMessageLength(h, "BYTES_RECEIVED", out);
    calls.put("BYTES_RECEIVED", rc + " " + out);
    rc = CCSAPIAdapter.activeConnections(out);
    calls.put("activeConnections", rc + " " + out);
    rc = CCSAPIAdapter.disconnectFromHost(h);
    calls.put("disconnectFromHost", rc + "");
    return calls;
  }

  /**
   * A direct buffer with the header the adapter reads: version 1, message length 0, capacity.
   */
  private static Object newDirectBuffer(ConcreteDirectByteBuffer buffer)
  {
    java.nio.ByteBuffer bb = (java.nio.ByteBuffer) buffer.set(buffer.allocateDirect(CAPACITY));
    bb.putShort(0, (short) 1).putInt(2, 0).putInt(6, CAPACITY);
    return bb;
  }

  private static String toHex(byte[] bytes)
  {
    StringBuilder sb = new StringBuilder();
    for (byte b : bytes)
      sb.append(String.format("%02x", b & 0xff));
    return sb.toString();
  }

  private static String fromHex(String hex)
  {
    byte[] bytes = new byte[hex.length() / 2];
    for (int i = 0; i < bytes.length; i++)
      bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    return new String(bytes);
  }

  public static void main(String[] args)
  {
    if (args.length < 2) {
      System.out.println("Usage: CCSAPIClientExample ROUTE COMMAND [hex|direct] [URL_OVERRIDE]");
      return;
    }
    boolean direct = args.length > 2 && "direct".equals(args[2]);
    for (Map.Entry<String, String> call : converse(args[0], args.length > 3 ? args[3] : null, args[1], direct).entrySet())
      System.out.println(call.getKey() + " -> " + call.getValue());
  }
}
