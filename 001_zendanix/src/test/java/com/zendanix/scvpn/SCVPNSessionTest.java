/*
 * Opens real HSSP sessions through SCVPN. Each test starts an HSSPHost and an SCVPNGateway, and
 * sometimes RMITokenServers, then passes settings through SABREManager.refreshConfig. It opens a
 * session whose "*S*" must get a reply containing SIGN. The gateway's tunnel count shows whether
 * the session went through the gateway. tearDown closes the session, factory, gateway, token
 * servers and host in that order and then refreshes SABREManager's config, so settings from one
 * test do not reach the next.
 */
package com.zendanix.scvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Properties;

import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.zendanix.jsapi.Message;
import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.SABREManager;
import com.zendanix.jsapi.Session;
import com.zendanix.jsapi.scvpn.JCSAPILogger;
import com.zendanix.scvpn.rmi.RMITokenServers;
import com.zendanix.stubs.hssp.HSSPHost;
import com.zendanix.stubs.scvpn.SCVPNGateway;

/**
 * HSSP sessions with jsapi.scvpn=true through the gateway stand-in to the HSSP host stand-in.
 */
public class SCVPNSessionTest {

	private HSSPHost host;
	private int hostPort;
	private SCVPNGateway gateway;
	/**
	 * Set only by the tests that need tokens; settings adds the RMI keys only when it is not null.
	 */
	private RMITokenServers rmi;
	private Session session;

	@Before
	public void setUp() throws Exception {
		// Anything written under the home directory goes to a fresh temporary directory for each
		// test.
		System.setProperty("user.home", Files.createTempDirectory("scvpn").toString());
		SCVPNTestSupport.resetFactory();
		host = new HSSPHost();
		hostPort = host.start(0);
	}

	@After
	public void tearDown() throws Exception {
		if (null != session)
			session.close();
		SCVPNTestSupport.resetFactory();
		if (null != gateway)
			gateway.close();
		if (null != rmi)
			rmi.close();
		host.stop();
		SABREManager.refreshConfig(null);
	}

	/** Settings for a gateway on this machine; the token manager is the default unless given. */
	private Properties settings(int type, boolean ssl, boolean force, String tokenManager) {
		Properties p = new Properties();
		p.setProperty("jsapi.scvpn", "true");
		// With force false the session first tries the host directly, as
		// directConnectFirstWhenNotForced shows with a tunnel count of 0.
		p.setProperty("jsapi.scvpn.force", String.valueOf(force));
		p.setProperty("jsapi.scvpn.gateway.type", String.valueOf(type));
		p.setProperty("jsapi.scvpn.gateway.hostname", "127.0.0.1");
		p.setProperty("jsapi.scvpn.gateway.port", String.valueOf(gateway.getPort()));
		p.setProperty("jsapi.scvpn.ssl", String.valueOf(ssl));
		p.setProperty("jsapi.scvpn.failureretries", "1");
		if (null != tokenManager)
			p.setProperty("jsapi.scvpn.tokenmanager", tokenManager);
		if (null != rmi) {
			p.setProperty("jsapi.scvpn.rmi.port", String.valueOf(rmi.port));
			p.setProperty("jsapi.scvpn.rmi.authservername", "SCVPNAuth");
			p.setProperty("jsapi.scvpn.rmi.statusservername", "SCVPNStatus");
			p.setProperty("jsapi.scvpn.statusupdatefrequency", "1");
		}
		return p;
	}

	/** Opens an HSSP session and has the host answer one message. */
	private void converse(Properties settings) throws Exception {
		// The settings must be in place before getSession, which is where the session takes its
		// route.
		SABREManager.refreshConfig(settings);
		session = SABREManager.getSession("sabre:hssp:uii_client://localhost:" + hostPort
				+ "/lniata=ABCDEF;key=0123456789;ldap.useserver=false");
		Message m = new Message();
		m.append("*S*");
		session.send(m);
		// The 5000 ms limit keeps a missing reply from blocking the test.
		Message reply = session.receive(5000);
		assertNotNull("no reply from the host", reply);
		assertTrue(reply.getText(), reply.getText().contains("SIGN"));
	}

