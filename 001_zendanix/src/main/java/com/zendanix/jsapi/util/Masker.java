package com.zendanix.jsapi.util;

import com.zendanix.jsapi.SABREManager;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * JSAPI Utility to mask Binary and Text (ASCII and EBCDIC) messages.
 * Masks digits found in a text (ASCII and EBCDIC),
 * password masks and the user information after a SIGN IN command.
 */
public class Masker  {

	// default ASCII whitespace characters
    private static final char[] defaultASCIIWhitespaceChars = { '\t', '\n', '\r', ' ', '!', '"', '#', '$', '%', '&', 
    	'\'', '(', ')', '*', '+', ',', '-', ',', '-', '.', '/', ':', ';', '<', '=', '>', '?', '@', '[', '\\', ']', '^', '_', '`', '{', '|', '}', '~' };
    // default stringified whitespace characters for ASCII text
    private static final char[] defaultASCIIStringifiedWhitespaceChars = "".toCharArray(); 
    private static char[] defaultEBCDICWhitespaceChars = {};
    // default stringified whitespace characters for EBCDIC text
    private static final char[] defaultEBCDICStringifiedWhitespaceChars = "".toCharArray(); 

    // the following are the default values when the strategy was created (loaded once) 
    private static char[] ASCIIWhitespaceChars = null;
    private static char[] EBCDICWhitespaceChars = null;
    private static char[] ASCIIStringifiedWhitespaceChars = null;
    private static char[] EBCDICStringifiedWhitespaceChars = null;
    private static final int PARAM_HAS_NO_MEANING = 0; 
    
    // static initializer - static data members are shared
    static
    {
        loadASCIIWhitespaceChars();
        loadEBCDICWhitespaceChars();
    }

    /**
     * A useful characters to use for calls to mask if ASCII whitespace is requested
     * @return array of ASCII whitespaces
     */
    public static char[] getASCIIWhitespaceChars(){
    	return ASCIIWhitespaceChars;
    }
    
    /**
     * A useful characters to use for calls to mask if EBCDIC whitespace is requested
     * @return array of EBCDIC whitespaces
     */
    public static char[] getEBCDICWhitespaceChars(){
    	return EBCDICWhitespaceChars; 	
    }
    
    /**
     * A useful characters to use for calls to mask if stringified ASCII whitespace is requested
     * @return array of ASCII whitespaces
     */
    public static char[] getASCIIStringifiedWhitespaceChars(){
    	return ASCIIStringifiedWhitespaceChars;
    }
    
    /**
     * A useful characters to use for calls to mask if stringified EBCDIC whitespace is requested
     * @return array of EBCDIC whitespaces
     */
    public static char[] getEBCDICStringifiedWhitespaceChars(){
    	return EBCDICStringifiedWhitespaceChars; 	
    }

    /**
     * Masks text using the static data members 
     * @param unmasked the unmasked text to mask
     * @param isASCII - true means the text is ascii, otherwise it is ebcdic
     * @param isStringified - true means the whitespace characters are stringified in form &amp;#nnnn;
     * where nnnn is numeric represenation, use getASCIIStringifiedWhitespaceChars,
     * getEBCDICStringifiedWhitespaceChars for useful values
     * @return the masked text
     */
    public static String mask(String unmasked, boolean isASCII, boolean isStringified)
    {
    	if(unmasked != null)
    		return new String(mask(unmasked.getBytes(), isASCII, isStringified));
    	else 
    		return null;
    }
    
	/**
     * Masks text using the whitespace characters parameter
     * @param unmasked the unmasked text to mask
     * @param isASCII - true means the text is ascii, otherwise it is ebcdic
     * @param isStringified - true means the whitespace characters are stringified in form &amp;#nnnn;
     * where nnnn is numeric represenation, use getASCIIStringifiedWhitespaceChars,
     * getEBCDICStringifiedWhitespaceChars for useful values
     * @param whiteSpaces the whitespace characters the digit mask must stop on
     * @return the masked text
	 */
    public static String mask(String unmasked, boolean isASCII, boolean isStringified, char[] whiteSpaces)
    {
    	if(unmasked != null)
    		return new String(mask(unmasked.getBytes(), isASCII, isStringified, whiteSpaces));
    	else 
    		return null;
    }
    
