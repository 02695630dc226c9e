package com.zendanix.jsapi.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.zendanix.jsapi.Message;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;

import org.junit.Test;

/**
 * Log masking of card numbers, password masks and sign-ins, in ASCII, host code and
 * stringified forms.
 */
public class MaskerTest {

	private static String ebcdic(String text) {
		byte[] masked = Masker.mask(Message.translateASCIItoEBCDIC(text.getBytes(), false), false, false);
		return new String(Message.translateEBCDICtoASCII(masked));
	}

	@Test
	public void digitRunsKeepTheirFirstFourDigits() {
		// Sixteen digits keep the first four and turn the other twelve into ':'. The text around
		// them stays as it is.
		assertEquals("CARD 4111:::::::::::: X", Masker.mask("CARD 4111111111111111 X", true, false));
		assertEquals("CARD 4111:::::::::::: X", ebcdic("CARD 4111111111111111 X"));
		// A run of only four digits has nothing past its fourth digit to mask.
		assertEquals("1234", Masker.mask("1234", true, false));
		// Host blank compaction (DLE, space, count letter) ends the number; the next keeps four.
		byte[] compacted = { (byte) 0xF4, (byte) 0xF1, (byte) 0xF1, (byte) 0xF1, (byte) 0xF1, (byte) 0xF1,
			0x5D, 0x40, (byte) 0xC1, (byte) 0xF1, (byte) 0xF2, (byte) 0xF3, (byte) 0xF4, (byte) 0xF5 };
		// The first run keeps four digits and masks its last two. After the compaction triple a
		// new run begins, so it keeps four again and only its fifth digit is masked.
		assertArrayEquals(new byte[] { (byte) 0xF4, (byte) 0xF1, (byte) 0xF1, (byte) 0xF1, 0x7A, 0x7A,
			0x5D, 0x40, (byte) 0xC1, (byte) 0xF1, (byte) 0xF2, (byte) 0xF3, (byte) 0xF4, 0x7A }, Masker.mask(compacted, false, false));
	}

	@Test
	public void oneDigitWhitespaceCodesGetALeadingZero() throws Exception {
		// Masker reads the lists once, as it loads, so it is loaded afresh after the settings.
		URL[] path = { Masker.class.getProtectionDomain().getCodeSource().getLocation(),
			org.apache.log4j.Logger.class.getProtectionDomain().getCodeSource().getLocation() };
		// With the platform loader as parent, this loader defines Masker and SABREManager again
		// instead of reusing the test's copies.
		try (URLClassLoader loader = new URLClassLoader(path, ClassLoader.getPlatformClassLoader())) {
			Properties props = new Properties();
			props.setProperty("jsapi.asciiwhitespace", "9,20");
			props.setProperty("jsapi.ebcdicwhitespace", "5,40");
			// The settings must reach this loader's SABREManager before Masker is loaded.
			// Reflection is needed because these classes are not the ones the test was compiled
			// against.
			loader.loadClass("com.zendanix.jsapi.SABREManager").getMethod("refreshConfig", Properties.class).invoke(null, props);
			Class<?> masker = loader.loadClass(Masker.class.getName());
			// The one-digit code 9 is padded to "09", so each code takes two characters: "9,20"
			// gives "0920".
			assertEquals("0920", new String((char[]) masker.getMethod("getASCIIStringifiedWhitespaceChars").invoke(null)));
			assertEquals("0540", new String((char[]) masker.getMethod("getEBCDICStringifiedWhitespaceChars").invoke(null)));
		}
	}

	@Test
	public void separatorsInsideANumberDoNotStopTheMask() {
		// Spaces, dashes and "%20" inside the number pass through unmasked, and the digits are
		// still counted across them.
		assertEquals("PAY 4111 :::: :::: :::: END", Masker.mask("PAY 4111 1111 1111 1111 END", true, false));
		assertEquals("PAY 4111-::::-::::-:::: END", Masker.mask("PAY 4111-1111-1111-1111 END", true, false));
		assertEquals("PAY 4111 :::: :::: :::: END", ebcdic("PAY 4111 1111 1111 1111 END"));
		assertEquals("4111%20::::%20::::", Masker.mask("4111%201111%201111", true, false));
	}

	@Test
	public void passwordMasksAndSignInsAreHidden() {
		// The bracketed password becomes eight X's, one per character. The bracketed "111100"
		// keeps four digits and masks two.
		assertEquals("AG<XXXXXXXX><1111::>", Masker.mask("AG<PASSWORD><111100>", true, false));
		// After SI the first character is kept, and the rest of the line and the next line become
		// X's of the same length.
		assertEquals("SI1XXX\nXXXXXX", Masker.mask("SI1234\nSECRET", true, false));
		assertEquals("SI1XXX\nXXXXXX", ebcdic("SI1234\nSECRET"));
		assertEquals("HISS/1XXX", Masker.mask("HISS/1ABC", true, false));
		// A bare "SO" carries nothing to hide and is returned unchanged.
		assertEquals("SO", Masker.mask("SO", true, false));
	}

	@Test
	public void urlPropertiesAreMaskedInTheirForm() {
		Properties props = new Properties();
		props.put("payload", "4111111111111111");
		props.put("asciipayload", "34313131313131313131");
		props.put("ebcdicpayload", "F4F1F1F1F1F1F1F1F1F1");
		props.put("ebcdicsignin", "E2C9F1F2F3F4");
		// Each listed property is masked in its own form. Masked digits become 3A in the ASCII hex
		// and 7A in the EBCDIC hex, and the first four digit bytes are kept.
		Properties masked = Masker.mask(props, new String[] { "payload", "asciipayload", "ebcdicpayload", "ebcdicsignin" });
		assertEquals("4111::::::::::::", masked.get("payload"));
		assertEquals("343131313A3A3A3A3A3A", masked.get("asciipayload"));
		assertEquals("F4F1F1F17A7A7A7A7A7A", masked.get("ebcdicpayload"));
		// SI1234 in host code: the sign-in keeps its first digit.
		assertEquals("E2C9F1E7E7E7", masked.get("ebcdicsignin"));
		// maskURL quotes the masked value and leaves the other URL parts alone.
		assertEquals("sabre:hssp:uii_client://h/lniata=123456;payload=\"4111::::::::::::\"",
			Masker.maskURL("sabre:hssp:uii_client://h/lniata=123456;payload=4111111111111111", new String[] { "payload" }));
	}

	@Test
	public void panObfuscatorMasksACardNumber() {
		// Unlike Masker, every digit is replaced, with the given character.
		assertEquals("CARD ****************", PANObfuscator.mask("CARD 4111111111111111", '*'));
	}
}
