/*
 * Runs JCSAPINativeURLMigrator in a child JVM whose user.home is a temp folder and whose
 * jsapi.sabserv.url property holds the source URL, passing the file, property name, application
 * name and version as arguments. The test then loads the file and expects that URL with
 * application and applicationversion appended, and an unrelated key untouched.
 */
package com.zendanix.jsapi.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * JCSAPINativeURLMigrator writes JSabServUtil's URL for the default emulator session into a property.
 */
public class JCSAPINativeURLMigratorTest {

	@Test
	public void writesTheConfiguredUrl() throws Exception {
		File home = Files.createTempDirectory("migrator").toFile();
		File file = new File(home, "app.properties");
		// ISO-8859-1 is the encoding Properties.load(InputStream) reads.
		Files.write(file.toPath(), "other=kept\n".getBytes("ISO-8859-1"));
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "-Duser.home=" + home,
				"-Djsapi.sabserv.url=sabre:hssp:uii_client://localhost/lniata=A1B2C3",
				JCSAPINativeURLMigrator.class.getName(), file.getPath(), "emulator.url", "MYAPP", "2.0");
		pb.redirectErrorStream(true).redirectOutput(new File(home, "out.txt"));
		Process p = pb.start();
		// waitFor returns false after 20 seconds, so a child that does not end fails the test
		// instead of blocking it.
		assertTrue(p.waitFor(20, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
		Properties props = new Properties();
		FileInputStream in = new FileInputStream(file);
		props.load(in);
		in.close();
		assertEquals("sabre:hssp:uii_client://localhost/lniata=A1B2C3;application=MYAPP;applicationversion=2.0", props.getProperty("emulator.url"));
		assertEquals("kept", props.getProperty("other"));
	}
}
