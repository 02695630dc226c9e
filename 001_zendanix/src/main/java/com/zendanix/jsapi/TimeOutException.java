package com.zendanix.jsapi;

/**
 * A <code>TimeOutException</code> is thrown if a DataTimeOut occurs for
 * TPF packets.
 */
public class TimeOutException extends SABREException {

		/**
		 * Constructor for <code>TimeOutException</code>.
		 */
	public TimeOutException() {
	}

		/**
		 * Constructor for <code>TimeOutException</code>, with the detailed
		 * exception message.
		 * @param msg 	the detailed exception message
		 */
	public TimeOutException(String msg) {
		super(msg);
	}

	/**
	 * Constructor for <code>TimeOutException</code>, with the detailed
	 * message and the root cause.
	 *
	 * @param msg 	the detailed message.
	 * @param thr 	the root cause.
	 */
	public TimeOutException(String msg, Throwable thr) {
		// Passing the cause up makes getMessage() append it and getRootCause() return it. The
		// no-argument constructor leaves the message null.
		super(msg, thr);
	}

}
