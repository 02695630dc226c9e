package com.zendanix.jsapi.sabserv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zendanix.stubs.hssp.HSSPHost;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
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
		// Each test has its own LNIATA (url.<first application>): the HSSP driver hands a new
		// session of the same LNIATA the one still open, which a closing test would close.
		String url = "sabre:hssp:uii_client://localhost:" + hostPort + "/lniata=";
		System.setProperty("jsapi.sabserv.url", url + "A1B2C3");
		System.setProperty("jsapi.sabserv.url.PAGEAPP", url + "B1B2C3");
		System.setProperty("jsapi.sabserv.url.AUTOAPP", url + "C1B2C3");
		System.setProperty("jsapi.sabserv.autolock", "AUTOAPP");
		port = RpcClient.freePort();
		new JSabServ(4, 6, port);
	}

	@AfterClass
	public static void stop() {
		host.stop();
		System.clearProperty("jsapi.sabserv.url");
		System.clearProperty("jsapi.sabserv.url.PAGEAPP");
		System.clearProperty("jsapi.sabserv.url.AUTOAPP");
		System.clearProperty("jsapi.sabserv.autolock");
	}

	private static RpcClient connect(String app, String session, String lniata) throws Exception {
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
		assertEquals(lniata, resource.getStringValue(1).toString());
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

	private static String hostData(RpcClient c) throws Exception {
		return c.await(41).getStringValue(0).toString();
	}

	@Test
	public void sendingNeedsTheLock() throws Exception {
		RpcClient a = connect("APPA", "S1", "A1B2C3");
		RpcClient b = connect("APPB", "S1", "A1B2C3");

		CSAPIRPCUnMarshal refused = send(b, "*S*");
		assertFalse(refused.getBoolValue(0));
		assertEquals("DEV_NOT_LOCKED", refused.getError(refused.getShortValue(1)));

		assertTrue(call(b, 45, 46).getBoolValue(0));
		assertFalse(call(a, 45, 46).getBoolValue(0)); // held by b
		assertTrue(send(b, "*S*").getBoolValue(0));
		assertTrue(hostData(b).contains("NOT SIGNED IN")); // to the lock owner

		assertTrue(call(b, 47, 48).getBoolValue(0));
		assertFalse(call(a, 47, 48).getBoolValue(0)); // a holds no lock

		a.request().sendMethod(2);
		b.request().sendMethod(2);
		a.socket.close();
		b.socket.close();
	}

	@Test
	public void hostDataGoesToTheLastSenderElseTheAutoLockOwner() throws Exception {
		RpcClient auto = connect("AUTOAPP", "R1", "C1B2C3"); // auto-locking: sends without a lock
		RpcClient b = connect("APPB", "R1", "C1B2C3");
		assertTrue(call(b, 45, 46).getBoolValue(0));

		// A lock clears the last sender: until b sends, host data goes to the auto-lock owner.
		JSabServLockUtil.SessionVO vo = null;
		for (Object o : JSabServ.jsabServLockUtil.getJSabServSessions())
			if ("R1".equals(((JSabServLockUtil.SessionVO) o).getSessionName())) vo = (JSabServLockUtil.SessionVO) o;
		assertNull(vo.getLastSender());
		assertNotNull(vo.getAutoLockOwner());
		assertNotSame(vo.getLockOwner(), vo.getAutoLockOwner());

		// The auto-locking application sends while b holds the lock: the reply goes to it, the
		// last sender, not to the lock owner.
		assertTrue(send(auto, "*S*").getBoolValue(0));
		assertTrue(hostData(auto).contains("NOT SIGNED IN"));
		assertTrue(send(b, "BBRGTEST").getBoolValue(0));
		assertTrue(hostData(b).contains("BBRG ACCEPTED")); // b's first host data is its own reply

		assertTrue(call(b, 47, 48).getBoolValue(0));
		auto.request().sendMethod(2);
		b.request().sendMethod(2);
		auto.socket.close();
		b.socket.close();
	}

	@Test
	public void lockOwnerIsToldWhenItsHostIsGone() throws Exception {
		HSSPHost own = new HSSPHost(); // stopped here, so not the shared host
		int ownPort = own.start(0);
		System.setProperty("jsapi.sabserv.url.DOWNAPP", "sabre:hssp:uii_client://localhost:" + ownPort + "/lniata=D1B2C3");
		RpcClient a = connect("DOWNAPP", "D1", "D1B2C3");
		assertTrue(call(a, 45, 46).getBoolValue(0));
		own.stop();
		// The stand-in's acceptor can take one more connection just after stop(): wait until the
		// port refuses, so that the session cannot reconnect.
		for (int i = 0; i < 10; i++)
			try {
				new Socket("127.0.0.1", ownPort).close();
			} catch (ConnectException refused) {
				break;
			}
		// Sent twice: the first may still be written to the dropped socket before the driver sees
		// the end of the stream; the second then fails.
		for (int i = 0; i < 2; i++) {
			CSAPIRPCMarshal m = a.request();
			m.addParam("*S*");
			m.sendMethod(3);
		}
		CSAPIRPCUnMarshal disconnect = a.await(39);
		assertFalse(disconnect.getBoolValue(0));
		assertEquals(1012, disconnect.getShortValue(1));
		// The failed send is answered too: the second onSend reports DEV_ERR_SENDING.
		a.await(40);
		CSAPIRPCUnMarshal failed = a.await(40);
		assertFalse(failed.getBoolValue(0));
		assertEquals("DEV_ERR_SENDING", failed.getError(failed.getShortValue(1)));
		a.socket.close();
		System.clearProperty("jsapi.sabserv.url.DOWNAPP");
	}

	@Test
	public void lastErrorMessageBeforeAnyConnect() throws Exception {
		RpcClient c = new RpcClient(port);
		assertEquals("Error", call(c, 6, 7).getStringValue(0).toString());
		c.socket.close();
	}

	@Test
	public void statusPageListsTheSessions() throws Exception {
		RpcClient a = connect("PAGEAPP", "PAGE1", "B1B2C3");
		String page = get("/");
		assertTrue(page, page.startsWith("HTTP/1.0 200 OK"));
		assertTrue(page, page.contains("<td>PAGE1</td><td>B1B2C3</td><td>PAGEAPP:" + KEY + "</td>"));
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
