/*
 * Each run gets a fresh temporary directory as both working directory and user home, holding
 * conf/printers.txt, and must print its error yet exit with code 0.
 */
package com.zendanix.releaser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The launcher's argument errors, each in a child JVM since the launcher calls System.exit.
 */
public class PrinterReleaserLauncherTest {

	private static String launch(String... args) throws Exception {
		File dir = Files.createTempDirectory("releaser-run").toFile();
		new File(dir, "conf").mkdir();
		Files.write(new File(dir, "conf/printers.txt").toPath(), "A1B2C3\n".getBytes());
		// The child runs the same java executable and class path as this JVM, so it loads the
		// classes under test.
		List<String> command = new ArrayList<String>(Arrays.asList(
			new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-cp", System.getProperty("java.class.path"), "-Duser.home=" + dir, PrinterReleaserLauncher.class.getName()));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		// Closing the child's standard input makes any read from it end at once instead of
		// waiting.
		process.getOutputStream().close();
		assertTrue("launcher did not end", process.waitFor(15, TimeUnit.SECONDS));
		assertEquals(0, process.exitValue());
		return new String(process.getInputStream().readAllBytes());
	}

	@Test
	public void reportsArgumentErrorsAndExitsWithZero() throws Exception {
		// The errors checked are parameter 1 with the value 0, parameter 5 naming a file that was
		// never created, and the general input error for a call with only two arguments.
		assertTrue(launch("0", "1111", "A6J", "0A0B0C", "printers.txt").contains("ERROR in parameter 1 [0]"));
		assertTrue(launch("2", "1111", "A6J", "0A0B0C", "missing.txt").contains("ERROR in parameter 5: the file [missing.txt]"));
		assertTrue(launch("2", "1111").contains("ERROR in input parameters."));
	}
}