    /**
     * Masks a URL by splitting the URL parameters into a property file format and masks
     * the given properties.
     * @param unmaskedURL text in URL format
     * @param propsToMask the properties to mask
     * @return the masked URL, empty if the URL cannot be parsed
     */
    public static String maskURL(String unmaskedURL, String[] propsToMask)
    {
    	String maskedURL = "";
    	try
    	{
    		URLFormat format = new URLFormat();
    		Properties unmasked = (Properties)format.parseObject(unmaskedURL);
    		Properties maskedProps = mask(unmasked, propsToMask);
    		maskedURL = format.format(maskedProps);
    	}
    	catch(ParseException ex){}
    	return maskedURL;
    }
    
    /**
     * Masks bytes, using the static data members 
     * @param unmasked the unmasked text to mask as bytes
     * @param isASCII - true means the text is ascii, otherwise it is ebcdic
     * @param isStringified - true means the
     * whitespace characters are stringified in form &amp;#nnnn; where nnnn is numeric
     * represenation, use getASCIIStringifiedWhitespaceChars,
     * getEBCDICStringifiedWhitespaceChars for whitespace values
     * @return the masked bytes
     */
    public static byte[] mask(byte[] unmasked, boolean isASCII, boolean isStringified)
    {
    	return mask(unmasked, 0, unmasked.length, isASCII, isStringified);
    }
    
    /**
     * Masks bytes, using the static data members 
     * @param unmasked the unmasked text to mask as bytes
     * @param startOffset the offset into the unmasked bytes to start masking
     * @param numberBytesToMask the number of bytes to mask where max length is length of byte array.
     * @param isASCII - true means the text is ascii, otherwise it is ebcdic
     * @param isStringified - true means the
     * whitespace characters are stringified in form &amp;#nnnn; where nnnn is numeric
     * represenation, use getASCIIStringifiedWhitespaceChars,
     * getEBCDICStringifiedWhitespaceChars for whitespace values
     * @return the masked bytes
     */
    public static byte[] mask(byte[] unmasked, int startOffset, int numberBytesToMask, boolean isASCII, boolean isStringified)
    {
    	if(unmasked != null)
    	{
	    	char[] whiteSpaces = new char[PARAM_HAS_NO_MEANING];
	    	if(isASCII)
	    	{
	    		if(isStringified)
	    			whiteSpaces = ASCIIStringifiedWhitespaceChars;
	    		else
	    			whiteSpaces = ASCIIWhitespaceChars;
	    	}
	    	else // EBCDIC
	    	{
	    		if(isStringified)
	    			whiteSpaces = EBCDICStringifiedWhitespaceChars;
	    		else
	    			whiteSpaces = EBCDICWhitespaceChars;
	    	}
	    	return mask(unmasked, startOffset, numberBytesToMask, isASCII, isStringified, whiteSpaces);
    	}
    	else
    	{
    		return null;
    	}
    }
    
    /**
     * Masks bytes, using the whitespace characters parameter.
     * @param unmasked the unmasked text to mask as bytes
     * @param isASCII true means the text is ascii, otherwise it is ebcdic
     * @param isStringified true means the
     * whitespace characters are stringified in form &amp;#nnnn; where nnnn is numeric
     * represenation, use getASCIIStringifiedWhitespaceChars,
     * getEBCDICStringifiedWhitespaceChars for whitespace values
     * @param whiteSpaces the whitespace characters the digit mask must stop on
     * @return the masked bytes
     */
    public static byte[] mask(byte[] unmasked, boolean isASCII, boolean isStringified, char[] whiteSpaces)
    {
    	return mask(unmasked, 0, unmasked.length, isASCII, isStringified, whiteSpaces);
    }
    
