package com.zendanix.jsapi.util;

public class HTMLDecoder extends HTMLTranscoder {
	
	public static String decode(String inputASCII) {
  	return decode(inputASCII, TRANSCODE);
  }
  
  public static String decode(String inputASCII, String embeddedHTMLEncodedStrings) {
  	String retVal = null;
  	
  	if (inputASCII == null) {
  		return retVal;
  	}
  	
  	// Any mode other than transcode or remove, including null, returns the input unchanged.
  	if (! TRANSCODE.equalsIgnoreCase(embeddedHTMLEncodedStrings) 
  			&& ! REMOVE.equalsIgnoreCase(embeddedHTMLEncodedStrings)) {
  		// Ignore is default
    	retVal = inputASCII;
    	return retVal;
  	}

  	StringBuffer buffer = new StringBuffer();
  	char[] inputChars = inputASCII.toCharArray();

  	for (int i=0; i < inputChars.length; ) {
  		int encodingType = getEncodingType(inputChars, i);
  		
  		// Not a start or termination character for HTML encoding, copy literally  		
  		if (-1 == encodingType) {
  			buffer.append(inputChars[i]);
  			i++;
  			continue;
  		}
  			
  		// For  remove, skip characters without appending
 			if (TRANSCODE.equalsIgnoreCase(embeddedHTMLEncodedStrings)) {
 				buffer.append(decodeASCII(inputChars, i, encodingType));
 			} 			
 			
 			// Skips the whole entity. For example, "&#065;" is 6 characters and decodes to 'A'.
 			if (5 == encodingType) {
 				i += 6; // &#nnn;
 				
 			} else if (6 == encodingType) {
 				i += 7; // &#nnnn;
 				
 			} else if (7 == encodingType) {
 				i += 7; // &#xnnn;
 				
 			} else if (8 == encodingType) {
 				i += 8; // &#xnnnn;
 			}
 			
  	}
  	
  	retVal = buffer.toString();
  	
  	return retVal;
  }
 
	/**
	 * Only 3 or 4 digit entities with a lower-case 'x' are recognized. "&#65;" or "&#12345;"
	 * return -1 and are copied literally. The i+5 length check guards every index up to i+5.
	 */
	private static int getEncodingType(char[] inputChar, int i) {
		int encodedType = -1;
		
		// Recognizes &#nnn;, &#nnnn;, &#xnnn; and &#xnnnn;
		if (inputChar.length > (i + 5)
		  && '&' == inputChar[i]
		  && '#' == inputChar[i+1]) {
			if (Character.isDigit(inputChar[i+2])) {
				if (Character.isDigit(inputChar[i+3])) {
					if (Character.isDigit(inputChar[i+4])) {
						if (';' == inputChar[i+5]) {
							encodedType = 5; // 3 digit decimal. Terminates with ;
						}
						else if (Character.isDigit(inputChar[i+5])) {
							if (inputChar.length > (i + 6) && ';' == inputChar[i+6]) {
								encodedType = 6; // 4 digit decimal. Terminates with ;
							}
						}
					}
				}
			} else if ('x' == inputChar[i+2] && NormalMask.isHexDigit(inputChar[i+3])) {
				if (NormalMask.isHexDigit(inputChar[i+4])) {
					if (NormalMask.isHexDigit(inputChar[i+5]) && inputChar.length > (i + 6)) {
						if (';' == inputChar[i+6]) {
							encodedType = 7; // 3 digit hex. Terminates with ;
						} else if (NormalMask.isHexDigit(inputChar[i+6])) {
							if (inputChar.length > (i + 7) && ';' == inputChar[i+7]) {
								encodedType = 8; // 4 digit hex. Terminates with ;
							}
						}
					}
				}
			}
		}
		return encodedType;
	}
	
	/**
	 * Returns 0 for an unknown type. Every value parsed here is at most 0xFFFF, so the char cast
	 * never truncates.
	 */
	private static char decodeASCII(char[] inputASCII, int i, int encodingType) {
		char retVal = 0;
		String str;
		
		switch (encodingType) {
		case 5: // Decode 3-digit decimal &#nnn; 							
			str = new String(inputASCII, i+2, 3);
			retVal = (char)(Integer.parseInt(str, 10));
			break;
		case 6: // Decode 4-digit decimal &#nnnn; 							
			str = new String(inputASCII, i+2, 4);
			retVal = (char)(Integer.parseInt(str, 10));
			break;
		case 7: // Decode 3-digit hex &#xnnn; 							
			str = new String(inputASCII, i+3, 3);
			retVal = (char)(Integer.parseInt(str, 16));
			break;
		case 8: // Decode 4-digit hex &#xnnnn; 							
			str = new String(inputASCII, i+3, 4);
			retVal = (char)(Integer.parseInt(str, 16));
			break;
		}
		
		return retVal;
	}

}
