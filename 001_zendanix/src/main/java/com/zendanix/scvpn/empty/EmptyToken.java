/*
 * Supplies a token without credentials: an empty user and app name and a zero-length password.
 */
package com.zendanix.scvpn.empty;

import com.zendanix.scvpn.ISCVPNToken;

public class EmptyToken implements ISCVPNToken {

	@Override
	public Proxy[] getProxies() throws Exception {
		// Returns null rather than an empty array, so callers must null-check it.
		return null;
	}

	@Override
	public String getSCVPNUser() throws Exception {
		return "";
	}

	@Override
	public byte[] getSCVPNPassword() throws Exception {
		return new byte[0];
	}

	@Override
	public String getAppName() throws Exception {
		return "";
	}

}
