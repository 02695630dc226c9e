package com.zendanix.scvpn.rmi;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.zendanix.scvpn.ISCVPNToken;

/**
 * Stand-in for the SCVPN RMI authentication server, for tests; not the real token server.
 * It lives with the tests because it implements the project's IRMIAuthenticator (the stubs
 * module depends on nothing of the project).
 *
 * Each getToken(appName) issues an RMIToken with a fresh user and random password and records
 * the pair; {@link #issued} tells the gateway stand-in whether credentials are ones it issued.
 */
public class RMIAuthenticationServer implements IRMIAuthenticator {

	private final Map<String, byte[]> issued = new HashMap<String, byte[]>();
	private final SecureRandom random = new SecureRandom();
	private int counter = 0;
	private boolean wrongPasswordOnce = false;

	@Override
	public synchronized ISCVPNToken getToken(String appName) {
		String user = "scvpn-" + appName + "-" + (++counter);
		byte[] password = new byte[8];
		random.nextBytes(password);
		issued.put(user, password.clone());
		if (wrongPasswordOnce) {
			// The token carries a password other than the one recorded.
			wrongPasswordOnce = false;
			password[0] ^= 0x55;
		}
		return new RMIToken(appName, user, password, null);
	}

	/** True if the user and password are a pair this server issued. */
	public synchronized boolean issued(String user, byte[] password) {
		return issued.containsKey(user) && Arrays.equals(issued.get(user), password);
	}

	/** The next token handed out carries a wrong password. */
	public synchronized void handOutWrongPasswordOnce() {
		wrongPasswordOnce = true;
	}
}
