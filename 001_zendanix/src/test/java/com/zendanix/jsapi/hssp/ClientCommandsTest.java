/*
 * Opens sessions against the class's HSSPHost and checks what the client sends or answers by
 * itself. These are the BBRG line the host records at open, and the replies to SABREManager's
 * cross commands for version, URL and ping.
 */
package com.zendanix.jsapi.hssp;

import static org.junit.Assert.assertTrue;

import com.zendanix.jsapi.Message;
import com.zendanix.jsapi.SABREManager;
import com.zendanix.jsapi.Session;

import org.junit.Test;

/**
 * What the client adds itself: the BBRG identification sent at open (with the lock id the host
 * gives) and the answers to the typed cross commands (version, URL, ping).
 */
public class ClientCommandsTest extends HSSPTestSupport {

	@Test
	public void openSendsBBRGAndTakesTheLockId() throws Exception {
		Session session = open("uii_client", "lniata=0A0D01;appname=CMDTEST");
		String bbrg = null;
		// The host keeps every text it received, and the BBRG line is the one that starts with
		// BBRG followed by this URL's appname.
		for (String received : host.getReceived())
			if (received.startsWith("BBRGCMDTEST,"))
				bbrg = received;
		String[] fields = bbrg.split(",");
		// 0123456789 is the jsapi.hssp.key value that HSSPTestSupport sets; the last comma field
		// must be 12 hex digits.
		assertTrue(bbrg, bbrg.contains(",0123456789,"));
		assertTrue(bbrg, fields[fields.length - 1].matches("[0-9A-F]{12}"));
		String url = session.getSharedSessionURL();
		// The regex requires a lockid made of hex digits with at least one non-zero digit, so a
		// lock id of all zeros fails.
		assertTrue(url, url.matches("(?i).*lockid=[0-9A-F]*[1-9A-F][0-9A-F]*.*"));
		session.close();
	}

	@Test
	public void crossCommandsAreAnsweredByTheClient() throws Exception {
		Session session = open("uii_client", "lniata=0A0D02");
		session.send(SABREManager.getCrossJVersionCommand());
		String version = text(session.receive(5000));
		// The client answers the cross commands itself: the version reply carries the version
		// string, and the URL reply carries this session's Line/IA/TA.
		assertTrue(version, version.contains(SABREManager.getVersionString()));

		session.send(SABREManager.getCrossJURLCommand());
		String url = text(session.receive(5000));
		assertTrue(url, url.contains("0A0D02"));

		session.send(SABREManager.getCrossJPingCommand());
		String ping = text(session.receive(5000));
		// The ping reply must show a number followed by ms or ns; (?s) lets .* run across line
		// breaks.
		assertTrue(ping, ping.matches("(?s).*JPING=[0-9]+ [mn]s.*"));
		session.close();
	}
}
