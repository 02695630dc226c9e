package com.zendanix.jsapi.hssp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zendanix.jsapi.Message;
import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.SABREManager;
import com.zendanix.jsapi.Session;
import com.zendanix.scvpn.SCVPNTestSupport;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HSSP over TLS (jsapi.ssl=true) through a TLS relay in front of the host stand-in. The relay's
 * certificate (gateway.p12) names localhost and 127.0.0.1; this JVM trusts it (trust.p12).
 */
public class HsspTlsTest extends HSSPTestSupport {

	private static ServerSocket relay;

	@BeforeClass
	public static void startRelay() throws Exception {
		// before the first SSL use of this JVM, which makes the default SSL context
		File trustStore = new File(SCVPNTestSupport.class.getResource("trust.p12").toURI());
		System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		Properties props = new Properties();
		props.setProperty("jsapi.ssl", "true");
		SABREManager.refreshConfig(props);

		// on all addresses, so 127.0.0.2 reaches it too; each connection is piped to the stand-in
		relay = SCVPNTestSupport.serverTls().getServerSocketFactory().createServerSocket(0);
		Thread accept = new Thread(() -> {
			while (!relay.isClosed()) {
				try {
					Socket client = relay.accept();
					Socket plain = new Socket(InetAddress.getLoopbackAddress(), port);
					pipe(client, plain);
					pipe(plain, client);
				} catch (Exception e) {
					// closed
				}
			}
		}, "tls-relay");
		accept.setDaemon(true);
		accept.start();
	}

	private static void pipe(Socket from, Socket to) {
		Thread t = new Thread(() -> {
			try (Socket in = from; Socket out = to) {
				InputStream is = in.getInputStream();
				OutputStream os = out.getOutputStream();
				byte[] buf = new byte[4096];
				int n;
				while ((n = is.read(buf)) >= 0)
					os.write(buf, 0, n);
			} catch (Exception e) {
				// a refused handshake or a closed side ends both
			}
		}, "tls-relay-pipe");
		t.setDaemon(true);
		t.start();
	}

	@AfterClass
	public static void stopRelay() throws Exception {
		relay.close();
		SABREManager.refreshConfig();
	}

	/**
	 * A synchronous session, so the handshake is made by the send of the open (in an asynchronous
	 * one the service thread may fail it first, and the send then sees only the closed socket).
	 */
	private static String tlsUrl(String host, String lniata) {
		return "sabre:hssp:uii_client://" + host + ":" + relay.getLocalPort() + "/lniata=" + lniata + ";async=false";
	}

	@Test
	public void certificateMustNameTheMappedHost() throws Exception {
		Session session = SABREManager.getSession(tlsUrl("localhost", "0A0D01"));
		session.send(new Message("*S*"));
		assertEquals("NOT SIGNED IN - PLEASE SIGN IN", text(session.receive(5000)));
		session.close();

		// the same relay, but the certificate does not name 127.0.0.2
		try {
			SABREManager.getSession(tlsUrl("127.0.0.2", "0A0D02"));
			fail("the open over TLS to 127.0.0.2 must fail");
		} catch (SABREException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("SSLHandshakeException"));
		}
	}
}
