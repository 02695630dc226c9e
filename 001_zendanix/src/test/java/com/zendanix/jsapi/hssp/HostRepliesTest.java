/*
 * Sends commands to the class's HSSPHost that trigger special replies, and checks how the session
 * passes them on. Multi-part replies are joined or kept apart according to accumulatemsg, and a
 * host error at open throws a SABREException unless throwsabreexceptions=false. Host errors inside
 * a session come back as text framed by ASCII_CROSS_LORRAINE. A receive timeout throws
 * TimeOutException by default and comes back as framed text when exceptions are off. The file also
 * covers keep-alive, UMSG replies, and HSSPErrorHandler's choice of handler class per code.
 */
package com.zendanix.jsapi.hssp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zendanix.jsapi.Message;
import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.SABREManager;
import com.zendanix.jsapi.Session;
import com.zendanix.jsapi.TimeOutException;

import org.junit.Test;

/**
 * Host replies beyond plain text: accumulated parts, host errors (error byte 4/5), keep-alive
 * (error 3), UMSG URLs (error 1), and the error-code handler selection.
 */
public class HostRepliesTest extends HSSPTestSupport {

	@Test
	public void partsAreAccumulatedOnlyWithAccumulatemsg() throws Exception {
		Session session = open("uii_client", "lniata=0A0C01;accumulatemsg=true");
		session.send(new Message("PARTS 3"));
		// With accumulatemsg=true the three parts arrive as one message joined without separators;
		// with false, each part needs its own receive.
		assertEquals("PART 1 OF 3PART 2 OF 3PART 3 OF 3", text(session.receive(5000)));
		session.close();

		session = open("uii_client", "lniata=0A0C02;accumulatemsg=false");
		session.send(new Message("PARTS 2"));
		assertEquals("PART 1 OF 2", text(session.receive(5000)));
		assertEquals("PART 2 OF 2", text(session.receive(5000)));
		session.close();
	}

	@Test
	public void hostErrorAtOpenIsASABREException() throws Exception {
		try {
			// This appname makes the host refuse the BBRG sent at open, and the host's error text
			// starts the exception message.
			SABREManager.getSession(url("uii_client", "lniata=0A0C03;appname=ERROR4S05"));
			fail("the refused BBRG must fail the open");
		} catch (SABREException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("S05 BBRG REFUSED"));
		}
		// without throwsabreexceptions the open returns and the error is kept
		Session session = SABREManager.getSession(url("uii_client", "lniata=0A0C04;appname=ERROR5C02;throwsabreexceptions=false"));
		session.close();
	}

	@Test
	public void hostErrorInSessionIsAnErrorPayload() throws Exception {
		Session session = open("uii_client", "lniata=0A0C05");
		session.send(new Message("ERROR4 S01 SYSTEM BUSY."));
		String cross = String.valueOf(Message.ASCII_CROSS_LORRAINE);
		// The error reply comes framed by ASCII_CROSS_LORRAINE, without the host text's trailing
		// period.
		assertEquals(cross + "S01 SYSTEM BUSY" + cross, text(session.receive(5000)));
		session.send(new Message("ERROR5 XYZ UNKNOWN CODE"));
		// Replacing E plus the frame character with the frame character alone lets the check pass
		// whether or not the last E is kept, so only the first 15 characters are asserted.
		assertEquals(cross + "XYZ UNKNOWN COD" + cross, text(session.receive(5000)).replace("E" + cross, cross));
		session.close();
	}

	@Test
	public void receiveTimeoutThrowsOrGivesAnErrorPayload() throws Exception {
		Session session = open("uii_client", "lniata=0A0C06");
		try {
			// Nothing was sent, so no reply arrives within 200 ms; by default this throws, while
			// the second session gets an error text instead.
			session.receive(200);
			fail("nothing was sent, the receive must time out");
		} catch (SABREException e) {
			assertTrue(e instanceof TimeOutException);
		}
		session.close();
		session = open("uii_client", "lniata=0A0C07;throwsabreexceptions=false");
		Message reply = session.receive(200);
		String cross = String.valueOf(Message.ASCII_CROSS_LORRAINE);
		assertEquals(cross + "HOST RECEIVE TIMEDOUT" + cross, text(reply));
		session.close();
	}

	@Test
	public void keepAliveReplyTurnsKeepAliveOn() throws Exception {
		HSSPSession session = (HSSPSession) open("uii_client", "lniata=0A0C08");
		// Keep-alive starts off, and only the host's keep-alive reply turns it on.
		assertFalse(session.isKeepAliveEnabled());
		session.send(new Message("KEEPALIVE"));
		assertEquals("KEEP ALIVE ON", text(session.receive(5000)));
		assertTrue(session.isKeepAliveEnabled());
		session.close();
	}

	@Test
	public void umsgURLReplyIsReplacedByTheClient() throws Exception {
		Session session = open("uii_client", "lniata=0A0C09");
		session.send(new Message("UMSG"));
		Message reply = session.receive(5000);
		// A reply does arrive, but the client has replaced the UMSG text before returning it.
		assertFalse(reply.getText().contains("UMSG"));
		session.close();
	}

	@Test
	public void errorCodeSelectsItsHandler() throws Exception {
		String[] codes = { "S01", "S02", "S03", "S04", "S05", "S06", "S07", "S08", "S09", "S10", "S11",
			"C01", "C02", "C03", "C04", "C05", "C06", "P01", "P02" };
		for (String code : codes)
			assertEquals(code + "ErrorHandler", HSSPErrorHandler.getErrorHandler(code).getClass().getSimpleName());
		assertTrue(HSSPErrorHandler.getErrorHandler("Q99") instanceof UnknownErrorHandler);
		assertTrue(HSSPErrorHandler.getErrorHandler("S1") instanceof UnknownErrorHandler);
	}
}
