package com.zendanix.jsapi.plugin.jping;

/**
 * JPing plug-in timing the round trip with System.currentTimeMillis().
 */
public class JPingInMilliseconds implements JPing
{
  private long startTime;
  private long stopTime;

  public void start()
  {
    startTime = System.currentTimeMillis();
  }

  public void stop()
  {
    stopTime = System.currentTimeMillis();
  }

  /**
   * Returns the round-trip message as text, e.g. "JPING=12 ms".
   */
  public String getRoundTripMessage()
  {
    return "JPING=" + (stopTime - startTime) + " ms";
  }
}