    /**
     * Masks bytes, using the whitespace characters parameter.
     * @param unmasked the unmasked text to mask as bytes
     * @param startOffset the offset into the unmasked bytes to start masking
     * @param numberBytesToMask the number of bytes to mask where max length is length of byte array.
     * @param isASCII true means the text is ascii, otherwise it is ebcdic
     * @param isStringified true means the
     * whitespace characters are stringified in form &amp;#nnnn; where nnnn is numeric
     * represenation, use getASCIIStringifiedWhitespaceChars,
     * getEBCDICStringifiedWhitespaceChars for whitespace values
     * @param whiteSpaces the whitespace characters the digit mask must stop on
     * @return the masked bytes, or a copy of the unmasked bytes when log masking is off
     */
    public static byte[] mask(byte[] unmasked, int startOffset, int numberBytesToMask, boolean isASCII, boolean isStringified, char[] whiteSpaces)
    {
    	if(unmasked != null)
    	{
			if(SABREManager.isMaskLog()){
	    		ByteArrayOutputStream maskedBytes = new ByteArrayOutputStream();
	    		if(unmasked.length > 0 && startOffset >= 0 && numberBytesToMask > 0 )
		    	{
		    		int previousAvailable = -1;
		    		IMaskStrategy maskStrategy = getInstance(isASCII, isStringified);
			    	ReadAheadByteArrayInputStream unmaskedBytes = new ReadAheadByteArrayInputStream(unmasked, startOffset, numberBytesToMask);
			    	
			    	while(maskStrategy.isAvailable(unmaskedBytes,  1) ) // while a character remains
			    	{
			    		previousAvailable = unmaskedBytes.available();
				    	// masker tries all strategies that can deterministically decern each masking operation
			    		maskDigits(unmaskedBytes, maskedBytes, whiteSpaces, maskStrategy);
			    		maskPasswordMask(unmaskedBytes, maskedBytes, maskStrategy);
			    		maskSignIn(unmaskedBytes, maskedBytes, maskStrategy);

			    		// if mask strategies failed, copy unmasked byte
			    		if(unmaskedBytes.available() == previousAvailable)
			    			maskStrategy.copyNextUnmasked(unmaskedBytes, maskedBytes);
			    	}
		    	}
	    	
	    		return maskedBytes.toByteArray();
			}
			else{
				return unmasked.clone();
			}
    	}
    	else
    	{
    		return null;
    	}
    }

    /**
     * Masks the properties in the Properties list whose name is a value in the properties to mask array.
     * @param unmaskedProps properties to mask
     * @param propsToMask name of properties to mask
     * @return masked properties
     */
    public static Properties mask(Properties unmaskedProps, String[] propsToMask)
    {
    	if(unmaskedProps != null)
    	{
    		Properties maskedURLProps = (Properties)unmaskedProps.clone();
    		for(int i = 0; i < propsToMask.length; i++)
    		{
    			String propTomask = propsToMask[i];
    	    	if(maskedURLProps.containsKey(propTomask))
    	    	{
    	    		boolean isASCII = true;
    	    		boolean isStringified = false;
    	    		if(propTomask.startsWith("ascii") || propTomask.startsWith("ebcdic") )
    	    		{
    	    			isStringified = true;
    	    			if(propTomask.startsWith("ebcdic"))
    	    				isASCII = false;
    	    		}
    				String unmasked = (String)maskedURLProps.get(propTomask);
    				
    				// replace the property with its masked value
    				maskedURLProps.put(propTomask, new String(mask(unmasked.getBytes(), isASCII, isStringified)));
    	    	}
    		}
    		return maskedURLProps;
    	}
    	else
    	{
    		return null;
    	}    	
    }
    
    // load the configured whitespace characters used by ASCII text mask operations
    private static void loadASCIIWhitespaceChars()
    {
		StringTokenizer token = new StringTokenizer(SABREManager.getASCIIWhitespaceChars(), ",");

		if(token.countTokens()>0) 
		{
			ASCIIWhitespaceChars = new char[token.countTokens()];
			ASCIIStringifiedWhitespaceChars = new char[token.countTokens()*2];
			int ASCIIStringifiedIndex = 0;
			for(int i = 0; token.hasMoreTokens(); i++)
			{
				String currentToken = token.nextToken();
				
				// first decode token into UNICODE character
				String decodedChar = HTMLDecoder.decode("&#x0" + currentToken + ";");
				if(decodedChar != null)
					ASCIIWhitespaceChars[i] = decodedChar.charAt(0);
				
				// using string token to represent character; a one-digit code gets a leading 0
				char[] stringifiedToken = (currentToken.length() == 1 ? "0" + currentToken : currentToken).toCharArray();
				if(stringifiedToken.length > 0)
				{
					ASCIIStringifiedWhitespaceChars[ASCIIStringifiedIndex++] = stringifiedToken[0];
					ASCIIStringifiedWhitespaceChars[ASCIIStringifiedIndex++] = stringifiedToken[1];
				}
			}
		}
		else
		{
			// default value
			ASCIIWhitespaceChars = defaultASCIIWhitespaceChars;
			ASCIIStringifiedWhitespaceChars = defaultASCIIStringifiedWhitespaceChars;
		}
    }
    
