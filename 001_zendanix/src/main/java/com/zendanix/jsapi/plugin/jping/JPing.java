/*
 * Contract for a ping that can be started and stopped and that reports a round-trip message.
 */
package com.zendanix.jsapi.plugin.jping;

public interface JPing
{
  void  start();
  void  stop();
  String getRoundTripMessage();
}
