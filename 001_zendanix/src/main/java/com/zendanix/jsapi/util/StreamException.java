package com.zendanix.jsapi.util;

import com.zendanix.jsapi.SABREException;

/**
 * <code>StreamException</code> reports a failure while streaming an object
 * into or out of a byte buffer (a short, corrupt or malformed packet).
 */
public class StreamException extends SABREException {

	/**
	 * Constructor with a message describing the exception.
	 *
	 * @param msg the message
	 */
	public StreamException(String msg) {
		super(msg);
	}

	/**
	 * Constructor with a message and a Throwable as the root cause.
	 *
	 * @param msg   the message
	 * @param thr   the root cause
	 */
	public StreamException(String msg, Throwable thr) {
		super(msg, thr);
	}
}
