package com.zendanix.scvpn.rmi;

import java.util.ArrayList;
import java.util.List;

import com.zendanix.scvpn.ISCVPNToken;

/**
 * Stand-in for the SCVPN RMI status server, for tests; not the real one. It records the user of
 * each token-use update it receives.
 */
public class RMIStatusServer implements IRMIStatus {

	private final List<String> updates = new ArrayList<String>();

	@Override
	public void updateTokenUseStatus(ISCVPNToken token) {
		try {
			String user = token.getSCVPNUser();
			synchronized (updates) {
				updates.add(user);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Users of the tokens reported so far, in order. */
	public List<String> getUpdates() {
		synchronized (updates) {
			return new ArrayList<String>(updates);
		}
	}
}
