/*
 * Runs the SABRESession bean against a local HSSP host that starts on a free port before each test
 * and stops after it. One test opens the bean from a URL and sends a message. It then waits for
 * the incomingMessage property change and closes the bean, checking the open changes along the
 * way. The other test checks that sending on a bean that was never opened is reported through
 * getLastError rather than thrown.
 */
package com.zendanix.jsapi.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zendanix.jsapi.LineIaTa;
import com.zendanix.jsapi.Message;
import com.zendanix.stubs.hssp.HSSPHost;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The SABRESession bean against the HSSP host stand-in: open, send, incoming message, close.
 */
public class SABRESessionBeanTest {

	private final HSSPHost host = new HSSPHost();
	private int port;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the host take any free port; the port it returns is later built into the
		// bean's URL.
		port = host.start(0);
		// A fresh temporary user.home for each test keeps settings the driver reads or writes
		// there apart from the real home directory.
		System.setProperty("user.home", Files.createTempDirectory("beanhome").toString());
		System.setProperty("jsapi.hssp.key", "0123456789");
		System.setProperty("jsapi.hssp.ldap.useserver", "false");
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void opensSendsReceivesAndCloses() throws Exception {
		SABRESession bean = new SABRESession();
		List<String> changes = new CopyOnWriteArrayList<>();
		List<Message> incoming = new CopyOnWriteArrayList<>();
		// Changes can be fired from the bean's receiving thread, which is why both lists are
		// copy-on-write.
		bean.addPropertyChangeListener(e -> {
			changes.add(e.getPropertyName() + "=" + e.getNewValue());
			if ("incomingMessage".equals(e.getPropertyName()))
				incoming.add((Message) e.getNewValue());
		});
		// The key goes in the URL: the driver may have read its settings before this test ran.
		bean.setURL("sabre:hssp:uii_client://localhost:" + port + "/key=0123456789");
		bean.setLineIaTa(new LineIaTa("0A0B0C"));
		bean.setOpen(true);
		assertTrue(bean.getLastError(), bean.isOpen());
		assertEquals("0A0B0C", bean.getLineIaTaInUse().toString());
		assertTrue(changes.toString(), changes.contains("open=true"));

		bean.setOutgoingMessage(new Message("*S*"));
		// Incoming messages arrive asynchronously, so this polls every 20 ms for up to 10 seconds
		// before failing.
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
		while (incoming.isEmpty() && System.nanoTime() < end)
			Thread.sleep(20);
		assertFalse("no incoming message", incoming.isEmpty());
		// Not signed in, the host asks for a sign-in.
		assertTrue(incoming.get(0).getText(), incoming.get(0).getText().contains("SIGN IN"));

		bean.close();
		assertFalse(bean.isOpen());
		assertTrue(changes.toString(), changes.contains("open=false"));
	}

	@Test
	public void sendingOnAClosedBeanIsReportedAsLastError() {
		// No URL is set and setOpen is never called, so the send has no session to go to.
		SABRESession bean = new SABRESession();
		bean.setOutgoingMessage(new Message("*S*"));
		assertFalse(bean.getLastError().isEmpty());
	}
}
