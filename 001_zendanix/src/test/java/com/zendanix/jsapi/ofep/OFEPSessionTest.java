package com.zendanix.jsapi.ofep;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zendanix.jsapi.Log;
import com.zendanix.jsapi.Message;
import com.zendanix.jsapi.SABREEvent;
import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.SABREListener;
import com.zendanix.jsapi.SABREManager;
import com.zendanix.jsapi.SABREPropertyInfo;
import com.zendanix.jsapi.Session;
import com.zendanix.stubs.ofep.OFEPHost;
import com.zendanix.stubs.ofep.OFEPLoadBalancer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * OFEP sessions through the load balancer and OFEP host stand-ins, and the OFEP packet rules.
 */
public class OFEPSessionTest {

	private static OFEPHost host;
	private static OFEPLoadBalancer lb;

	@BeforeClass
	public static void startStandIns() throws IOException {
		// user.home goes to a fresh temp directory, so anything the driver writes under home stays
		// there.
		System.setProperty("user.home", Files.createTempDirectory("ofep").toString());
		System.setProperty("ldap.useserver", "false");
		host = new OFEPHost("127.0.0.1", 0, 200);	// KEEPALIVE every 200 ms, ignored by the client
		host.start();
		// The load balancer listens on a free port and is given the host's address and port; url()
		// addresses the load balancer, never the host.
		lb = new OFEPLoadBalancer("127.0.0.1", 0, "127.0.0.1", host.getPort());
		lb.start();
	}

	@AfterClass
	public static void stopStandIns() {
		lb.stop();
		host.stop();
	}

	private static String url(String params) {
		return "sabre:ofep://127.0.0.1:" + lb.getPort() + "/" + params;
	}

	@Test
	public void sendAndReceiveThroughLoadBalancer() throws Exception {
		// Events may arrive on threads other than the test's, so the list is synchronized.
		List<Integer> ids = Collections.synchronizedList(new ArrayList<Integer>());
		OFEPListener listener = new Recorder(ids);
		// The listener is registered on the driver, not on a session, and is removed in finally so
		// that later tests do not record into it.
		OFEPDriver.addOFEPListener(listener);
		try {
			Session session = SABREManager.getSession(url("lniata=1A2B3C"));
			Thread.sleep(500);	// a few KEEPALIVE packets arrive first
			session.send(new Message("AB (C)      D"));
			Message reply = session.receive(5000);
			// The echo is longer than one part: MOREDATA parts then DATAEND, blanks compacted.
			assertEquals("HOST 1A2B3C AB (C)      D" + Message.EOMC_CHAR, reply.getText());
			assertEquals('1', reply.getC1());
			session.close();
			assertTrue(session.isClosed());
		}
		finally {
			OFEPDriver.removeOFEPListener(listener);
		}
		// The first event must be the load balancer contact; the four numbered ids must all
		// appear, in any order, and every id must lie within the OFEP event range.
		assertEquals(Integer.valueOf(OFEPEvent.LOAD_BALANCER_CONTACTED), ids.get(0));
		assertTrue(ids.containsAll(List.of(1005, 1006, 1009, 1007)));
		for (int id : ids)
			assertTrue(id + " in range", id >= OFEPEvent.OFEP_FIRST && id <= OFEPEvent.OFEP_LAST);
	}

