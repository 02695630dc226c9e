package com.zendanix.security;

import java.io.ByteArrayOutputStream;
import java.io.Console;
import java.io.IOException;

/**
 * Reads a password from the console without echoing it.
 */
public class PasswordField {

	/**
	 * Prints the prompt and reads one line. Without a console, standard input is
	 * read byte by byte up to the line end, so nothing after the line is taken from it.
	 *
	 * @param prompt the text shown to the user
	 * @return the line typed, without its terminator
	 */
	public static String readPassword(String prompt) throws IOException {
		Console console = System.console();
		if (console != null) {
			char[] password = console.readPassword("%s", prompt);
			return password == null ? "" : new String(password);
		}
		System.out.print(prompt);
		System.out.flush();
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = System.in.read()) != -1 && c != '\n') {
			if (c != '\r') {
				line.write(c);
			}
		}
		return line.toString();
	}
}
