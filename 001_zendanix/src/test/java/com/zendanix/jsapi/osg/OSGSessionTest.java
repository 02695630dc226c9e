package com.zendanix.jsapi.osg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zendanix.jsapi.LineIaTa;
import com.zendanix.jsapi.Log;
import com.zendanix.jsapi.Message;
import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.SABREManager;
import com.zendanix.jsapi.Session;
import com.zendanix.jsapi.TimeOutException;
import com.zendanix.stubs.osg.OSGGateway;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * OSG sessions against the gateway stand-in on 127.0.0.1:1413 (the port OSGSession uses), and
 * the OSG packet rules.
 */
public class OSGSessionTest {

	private static final String TEXT = "THIS IS A LONGER COMMAND THAT NEEDS 2 BLOCKS";
	private OSGGateway gateway;

	@Rule
	public Timeout timeout = Timeout.seconds(10);

	@BeforeClass
	public static void settings() throws IOException {
		System.setProperty("user.home", Files.createTempDirectory("osg").toString());
		System.setProperty("ldap.useserver", "false");
	}

	@Before
	public void startGateway() {
		// The port is fixed at 1413 because no session URL here gives a port.
		gateway = new OSGGateway("127.0.0.1", 1413);
		try {
			gateway.start();
		}
		catch (IOException e) {
			// assumeNoException marks the test skipped, not failed, when the port is in use.
			Assume.assumeNoException("port 1413 is busy", e);
		}
	}

	@After
	public void stopGateway() {
		gateway.stop();
	}

	@Test
	public void sendAndReceiveWithMessageAccumulation() throws Exception {
		Session session = SABREManager.getSession("sabre:osg://127.0.0.1/lniata=1A2B3C");
		session.send(new Message(TEXT));
		Message reply = session.receive(5000);
		// No msgaccum is given, and the blocks arrive as one message ending in EOMC, with C1 and
		// C2 taken from the reply.
		assertEquals("OSG 1A2B3C " + TEXT + Message.EOMC_CHAR, reply.getText());
		assertEquals('1', reply.getC1());
		assertEquals('A', reply.getC2());
		session.close();
		assertTrue(session.isClosed());
	}

	@Test
	public void blocksAreMessagesWithoutAccumulation() throws Exception {
		Session session = new OSGSessionFactory("sabre:osg://127.0.0.1/lniata=1A2B3D;msgaccum=false", new Properties()).getSession();
		// A reply of three blocks: only the first carries the LNIATA and C1 C2.
		session.send(new Message(TEXT + " " + TEXT));
		// Each block is a message of its own: every block but the last ends in EOMI, and the
		// blocks without their EOMI join into the whole reply.
		String first = session.receive(5000).getText();
		String second = session.receive(5000).getText();
		String third = session.receive(5000).getText();
		assertEquals(Message.EOMI_CHAR, first.charAt(first.length() - 1));
		assertEquals(Message.EOMI_CHAR, second.charAt(second.length() - 1));
		assertEquals("OSG 1A2B3D " + TEXT + " " + TEXT + Message.EOMC_CHAR,
			first.substring(0, first.length() - 1) + second.substring(0, second.length() - 1) + third);
		session.close();
	}

	@Test
	public void parsCode() throws Exception {
		gateway.setPars(true);
		Session session = SABREManager.getSession("sabre:osg://127.0.0.1/lniata=1A2B3E;usepars=true");
		session.send(new Message("Ab 1/2"));
		Message reply = session.receive(5000);
		// The reply is upper case although "Ab" was sent.
		assertEquals("OSG 1A2B3E AB 1/2" + Message.EOMC_CHAR, reply.getText());
		assertEquals('1', reply.getC1());
		assertEquals('A', reply.getC2());
		session.close();
	}

	@Test
	public void refusalCodes() throws Exception {
		// 1A2B00 is refused with BADTA; a second session for 1A2B3F, while the first one is still
		// open, is refused with DTA.
		assertRefused("sabre:osg://127.0.0.1/lniata=1A2B00", "BADTA");
		Session session = SABREManager.getSession("sabre:osg://127.0.0.1/lniata=1A2B3F");
		assertRefused("sabre:osg://127.0.0.1/lniata=1A2B3F", "DTA");
		session.close();
	}

	private static void assertRefused(String url, String code) {
		try {
			SABREManager.getSession(url);
			fail();
		}
		catch (SABREException e) {
			// Only the end of the message is checked: the code after a colon and a space.
			assertTrue(e.getMessage(), e.getMessage().endsWith(": " + code));
		}
	}

	@Test
	public void receiveEndsOnTimeoutAndOnDisconnect() throws Exception {
		Session session = SABREManager.getSession("sabre:osg://127.0.0.1/lniata=1A2B40");
		try {
			// Nothing was sent, so after 200 ms the receive must end with a TimeOutException, not
			// another SABREException.
			session.receive(200);
			fail();
		}
		catch (TimeOutException e) {
		}
		// The session ends on BYE; the receive without a timeout must then end with an exception
		// and leave the session closed.
		session.send(new Message("BYE"));
		try {
			session.receive();
			fail();
		}
		catch (SABREException e) {
			assertTrue(session.isClosed());
		}
	}

