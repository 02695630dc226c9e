/*
 * Runs one live session against a locally started HSSP host and print service, and checks each
 * printer command end to end. It checks the reply text the terminal gets, the jobs the print
 * service records, and what the host last received. start points user.home at a new temporary
 * directory, starts both servers on free ports, and opens one session shared by every test. Each
 * test signs in first and ends any designation afterwards, so tests do not depend on their order.
 * Job counts are taken before each action and only later jobs are inspected, because the service's
 * list grows across tests.
 */
package com.zendanix.jsapi.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zendanix.jsapi.Message;
import com.zendanix.jsapi.SABREManager;
import com.zendanix.jsapi.Session;
import com.zendanix.stubs.hssp.HSSPHost;
import com.zendanix.stubs.print.PrintService;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The printer jobs from an HSSP session against the host and print service stand-ins. In
 * commands, # stands for the cross of Lorraine.
 */
public class PrinterInterceptionTest
{
	private static HSSPHost host;
	private static PrintService service;
	/**
	 * Shared by all tests, so a printer designation carries over unless undesignate ends it.
	 */
	private static Session session;
	private static String hostURL;

	@BeforeClass
	public static void start() throws Exception
	{
		// Files written under the home directory during the run go to a new empty directory.
		System.setProperty("user.home", Files.createTempDirectory("jsapi-home").toString());
		host = new HSSPHost();
		// start(0) returns the port actually bound. noFiltersWithoutURL later swaps the lniata in
		// this URL to open a second session.
		hostURL = "sabre:hssp:uii_client://127.0.0.1:" + host.start(0) + "/lniata=ABCDEF;key=0123456789;ldap.useserver=false";
		// As printReply shows, designating 1A2B3C prints on LP01, while LP02 is reached by name.
		service = PrintService.start(0, "1A2B3C=LP01", "LP02");
		configure(service.getURL());
		session = SABREManager.getSession(hostURL);
	}

	@AfterClass
	public static void stop() throws Exception
	{
		session.close();
		host.stop();
		service.stop();
	}

	@Before
	public void signIn() throws Exception
	{
		// The sign-in is answered twice. ask(null) sends nothing and takes the second reply, so a
		// test's first ask gets its own reply.
		ask("SIAB12-X" + Message.ASCII_END_ITEM + "PWD");
		ask(null);
	}

	@After
	public void undesignate() throws Exception
	{
		// The URL is restored first because serviceUnreachable, urlEndingInSlash and
		// noFiltersWithoutURL change it. PTR/END then clears any designation for the next test.
		configure(service.getURL());
		ask("PTR/END");
	}

	private static void configure(String url)
	{
		Properties props = new Properties();
		if (null != url) props.setProperty("jsapi.ptrinterceptionurl", url);
		props.setProperty("jsapi.ptrinterceptionmode", "all");
		SABREManager.refreshConfig(props);
	}

	/** Sends a command (unless null) and gives the text of the next reply. */
	private static String ask(String command) throws Exception
	{
		return ask(session, command);
	}

	private static String ask(Session s, String command) throws Exception
	{
		if (null != command)
		{
			Message message = new Message();
			message.append(command.replace('#', Message.ASCII_CROSS_LORRAINE));
			s.send(message);
		}
		Message reply = s.receive(5000);
		return reply.getText().replace(Message.ASCII_CROSS_LORRAINE, '#');
	}

	private static List<PrintService.Job> printedSince(int count)
	{
		List<PrintService.Job> jobs = service.getPrinted();
		// A view of the jobs after the first count, so a count of 4 with 6 jobs gives the last
		// two.
		return jobs.subList(count, jobs.size());
	}

	@Test
	public void designateByLniata() throws Exception
	{
		assertTrue(ask("PTR/1A2B3C").startsWith("PRINTER DESIGNATED"));
		// Designating the same printer again is refused with STILL DESIGNATED.
		assertTrue(ask("PTR/1A2B3C").startsWith("1A2B3C STILL DESIGNATED"));
	}

	@Test
	public void designateByPrinterName() throws Exception
	{
		assertTrue(ask("PTR/#lp02#").startsWith("PRINTER DESIGNATED"));
		// The lowercase name was accepted and is reported as LP02, so names match regardless of
		// case.
		assertTrue(ask("PTR/#LP01#").startsWith("LP02 STILL DESIGNATED"));
	}

	@Test
	public void printReply() throws Exception
	{
		int count = service.getPrinted().size();
		ask("PTR/1A2B3C");
		assertTrue(ask("PTR*S*").contains("MESSAGE SENT TO PRINTER"));
		List<PrintService.Job> jobs = printedSince(count);
		assertEquals(1, jobs.size());
		assertEquals("LP01", jobs.get(0).deviceName);
		assertTrue(jobs.get(0).data.startsWith("ABCDEF.AB12X SIGNED ON"));
		// The *S* part still reaches the host as the last command it received.
		assertEquals("*S*", host.getReceived().get(host.getReceived().size() - 1));
	}

	@Test
	public void printCopies() throws Exception
	{
		int count = service.getPrinted().size();
		ask("PTR/#LP02#");
		assertTrue(ask("PTR#3*S*").contains("MESSAGE SENT TO PRINTER"));
		assertEquals(3, printedSince(count).size());
	}

