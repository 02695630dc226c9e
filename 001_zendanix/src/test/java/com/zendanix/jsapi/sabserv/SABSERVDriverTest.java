/*
 * Runs one session end to end through the SABSERV driver, with jsapi.sabserv settings pointing at
 * an HSSPHost on this machine. It opens the session with SABREManager and checks that a send is
 * refused without the lock, that a locked send gets the host's reply, and that a receive times
 * out, unlocks and closes. Last, a second session is opened from SABSERVSessionFactory.
 */
package com.zendanix.jsapi.sabserv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zendanix.jsapi.Message;
import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.SABREManager;
import com.zendanix.jsapi.Session;
import com.zendanix.stubs.hssp.HSSPHost;

import java.nio.file.Files;

import org.junit.Test;

/**
 * The SABSERV driver against an in-process JSabServ over the HSSP host stand-in.
 */
public class SABSERVDriverTest {

	@Test(timeout = 60000)
	public void connectLockSendReceiveUnlockClose() throws Exception {
		// Anything the code writes under the home directory lands in a fresh temporary directory.
		System.setProperty("user.home", Files.createTempDirectory("sabserv").toString());
		System.setProperty("jsapi.hssp.ldap.useserver", "false");
		System.setProperty("jsapi.hssp.key", "0123456789");
		HSSPHost host = new HSSPHost();
		int hostPort = host.start(0);
		int port = RpcClient.freePort();
		System.setProperty("jsapi.sabserv.url", "sabre:hssp:uii_client://localhost:" + hostPort + "/lniata=C1D2E3");
		System.setProperty("jsapi.sabserv.port", String.valueOf(port));
		try {
			// The factory at the end reuses this URL, so both sessions get the same LineIaTa.
			String url = "sabre:sabserv://localhost:" + port + "/session=D1;application=APP;key=0123456789;cmdtimeout=10";
			Session session = SABREManager.getSession(url);
			assertEquals("C1D2E3", session.getLineIaTa().toString());
			try {
				session.send(new Message("*S*"));
				fail("a send without a lock is refused");
			} catch (SABREException expected) {
			}
			assertTrue(session.lock());
			session.send(new Message("*S*"));
			assertTrue(session.receive().getText().contains("SIGN IN"));
			// Nothing more comes: a finite receive gives up after its timeout.
			long start = System.currentTimeMillis();
			try {
				// With nothing to read, the call throws SABREException instead of returning. The
				// 5000 ms bound shows that it gives up near its own 500 ms limit.
				session.receive(500);
				fail("a receive with nothing to read returned");
			} catch (SABREException expected) {
				assertTrue(System.currentTimeMillis() - start < 5000);
			}
			session.unlock();
			session.close();
			assertTrue(session.isClosed());

			Session fromFactory = new SABSERVSessionFactory(url, null).getSession();
			assertEquals("C1D2E3", fromFactory.getLineIaTa().toString());
			fromFactory.close();
		} finally {
			host.stop();
			System.clearProperty("jsapi.sabserv.url");
			System.clearProperty("jsapi.sabserv.port");
		}
	}
}
