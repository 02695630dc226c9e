/*
 * Checks which of eleven printer filters claims each request through isProcessableRequest, then
 * drives a few filters' processRequest and processResponse directly to see what they send back.
 * Each test first sets the interception mode and URL through refreshConfig. recordRedirects swaps
 * the driver given to PrinterMessageFilter.init so that replies headed for the terminal are kept
 * as text in redirected. restoreDriver puts an HSSPDriverPrinterMessage back after every test.
 */
package com.zendanix.jsapi.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zendanix.jsapi.Message;
import com.zendanix.jsapi.SABREManager;
import com.zendanix.jsapi.Session;
import com.zendanix.jsapi.hssp.HSSPDriverPrinterMessage;
import com.zendanix.jsapi.hssp.HSSPPrinterMultiplePrintFilter;
import com.zendanix.jsapi.hssp.HSSPPrinterPrintFilter;
import com.zendanix.jsapi.util.ByteBuffer;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

/**
 * Which request bytes each printer filter takes and which it leaves, and the filters' own error
 * paths. In commands, # stands for the cross of Lorraine; each request ends with an EOM.
 */
public class PrinterFilterRulesTest
{
	/**
	 * NAMES[i] labels filters[i]. takers indexes both arrays with one counter, so they must keep
	 * the same order and length.
	 */
	private static final String[] NAMES = { "SO", "END", "NAME", "LNIATA", "SPACING", "ATOMIC2-LNIATA", "ATOMIC2-NAME", "ATOMIC-LNIATA", "ATOMIC-NAME", "COPIES", "PRINT" };
	private final PrinterMessageFilter[] filters = { new SignOutFilter(), new PrinterEndFilter(), new PrinterDesignationFromPrinterNameFilter(), new PrinterDesignationFilter(), new PrinterSpacingFilter(), new PrinterAtomicPrintSpacingFromLNIATAFilter(), new PrinterAtomicPrintSpacingFromPrinterNameFilter(), new PrinterAtomicPrintFromLNIATAFilter(), new PrinterAtomicPrintFromPrinterNameFilter(), new HSSPPrinterMultiplePrintFilter(), new HSSPPrinterPrintFilter() };
	/**
	 * A Session proxy whose every method call returns null, so the filters get a session object
	 * without any connection behind it.
	 */
	private final Session session = (Session) Proxy.newProxyInstance(Session.class.getClassLoader(), new Class[] { Session.class }, (p, m, a) -> null);
	/**
	 * Holds the texts handed to the recording driver, in order, with each cross of Lorraine turned
	 * back into #.
	 */
	private final List<String> redirected = new ArrayList<String>();

	@After
	public void restoreDriver()
	{
		// init is static, so without this reset a recording driver set by one test would stay in
		// place for the next.
		PrinterMessageFilter.init(new HSSPDriverPrinterMessage());
	}

	/**
	 * A null argument leaves that key out of the Properties given to refreshConfig, as
	 * designationAndPrintNeedModeAll does with both keys.
	 */
	private static void configure(String mode, String url)
	{
		Properties props = new Properties();
		if (null != mode) props.setProperty("jsapi.ptrinterceptionmode", mode);
		if (null != url) props.setProperty("jsapi.ptrinterceptionurl", url);
		SABREManager.refreshConfig(props);
	}

	private static ByteBuffer request(String command, boolean eom) throws Exception
	{
		// The translation ends the request with an EOM.
		ByteBuffer buffer = new ByteBuffer(Message.translateUnicodeToEBCDIC(command.replace('#', Message.ASCII_CROSS_LORRAINE)));
		// With eom false the trailing EOM byte is dropped, so "PTRPTR/1A2B3C" reaches the filter
		// with no terminator.
		return eom ? buffer : buffer.deleteByteAt(buffer.length() - 1);
	}

	/** The filters that take the request, by name. */
	private String takers(String command) throws Exception
	{
		StringBuilder names = new StringBuilder();
		// A fresh buffer is built for each filter, so a change one filter makes to its buffer
		// cannot reach the next.
		for (int i = 0; i < filters.length; i++)
			if (filters[i].isProcessableRequest(request(command, true))) names.append(' ').append(NAMES[i]);
		// Gives "" when no filter takes the request and a space-separated list otherwise, so a
		// double claim would show up as two names.
		return names.toString().trim();
	}

	private void recordRedirects()
	{
		// Each response is converted from EBCDIC and stored. A conversion failure is rethrown
		// unchecked because the lambda cannot throw checked exceptions.
		PrinterMessageFilter.init((s, response) -> {
			try { redirected.add(Message.translateEBCDICToUnicode(response.toByteArray()).replace(Message.ASCII_CROSS_LORRAINE, '#')); }
			catch (Exception e) { throw new RuntimeException(e); }
		});
	}