    // load the configured whitespace characters used by EBCDIC text mask operations
   private static void loadEBCDICWhitespaceChars()
    {
		StringTokenizer token = new StringTokenizer(SABREManager.getEBCDICWhitespaceChars(), ",");

		if(token.countTokens()>0) 
		{
			EBCDICWhitespaceChars = new char[token.countTokens()];
			EBCDICStringifiedWhitespaceChars = new char[token.countTokens()*2];
			int EBCDICStringifiedIndex = 0;
			for(int i = 0; token.hasMoreTokens(); i++)
			{
				String currentToken = token.nextToken();
				
				// first decode token into UNICODE character
				String decodedChar = HTMLDecoder.decode("&#x0" + currentToken + ";");
				if(decodedChar != null)
					EBCDICWhitespaceChars[i] = decodedChar.charAt(0);
				
				// using string token to represent character; a one-digit code gets a leading 0
				char[] stringifiedToken = (currentToken.length() == 1 ? "0" + currentToken : currentToken).toCharArray();
				if(stringifiedToken.length > 0)
				{
					EBCDICStringifiedWhitespaceChars[EBCDICStringifiedIndex++] = stringifiedToken[0];
					EBCDICStringifiedWhitespaceChars[EBCDICStringifiedIndex++] = stringifiedToken[1];
				}
			}
		}
		else
		{
			// default value
			EBCDICWhitespaceChars = defaultEBCDICWhitespaceChars;
			EBCDICStringifiedWhitespaceChars = defaultEBCDICStringifiedWhitespaceChars;
		}
    }
    
    // creates the a Mask Strategy Object using the GoF Strategy Pattern 
	private static IMaskStrategy getInstance(boolean isASCII, boolean isStringified)
	{
		if(isASCII)
		{
			if(isStringified)
				return new ASCIIStringifiedMask();
			else
				return new ASCIINormalMask();
		}
		else // EBCDIC
		{
			if(isStringified)
				return new EBCDICStringifiedMask();
			else
				return new EBCDICNormalMask();
		}
	}
    
	/** 
	 * masks all alphanumeric bytes after a SIGN IN, copying the other bytes unmasked
	 */
	private static void maskRemainderofSignIn(ReadAheadByteArrayInputStream unmaskedBytes, ByteArrayOutputStream maskedBytes, IMaskStrategy maskStrategy)
	{
		MaskBytes unmaskedByte = new MaskBytes();
		
		// copy the sign in information
    	while((unmaskedByte = maskStrategy.readBytes(unmaskedBytes, 1)).abstractLength == 1 ){
    		// password is mask, this should take the most of the SIGN IN Information
    		if(maskStrategy.isDigit(unmaskedByte, 0) || maskStrategy.isAlpha(unmaskedByte, 0))
    		{
    			maskStrategy.writePWMaskByte(unmaskedByte,  maskedBytes);    				    		
    		}
    		else
    		{
    			// copy non alphanumeric bytes unmasked
    			maskStrategy.writeUnmasked(unmaskedByte, 1, maskedBytes);
    		}
    	}
	}
	
