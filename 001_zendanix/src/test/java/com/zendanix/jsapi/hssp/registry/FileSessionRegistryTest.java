/*
 * Exercises FileSessionRegistry directly, with no driver or host, against a store file in a fresh
 * temp directory. One test puts a URL under id 7 and removes it by its LNIATA property, after
 * which neither key finds it. The other runs four threads of 300 puts each with write latency 1
 * and must end within the timeout.
 */
package com.zendanix.jsapi.hssp.registry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

/**
 * The file session registry: a URL taken and removed by its properties is gone from the store,
 * and a lazy writer (write latency) does not deadlock with callers.
 */
public class FileSessionRegistryTest {
	private static final String URL = "sabre:hssp:uii_client://localhost:30031/lniata=0A1101;lockid=10001";

	/**
	 * Each call makes its own temp directory, so no two tests share a store file.
	 */
	private static FileSessionRegistry registry(long latency) throws Exception {
		File dir = Files.createTempDirectory("registry").toFile();
		return new FileSessionRegistry(new File(dir, "sessions.ser"), latency);
	}

	@Test
	public void removeByPropertiesRemovesTheStoredURL() throws Exception {
		FileSessionRegistry registry = registry(0);
		registry.putSessionURL(null, null, 7, URL);
		Properties props = new Properties();
		props.put("lniata", "0A1101");
		String removed = registry.removeSessionURL(null, props);
		assertTrue(removed, removed.toLowerCase().contains("lniata=0a1101"));
		assertNull(registry.takeSessionURL(null, props));
		assertNull(registry.takeSessionURL(null, 7));
	}

	@Test(timeout = 15000)
	public void lazyWriterAndCallersDoNotDeadlock() throws Exception {
		final FileSessionRegistry registry = registry(1);
		Thread[] callers = new Thread[4];
		for (int t = 0; t < callers.length; t++) {
			// base keeps the threads' ids apart: thread 3 puts 3000 to 3299, so 3299 is the last
			// id of the last thread.
			final int base = t * 1000;
			callers[t] = new Thread() {
				public void run() {
					for (int i = 0; i < 300; i++)
						registry.putSessionURL(null, null, base + i, URL);
				}
			};
			callers[t].start();
		}
		for (Thread caller : callers)
			caller.join();
		// The stored URL comes back with a sessionid parameter, which is stripped before comparing
		// it with the URL that was put.
		assertEquals(URL, registry.takeSessionURL(null, 3299).replaceAll(";sessionid=[0-9]+", ""));
	}
}
