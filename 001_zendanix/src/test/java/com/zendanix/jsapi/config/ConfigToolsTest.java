/*
 * Runs two command-line entry points, JCSAPIURLConverter and SABRESession, each in a child JVM
 * through run, and checks their exit codes and the files they leave. The converter tests write a
 * properties file into a fresh temp folder, run the converter on one key at a time and read the
 * rewritten file back. The bean test reads the serialized SABRESession back with
 * ObjectInputStream.
 */
package com.zendanix.jsapi.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zendanix.jsapi.beans.SABRESession;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The command-line tools that end the JVM, each run in a child JVM: the URL converter and the
 * SABRESession bean writer.
 */
public class ConfigToolsTest {

	/**
	 * Builds the command as the java binary of this JVM's java.home, the same class path, the main
	 * class, then the caller's arguments, so the array is args.length + 4 long. The child runs in
	 * dir with stderr merged into out.txt there, and the call blocks until it ends and returns its
	 * exit status.
	 */
	private static int run(File dir, String main, String... args) throws Exception {
		String[] cmd = new String[args.length + 4];
		cmd[0] = System.getProperty("java.home") + "/bin/java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = main;
		System.arraycopy(args, 0, cmd, 4, args.length);
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
			.redirectOutput(new File(dir, "out.txt")).start();
		return p.waitFor();
	}

	@Test
	public void converterTurnsAFixedOfepUrlIntoHssp() throws Exception {
		File dir = Files.createTempDirectory("converter").toFile();
		File props = new File(dir, "url.properties");
		// saveProperties rewrites each key of the file in its own line, the second one too.
		Files.writeString(props.toPath(), "jcsapiURL=sabre:ofep://lb1.example/lniata=0A0B0C\nbackupURL=sabre:ofep://lb2.example/lniata=4D5E6F\n");
		// Each run converts one key, so the second run must leave the first key's converted value
		// in place, which the two-line check then confirms.
		assertEquals(0, run(dir, JCSAPIURLConverter.class.getName(), props.getPath(), "jcsapiURL", "ofep", "hssp"));
		assertEquals(0, run(dir, JCSAPIURLConverter.class.getName(), props.getPath(), "backupURL", "ofep", "hssp"));
		String[] lines = Files.readString(props.toPath()).split("\n");
		assertEquals(2, lines.length);
		// The expected text has escaped colons and equals signs, the form Properties.store writes,
		// so the checks match the stored text rather than the loaded values.
		assertTrue(lines[0], lines[0].startsWith("jcsapiURL=sabre\\:hssp\\:uii_client\\://") && lines[0].contains("lniata\\=0A0B0C"));
		assertTrue(lines[1], lines[1].startsWith("backupURL=sabre\\:hssp\\:uii_client\\://") && lines[1].contains("lniata\\=4D5E6F"));
	}

	@Test
	public void converterGivesExitCodesForBadInput() throws Exception {
		File dir = Files.createTempDirectory("converter").toFile();
		File props = new File(dir, "url.properties");
		// An unparsable URL is not a fixed LNIATA URL (5) and DELETEONERROR blanks it.
		Files.writeString(props.toPath(), "jcsapiURL=sabre:ofep:/x\n");
		assertEquals(5, run(dir, JCSAPIURLConverter.class.getName(), props.getPath(), "jcsapiURL", "ofep", "hssp", "DELETEONERROR"));
		assertTrue(Files.readString(props.toPath()).contains("jcsapiURL=\n"));
		// On the key just blanked, a run with "delete" as the fifth argument must end with 2, and
		// a run on a key absent from the file must end with 4.
		assertEquals(2, run(dir, JCSAPIURLConverter.class.getName(), props.getPath(), "jcsapiURL", "ofep", "hssp", "delete"));
		assertEquals(4, run(dir, JCSAPIURLConverter.class.getName(), props.getPath(), "otherURL", "ofep", "hssp"));
	}

	@Test
	public void sabreSessionMainWritesTheBeanWithItsLineIaTa() throws Exception {
		File dir = Files.createTempDirectory("bean").toFile();
		File ser = new File(dir, "s.ser");
		// -u, -l and -o give the URL, the Line/IA/TA and the output file that the bean is
		// serialized into.
		assertEquals(0, run(dir, SABRESession.class.getName(), "-u", "sabre:hssp://localhost/", "-l", "0A0B0C", "-o", ser.getPath()));
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(ser))) {
			SABRESession bean = (SABRESession) in.readObject();
			assertEquals("sabre:hssp://localhost/", bean.getURL());
			// getLineIaTa returns an object, so its text form is compared.
			assertEquals("0A0B0C", bean.getLineIaTa().toString());
		}
		// A Line/IA/TA that is not hex ends with status 1.
		assertEquals(1, run(dir, SABRESession.class.getName(), "-l", "0A0B0G"));
	}
}
