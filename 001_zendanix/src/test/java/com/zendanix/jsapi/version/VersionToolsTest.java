package com.zendanix.jsapi.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zendanix.jsapi.hssp.options.Option;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The command-line tools: the translation table print-out, the version stamp and the version.
 */
public class VersionToolsTest {

	private interface Main {
		void run() throws Exception;
	}

	private static String run(Main main) throws Exception {
		PrintStream saved = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out));
		try {
			main.run();
		} finally {
			System.setOut(saved);
		}
		return out.toString();
	}

	@Test
	public void optionPrintsTheHostCodes() throws Exception {
		String out = run(() -> Option.main(new String[0]));
		// 'A' is 0xC1, a negative byte, and so not printed; '+' travels as DLE 0x4E.
		assertTrue(out, out.contains("\n78\n") && !out.contains("-63"));
	}

	@Test
	public void versionStampIsWrittenAndVersionPrinted() throws Exception {
		File stamp = File.createTempFile("stamp", ".ser");
		stamp.deleteOnExit();
		VersionStamp.main(new String[] { "3", "1", "4", "1", "linux", stamp.getPath() });
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(stamp))) {
			assertTrue(in.readObject() instanceof VersionStamp);
		}
		// Version's main ends the JVM, so it runs in a child JVM as a user starts it.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
			System.getProperty("java.class.path"), Version.class.getName(), "-c").redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor());
		assertTrue(out, out.contains("JCSAPI Version: 2.0.0.0"));
	}
}