	@Test
	public void eachCommandIsTakenByOneFilter() throws Exception
	{
		configure("all", null);
		assertEquals("SO", takers("SO"));
		assertEquals("SO", takers("SO*"));
		assertEquals("END", takers("PTR/END"));
		assertEquals("NAME", takers("PTR/#LP02#"));
		assertEquals("NAME", takers("PTR/#LP02#A/2"));
		assertEquals("LNIATA", takers("PTR/1A2B3C"));
		assertEquals("LNIATA", takers("PTR/1A2B3CA/2"));
		assertEquals("SPACING", takers("PTR/2"));
		assertEquals("SPACING", takers("PTR/A/2"));
		assertEquals("ATOMIC2-LNIATA", takers("PTRPTR/2/1A2B3C/HI"));
		assertEquals("ATOMIC2-NAME", takers("PTRPTR/1/#LP02#*S*"));
		assertEquals("ATOMIC-LNIATA", takers("PTRPTR/1A2B3C/HI"));
		assertEquals("ATOMIC-NAME", takers("PTRPTR/#LP02#*S*"));
		assertEquals("COPIES", takers("PTR#3*S*"));
		assertEquals("PRINT", takers("PTR*S*"));
		// "PTR#A" and "PTR#0*S*" still go to PRINT, so only the nonzero count in "PTR#3*S*"
		// selects COPIES.
		assertEquals("PRINT", takers("PTR#A"));
		assertEquals("PRINT", takers("PTR#0*S*"));
	}

	@Test
	public void otherCommandsAreLeft() throws Exception
	{
		configure("all", null);
		assertEquals("", takers("*S*"));
		assertEquals("", takers("SOX"));
		assertEquals("", takers("PT"));
		assertEquals("", takers("PTR/1A2B3C4D5E6F7A8B9C"));
		// Spacing 3 is left here, while spacings 1 and 2 in the cases above are taken.
		assertEquals("", takers("PTRPTR/3/1A2B3C/HI"));
		assertEquals("", takers("PTRPTR/XYZ"));
	}

	@Test
	public void designationAndPrintNeedModeAll() throws Exception
	{
		// With neither key set, only the sign-out filter and the two plain atomic filters still
		// take requests.
		configure(null, null);
		assertEquals("", takers("PTR/END"));
		assertEquals("", takers("PTR/#LP02#"));
		assertEquals("", takers("PTR/1A2B3C"));
		assertEquals("", takers("PTR/2"));
		assertEquals("", takers("PTR*S*"));
		assertEquals("SO", takers("SO"));
		assertEquals("ATOMIC-LNIATA", takers("PTRPTR/1A2B3C/HI"));
		assertEquals("ATOMIC-NAME", takers("PTRPTR/#LP02#/HI"));
	}

	@Test
	public void multiplePrintWithoutDesignationIsAnsweredNotSent() throws Exception
	{
		configure("all", null);
		recordRedirects();
		// No designation exists for this host, so the filter returns null and hands exactly one
		// reply to the driver. Only the first 24 characters of that reply are compared.
		assertNull(new PrinterMultiplePrintFilter().processRequest(session, "no-designation-host", request("PTR#2*S*", true)));
		assertEquals(1, redirected.size());
		assertEquals("1APRINTER NOT DESIGNATED", redirected.get(0).substring(0, 24));
	}

	@Test
	public void shortAtomicPrintWithoutEOMIsAnswered() throws Exception
	{
		// Binding port 0 yields a free port, and closing it leaves a port nothing listens on, so
		// the print service cannot be reached.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		configure("all", "http://127.0.0.1:" + closed.getLocalPort());
		recordRedirects();
		// Even without its EOM, the request is answered through the driver with the unreachable
		// error.
		assertNull(new PrinterAtomicPrintFromLNIATAFilter().processRequest(session, "h", request("PTRPTR/1A2B3C", false)));
		assertEquals("1A#SJPM UNREACHABLE#", redirected.get(0).substring(0, 20));
	}

	@Test
	public void aSignInReplyIsPrintedUnlessAnAreaFollows() throws Exception
	{
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		configure("all", "http://127.0.0.1:" + closed.getLocalPort());
		PrinterPrintFilter print = new PrinterPrintFilter();
		// Gives the host a designation so the print filter has a printer. The finally block
		// removes it so it does not outlast the test.
		print.addPrinterPerHost("sign-in-host", "LP02", "1A2B3C", 1);
		try {
			// The reply text after its first two bytes is printed, so "SIGN IN " alone goes to the
			// (unreachable) print service, while "SIGN IN C" names an area and is left as it is.
			print.processRequest(session, "sign-in-host", request("PTR*S*", true));
			ByteBuffer reply = print.processResponse(session, "sign-in-host", request("1ASIGN IN ", true));
			String text = Message.translateEBCDICToUnicode(reply.toByteArray()).replace(Message.ASCII_CROSS_LORRAINE, '#');
			assertEquals("1A#SJPM UNREACHABLE#", text.substring(0, 20));
			// A second PTR*S* comes before the second response, so each response is paired with
			// its own print request.
			print.processRequest(session, "sign-in-host", request("PTR*S*", true));
			reply = print.processResponse(session, "sign-in-host", request("1ASIGN IN C", true));
			// A reply naming an area comes back unchanged.
			assertEquals("1ASIGN IN C", Message.translateEBCDICToUnicode(reply.toByteArray()).substring(0, 11));
		}
		finally {
			print.removePrinterPerHost("sign-in-host");
		}
	}
}
