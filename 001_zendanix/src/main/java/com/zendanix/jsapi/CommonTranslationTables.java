package com.zendanix.jsapi;

import com.zendanix.jsapi.util.ByteBuffer;

import java.util.Enumeration;
import java.util.Properties;

/**
 * The host (EBCDIC) to ASCII translation tables shared by Message and the drivers.
 * <p>
 * <code>sabre2ascii</code> is indexed by host byte: its low byte is the character of the
 * plain byte (0 drops it), its high byte the character meant when the byte follows the DLE
 * escape 0x5D (a high byte of ' ' starts blank compaction). <code>ascii2sabre</code> is its
 * inverse, indexed by character: the low byte is the host code, bit 0x8000 asks for a DLE
 * first, 0 drops the character.
 * <p>
 * Letters, digits and punctuation follow EBCDIC code page 037. The host's special characters
 * take the codes of <code>( + | &amp; $ ) _ &gt; = @</code>; these characters travel as DLE plus
 * their 037 code, except <code>&amp;</code>, whose only code is the item delimiter.
 * <p>
 * Entries can be overridden with the settings <code>jsapi.sabre2ascii.HH=HHHH</code> (host
 * byte, table entry) and <code>jsapi.ascii2sabre.HH=HHHH</code> (character, table entry), in hex.
 */
public class CommonTranslationTables {

	/** Host byte to character, see the class comment. */
	public static final char[] sabre2ascii = new char[256];

	/** Character to host byte, see the class comment. */
	public static final char[] ascii2sabre = new char[256];

	/** Flag of an ascii2sabre entry that is sent after a DLE. */
	private static final char DLE_FLAG = 0x8000;

	static {
		// Code page 037: space, punctuation, lower and upper case letters, digits.
		String punctuation = " .<(+|&!$*);-/,%_>?`:#@'=\"[]^\\{}~";
		byte[] codes = { 0x40, 0x4B, 0x4C, 0x4D, 0x4E, 0x4F, 0x50, 0x5A, 0x5B, 0x5C, 0x5D, 0x5E,
			0x60, 0x61, 0x6B, 0x6C, 0x6D, 0x6E, 0x6F, 0x79, 0x7A, 0x7B, 0x7C, 0x7D, 0x7E, 0x7F,
			(byte) 0xBA, (byte) 0xBB, (byte) 0xB0, (byte) 0xE0, (byte) 0xC0, (byte) 0xD0, (byte) 0xA1 };
		for (int i = 0; i < codes.length; i++)
			plain(codes[i], punctuation.charAt(i));
		String letters = "abcdefghijklmnopqrstuvwxyz";
		for (int i = 0; i < 26; i++) {
			int code = (i < 9) ? 0x81 + i : (i < 18) ? 0x91 + i - 9 : 0xA2 + i - 18;
			plain(code, letters.charAt(i));
			plain(code + 0x40, Character.toUpperCase(letters.charAt(i)));
		}
		for (int i = 0; i < 10; i++)
			plain(0xF0 + i, (char) ('0' + i));
		plain(0x05, '\t');
		plain(0x0D, '\r');
		plain(0x15, Message.END_ITEM_CHAR);

		// The displaced 037 characters travel after a DLE.
		String displaced = "(+|$)_>=@";
		for (int i = 0; i < displaced.length(); i++)
			dle(ascii2sabre[displaced.charAt(i)], displaced.charAt(i));
		// DLE and a space start blank compaction; a space itself is sent plain.
		dle(0x40, ' ');
		ascii2sabre[' '] = 0x40;

		// The host's special characters, plain and after a DLE.
		plain(Message.EBCDIC_END_ITEM, Message.END_ITEM_CHAR);
		plain(Message.EBCDIC_CHANGE_CHAR, Message.CHANGE_CHAR);
		plain(Message.EBCDIC_CROSS_LORRAINE, Message.CROSS_LORRAINE_CHAR);
		plain(Message.EBCDIC_FIELD, Message.FIELD_CHAR);
		plain(Message.EBCDIC_LFCR, Message.LFCR_CHAR);
		plain(Message.EBCDIC_GDS_ITEM_DELIM, Message.GDS_ITEM_DELIM_CHAR);
		plain(Message.EBCDIC_SOM, Message.SOM_CHAR);
		plain(Message.EBCDIC_EOMC, Message.EOMC_CHAR);
		plain(Message.EBCDIC_EOMI, Message.EOMI_CHAR);
		plain(Message.EBCDIC_EOMU, Message.EOMU_CHAR);
		plain(Message.EBCDIC_EOMPB, Message.EOMPB_CHAR);
		plain(Message.EBCDIC_DLE, (char) 0);
		dle(Message.EBCDIC_OPTION, Message.OPTION_CHAR);
		dle(Message.EBCDIC_GDS_END_REPT, Message.GDS_END_REPT_CHAR);
		dle(Message.EBCDIC_GDS_SEG_DELIM, Message.GDS_SEG_DELIM_CHAR);
		dle(Message.EBCDIC_BEGIN_BLINK, Message.BEGIN_BLINK_CHAR);
		dle(Message.EBCDIC_END_BLINK, Message.END_BLINK_CHAR);
		dle(Message.EBCDIC_BEGIN_REVERSE, Message.BEGIN_REVERSE_CHAR);
		dle(Message.EBCDIC_END_REVERSE, Message.END_REVERSE_CHAR);
		dle(Message.EBCDIC_BEGIN_BLANK, Message.BEGIN_BLANK_CHAR);
		dle(Message.EBCDIC_END_BLANK, Message.END_BLANK_CHAR);
		dle(Message.EBCDIC_BELL, Message.BELL_CHAR);
	}

