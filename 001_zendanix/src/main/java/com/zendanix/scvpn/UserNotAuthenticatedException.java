package com.zendanix.scvpn;

/**
 * Thrown when the gateway refuses the credentials (proxy authentication failure).
 */
public class UserNotAuthenticatedException extends SCVPNSocketException {

	private static final long serialVersionUID = 4529176536011853741L;

	public UserNotAuthenticatedException(final String msg) {
		super(msg);
	}
}