	@Test
	public void setSpacing() throws Exception
	{
		int count = service.getPrinted().size();
		// Spacing before any designation is refused and prints nothing.
		assertTrue(ask("PTR/2").startsWith("PRINTER NOT DESIGNATED"));
		ask("PTR/1A2B3C");
		assertTrue(ask("PTR/2").startsWith("PRINTER DESIGNATED"));
		ask("PTR*S*");
		assertEquals(2, printedSince(count).get(0).spacing);
	}

	@Test
	public void endDesignation() throws Exception
	{
		ask("PTR/1A2B3C");
		assertTrue(ask("PTR/END").startsWith("PRINTER UNDESIGNATED"));
		assertTrue(ask("PTR/END").startsWith("PRINTER NOT DESIGNATED"));
	}

	@Test
	public void atomicPrintFromLniata() throws Exception
	{
		int count = service.getPrinted().size();
		assertTrue(ask("PTRPTR/1A2B3C/HELLO WORLD").contains("MESSAGE SENT TO PRINTER"));
		assertTrue(ask("PTRPTR/1A2B3C*S*").contains("MESSAGE SENT TO PRINTER"));
		List<PrintService.Job> jobs = printedSince(count);
		assertEquals("LP01 HELLO WORLD", jobs.get(0).deviceName + " " + jobs.get(0).data);
		assertTrue(jobs.get(1).data.startsWith("ABCDEF.AB12X SIGNED ON"));
		// An unknown LNIATA is answered with the #LNIATA# error and creates no job, so the count
		// stays at 2.
		assertTrue(ask("PTRPTR/999999/HELLO").startsWith("#LNIATA#"));
		assertEquals(2, printedSince(count).size());
	}

	@Test
	public void atomicPrintFromPrinterName() throws Exception
	{
		int count = service.getPrinted().size();
		assertTrue(ask("PTRPTR/#LP02#/HELLO").contains("MESSAGE SENT TO PRINTER"));
		assertTrue(ask("PTRPTR/#LP02#*S*").contains("MESSAGE SENT TO PRINTER"));
		List<PrintService.Job> jobs = printedSince(count);
		assertEquals("LP02 HELLO", jobs.get(0).deviceName + " " + jobs.get(0).data);
		assertTrue(jobs.get(1).data.startsWith("ABCDEF.AB12X SIGNED ON"));
	}

	@Test
	public void atomicPrintOfCommandReply() throws Exception
	{
		int count = service.getPrinted().size();
		// The text after the LNIATA is sent to the host, and the host's reply, not the command,
		// becomes the job.
		assertTrue(ask("PTRPTR/1A2B3CAAA12/34").contains("MESSAGE SENT TO PRINTER"));
		assertTrue(ask("PTRPTR/#LP02#*S*").contains("MESSAGE SENT TO PRINTER"));
		List<PrintService.Job> jobs = printedSince(count);
		assertEquals("WORK AREA 12/34 ACCEPTED", jobs.get(0).data);
		assertEquals("ABCDEF.AB12X SIGNED ON\nWORK AREA 12/34", jobs.get(1).data);
	}

	@Test
	public void atomicPrintWithSpacing() throws Exception
	{
		int count = service.getPrinted().size();
		assertTrue(ask("PTRPTR/2/1A2B3C/HELLO").contains("MESSAGE SENT TO PRINTER"));
		assertTrue(ask("PTRPTR/2/#LP02#/HELLO").contains("MESSAGE SENT TO PRINTER"));
		List<PrintService.Job> jobs = printedSince(count);
		assertEquals("LP01 2 HELLO", jobs.get(0).deviceName + " " + jobs.get(0).spacing + " " + jobs.get(0).data);
		assertEquals("LP02 2 HELLO", jobs.get(1).deviceName + " " + jobs.get(1).spacing + " " + jobs.get(1).data);
	}

	@Test
	public void signOutUndesignates() throws Exception
	{
		ask("PTR/1A2B3C");
		assertTrue(ask("SO").startsWith("SIGNED OUT"));
		assertTrue(ask("PTR/END").startsWith("PRINTER NOT DESIGNATED"));
	}

	@Test
	public void serviceUnreachable() throws Exception
	{
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		configure("http://127.0.0.1:" + closed.getLocalPort());
		// The closed port makes the print service unreachable, and the designation reports it.
		assertTrue(ask("PTR/1A2B3C").startsWith("#SJPM UNREACHABLE#"));
	}

	@Test
	public void unknownPrinterName() throws Exception
	{
		assertTrue(ask("PTR/#NOSUCH#").startsWith("#PRINTER NAME#"));
	}

	@Test
	public void urlEndingInSlash() throws Exception
	{
		// A trailing slash on the URL still works for both LNIATA and name designations.
		configure(service.getURL() + "/");
		assertTrue(ask("PTR/1A2B3C").startsWith("PRINTER DESIGNATED"));
		ask("PTR/END");
		assertTrue(ask("PTR/#LP02#").startsWith("PRINTER DESIGNATED"));
	}

	@Test
	public void noFiltersWithoutURL() throws Exception
	{
		configure(null);
		// A second session with another lniata is opened after the URL is removed. This session
		// never signed in, so the host's own NOT SIGNED IN comes back.
		Session other = SABREManager.getSession(hostURL.replace("ABCDEF", "ABCDE0"));
		try
		{
			assertTrue(ask(other, "PTR/1A2B3C").startsWith("NOT SIGNED IN"));
		}
		finally
		{
			other.close();
		}
	}
}
