package com.zendanix.jsapi.plugin.jping;

/**
 * JPing plug-in timing the round trip with System.nanoTime().
 */
public class JPingInNanoseconds implements JPing
{
  private long startTime;
  private long stopTime;

  public void start()
  {
    startTime = System.nanoTime();
  }

  public void stop()
  {
    stopTime = System.nanoTime();
  }

  /**
   * Returns the round-trip message as text, e.g. "JPING=1234567 ns".
   */
  public String getRoundTripMessage()
  {
    return "JPING=" + (stopTime - startTime) + " ns";
  }
}
