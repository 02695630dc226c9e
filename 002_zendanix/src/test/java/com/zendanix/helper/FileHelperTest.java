/*
 * Checks that FileHelper returns trimmed lines up to the first blank line, and that reload rereads
 * the file only when its modification time changes.
 */
package com.zendanix.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class FileHelperTest {

	@Test
	public void loadStopsAtTheFirstBlankLineAndReloadsOnlyAChangedFile() throws Exception {
		File file = File.createTempFile("printers", ".txt");
		file.deleteOnExit();
		// The spaces around A1B2C3 are trimmed, and the line of blanks ends the list, so B0B1B2 is
		// never returned.
		Files.write(file.toPath(), " A1B2C3 \n0F0E0D\n  \nB0B1B2\n".getBytes());
		FileHelper helper = new FileHelper(file.getPath());
		long stamp = file.lastModified();
		assertEquals(Arrays.asList("A1B2C3", "0F0E0D"), helper.load());

		Files.write(file.toPath(), "C0C1C2\n".getBytes());
		// The content is new but the stamp is the old one, so reload keeps the earlier list: the
		// change is judged by modification time alone.
		file.setLastModified(stamp);
		assertEquals(Arrays.asList("A1B2C3", "0F0E0D"), helper.reload());
		assertFalse(helper.isReloaded());

		file.setLastModified(stamp + 2000);
		assertEquals(Arrays.asList("C0C1C2"), helper.reload());
		assertTrue(helper.isReloaded());
		helper.closeBuffer();
	}
}