	@Test
	public void closeEndsAReceiveWithoutTimeout() throws Exception {
		Session session = SABREManager.getSession("sabre:osg://127.0.0.1/lniata=1A2B43");
		SABREException[] thrown = new SABREException[1];
		Thread receiver = new Thread(() -> {
			try {
				session.receive();
			}
			catch (SABREException e) {
				// The array hands the exception back to the test thread; join makes the write
				// visible there.
				thrown[0] = e;
			}
		});
		receiver.start();
		Thread.sleep(200);	// the receive is waiting
		session.close();	// a hang fails on the rule's timeout
		receiver.join();
		assertTrue(session.isClosed());
		assertTrue("receive returned", thrown[0] != null);
	}

	@Test
	public void closeLogsNoError() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		// System.err is swapped before logging is configured, and finally restores both. Any
		// :ERROR: line from the close or from the reader thread ending fails the test.
		System.setErr(new PrintStream(console, true));
		try {
			SABREManager.configureLogging(false, null, false, Log.Level.WARN, true, null, false, false);
			Session session = SABREManager.getSession("sabre:osg://127.0.0.1/lniata=1A2B42");
			session.close();
			Thread.sleep(200);	// the reader thread ends on the closed socket
		}
		finally {
			System.setErr(err);
			SABREManager.refreshConfig();
		}
		assertFalse(console.toString(), console.toString().contains(":ERROR:"));
	}

	@Test
	public void charactersAboveLatin1AreSent() throws Exception {
		Session session = SABREManager.getSession("sabre:osg://127.0.0.1/lniata=1A2B41");
		// U+2019 lies outside Latin-1; the send must not fail, and the reply must hold the text
		// before that character.
		session.send(new Message("A\u2019B"));
		assertTrue(session.receive(5000).getText().startsWith("OSG 1A2B41 A"));
		session.close();
	}

	@Test
	public void packetLengthIsLittleEndianAndHostIdRotated() throws Exception {
		OSGPacket p = new OSGPacket();
		p.setHostID(new LineIaTa("123456"));
		p.setFlag(8, true);
		p.getData().append(new byte[] {'X'});
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		p.writeOn(new DataOutputStream(b));
		byte[] wire = b.toByteArray();
		// 4 + 4 + 2 + 24 + 1 = 35 bytes. After the fixed A5 5A A5 5A come four bytes that hold 27
		// little-endian, the count of the 2 flag bytes, the 24-byte host id and the 1 data byte.
		assertEquals(4 + 4 + 2 + 24 + 1, wire.length);	// the length counts flags, host id and data
		assertArrayEquals(new byte[] {(byte) 0xA5, 0x5A, (byte) 0xA5, 0x5A, 27, 0, 0, 0, 1, 0, 1, 0x23, 0x41, 0x56},
			Arrays.copyOf(wire, 14));
		// The cases combine a last data byte of 'N' or 'm', flag 15 off or on, and getType's
		// argument; 'm' counts as MOREDATA only when that argument is true.
		assertEquals(OSGPacket.DATAEND, packet('N', false).getType(true));
		assertEquals(OSGPacket.MOREDATA, packet('m', false).getType(true));
		assertEquals(OSGPacket.DATAEND, packet('m', false).getType(false));
		assertEquals(OSGPacket.ERROR, packet('N', true).getType(true));
	}

	@Test
	public void emptyPacketEndsBeforeTheNextPacket() throws Exception {
		// A header-only packet: the fixed four bytes, then a length of 26 for the flags and host
		// id with no data, and zeros for the rest.
		byte[] empty = new byte[4 + 4 + 2 + 24];
		System.arraycopy(new byte[] {(byte) 0xA5, 0x5A, (byte) 0xA5, 0x5A, 26}, 0, empty, 0, 5);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(empty);
		OSGPacket data = packet('N', false);
		data.setHostID(new LineIaTa("123456"));
		data.writeOn(new DataOutputStream(b));
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(b.toByteArray()));
		OSGPacket first = new OSGPacket();
		first.readOn(in);
		assertEquals(0, first.getData().length());
		// Type 0 means the packet holds no message, and reading it must stop at its end so that
		// the next packet still parses.
		assertEquals(0, first.getType(true));	// no message
		OSGPacket second = new OSGPacket();
		second.readOn(in);
		assertEquals(OSGPacket.DATAEND, second.getType(true));
		assertEquals('N', second.getData().byteAt(0));
	}

	/**
	 * Builds a packet whose only data byte is last, with flag 15 set as the error flag when error
	 * is true.
	 */
	private static OSGPacket packet(char last, boolean error) {
		OSGPacket p = new OSGPacket();
		p.getData().append((byte) last);
		p.setFlag(15, error);
		return p;
	}
}
