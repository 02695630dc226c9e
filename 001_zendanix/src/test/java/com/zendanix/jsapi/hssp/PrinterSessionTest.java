package com.zendanix.jsapi.hssp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zendanix.jsapi.Message;
import com.zendanix.jsapi.Session;
import com.zendanix.jsapi.TimeOutException;
import com.zendanix.stubs.hssp.HSSPHost;

import org.junit.Test;

/**
 * A printer session (lmt_client) told by an error-2 PRINT URL reply to fetch its output from a
 * print host: a second stand-in listener on 127.0.0.2 with the first one's port.
 */
public class PrinterSessionTest extends HSSPTestSupport {

	@Test
	public void printURLConnectsToThePrintHost() throws Exception {
		HSSPHost printHost = new HSSPHost();
		printHost.start("127.0.0.2", port);
		try {
			Session session = open("lmt_client", "lniata=0A0F01");
			session.send(new Message("PRINT 127.0.0.2"));
			assertEquals("PRINTOUT FOR 0A0F01 AT 127.0.0.2", text(session.receive(5000)));
			// The release of the print host after the job gives no second printout.
			try {
				fail(text(session.receive(1500)));
			} catch (TimeOutException e) {
			}
			session.close();
		} finally {
			printHost.stop();
		}
	}
}
