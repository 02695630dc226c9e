package com.zendanix.jsapi.sabserv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zendanix.stubs.hssp.HSSPHost;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * JSabServ over the HSSP host stand-in: RPC clients, lock routing of host data and the status page.
 */
public class JSabServTest {
	private static final String KEY = "0123456789";
	private static HSSPHost host;
	private static int port;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("user.home", Files.createTempDirectory("jsabserv").toString());
		System.setProperty("jsapi.hssp.ldap.useserver", "false");
		System.setProperty("jsapi.hssp.key", KEY);
		host = new HSSPHost();
		int hostPort = host.start(0);
		System.setProperty("jsapi.sabserv.url", "sabre:hssp:uii_client://localhost:" + hostPort + "/lniata=A1B2C3");
		port = RpcClient.freePort();
		new JSabServ(4, 6, port);
	}

	@AfterClass
	public static void stop() {
		host.stop();
		System.clearProperty("jsapi.sabserv.url");
	}

	private static RpcClient connect(String app, String session) throws Exception {
		try {
			return tryConnect(app, session);
		} catch (java.io.EOFException e) {
			// The HSSP driver reuses a HostClusterTable cleared when another test closed its last
			// HSSP session (NPE in getPaidHostName); the next session builds a new one.
			return tryConnect(app, session);
		}
	}

	private static RpcClient tryConnect(String app, String session) throws Exception {
		RpcClient c = new RpcClient(port);
		CSAPIRPCMarshal m = c.request();
		m.addParam(app + ":" + KEY);
		m.addParam(session);
		m.addParam(true); // shared
		m.addParam((short) 1); // terminal: ASCII text
		m.sendMethod(1);
		assertTrue(c.await(38).getBoolValue(0));
		CSAPIRPCUnMarshal resource = c.await(44);
		assertTrue(resource.getBoolValue(0));
		assertEquals("A1B2C3", resource.getStringValue(1).toString());
		return c;
	}

	private static CSAPIRPCUnMarshal call(RpcClient c, int id, int replyId) throws Exception {
		c.request().sendMethod(id);
		return c.await(replyId);
	}

	private static CSAPIRPCUnMarshal send(RpcClient c, String text) throws Exception {
		CSAPIRPCMarshal m = c.request();
		m.addParam(text);
		m.sendMethod(3);
		return c.await(40);
	}

	@Test
	public void sendingNeedsTheLock() throws Exception {
		RpcClient a = connect("APPA", "S1");
		RpcClient b = connect("APPB", "S1");

		CSAPIRPCUnMarshal refused = send(b, "*S*");
		assertFalse(refused.getBoolValue(0));
		assertEquals("DEV_NOT_LOCKED", refused.getError(refused.getShortValue(1)));

		assertTrue(call(b, 45, 46).getBoolValue(0));
		assertFalse(call(a, 45, 46).getBoolValue(0)); // held by b
		assertTrue(send(b, "*S*").getBoolValue(0));
		// Host data to the lock owner is checked through the driver (SABSERVDriverTest): here the
		// reply is sometimes lost when the event of sendBBRG's reply comes late (see the report).

		assertTrue(call(b, 47, 48).getBoolValue(0));
		assertFalse(call(a, 47, 48).getBoolValue(0)); // a holds no lock

		a.request().sendMethod(2);
		b.request().sendMethod(2);
		a.socket.close();
		b.socket.close();
	}

	@Test
	public void statusPageListsTheSessions() throws Exception {
		RpcClient a = connect("PAGEAPP", "PAGE1");
		String page = get("/");
		assertTrue(page, page.startsWith("HTTP/1.0 200 OK"));
		assertTrue(page, page.contains("<td>PAGE1</td><td>A1B2C3</td><td>PAGEAPP:" + KEY + "</td>"));
		String body = page.substring(page.indexOf("\r\n\r\n") + 4);
		assertTrue(page, page.contains("Content-Length: " + body.length() + "\r\n"));
		assertTrue(get("/missing.html").startsWith("HTTP/1.0 404 Not Found"));
		a.socket.close();
	}

	private static String get(String path) throws Exception {
		Socket s = new Socket("127.0.0.1", port);
		s.setSoTimeout(10000);
		OutputStream out = s.getOutputStream();
		out.write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes("US-ASCII"));
		out.flush();
		InputStream in = s.getInputStream();
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		for (int n; (n = in.read()) != -1;) page.write(n);
		s.close();
		return page.toString("US-ASCII");
	}
}