	@Test
	public void emptyTokenThroughGatewayBothTypesPlainAndTls() throws Exception {
		// Each TLS run installs clientTls as the JVM default, and the finally restores this saved
		// context so later runs and tests do not inherit it.
		SSLContext previous = SSLContext.getDefault();
		for (int type : new int[] { GatewayNegotiator.GATEWAY_TYPE_HTTP, GatewayNegotiator.GATEWAY_TYPE_SOCKS }) {
			for (boolean ssl : new boolean[] { false, true }) {
				// Each of the four runs starts from a reset factory with a new gateway.
				SCVPNTestSupport.resetFactory();
				gateway = new SCVPNGateway(0, ssl ? SCVPNTestSupport.serverTls() : null, null);
				SSLContext.setDefault(ssl ? SCVPNTestSupport.clientTls() : previous);
				try {
					converse(settings(type, ssl, true, "com.zendanix.scvpn.empty.EmptyTokenManager"));
				} finally {
					SSLContext.setDefault(previous);
				}
				// Exactly one tunnel per run, for each combination of HTTP or SOCKS with plain or
				// TLS.
				assertEquals("type " + type + " ssl " + ssl, 1, gateway.getTunnelCount());
				session.close();
				session = null;
				gateway.close();
			}
		}
	}

	@Test
	public void rmiTokenCheckedByGatewayAndReported() throws Exception {
		rmi = new RMITokenServers("SCVPNAuth", "SCVPNStatus");
		// The gateway checks credentials with the auth server's issued method.
		gateway = new SCVPNGateway(0, null, rmi.auth::issued);
		converse(settings(GatewayNegotiator.GATEWAY_TYPE_HTTP, false, true, null));
		assertEquals(1, gateway.getTunnelCount());
		String user = gateway.getLastUser();
		// The user name the gateway saw starts with "scvpn-".
		assertTrue(user, user.startsWith("scvpn-"));
		long end = System.currentTimeMillis() + 5000;
		// Polls every 100 ms for up to 5 seconds, since the status update can arrive after the
		// session is open.
		while (!rmi.status.getUpdates().contains(user) && System.currentTimeMillis() < end)
			Thread.sleep(100);
		assertTrue(rmi.status.getUpdates().toString(), rmi.status.getUpdates().contains(user));

		// A token with a wrong password: the gateway answers 407.
		session.close();
		session = null;
		// Resets the factory so the second session negotiates a new tunnel and gets a new token.
		SCVPNTestSupport.resetFactory();
		rmi.auth.handOutWrongPasswordOnce();
		try {
			converse(settings(GatewayNegotiator.GATEWAY_TYPE_HTTP, false, true, null));
			fail("session opened with a wrong password");
		} catch (SABREException e) {
			// HSSPSession reports the socket's IOException in its message only, not as the cause.
			assertTrue(e.getMessage(), e.getMessage().contains(UserNotAuthenticatedException.class.getName()));
		}
		// Still one: the negotiation refused with 407 adds no tunnel.
		assertEquals(1, gateway.getTunnelCount());
	}

	@Test
	public void directConnectFirstWhenNotForced() throws Exception {
		rmi = new RMITokenServers("SCVPNAuth", "SCVPNStatus");
		gateway = new SCVPNGateway(0, null, rmi.auth::issued);
		converse(settings(GatewayNegotiator.GATEWAY_TYPE_HTTP, false, false, null));
		// Not forced, and the host was reachable directly, so no tunnel was opened.
		assertEquals(0, gateway.getTunnelCount());
		// jsapi's settings and log reached the factory.
		assertTrue(SCVPNSocketFactory.Logger instanceof JCSAPILogger);
		assertEquals("127.0.0.1", SCVPNSocketFactory.GATEWAY_HOSTNAME);
		assertEquals(gateway.getPort(), SCVPNSocketFactory.GATEWAY_PORT);
		assertFalse(SCVPNSocketFactory.SCVPN_FORCED);
		// The direct result is cached under the host and port.
		SCVPNSocketFactory.TCPIPConnectivity cached =
				SCVPNSocketFactory.getInstance().removeFromCache(InetAddress.getByName("localhost"), hostPort);
		assertNotNull("no cached connectivity result", cached);
		// The cached entry records that the direct connection was enough.
		assertFalse(cached.isSCVPNReallyNeeded);
	}
}
