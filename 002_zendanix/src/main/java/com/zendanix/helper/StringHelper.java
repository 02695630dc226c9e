package com.zendanix.helper;

public class StringHelper {
	/**
	 * Pads a string from left using a character.
	 * @param cad The original string.
	 * @param finalLength The desired length for the string.
	 * @param padCharacter The character used to pad.
	 * @return The new string with the desired length requeried
	 */
	public static String padLeft (String cad, int finalLength, String padCharacter) {
		return pad(cad, finalLength, "left", padCharacter);
	}
	
	/**
	 * Pads a string from right using a character.
	 * @param cad The original string.
	 * @param finalLength The desired length for the string.
	 * @param padCharacter The character used to pad.
	 * @return The new string with the desired length requeried.
	 */	
	public static String padRight (String cad, int finalLength, String padCharacter) {
		return pad(cad, finalLength, "right", padCharacter);
	}
	
	/**
	 * Pads a string from either left or right using a character.
	 * @param cad The original string.
	 * @param finalLength The desired length for the string.
	 * @param pos The pad position, left or right.
	 * @param padCharacter The character used to pad.
	 * @return The new string with the desired length requeried.
	 */	
	private static String pad (String cad, int finalLength, String pos, String padCharacter) {
		// For "left", cad comes first and the padding follows: padLeft("AB", 5, ".") gives
		// "AB...". For "right", padRight("AB", 5, ".") gives "...AB".
		String padStr = (pos.equals("left") ? cad : ""); 

		// Nothing is added when cad is already at or past finalLength, and cad is never truncated.
		// A multi-character padCharacter is appended whole each time.
		for ( int a=finalLength-cad.length() ; a>0 ; a-- ) {
			padStr += padCharacter;
		}

		return padStr + (pos.equals("right") ? cad : "");
	}
	
	/**
	 * Gets the first line from a string
	 * @param cad The original string.
	 * @return The string until the first line.
	 */	
	public static String getFirstLine (String cad) {
		// Null input returns null, and text without a newline comes back whole.
		String result = cad;
		if (cad != null) {
			int pos = cad.indexOf("\n");
			if (pos != -1) {
				result = cad.substring(0,pos);
			}
		}
		return result;
	}
}
