/*
 * Checked exception for SCVPN factory failures; on the write path SCVPNSocket logs it, discards
 * the data and rethrows it wrapped in an IOException.
 */
package com.zendanix.scvpn;

public class SCVPNSocketException extends Exception {

	private static final long serialVersionUID = -1243322277818065004L;

	public SCVPNSocketException() {
		super();
	}
	
	public SCVPNSocketException(final String msg) {
		super(msg);
	}

	public SCVPNSocketException(final Throwable e) {
		super(e);
	}

	public SCVPNSocketException(final String msg, final Throwable e) {
		super(msg, e);
	}
	
	public SCVPNSocketException(final String message, final Throwable cause, final boolean enableSuppression, final boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
	
}
