package com.zendanix.jsapi.hssp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zendanix.jsapi.Message;
import com.zendanix.jsapi.SABREManager;
import com.zendanix.jsapi.Session;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Session revive through the file session registry: a session left open by one JVM is revived by
 * the next getSession for the same LNIATA in another JVM. The registry is read once per JVM, so
 * this JVM opens no session before the other one has ended.
 */
public class SessionReviveTest extends HSSPTestSupport {

	/** No RMI session registry listens here, so the driver falls back to ~/.jsapi. */
	static final String NO_RMI_REGISTRY;

	static {
		int free;
		try (ServerSocket socket = new ServerSocket(0)) {
			free = socket.getLocalPort();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		NO_RMI_REGISTRY = "rmi://localhost:" + free + "/HSSP_SESSION_REGISTRY";
		System.setProperty("jsapi.hssp.mtregistry.url", NO_RMI_REGISTRY);
		HSSPDriver.refreshConfig();
	}

	/** The JVM that signs in on a revivable session and ends without closing it. */
	public static class LeaveOpen {
		public static void main(String[] args) throws Exception {
			HSSPSession session = (HSSPSession) SABREManager.getSession(args[0]);
			session.connect();
			session.send(new Message("SI4321-AB\nSECRET"));
			session.receive(5000);
			System.out.println(session.getSessionID() + " " + session.receive(5000).getText().trim());
			Runtime.getRuntime().halt(0);
		}
	}

	@Test
	public void sessionLeftOpenByAnotherJVMIsRevived() throws Exception {
		String url = url("uii_client", "lniata=0A0D01;revivesession=true");
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process child = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
			"-Duser.home=" + home, "-Djsapi.hssp.key=0123456789", "-Djsapi.hssp.ldap.useserver=false",
			"-Djsapi.hssp.mtregistry.url=" + NO_RMI_REGISTRY, LeaveOpen.class.getName(), url).redirectErrorStream(true).start();
		String signedOn = null;
		try (BufferedReader out = new BufferedReader(new InputStreamReader(child.getInputStream()))) {
			for (String line; (line = out.readLine()) != null;)
				if (line.contains("SIGNED ON"))
					signedOn = line;
		}
		assertTrue(child.waitFor(20, TimeUnit.SECONDS));
		assertTrue("the other JVM signed in: " + signedOn, signedOn != null);
		assertTrue(new File(home, ".jsapi/hsspSessionRegistry.ser").isFile());

		HSSPSession revived = (HSSPSession) SABREManager.getSession(url);
		revived.connect();
		// the same host session (handle and lock id): still signed in
		assertEquals(signedOn.substring(0, signedOn.indexOf(' ')), String.valueOf(revived.getSessionID()));
		revived.send(new Message("*S*"));
		assertTrue(text(revived.receive(5000)).startsWith("0A0D01.4321AB SIGNED ON"));
		revived.close();
		assertTrue(host.getReceived().toString(), host.getReceived().contains("*S*"));
	}
}
