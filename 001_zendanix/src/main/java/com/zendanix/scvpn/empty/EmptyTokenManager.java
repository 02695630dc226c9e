/*
 * Issues credential-less tokens for any app name; configuration and use-status updates do nothing.
 */
package com.zendanix.scvpn.empty;

import com.zendanix.scvpn.ISCVPNToken;
import com.zendanix.scvpn.ISCVPNTokenManager;
import com.zendanix.scvpn.ISCVPNTokenManagerConfig;

public class EmptyTokenManager implements ISCVPNTokenManager {

	@Override
	public void configure(ISCVPNTokenManagerConfig config) throws Exception {
	}

	@Override
	public ISCVPNToken getToken(String appName) throws Exception {
		// Makes a new token on each call, and appName is not passed on, so its getAppName returns
		// empty.
		return new EmptyToken();
	}

	@Override
	public void updateTokenUseStatus(ISCVPNToken token) throws Exception {
	}

}
