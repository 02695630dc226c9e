package com.zendanix.stubs.ofep;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * Stand-in's own small translation of text to and from the host code, for tests and local runs;
 * not the real host's tables. Letters, digits and punctuation follow EBCDIC code page 037. As the
 * client sends them, the characters whose 037 codes the host uses for its own purposes,
 * <code>( + | $ ) _ &gt; = @</code>, travel after the DLE byte 0x5D; 0x4F and 0x15 are new lines
 * (END_ITEM); DLE, blank, letter is a run of 4 ('A') to 29 ('Z') blanks; the last byte of a
 * message is an end-of-message code (0x4E, 0x5F, 0x6D, 0x7E).
 */
public final class HostText {

	/** The DLE escape byte. */
	public static final int DLE = 0x5D;
	/** End of message, complete. */
	public static final int EOMC = 0x4E;
	/** End of message, incomplete: more blocks follow. */
	public static final int EOMI = 0x6D;

	private static final Charset CP037 = Charset.forName("IBM037");
	private static final String DISPLACED = "(+|$)_>=@";

	private HostText() {
	}

	/**
	 * True for the four end-of-message codes.
	 */
	public static boolean isEom(int b) {
		return b == 0x4E || b == 0x5F || b == 0x6D || b == 0x7E;
	}

	/**
	 * Decodes host bytes into text; a trailing end-of-message code is dropped.
	 */
	public static String decode(byte[] b, int off, int len) {
		int end = off + len;
		if (len > 0 && isEom(b[end - 1] & 0xff))
			end--;
		StringBuilder sb = new StringBuilder();
		for (int i = off; i < end; i++) {
			int c = b[i] & 0xff;
			if (c == DLE && i + 1 < end) {
				c = b[++i] & 0xff;
				if (c == 0x40 && i + 1 < end) {
					for (int n = one(b[++i] & 0xff) - 'A' + 4; n > 0; n--)
						sb.append(' ');
				}
				else
					sb.append(one(c));
			}
			else if (c == 0x4F || c == 0x15)
				sb.append('\n');
			else
				sb.append(one(c));
		}
		return sb.toString();
	}

	/**
	 * Encodes text into host bytes, with DLE escapes and blank compaction, without an
	 * end-of-message code.
	 */
	public static byte[] encode(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			int run = 0;
			while (c == ' ' && i + run < s.length() && s.charAt(i + run) == ' ' && run < 29)
				run++;
			if (run >= 4) {
				out.write(DLE);
				out.write(0x40);
				out.write(String.valueOf((char) ('A' + run - 4)).getBytes(CP037)[0]);
				i += run - 1;
			}
			else if (c == '\n')
				out.write(0x4F);
			else {
				if (DISPLACED.indexOf(c) >= 0)
					out.write(DLE);
				out.write(String.valueOf(c).getBytes(CP037)[0]);
			}
		}
		return out.toByteArray();
	}

	private static char one(int code) {
		return new String(new byte[] {(byte) code}, CP037).charAt(0);
	}
}
