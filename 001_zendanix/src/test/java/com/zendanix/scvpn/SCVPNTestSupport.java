package com.zendanix.scvpn;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Test helper: a fresh SCVPNSocketFactory singleton, the test TLS contexts (key stores under
 * src/test/resources/com/zendanix/scvpn, password changeit) and a small echo target.
 */
public final class SCVPNTestSupport {

	private SCVPNTestSupport() {
	}

	/** Stops the status thread and drops the singleton so the next test starts clean. */
	public static void resetFactory() throws Exception {
		SCVPNSocketFactory.stopStatusUpdateThread();
		Field f = SCVPNSocketFactory.class.getDeclaredField("socketFactory");
		f.setAccessible(true);
		f.set(null, null);
	}

	/** The gateway's TLS context (key store gateway.p12). */
	public static SSLContext serverTls() throws Exception {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(load("gateway.p12"), "changeit".toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	/** A client TLS context trusting the gateway's certificate (trust store trust.p12). */
	public static SSLContext clientTls() throws Exception {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(load("trust.p12"));
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
		return ctx;
	}

	private static KeyStore load(String name) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = SCVPNTestSupport.class.getResourceAsStream(name)) {
			ks.load(in, "changeit".toCharArray());
		}
		return ks;
	}

	/** Loopback echo server; writes the greeting (if any) on each accepted connection first. */
	public static ServerSocket echoServer(final byte[] greeting) throws Exception {
		final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket s = server.accept()) {
					OutputStream out = s.getOutputStream();
					if (null != greeting)
						out.write(greeting);
					InputStream in = s.getInputStream();
					byte[] buf = new byte[256];
					int n;
					while ((n = in.read(buf)) >= 0)
						out.write(buf, 0, n);
				} catch (Exception e) {
					// closed
				}
			}
		}, "echo-target");
		t.setDaemon(true);
		t.start();
		return server;
	}
}
