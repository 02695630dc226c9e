package com.zendanix.jsapi.util;

public class HTMLEncoder extends HTMLTranscoder {
  
  public static String encode(String inputUnicode) {
  	return encode(inputUnicode, TRANSCODE);
  }
  	
  public static String encode(String inputUnicode, String embeddedHTMLEncodedStrings) {
  	String retVal = null;
  	
  	if (inputUnicode == null) {
  		return retVal;
  	}
  	
  	// Ignore is default behavior
  	if (! TRANSCODE.equalsIgnoreCase(embeddedHTMLEncodedStrings)) {
    	retVal = inputUnicode;
    	return retVal;
  	}
  	
  	// Characters above 0xFF are written as upper-case hex entities, e.g. &#xD540;
  	StringBuffer inputEncodedBytes = new StringBuffer();
  	char[] inputUnicodeChars = inputUnicode.toCharArray();
  	
  	for (int i=0; i < inputUnicodeChars.length; i++) {
  		char unicodeChar = inputUnicodeChars[i];
  		
  		// Characters 0-255 pass through as-is. For example, 0x100 becomes "&#x100;", a 3-digit hex
  		// form the decoder recognizes.
  		if (unicodeChar > 255) {
  			inputEncodedBytes.append('&');
  			inputEncodedBytes.append('#');
  			inputEncodedBytes.append('x');
  			inputEncodedBytes.append(Integer.toHexString(unicodeChar).toUpperCase().toCharArray());
  			inputEncodedBytes.append(';');
  		} else {
  			inputEncodedBytes.append(unicodeChar);
  		}
  	}
  	
  	retVal = inputEncodedBytes.toString();
  	
  	return retVal;
  }
  
}