	private static boolean isSI(ReadAheadByteArrayInputStream unmaskedBytes, ByteArrayOutputStream maskedBytes, IMaskStrategy maskStrategy)
	{
		if(maskStrategy.isAvailable(unmaskedBytes, 3))
		{
			unmaskedBytes.mark(0);
	    	MaskBytes unmaskedByte = new MaskBytes();
			unmaskedByte = maskStrategy.readBytes(unmaskedBytes, 3);
			if(unmaskedByte.abstractLength == 3 && 
					maskStrategy.isChar(unmaskedByte, 0, 'S') && 		// SIGN in has an S
					maskStrategy.isChar(unmaskedByte, 1, 'I') && 		// has an I
					(maskStrategy.isDigit(unmaskedByte, 2) || 			// followed by a digit or Alpha or *
					maskStrategy.isAlpha(unmaskedByte, 2) || 
					maskStrategy.isChar(unmaskedByte, 2, '*') )
					)
			{
    			maskStrategy.writeUnmasked(unmaskedByte, 3, maskedBytes);
    			maskRemainderofSignIn(unmaskedBytes, maskedBytes, maskStrategy);
    			return true;
			}
			else
			{
				// does not look like a SIGN IN request so reset for next SIGN check
				unmaskedBytes.reset();
			}
		}
		return false;
	}

	private static boolean isHISS(ReadAheadByteArrayInputStream unmaskedBytes, ByteArrayOutputStream maskedBytes, IMaskStrategy maskStrategy)
	{
		if(maskStrategy.isAvailable(unmaskedBytes, 6))
		{
			unmaskedBytes.mark(0);
	    	MaskBytes unmaskedByte = new MaskBytes();
			unmaskedByte = maskStrategy.readBytes(unmaskedBytes, 6);
			// HISS/ followed by a digit
			if(unmaskedByte.abstractLength == 6 && 
					maskStrategy.isChar(unmaskedByte, 0, 'H') &&
					maskStrategy.isChar(unmaskedByte, 1, 'I') &&
					maskStrategy.isChar(unmaskedByte, 2, 'S') &&
					maskStrategy.isChar(unmaskedByte, 3, 'S') &&
					maskStrategy.isChar(unmaskedByte, 4, '/') &&
					maskStrategy.isDigit(unmaskedByte, 5)
					)
			{
    			maskStrategy.writeUnmasked(unmaskedByte, 6, maskedBytes);
    			maskRemainderofSignIn(unmaskedBytes, maskedBytes, maskStrategy);
    			return true;
			}
			else
			{
				// does not look like a SIGN IN request as it does not start with HISS/<digit> so reset
				unmaskedBytes.reset();
			}
		}
		return false;
	}
	
	private static void maskSignIn(ReadAheadByteArrayInputStream unmaskedBytes, ByteArrayOutputStream maskedBytes, IMaskStrategy maskStrategy)
	{
		if(!isSI(unmaskedBytes, maskedBytes, maskStrategy))
		{
			isHISS(unmaskedBytes, maskedBytes, maskStrategy);
		}
	}
	
	// masks a password mask: a start char, eight maskable chars and an end char
    private static void maskPasswordMask(ReadAheadByteArrayInputStream unmaskedBytes, ByteArrayOutputStream maskedBytes, IMaskStrategy maskStrategy)
    {
    	if(maskStrategy.isAvailable(unmaskedBytes, 10)) // start char + eight maskable chars + end char
    	{
    		unmaskedBytes.mark(0);
        	MaskBytes unmaskedByte = new MaskBytes();
    		unmaskedByte = maskStrategy.readBytes(unmaskedBytes, 1);
    		if(unmaskedByte.abstractLength == 1)
    		{
		    	if(maskStrategy.isPWMaskStartChar(unmaskedByte))
		    	{
		    		// copy the start char
		    		unmaskedBytes.mark(0);
		    		maskStrategy.writeUnmasked(unmaskedByte, 1, maskedBytes);

					MaskBytes unmaskedBytes2 = new MaskBytes();
		    		unmaskedBytes2 = maskStrategy.readBytes(unmaskedBytes,  9); // eight maskable chars and the end char
		    		if(unmaskedBytes2.abstractLength == 9)
		    		{
		    			int index = 0; // index to bytes2
	    				boolean isDone = false; 
			    		while(!isDone){
			    			if(index >= 0 && index <= 7) // first 8 bytes must be maskable
			    			{
			    				if(!maskStrategy.isPWMaskableChar(unmaskedBytes2, index))
			    				{
		    		    	   		unmaskedBytes.reset();
		    						isDone = true;
		    					}
			    				else
			    				{
			    					// success
			    					index++;
			    				}
			    			}
			    			else if(index == 8) // last byte must end the mask
			    			{
			    				if(maskStrategy.isPWMaskEndChar(unmaskedBytes2, index))
			    				{
			    					maskStrategy.writeMaskedPasswordBlock(unmaskedBytes2, maskedBytes);
			    				}
			    				else
			    				{
		    		    	   		unmaskedBytes.reset();
			    				}
			    				isDone = true;
			    			}
			    			else
			    			{
			    				isDone = true; // done failure if get here
			    			}
			    		}
		    		}
		    		else
		    		{
    		    	   	unmaskedBytes.reset();
		    		}
		    	}
		    	else
		    	{
    		    	   unmaskedBytes.reset(); // go back one byte for more PW mask tries
		    	}
    		}
    	}
    }
    