	@Test
	public void errorPacketAndHostDisconnect() throws Exception {
		// The factory is built directly with empty settings instead of through SABREManager; its
		// getSession opens the session.
		Session session = new OFEPSessionFactory(url("lniata=00A1B2"), new Properties()).getSession();
		session.send(new Message("ERR NO SUCH ENTRY"));
		// The clock starts after the send, so the elapsed time measures only the receive.
		long start = System.currentTimeMillis();
		try {
			session.receive(5000);
			fail();
		}
		catch (SABREException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("HOST ERROR ERR NO SUCH ENTRY"));
		}
		// The error wakes the waiting receive; it does not wait for the timeout.
		assertTrue(System.currentTimeMillis() - start < 2000);
		List<String> events = Collections.synchronizedList(new ArrayList<String>());
		session.addSABREListener(new SABREListener() {
			public void messageReady(SABREEvent e) { }
			public void sessionDisconnected(SABREEvent e) { events.add("disconnected"); }
			public void errorOccurred(SABREEvent e) { events.add(e.getError()); }
			public void internalBroadcast(SABREEvent e) { }
		});
		session.send(new Message("DISC"));
		// Polls up to 50 times at 20 ms, about one second, for the host's reply to DISC to close
		// the session.
		for (int i = 0; i < 50 && !session.isClosed(); i++)
			Thread.sleep(20);
		assertTrue(session.isClosed());
		Thread.sleep(200);	// the reader thread ends after the DISCONNECT packet
		// One error and one disconnect for the host's DISCONNECT, not a second error from the reader.
		assertEquals(List.of("The session is closed.", "disconnected"), events);
	}

	@Test
	public void closeWhileAnotherThreadWaitsInReceive() throws Exception {
		Session session = SABREManager.getSession(url("lniata=2B3C4D"));
		// The receiver swallows the exception that close causes; the test checks only how fast it
		// ends.
		Thread receiver = new Thread(() -> {
			try {
				session.receive(10000);
			}
			catch (SABREException e) {
			}
		});
		receiver.start();
		Thread.sleep(300);	// the receive is waiting
		long start = System.currentTimeMillis();
		session.close();
		receiver.join(2000);
		// Neither waits for the receive timeout.
		long took = System.currentTimeMillis() - start;
		assertTrue("close took " + took + " ms", took < 2000);
		assertFalse(receiver.isAlive());
		assertTrue(session.isClosed());
	}

	@Test
	public void poolSession() throws Exception {
		Session session = SABREManager.getSession(url("pool=TESTPOOL"));
		session.send(new Message("X"));
		assertTrue(session.receive(5000).getText().startsWith("HOST E0"));
		session.close();
	}

	@Test
	public void noLineAddressNorPoolIsRefusedAtAnyLogLevel() throws Exception {
		// The level is raised to INFO to show that the refusal does not depend on the log level;
		// finally puts WARN back for the following tests.
		SABREManager.setLogLevel(Log.Level.INFO);
		try {
			SABREManager.getSession(url("async=true"));
			fail();
		}
		catch (SABREException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Line/IA/TA"));
		}
		finally {
			SABREManager.setLogLevel(Log.Level.WARN);
		}
	}

	@Test
	public void fallbackLoadBalancer() throws Exception {
		// The fallback is a second loopback address with the same port.
		OFEPLoadBalancer primary = new OFEPLoadBalancer("127.0.0.1", 0, "127.0.0.1", host.getPort());
		primary.start();
		OFEPLoadBalancer fallback = new OFEPLoadBalancer("127.0.0.2", primary.getPort(), "127.0.0.1", host.getPort());
		try {
			fallback.start();
		}
		catch (IOException e) {
			primary.stop();
			Assume.assumeNoException(e);
		}
		// s1 opens with the primary in standby, and s2 with its pool unknown to the primary, so
		// each getSession passes only if the driver turns to the fallback after the refusal.
		try {
			String u = "sabre:ofep://127.0.0.1:" + primary.getPort() + "/";
			primary.setStandby(true);	// E-100
			Session s1 = SABREManager.getSession(u + "lniata=111111;fallbacklb=127.0.0.2");
			s1.close();
			primary.setStandby(false);
			primary.setPools("OTHER");	// E-201 for TESTPOOL
			Session s2 = SABREManager.getSession(u + "pool=TESTPOOL;fallbacklb=127.0.0.2");
			s2.close();
		}
		finally {
			primary.stop();
			fallback.stop();
		}
	}

	@Test
	public void portLabelIsAShortName() throws Exception {
		// The bean customizer shows each label followed by ':' in the OFEP card.
		SABREPropertyInfo port = null;
		// getPropertyInfo parses the URL; the port property's value is the load balancer port
		// taken from it.
		for (SABREPropertyInfo pi : new OFEPDriver().getPropertyInfo(url("lniata=1A2B3C"), null))
			if (pi.getName().equals("port"))
				port = pi;
		assertEquals(Integer.toString(lb.getPort()), port.getValue());
		assertEquals("Port", port.getLabel());
		assertEquals("The port number.", port.getDescription());
	}

	@Test
	public void packetControlLengthOneOrFiveWithToken() throws Exception {
		// A DATAEND packet with token 0 and three data bytes; the bytes after the header are the
		// data 1 2 3.
		OFEPPacket p = new OFEPPacket(OFEPPacket.DATAEND, 0);
		p.append(new byte[] {1, 2, 3});
		assertArrayEquals(new byte[] {2, 0, 4, 1, 2, 1, 2, 3}, bytes(p));
		p.setToken(0x01020304);
		// Setting the token adds four bytes, 1 2 3 4 in order, ahead of the data: the length byte
		// grows from 4 to 8 and the control length from 1 to 5.
		byte[] wire = bytes(p);
		assertArrayEquals(new byte[] {2, 0, 8, 5, 2, 1, 2, 3, 4, 1, 2, 3}, wire);
		// Reading the same bytes back must restore the token and leave exactly three data bytes.
		OFEPPacket q = new OFEPPacket();
		q.readOn(new DataInputStream(new ByteArrayInputStream(wire)));
		assertEquals(0x01020304, q.getToken());
		assertEquals(3, q.length());
	}

	@Test
	public void moreDataPartsAreJoinedAndDecoded() throws Exception {
		// LNIATA, C1 C2 = '1' 'A', "A" DLE-blank-'B' (5 blanks) "B" DLE '(' ... split over two parts.
		byte[][] parts = {{0x12, 0x34, 0x56, (byte) 0xF1, (byte) 0xC1, (byte) 0xC1, 0x5D},
			{0x40, (byte) 0xC2, (byte) 0xC2, 0x5D, 0x4D, 0x4E}};
		int port;
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = ss.getLocalPort();
			// A bare server plays the host: it reads the client's first packet, answers CONFIG,
			// and sends the reply as a MOREDATA part and then a DATAEND part. It stays open a
			// second so the socket is not closed before the client has read both.
			Thread t = new Thread(() -> {
				try (java.net.Socket s = ss.accept()) {
					DataOutputStream out = new DataOutputStream(s.getOutputStream());
					new OFEPPacket().readOn(new DataInputStream(s.getInputStream()));	// CONFIG KEEPALIVE=YES
					write(out, OFEPPacket.CONFIG, new byte[0]);
					write(out, OFEPPacket.MOREDATA, parts[0]);
					write(out, OFEPPacket.DATAEND, parts[1]);
					Thread.sleep(1000);
				}
				catch (Exception e) {
				}
			});
			t.start();
			OFEPLoadBalancer direct = new OFEPLoadBalancer("127.0.0.1", 0, "127.0.0.1", port);
			direct.start();
			try {
				// No message is sent; the server's reply arrives unasked, and receive returns it.
				Session session = SABREManager.getSession("sabre:ofep://127.0.0.1:" + direct.getPort() + "/lniata=123456;async=false");
				Message m = session.receive(5000);
				// The DLE sequence that spans the two parts decodes correctly only if the parts
				// are joined before decoding.
				assertEquals("A     B(" + Message.EOMC_CHAR, m.getText());
			}
			finally {
				direct.stop();
			}
		}
	}

	private static void write(DataOutputStream out, int type, byte[] data) throws IOException {
		OFEPPacket p = new OFEPPacket(type, 0);
		p.append(data);
		p.writeOn(out);
	}

	private static byte[] bytes(OFEPPacket p) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		p.writeOn(new DataOutputStream(b));
		return b.toByteArray();
	}

	/**
	 * Records every OFEP event id into the shared list, in arrival order.
	 */
	private static class Recorder implements OFEPListener {
		private final List<Integer> ids;
		Recorder(List<Integer> ids) { this.ids = ids; }
		public void loadBalancerContacted(OFEPEvent e) { ids.add(e.getID()); }
		public void ofepContacted(OFEPEvent e) { ids.add(e.getID()); }
		public void sessionDisconnected(OFEPEvent e) { ids.add(e.getID()); }
		public void sessionEstablished(OFEPEvent e) { ids.add(e.getID()); }
		public void sentDataToOFEP(OFEPEvent e) { ids.add(e.getID()); }
		public void recvdDataFromOFEP(OFEPEvent e) { ids.add(e.getID()); }
	}
}
