package com.zendanix.jsapi.hssp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zendanix.jsapi.Message;
import com.zendanix.jsapi.SABREEvent;
import com.zendanix.jsapi.SABREListener;
import com.zendanix.jsapi.Session;
import com.zendanix.jsapi.util.ByteBuffer;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Sessions of each HSSP model against the host stand-in: open, the send and receive forms,
 * listener events and close, synchronous and asynchronous, and several sessions on one socket.
 */
public class SessionModelsTest extends HSSPTestSupport {

	private static final String NOT_SIGNED_IN = "NOT SIGNED IN - PLEASE SIGN IN";

	@Test
	public void eachModelOpensTalksAndCloses() throws Exception {
		// Client and LMT models are addressed by LNIATA, host and agency models by profile; each
		// session in this file uses its own LNIATA.
		String[][] models = { { "uii_client", "lniata=0A0B01" }, { "uii_host", "profile=HOSTPROF" },
			{ "uii_agency", "profile=AGCYPROF" }, { "lmt_client", "lniata=0A0B02" } };
		for (String[] model : models) {
			Session session = open(model[0], model[1]);
			assertFalse(model[0], session.isClosed());
			session.send(new Message("*S*"));
			assertEquals(model[0], NOT_SIGNED_IN, text(session.receive(5000)));
			session.close();
			assertTrue(model[0], session.isClosed());
		}
		// uii_host sends the pool type option (9), uii_agency the profile option (5)
		assertTrue(host.getOptionTypes().contains(9));
		assertTrue(host.getOptionTypes().contains(5));
		assertTrue(host.getReceived().get(0).startsWith("BBRG"));
	}

	@Test
	public void sendAndReceiveFormsWithAndWithoutAsync() throws Exception {
		for (String async : new String[] { "true", "false" }) {
			// The cast gives the HSSP-only calls used below: getLineIaTa, sendRaw, receiveRaw and
			// the receive by sequence number.
			HSSPSession session = (HSSPSession) open("uii_client", "lniata=0A0B03;async=" + async);
			assertTrue(async, session.getLineIaTa().toString().equalsIgnoreCase("0A0B03"));

			session.send(new Message("*S*"));
			assertEquals(NOT_SIGNED_IN, text(session.receive()));

			// send is given an already translated payload instead of a Message, the second send
			// form.
			session.send(HSSPDriver.translateMessageToPayload(new Message("AAAXYZ"), null, 0, false));
			assertEquals(NOT_SIGNED_IN, text(session.receive(5000)));

			session.sendRaw(HSSPDriver.translateMessageToPayload(new Message("SO"), null, 0, false));
			ByteBuffer raw = session.receiveRaw();
			// receiveRaw returns the payload untranslated, so it is translated back before
			// comparing.
			assertEquals(NOT_SIGNED_IN, text(HSSPDriver.translatePayloadToMessage(raw, null, false, 0)));

			HSSPMessage numbered = new HSSPMessage(new SequenceNumberGenerator());
			numbered.setText("*S*");
			session.send(numbered);
			// This receive waits for the reply that carries the sequence number of the message
			// just sent.
			assertEquals(NOT_SIGNED_IN, text(session.receive(5000, numbered.getSequenceNumber())));

			// The latch shows that messageReady fired within 5 seconds for an async session; the
			// receive after it must still return the message.
			final CountDownLatch ready = new CountDownLatch(1);
			session.addSABREListener(new SABREListener() {
				public void messageReady(SABREEvent evt) { ready.countDown(); }
				public void sessionDisconnected(SABREEvent evt) { }
				public void errorOccurred(SABREEvent evt) { }
				public void internalBroadcast(SABREEvent evt) { }
			});
			session.send(new Message("*S*"));
			if (async.equals("true")) // a synchronous socket is read only by the caller's receive
				assertTrue(ready.await(5, TimeUnit.SECONDS));
			assertEquals(NOT_SIGNED_IN, text(session.receive(5000)));
			session.close();
		}
	}

	@Test
	public void sessionsShareOneSocket() throws Exception {
		int before = host.getConnections();
		Session first = open("uii_client", "lniata=0A0B04");
		Session second = open("uii_client", "lniata=0A0B05");
		second.send(new Message("*S*"));
		first.send(new Message("AAAABC"));
		assertEquals(NOT_SIGNED_IN, text(first.receive(5000)));
		assertEquals(NOT_SIGNED_IN, text(second.receive(5000)));
		// At most one new connection for both sessions: the second rides on the socket the first
		// opened, or both use one that was already open.
		assertTrue(host.getConnections() - before <= 1);
		first.close();
		second.close();
	}

	@Test
	public void ebcdicPayloadIsSentOnConnectWithAnEomcAdded() throws Exception {
		// "ABC+DE" in 037 with the + after a DLE (0x5D 0x4E), no end byte of its own
		Session session = open("uii_client", "lniata=0A0B06;ebcdicpayload=C1C2C35D4EC4C5");
		assertEquals(NOT_SIGNED_IN, text(session.receive(5000)));
		session.close();
		List<String> received = host.getReceived();
		assertEquals("ABC+DE", received.get(received.size() - 1));
	}
}