    // masks each digit after the fourth in a run of digits and non terminating characters
    private static void maskDigits(ReadAheadByteArrayInputStream unmaskedBytes, ByteArrayOutputStream maskedBytes, char whiteSpaces[], IMaskStrategy maskStrategy)
    {
		if(maskStrategy.isAvailable(unmaskedBytes, 4)) //need four bytes available in buffer for masking to be worthwhile  
		{
			MaskBytes unmaskedByte = new MaskBytes();
			boolean isDone = false;
			int consecutiveDigitCount = 0;
			while(isDone == false && maskStrategy.isAvailable(unmaskedBytes,  1) ) 
			{
				unmaskedBytes.mark(0);
				unmaskedByte = maskStrategy.readBytes(unmaskedBytes, 1);
				
				if(unmaskedByte.abstractLength == 1)
				{
					if(maskStrategy.isPWMaskStartChar(unmaskedByte)) // if it looks like a password mask then do not do digit mask
					{
						// stop masking digits as it looks like a password mask
						unmaskedBytes.reset(); // push back start of password mask
						break;
					}
					else if(maskStrategy.isDLE(unmaskedByte)) // do not mask a Data Link Escape
					{
						// copy the DLE byte
						maskStrategy.writeUnmasked(unmaskedByte, 1, maskedBytes);
						
						// read the byte after the DLE
						MaskBytes nextUnmaskedByte = new MaskBytes();
						unmaskedBytes.mark(0);
						nextUnmaskedByte = maskStrategy.readBytes(unmaskedBytes, 1);
						if(nextUnmaskedByte.abstractLength == 1)
						{
							// copy the unchecked byte after the DLE byte
							maskStrategy.writeUnmasked(nextUnmaskedByte, 1, maskedBytes);							
							
							if(!maskStrategy.isSpace(nextUnmaskedByte, 0))
							{
								// not a space, stop the digit mask on a terminating character
								if(!maskStrategy.isDigitMaskNonTerminationChar(nextUnmaskedByte, whiteSpaces))
								{
									isDone = true;
								}
								continue;
							}
							
							// a space follows the DLE, check the byte after it
							MaskBytes nextnextUnmaskedByte = new MaskBytes();
							unmaskedBytes.mark(0);
							nextnextUnmaskedByte = maskStrategy.readBytes(unmaskedBytes, 1);
							if(nextnextUnmaskedByte.abstractLength == 1)
							{
								if(maskStrategy.isAlpha(nextnextUnmaskedByte, 0))
									unmaskedBytes.reset();
								else
									maskStrategy.writeUnmasked(nextnextUnmaskedByte,  1,  maskedBytes);
							}
							else
							{
								break; // cannot mask all done
							}
						}
						else
						{
							break; // cannot mask all done
						}					
					}
					else if(maskStrategy.isDigit(unmaskedByte, 0))
					{
						consecutiveDigitCount++;		
						if(consecutiveDigitCount > 4)
							maskStrategy.writeDigitMaskByte(unmaskedByte,  maskedBytes);
						else
							maskStrategy.writeUnmasked(unmaskedByte, 1, maskedBytes);
					}
					else if (maskStrategy.isDigitMaskNonTerminationChar(unmaskedByte, whiteSpaces))
					{
						maskStrategy.writeUnmasked(unmaskedByte, 1, maskedBytes);
					}
					else
					{
						// stop masking digits, as the none digit character looks like a non masking digit character
						unmaskedBytes.reset(); // push back last bytes
						break;
					}
				}
				else
				{
					break; // cannot mask all done
				}
			}
		}
    }
    
}
