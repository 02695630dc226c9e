package com.zendanix.releaser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zendanix.helper.FileHelper;
import com.zendanix.stubs.hssp.HSSPHost;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs PrinterReleaser.startApp, as the launcher calls it, against the HSSP host stand-in on
 * loopback.
 */
public class PrinterReleaserTest {
	private static HSSPHost host;
	private static File conf;
	private static InputStream stdin;

	@BeforeClass
	public static void startHost() throws Exception {
		File home = Files.createTempDirectory("releaser-home").toFile();
		conf = Files.createTempDirectory("releaser-conf").toFile();
		Files.write(new File(conf, "printers.txt").toPath(), "A1B2C3\n0F0E0D\n".getBytes());
		Files.write(new File(conf, "pccs.txt").toPath(), "A6JE\nB7KF\n".getBytes());
		host = new HSSPHost();
		int port = host.start(0);
		System.setProperty("user.home", home.getPath());
		System.setProperty("jsapi.hssp.default.url", "sabre:hssp:uii_client://localhost:" + port + "/");
		System.setProperty("jsapi.hssp.key", "0123456789");
		System.setProperty("jsapi.hssp.ldap.useserver", "false");
		// the key listener ends at once on an empty console
		stdin = System.in;
		System.setIn(new ByteArrayInputStream(new byte[0]));
	}

	@AfterClass
	public static void stopHost() {
		System.setIn(stdin);
		host.stop();
	}

	/**
	 * Starts the program on its own thread and stops it, as q does, once the host has seen the
	 * command "until" the given number of times more.
	 */
	private PrinterReleaser run(String loginId, String lniata, long sleep, String until, int times) throws Exception {
		final PrinterReleaser releaser = new PrinterReleaser(sleep, loginId, "A6J", lniata,
			new FileHelper(conf + "/printers.txt"), new FileHelper(conf + "/pccs.txt"), "SECRET");
		Thread main = new Thread() {
			public void run() {
				try {
					releaser.startApp();
				} catch (PrinterReleaserException e) {
					throw new RuntimeException(e);
				}
			}
		};
		int base = Collections.frequency(host.getReceived(), until);
		main.start();
		long end = System.currentTimeMillis() + 15000;
		while (Collections.frequency(host.getReceived(), until) < base + times && System.currentTimeMillis() < end)
			Thread.sleep(20);
		// as the key listener does; repeated until the program has ended
		for (end = System.currentTimeMillis() + 5000; main.isAlive() && System.currentTimeMillis() < end; main.join(100))
			main.interrupt();
		assertFalse("program still running", main.isAlive());
		return releaser;
	}

	/** Commands the host received from the last sign-in on. */
	private static List<String> sinceSignIn() {
		List<String> received = host.getReceived();
		return received.subList(received.lastIndexOf("SI..."), received.size());
	}

	@Test
	public void signsInReleasesAndSignsOut() throws Exception {
		PrinterReleaser releaser = run("1111", "0A0B01", 60, "AAAA6J", 1);
		List<String> round = sinceSignIn();
		assertEquals(Arrays.asList("SI...", "*S*", "RL/A1B2C3", "RL/0F0E0D", "AAAA6JE", "DX TRANSMIT",
			"AAAB7KF", "DX TRANSMIT", "AAAA6J"), round);
		releaser.terminateApp();
		List<String> received = host.getReceived();
		assertEquals("SO", received.get(received.size() - 1));
	}

	@Test
	public void signsInAgainWhenTheHostAsksForIt() throws Exception {
		final int rounds = Collections.frequency(host.getReceived(), "AAAA6J");
		new Thread() {
			public void run() {
				try {
					while (Collections.frequency(host.getReceived(), "AAAA6J") == rounds)
						Thread.sleep(10);
					host.signOutAll();
				} catch (InterruptedException e) {
					// test over
				}
			}
		}.start();
		run("1111", "0A0B02", 1, "RL/0F0E0D", 2);
		List<String> round = sinceSignIn();
		assertEquals(Arrays.asList("SI...", "*S*", "RL/A1B2C3", "RL/0F0E0D"), round.subList(0, 4));
		List<String> received = host.getReceived();
		// the command refused with SIGN IN comes before the new sign-in and is sent again
		assertEquals("RL/A1B2C3", received.get(received.lastIndexOf("SI...") - 1));
	}

	@Test
	public void usesTheAgFormAfterA3SlashReply() throws Exception {
		host.requireAgForm("2222");
		run("2222", "0A0B03", 60, "RL/A1B2C3", 1);
		List<String> round = sinceSignIn();
		assertEquals(Arrays.asList("SI...", "AG...", "*S*", "RL/A1B2C3"), round.subList(0, 4));
	}
}
