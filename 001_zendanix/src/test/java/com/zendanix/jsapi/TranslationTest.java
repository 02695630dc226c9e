/*
 * Tests host-code translation in Message and CommonTranslationTables. Building a Message from text
 * gives its host bytes, and building one from host bytes gives its text. The static translate
 * methods convert byte arrays both ways, including DLE-prefixed characters, blank runs, and the
 * special delimiter and end-of-message characters. Expected host bytes are written as hex strings,
 * and one test changes the shared sabre2ascii table, restoring it in finally.
 */
package com.zendanix.jsapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.zendanix.jsapi.util.ByteBuffer;

import java.util.Properties;

import org.junit.Test;

/**
 * Text translation between ASCII and host code through Message and CommonTranslationTables.
 */
public class TranslationTest {

	/**
	 * Two hex digits make each byte, so "0A0B" gives {0x0A, 0x0B}; an odd trailing digit is
	 * dropped because length / 2 rounds down.
	 */
	private static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	/**
	 * Reads host bytes as text through the Message constructor rather than the static translators.
	 */
	private static String text(byte[] host) {
		return new Message(new ByteBuffer(host)).getText();
	}

	@Test
	public void commandAndReplyTranslateBothWays() {
		Message request = new Message("SI1234\nPASS");
		assertArrayEquals(hex("E2C9F1F2F3F44FD7C1E2E24E"), request.getBytes().toByteArray());
		// A reply: lines separated by LFCR arrive separated by END_ITEM.
		assertEquals("OK 12\nDONE" + Message.EOMC_CHAR, text(hex("D6D240F1F272C4D6D5C54E")));
	}

	@Test
	public void lettersDigitsAndPunctuationRoundTrip() {
		String s = "abcxyzABCXYZ0123456789 .<*;-/,%?:#'\"!";
		byte[] host = Message.translateASCIItoEBCDIC(s.getBytes(), false);
		// One host byte per character: none of these characters needs a DLE form.
		assertEquals(s.length(), host.length);
		assertEquals(s, new String(Message.translateEBCDICtoASCII(host)));
	}

	@Test
	public void specialCharactersUseTheirHostCodes() {
		char[] chars = { Message.CHANGE_CHAR, Message.CROSS_LORRAINE_CHAR, Message.END_ITEM_CHAR,
			Message.FIELD_CHAR, Message.GDS_ITEM_DELIM_CHAR, Message.SOM_CHAR };
		byte[] host = Message.translateASCIItoEBCDIC(new String(chars).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), false);
		assertArrayEquals(hex("7C5B4F4D506E"), host);
		assertEquals(new String(chars), new String(Message.translateEBCDICtoASCII(host), java.nio.charset.StandardCharsets.ISO_8859_1));
		// The EOMs end a message with their own code.
		assertArrayEquals(hex("C16D"), new Message("A", Message.EOMI_CHAR).getBytes().toByteArray());
		assertArrayEquals(hex("C15F"), new Message("A", Message.EOMU_CHAR).getBytes().toByteArray());
		assertArrayEquals(hex("C17E"), new Message("A", Message.EOMPB_CHAR).getBytes().toByteArray());
	}

	@Test
	public void dleFormsAndBlankCompaction() {
		// Displaced characters travel after a DLE, and come back.
		String displaced = "(+|$)_>=@";
		// Each displaced character becomes two host bytes, so nine characters give eighteen bytes.
		byte[] host = Message.translateASCIItoEBCDIC(displaced.getBytes(), false);
		assertArrayEquals(hex("5D4D5D4E5D4F5D5B5D5D5D6D5D6E5D7E5D7C"), host);
		assertEquals(displaced, new String(Message.translateEBCDICtoASCII(host)));
		// Host-only characters after a DLE.
		assertEquals("" + Message.OPTION_CHAR + Message.GDS_END_REPT_CHAR + Message.GDS_SEG_DELIM_CHAR
			+ Message.BEGIN_BLINK_CHAR + Message.END_BLINK_CHAR + Message.BELL_CHAR,
			new String(Message.translateEBCDICtoASCII(hex("5DF85D615D505DF95DF05DF7")), java.nio.charset.StandardCharsets.ISO_8859_1));
		// DLE, space and a count letter: 'C' stands for six blanks.
		assertEquals("A      B", new String(Message.translateEBCDICtoASCII(hex("C15D40C3C2"))));
	}

	@Test
	public void runTimeConstantsFollowTheTable() {
		// The ASCII_ constants follow the translation table, as the custom-translation test shows
		// with ASCII_A, so by default they must equal the fixed constants.
		assertEquals(Message.EOMC_CHAR, Message.ASCII_EOMC_CHAR);
		assertEquals(Message.LFCR_CHAR, Message.ASCII_LFCR);
		assertEquals('A', Message.ASCII_A);
		assertEquals(Message.BEGIN_BLANK_CHAR, Message.ASCII_BEGIN_BLANK);
	}

	@Test
	public void customTranslationOverridesAnEntry() {
		// Saved because loadCustomTranslations writes into the shared table that the other tests
		// read.
		char saved = CommonTranslationTables.sabre2ascii[0xC1];
		try {
			Properties settings = new Properties();
			// The key names a host byte in hex, and the value gives the character as four hex
			// digits; after loading, that byte reads as B, and ASCII_A follows it.
			settings.setProperty("jsapi.sabre2ascii.C1", "0042");
			CommonTranslationTables.loadCustomTranslations(settings);
			assertEquals("B", new String(Message.translateEBCDICtoASCII(hex("C1"))));
			assertEquals('B', Message.ASCII_A);
		} finally {
			CommonTranslationTables.sabre2ascii[0xC1] = saved;
			CommonTranslationTables.loadCustomTranslations(new Properties());
		}
	}

	@Test
	public void lineBreaksAreForcedWithoutLosingTheHostBytes() {
		byte[] reply = hex("C1C272C3C44E");
		Message m = new Message(new ByteBuffer(reply));
		// The text shows a line break, but getBytes still returns exactly the received bytes, so
		// reading the reply as text does not rewrite it.
		assertEquals("AB\nCD" + Message.EOMC_CHAR, m.getText());
		assertArrayEquals(reply, m.getBytes().toByteArray());
	}
}