	/** The built-in tables, put back before the overrides are applied. */
	private static final char[] builtInSabre2ascii = sabre2ascii.clone();
	private static final char[] builtInAscii2sabre = ascii2sabre.clone();

	/**
	 * Sets the plain translation of a host byte, and its inverse.
	 */
	private static void plain(int code, char c) {
		code &= 0xff;
		sabre2ascii[code] = (char) ((sabre2ascii[code] & 0xff00) | c);
		if (c != 0)
			ascii2sabre[c] = (char) code;
	}

	/**
	 * Sets the translation of a host byte that follows a DLE, and its inverse.
	 */
	private static void dle(int code, char c) {
		code &= 0xff;
		sabre2ascii[code] = (char) ((sabre2ascii[code] & 0xff) | (c << 8));
		ascii2sabre[c] = (char) (DLE_FLAG | code);
	}

	/**
	 * Restores the built-in tables and applies the translation overrides found in the settings
	 * to them in place (the drivers hold the same arrays), then
	 * re-initializes Message's run-time constants from them.
	 *
	 * @param settings the merged jsapi settings
	 */
	static void loadCustomTranslations(Properties settings) {
		System.arraycopy(builtInSabre2ascii, 0, sabre2ascii, 0, sabre2ascii.length);
		System.arraycopy(builtInAscii2sabre, 0, ascii2sabre, 0, ascii2sabre.length);
		for (Enumeration names = settings.propertyNames(); names.hasMoreElements();) {
			String name = (String) names.nextElement();
			char[] table = name.startsWith("jsapi.sabre2ascii.") ? sabre2ascii
				: name.startsWith("jsapi.ascii2sabre.") ? ascii2sabre : null;
			if (table == null)
				continue;
			try {
				int index = Integer.parseInt(name.substring(name.lastIndexOf('.') + 1), 16);
				table[index] = (char) Integer.parseInt(settings.getProperty(name).trim(), 16);
				if (Log.isInfoEnabled()) Log.info(name + ":" + settings.getProperty(name));
			} catch (RuntimeException e) {
				Log.error("Invalid translation setting " + name, e);
			}
		}
		Message.initialize();
	}

	/**
	 * Turns the host's line breaks (LFCR) in a translated message into END_ITEM characters,
	 * and breaks lines longer than <code>lineLength</code> characters (-1: no limit). The
	 * message keeps its host bytes.
	 *
	 * @param message    the message whose text was just translated
	 * @param lineLength the longest line kept, or -1
	 */
	static void forceNewLinesInMessage(Message message, int lineLength) {
		// Mutators clear the host bytes, which are kept apart and put back in the same buffer.
		ByteBuffer buffer = message.getBytes();
		byte[] bytes = buffer.toByteArray();
		int column = 0;
		for (int i = 0; i < message.length(); i++) {
			if (message.charAt(i) == Message.ASCII_LFCR)
				message.setCharAt(i, Message.END_ITEM);
			if (message.charAt(i) == Message.END_ITEM)
				column = 0;
			else if (lineLength > 0 && ++column > lineLength) {
				message.insert(i, Message.END_ITEM);
				column = 0;
			}
		}
		if (buffer.length() == 0)
			buffer.append(bytes);
	}
}
