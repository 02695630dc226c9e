package com.zendanix.jsapi.util;

/**
 * Provides a some flag methods (waitOnFlag(), <code>[get|set]Flag()</code>) to remove the 
 * low-level synchronization from a programmer.
 *
 */
public class Flag {
	private volatile boolean flag;

	private boolean originalFlag;					// Since flag can be changed between execution of waitOnFlag
																// and return, need to reset after each call to
																// waitOnFlag. Otherwise, if waitOnFlag() is called
																// with ! originalFlag, a race condition can exist where
                                // the return value is never the desired value and the thread blocks.                                
	
	private boolean autoReset = false;
	
	public Flag() {
		this(false);
	}

	public Flag(boolean value) {
		flag = value;
		originalFlag = value;		
	}
	
	public Flag(boolean value, boolean autoReset) {
		this(value);
		this.autoReset = autoReset;
	}
	
	/**
	 * Gets the Flag's state.
	 * 
	 * @return The current state of the Flag.
	 */
	public synchronized boolean getFlag() {
    return flag;
  }

	/**
	 * Toggles the <code>flag</code>'s value to the parameter <code>value</code>.
	 * Calls <code>notifyAll()</code> to wake up any waitOnFlag() callers.
	 * 
	 * @param value The value the <code>flag</code> should be toggled to.
	 */
  public synchronized void setFlag(boolean value) {
    flag = value;
    // All waiters wake and each rechecks its own awaited value.
    notifyAll();
  }

  /**
   * Loops while the flag is not equal to the parameter <code>value</code>.
   * Times out when <code>timeout</code> is set to non-zero value.
   * 
   * Can be used as:
   * <pre>
   * {@code
   *    currentThread.waitOnFlag(true, 2000);    // 2-second timeout
   *    currentThread.waitOnFlag(true, 0);       // wait-forever
   * }
   * </pre>
   * 
   * @param value Value/state of flag we are waiting upon.
   * @param timeout Timeout parameter to specify a maximum wait (includes wait-forever).
   * 
   * @return The last value of the flag in the waitOnFlag() loop.
   */
  public synchronized boolean waitOnFlag(boolean value, long timeout) {
  	long timeRemaining = timeout;
  	long end = System.currentTimeMillis() + timeRemaining;
  	
    // Zero timeout waits forever because wait(0) never times out. Otherwise the loop ends once the
    // recomputed remaining time reaches zero or below, so wait() is never passed a negative value.
    // A negative timeout never enters the loop.
    while (flag != value && (timeRemaining > 0 || timeout == 0)) {
      try {
        wait(timeRemaining);
      } catch (InterruptedException ie) {
        // An interrupt ends the wait early, and the current flag value is returned even if it is
        // not the awaited one.
        Thread.currentThread().interrupt();
        break;
      } finally {
      	// Only time out when a non-zero value is passed
      	if (timeout != 0) {
      		timeRemaining = (end - System.currentTimeMillis());
      	}
      }
    }

    // The value is read before any reset, so an auto-reset Flag still reports the state that
    // released the wait.
    boolean retFlag = flag;
    if (autoReset == true) {
    	flag = originalFlag;	// Only reset after flag state has been retrieved.
    }
    return retFlag; 
  }

  /**
   * Provides a visually descriptive String representation of the Flag. 
   * 
   * @return A textual representation of the Flag and its value.
   */
  public String toString() {
  	return new StringBuffer()
  			.append("Flag[")
  			.append("flag=").append(flag).append("]")
  			.toString();
  }
}
