package com.zendanix.jsapi.util;

import com.zendanix.jsapi.Log;
import com.zendanix.jsapi.SABREException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Utility class for the JCSAPI package.
 */
public class JCSAPIUtilities
{
    /* Character Array of HEX Digits */
    private final static char[] HEX_DEGITS  = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    /**
     * These characters get a backslash in applyEscapeSequence. The whitespace among them is
     * handled by earlier cases.
     */
    private final static String SPECIAL_SAVE_CHARS = "=: \t\r\n\f#!";

    /* 
     * Length of the client application key, which consists of numeric 0-9, alphabetic a-f or A-F.
     */
    private final static int    BBRG_KEY_LEN = 10;

    /* Constructor */
    private JCSAPIUtilities()
    {
    }

    /**
     * Create an integer value from a decimal String representation.
     * @param inputString int in decimal String format, such as -123; a "0x" prefix is rejected
     * @return int value
     * @throws SABREException
     */
    public static int intFromDecString (String inputString) throws SABREException {
        if (inputString == null)
        {
            throw new SABREException("Invalid int in string: '" + inputString + "'");
        }
        // Both "0x" and "0X" are caught, since the check runs on the lower-cased input.
        if (inputString.toLowerCase().startsWith("0x"))
        {
            throw new SABREException("Invalid int in string: '" + inputString + "'");
        }
        StringBuffer toTranslate = new StringBuffer(inputString);
        boolean isNegative = false;
        if (toTranslate.length() > 0 && toTranslate.charAt(0) == '-')
        {
            isNegative = true;
            toTranslate.deleteCharAt(0);
        }

        // A lone "-" is empty at this point and is rejected.
        if (toTranslate.length() == 0)
        {
            throw new SABREException("Invalid int in string: '" + inputString + "'");
        }
        // Leading zeros are removed because makeNumericStringParsable reads a leading 0 as octal:
        // "0077" would give 63 instead of 77. One zero is kept, so "000" becomes "0". The loop
        // tests charAt(0) before the length, which relies on the empty check above.
        while (toTranslate.charAt(0) == '0' && toTranslate.length() > 1)
        {
            toTranslate.deleteCharAt(0);
        }
        if (isNegative)
        {
            toTranslate.insert(0, "-");
        }

        StringToIntConversionResult result = JCSAPIUtilities.toInt(toTranslate.toString(), 0);
        ParsableNumericStringResult parsed = JCSAPIUtilities.makeNumericStringParsable(toTranslate.toString());
        if (!result.Success || Long.parseLong(parsed.ParsableNumericString, parsed.Radix) != result.ConvertedValue)
        {
            throw new SABREException("Invalid int in string: '" + inputString + "'");
        }
        return result.ConvertedValue;
    }

    /**
     * Create an integer value from a hex String representation.
     * @param inputString int in hex String format without a "0x" prefix, such as 95bb
     * @return int value
     * @throws SABREException
     */
    public static int intFromHexString (String inputString) throws SABREException {
        if (inputString == null)
        {
            throw new SABREException("Invalid int in string: '" + inputString + "'");
        }
        if (inputString.toLowerCase().startsWith("0x"))
        {
            throw new SABREException("Invalid int in string: '" + inputString + "'");
        }
        StringBuffer toTranslate = new StringBuffer(inputString);
        boolean isNegative = false;
        if (toTranslate.length() > 0 && toTranslate.charAt(0) == '-')
        {
            isNegative = true;
            toTranslate.deleteCharAt(0);
        }

        if (toTranslate.length() == 0)
        {
            throw new SABREException("Invalid int in string: '" + inputString + "'");
        }
        while (toTranslate.charAt(0) == '0' && toTranslate.length() > 1)
        {
            toTranslate.deleteCharAt(0);
        }
        if (isNegative)
        {
            toTranslate.insert(0, "-");
        }
        // The sign goes after the prefix, as in "0x-ff". makeNumericStringParsable looks for 0x
        // only at the start and hands the rest, sign included, to Long.parseLong with radix 16,
        // giving -255.
        toTranslate.insert(0, "0x");

        // Eight-digit values above 7FFFFFFF wrap to negative ints in toInt: "ffffffff" returns -1.
        StringToIntConversionResult result = JCSAPIUtilities.toInt(toTranslate.toString(), 0);
        if (!result.Success)
        {
            throw new SABREException("Invalid int in string: '" + inputString + "'");
        }
        return result.ConvertedValue;
    }

    /**
     * Get the InetAddress of a host using the host DNS name
     * @param hostDNSName
     * @return InetAddress
     * @throws SABREException if the host is unknown
     */
    public static InetAddress getAddressFromName (String hostDNSName) throws SABREException
    {
        try
        {
            return InetAddress.getByName(hostDNSName);
        }
        catch (UnknownHostException uhe)
        {
            throw new SABREException("Invalid DNS String:" + hostDNSName, uhe);
        }

    }

    /**
     *   Result of makeNumericStringParsable: the numeric string without its radix prefix,
     *   the radix, and whether the conversion succeeded.
     */
    public static class ParsableNumericStringResult
    {
        public String ParsableNumericString;
        public byte Radix;
        public boolean Success;
    }


    /**
     * Makes the passed in string parsable by stripping a leading "0x" (hex) or "0" (octal) prefix.
     * Returns a parsable string result, which contains the radix and indication of success.
     * @param numericString
     * @return ParsableNumericStringResult
     */
    public static ParsableNumericStringResult makeNumericStringParsable (String numericString)
    {
        ParsableNumericStringResult result = new ParsableNumericStringResult();
        result.Radix = -1;
        result.Success = false;
        try
        {
            // make it more or less independent of case
            boolean bNegative = false;
            // A null input throws here and is caught below, leaving Success false and Radix -1.
            numericString = numericString.trim().toUpperCase();
            if (numericString.length() > 0 && numericString.charAt(0) == '-')
            {
                bNegative = true;
                // The sign is removed before the prefix check and restored afterwards, so "-0x1F"
                // becomes "-1F" with radix 16. Spaces after the sign are dropped too.
                numericString = numericString.substring(1).trim();
            }
            result.Radix = 10;
            // A leading 0 followed by anything marks octal, so "010" means 8 and "08" later fails
            // to parse. A lone "0" stays decimal. "0X" alone leaves an empty string, which later
            // fails.
            if (numericString.length() > 1 && numericString.charAt(0) == '0')
            {
                // hex or octal specifier
                if (numericString.charAt(1) == 'X')
                {
                    result.Radix = 16;
                    numericString = numericString.substring(2);
                }
                else
                {
                    result.Radix = 8;
                    numericString = numericString.substring(1);
                }
            }
            if (bNegative)
                numericString = "-" + numericString;
            
            result.ParsableNumericString = numericString;
            result.Success = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Result of toByte: the converted byte and a success indicator.
     */
    public static class StringToByteConversionResult
    {
        public byte ConvertedValue;
        public boolean Success;
    }

    public static StringToByteConversionResult toByte (String stringToConvert, byte defaultValue)
    {
        StringToByteConversionResult result = new StringToByteConversionResult();
        result.ConvertedValue = defaultValue;
        result.Success = false;
        ParsableNumericStringResult parseResult = JCSAPIUtilities.makeNumericStringParsable(stringToConvert);
        if (parseResult != null && parseResult.Success)
        {
            try
            {
                // The value is parsed as short and cast, so 128 to 255 wrap to negative bytes
                // ("0xFF" gives -1, "200" gives -56). Values outside the short range fail and keep
                // defaultValue.
                result.ConvertedValue = (byte) Short.parseShort(parseResult.ParsableNumericString, parseResult.Radix);
                result.Success = true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return result;
    }


    public static class StringToByteArrayConversionResult
    {
        public byte[] ConvertedValues ;
        public boolean Success;
    }

    /**
     * converts a string into a byte array with a default value. Returns a byte array conversion
     * result, which contains the converted byte result array and happiness indicater. Assumes the
     * string is formatted with comma or _ separators, and does base determination individually for each byte
     * inside one string.
     * @param stringToConvert
     * @param defaultValue
     * @return StringToByteArrayConversionResult
     */
    public static StringToByteArrayConversionResult toByteArray(String stringToConvert, byte defaultValue)
    {
        StringToByteArrayConversionResult result = new StringToByteArrayConversionResult();
        result.ConvertedValues = null;
        result.Success = false;
        try
        {
        
        if (stringToConvert == null || stringToConvert.trim().equals(""))
        {
            return result;
        }
        stringToConvert = stringToConvert.trim();
        java.util.Vector byteVec = new java.util.Vector();
        String oneByteStr = null;
        int index1 = 0;
        int index2 = -1;
        StringToByteConversionResult byteResult = null;

        do
        {
            stringToConvert = stringToConvert.trim();
            // A comma is searched first. An underscore counts as a separator only when no comma
            // follows index1, so "1,2_3" splits into three values, but "1_2,3" yields "1_2" as one
            // token, which fails and takes the default.
            index2 = stringToConvert.indexOf(",", index1);

            if (index2 == -1)
                index2 = stringToConvert.indexOf("_", index1);
            if (index2 != -1 )
                oneByteStr = stringToConvert.substring(index1, index2);
            else
                oneByteStr = stringToConvert.substring(index1, stringToConvert.length());
            
            // A token that fails to parse, including the empty one from ",,", still adds
            // defaultValue. Success stays true for any non-blank input.
            byteResult = toByte(oneByteStr, defaultValue);

            byteVec.add(new Byte(byteResult.ConvertedValue));

            index1 = index2 + 1;

            // check if at the end of the string
            if (index2 >= (stringToConvert.length() - 1))
            {
                index2 = -1;
            }
        } while (index2 != -1);

        if (byteVec.size() == 0)
        {
            return result;
        }
        

        result.ConvertedValues = new byte[byteVec.size()];

        for (int i = 0 ; i < result.ConvertedValues.length ; i ++)
        {
            result.ConvertedValues[i] = ((Byte)byteVec.get(i)).byteValue();
        }
        result.Success = true;

        }
        catch (Exception e)
        {
        }
        return result;
    }



    public static class StringToIntConversionResult
    {
        public int ConvertedValue;
        public boolean Success;
    }


    public static StringToIntConversionResult toInt(String stringToConvert, int defaultValue)
    {
        StringToIntConversionResult result = new StringToIntConversionResult();
        result.ConvertedValue = defaultValue;
        result.Success = false;
        ParsableNumericStringResult parseResult = JCSAPIUtilities.makeNumericStringParsable(stringToConvert);
        if (parseResult != null && parseResult.Success)
        {
            try
            {
                // Parsing as long and casting keeps the low 32 bits, so "0xFFFFFFFF" gives -1 and
                // "4294967297" gives 1. Only text that is not a valid long fails, which leaves
                // defaultValue.
                result.ConvertedValue = (int) Long.parseLong(parseResult.ParsableNumericString, parseResult.Radix);
                result.Success = true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return result;
    }


    public static class StringToIntArrayConversionResult
    {
        public int[]  ConvertedValues;
        public boolean Success;
    }


    /**
     * converts a string into an int array with a default value. Assumes the string is formatted with comma or _ separators
     * and does base determination individually for each integer inside one string.
     * @param stringToConvert
     * @param defaultValue
     * @return  StringToIntArrayConversionResult
     */
    public static StringToIntArrayConversionResult toIntArray (String stringToConvert, int defaultValue)
    {
        StringToIntArrayConversionResult result = new StringToIntArrayConversionResult();
        result.ConvertedValues = null;
        result.Success = false;

        try
        {
            if (stringToConvert == null || stringToConvert.trim().equals(""))
            {
                return result;
            }
            stringToConvert = stringToConvert.trim();

            java.util.Vector intVec = new java.util.Vector();
            String oneIntStr = null;
            int index1 = 0;
            int index2 = -1;
            StringToIntConversionResult intResult = null;

            do
            {
                // Separators follow the same rules as toByteArray: commas first, underscores only
                // once no comma remains.
                index2 = stringToConvert.indexOf(",", index1);

                if (index2 == -1)
                    index2 = stringToConvert.indexOf("_", index1);
                if (index2 != -1 )
                    oneIntStr = stringToConvert.substring(index1, index2);
                else
                    oneIntStr = stringToConvert.substring(index1, stringToConvert.length());

                // A token that fails still adds defaultValue, and a trailing separator adds
                // nothing.
                intResult = JCSAPIUtilities.toInt(oneIntStr, defaultValue);
                intVec.add(new Integer(intResult.ConvertedValue));
                index1 = index2 +  1;

                // check if at the end of the string
                if (index2 >= (stringToConvert.length() - 1))
                {
                    index2 = -1;
                }
            } while (index2 != -1);

            if (intVec.size() == 0)
            {
                return result;
            }

            result.ConvertedValues = new int[intVec.size()];

            for (int i = 0 ; i < result.ConvertedValues.length ; i ++)
            {
                result.ConvertedValues[i] = ((Integer)intVec.get(i)).intValue();
            }
            result.Success = true;
        }
        catch (Exception e)
        {
            
        }
        return result;
    }




    /////////////////////////////////////////////////////////////////
    //
    // Number conversion and formating helper methods.
    //
    /////////////////////////////////////////////////////////////////


    /**
     * Converts a number to an upper case hex string of exactly numberOfZerosAsPrefix digits,
     * padding with leading zeros or keeping only the least significant digits.
     * @param numberToConvert
     * @param numberOfZerosAsPrefix
     * @param append0x
     * @return String
     */
    public static String convertIntToHexString (int numberToConvert, int numberOfZerosAsPrefix, boolean append0x)
    {
        String hexString = "";

        if (numberOfZerosAsPrefix < 0)
            numberOfZerosAsPrefix = 0; // no negative zeros.

        // One zero fewer than the width is prepended, which is enough because toHexString always
        // yields at least one digit. The substring then keeps the last numberOfZerosAsPrefix
        // digits: (0xA, 4) gives "000A", (0x12345, 4) gives "2345", (-1, 2) gives "FF", and width
        // 0 gives an empty string.
        for (int i = 1; i < numberOfZerosAsPrefix; i++)
            hexString = hexString + "0"; //Add the zeros.

        hexString = hexString + (Integer.toHexString(numberToConvert).toUpperCase());//Add that number.
        hexString = hexString.substring(hexString.length() - numberOfZerosAsPrefix).toUpperCase(); //Cut off the excess, back to front.

        // The "0x" goes in front of the digits.
        if (append0x)
            hexString = "0x" + hexString;

        return hexString;
    }


    /**
     * Converts a String to a string of hex character values.
     * @param stringToConvert
     * @return String
     */
    public static String convertASCIIStringToHexString (String stringToConvert)
    {
        String result = null;
        if (stringToConvert != null)
        {
            result = "";
            char[] cmdArray = stringToConvert.toCharArray();
            //Need to traverse the array of bytes in the string
            for (int i = 0; i < cmdArray.length; i++)
            {
                char cch = cmdArray[i];
                int numberOfZerosAsPrefix = 2;
                if (cch > 255)
                {
                    numberOfZerosAsPrefix = 4;
                }
                //Add two hex characters per byte, four for characters above 0xFF.
                result = result + JCSAPIUtilities.convertIntToHexString(cch, numberOfZerosAsPrefix, false);
            }
        }
        return result;
    }


    /**
     * Loads the named class and creates an instance of it.
     * @param plugInClassName
     * @return the new instance
     */
    public static Object loadPlugIn(String plugInClassName)
    throws Exception
    {
        Object plugIn = null;
        try
        {
            Class plugInClass = Class.forName(plugInClassName);
            // This needs an accessible no-argument constructor. Failures are rethrown as a plain
            // Exception whose message carries the original exception text.
            plugIn = plugInClass.newInstance();
        }
        catch (ClassNotFoundException e1)
        {
            String errorMessage = "The class " + plugInClassName + " was not found: " + e1.toString();
            Log.warn(errorMessage);
            throw new Exception(errorMessage);
        }
        catch (InstantiationException e2)
        {
            String errorMessage = "The class " + plugInClassName + " could not be instantiated: " + e2.toString();
            Log.warn(errorMessage);
            throw new Exception(errorMessage);
        }
        catch (IllegalAccessException e3)
        {
            String errorMessage = "The class " + plugInClassName + " could not be accessed: " + e3.toString();
            Log.warn(errorMessage);
            throw new Exception(errorMessage);
        } 
        catch (UnsupportedClassVersionError e4)
        {
            String errorMessage = "The class " + plugInClassName + " could not be loaded: " + e4.toString();
            Log.warn(errorMessage);
            throw new Exception(errorMessage);
        }
        catch (ExceptionInInitializerError e5)
        {
            String errorMessage = "The class " + plugInClassName + " failed to initialize: " + e5.toString();
            Log.warn(errorMessage);
            throw new Exception(errorMessage);
        }
        catch (LinkageError e6)
        {
            String errorMessage = "The class " + plugInClassName + " linkage failed: " + e6.toString();
            Log.warn(errorMessage);
            throw new Exception(errorMessage);
        }
        
        return plugIn;
    }

    
    /**
     * Loads the named class and returns the result of its static getInstance() method.
     * @param plugInClassName
     * @return the singleton instance
     */
    public static Object loadPluginAsSingleton(String plugInClassName)
    throws Exception
    {
        Object plugIn = null;
        try
        {
            Class plugInClass = Class.forName(plugInClassName);
            // This looks up a public getInstance with no parameters. NoSuchMethodException, and
            // InvocationTargetException from an exception inside getInstance, are not caught here
            // and reach the caller unchanged.
            java.lang.reflect.Method method = plugInClass.getMethod("getInstance", null);
            // The null receiver works only for a static getInstance; an instance method would
            // throw NullPointerException.
            plugIn = method.invoke(null, null);
        }
        catch (ClassNotFoundException e1)
        {
            String errorMessage = "The class " + plugInClassName + " was not found: " + e1.toString();
            Log.warn(errorMessage);
            throw new Exception(errorMessage);
        }
        catch (IllegalAccessException e3)
        {
            String errorMessage = "The class " + plugInClassName + " could not be accessed: " + e3.toString();
            Log.warn(errorMessage);
            throw new Exception(errorMessage);
        }
        catch (UnsupportedClassVersionError e4)
        {
            String errorMessage = "The class " + plugInClassName + " could not be loaded: " + e4.toString();
            Log.warn(errorMessage);
            throw new Exception(errorMessage);
        }
        catch (ExceptionInInitializerError e5)
        {
            String errorMessage = "The class " + plugInClassName + " failed to initialize: " + e5.toString();
            Log.warn(errorMessage);
            throw new Exception(errorMessage);
        }
        catch (LinkageError e6)
        {
            String errorMessage = "The class " + plugInClassName + " linkage failed: " + e6.toString();
            Log.warn(errorMessage);
            throw new Exception(errorMessage);
        }
        
        return plugIn;
    }
    
    
    /**
     * This method will load a plug in class based on what JVM is running.
     * This method can load a valid plug in class according to
     * executing JVM version.
     * @param plugIns     Properties with the list of possible valid plug ins: "JVM version","Plugin Class"
     * @return            One valid plug
     * @throws Exception  When none of the Plug ins would be instantiated
     */
    public static Object loadPlugInAccordingJVM (Properties plugIns) throws Exception
    {
        Object retVal = null;
        
        Enumeration enu = plugIns.keys();
        while (enu.hasMoreElements())
        {
            // Every key whose range matches is loaded, and the last one wins. Properties iteration
            // order is not defined, so with overlapping ranges the returned class is not fixed.
            // Each match also creates its own instance.
            String jvmRange = (String)enu.nextElement();
            // An unusable java.version makes getCurrentJVMVersion throw, and that exception
            // reaches the caller.
            if (isJVMinRange (getCurrentJVMVersion(), jvmRange))
            {
                // No Exception handling here, we just pass throw.
                retVal = loadPlugIn(plugIns.getProperty(jvmRange));
            }
        }
        
        if (retVal == null)
            throw new Exception ("No Plug-in had been instantiated: " + plugIns.toString());
        return retVal;
    }
    
    /**
     * This method checks whether the current JVM running is within the specified jvmRange,
     * otherwise a warning will be written in the log file and returns false.
     * @param jvmRange   Range of valid jvm versions ("i.e. 1.4,+") required to load a plug in
     * @return           true in case the JVM is valid to use the plug in
     */
    public static boolean isRequiredJVMRunning (String jvmRange, String plugin)
    {
        boolean retVal = false;
        try
        {
            String currentJVM  = getCurrentJVMVersion();
            retVal = isJVMinRange(currentJVM, jvmRange);
            if (!retVal)
                Log.warn ("Cannot load " + plugin + ": current JVM running is " + currentJVM + " but minimum required is " + jvmRange );
        }
        catch(Exception e) 
        {
            // Any failure returns false after logging.
            Log.warn("Couldn't get a valid java.version", e);
        }
        return retVal;
    }
    
    /**
     * It gets the current JVM version running. It only takes the first 3 character
     * in order to support versions such as "1.4.2_x". If JVMVersion is lest than 3.
     * Exception will be throw
     * @return           Current JVM version running (i.e. 1.4)
     * @throws Exception  Thrown in case the system JVM version is incorrect.
     */
    private static String getCurrentJVMVersion() throws Exception
    {
        String currentJVM = System.getProperty("java.version");
        // Only the first three characters are kept: "1.4.2_05" becomes "1.4", and "11.0.2" becomes
        // "11.", which parses as 11.0. A version shorter than three characters, such as "9",
        // throws.
        if (currentJVM.length() >=3)
            currentJVM = currentJVM.substring(0,3);
        else
            throw new Exception ("java.version is incorrect: " + currentJVM);
        
        return currentJVM;
    }
    
    /**
     * This method checks whether the current JVM version running (i.e. 1.4.2) 
     * is within range specified (i.e. 1.4,1.5 is correct but 1.3,1.4 is not).
     * Only 1 "," marker is allowed
     * @param jvmRange    Range of JVM versions. The string should look like 1.4,+ 
     * @return           true in case the JVM is inside the range.
     */
    private static boolean isJVMinRange (String currentJVM, String jvmRange)
    {   
        boolean retVal = false;
        StringTokenizer jvmToken = new StringTokenizer(jvmRange,",");
        // StringTokenizer skips empty tokens, so "1.4,,+" still has two. Any other count makes the
        // result false.
        if (jvmToken.countTokens() == 2)
        {
            String minJVM = jvmToken.nextToken();
            String maxJVM = jvmToken.nextToken();
            try
            {
                float fcurrentJVM = Float.parseFloat(currentJVM);
                float fminJVM = Float.parseFloat(minJVM);
                float fmaxJVM = 9999.0f;
                // "+" must match exactly, with no spaces, for the upper bound to stay open at
                // 9999.
                if (!maxJVM.equals("+"))
                    fmaxJVM = Float.parseFloat(maxJVM);
                
                // Both bounds are inclusive and are compared as floats against the truncated
                // current version, so 1.4.2 counts as 1.4 and lies inside "1.3,1.4". An unparsable
                // bound makes the result false.
                if ((fcurrentJVM >= fminJVM) && (fcurrentJVM <= fmaxJVM))
                    retVal = true;
            }
            catch (NumberFormatException e) {}
        }
        return retVal;
    }
    
	

	/**
	 * Validates/Reformats the key to support various formats
	 * @param key  String Client Application Key
	 * @return     Validated and reformated String key
	 * @throws SABREException when key is invalid
	 */
	public static String validateAndReformatKey(String key)
	throws SABREException
	{
		String validatedAndReformattedKey = null;
		
		// NPE check
		if(key == null)
		{
			throw new SABREException("Client application \"key\" is \"null\"");
		}
		else
		{
			// Logic to Check for the Validity of the key 
			StringBuffer sb = new StringBuffer();
			boolean bContinue = true;
			
			for(int i=0; i<key.length(); i++)
			{
				char currentChar = key.charAt(i);
				// Whitespace and commas are dropped anywhere in the key, so "12 34,56 78 ab"
				// becomes "12345678AB". Any other character rejects the whole key.
				if( Character.isWhitespace(currentChar) || (currentChar == ','))
				{
					continue;
				}
				else if( Character.isDigit(currentChar) ||
						 (currentChar == 'a') ||
						 (currentChar == 'A') ||
						 (currentChar == 'b') ||
						 (currentChar == 'B') ||
						 (currentChar == 'c') ||
						 (currentChar == 'C') ||
						 (currentChar == 'd') ||
						 (currentChar == 'D') ||
						 (currentChar == 'e') ||
						 (currentChar == 'E') ||
						 (currentChar == 'f') ||
						 (currentChar == 'F') )
				{
					// Character.isDigit also accepts digits of other scripts, which pass through
					// unchanged.
					sb.append(Character.toUpperCase(currentChar));
				}
				else
				{
					bContinue = false;
					break;
				}
			}
			
			
			if(bContinue)
			{
				int length = sb.length();
				
				// The length is counted after separators are removed, so the key must have exactly
				// BBRG_KEY_LEN hex digits.
				if(length == BBRG_KEY_LEN)
				{
					validatedAndReformattedKey = sb.toString();
					
					if ( Log.isDebugEnabled() )
					{
					    Log.debug("Client application \"key\" (reformatted) = \"" + validatedAndReformattedKey+"\"");
					}
				}
				else
				{
					throw new SABREException("Invalid client application \"key\" (\"" + key + "\") is ignored.");
				}
			}
			else
			{
				throw new SABREException("Invalid client application \"key\"(\"" + key + "\")is ignored.");
			}
		}
		return validatedAndReformattedKey;
	}

	/**
	 * Loads all properties from the specified file into Properties object. 
	 * If there's an error loading the file, the returned object will be empty.
	 * 
	 * @param fileName  Properties file name
	 * @return Properties object containing all the data parsed from the file.
	 */
	public static Properties loadProperties(String fileName)
	{
		/* Returned object */
		Properties properties = new Properties();

		if ( fileName != null )
		{
		    /* Load the file to the properties object */
		    try
		    {
		        InputStream is = new FileInputStream(fileName);
		        // Any failure, including a missing file, is printed and leaves only what was read
		        // before the error.
		        try
		        {
		            properties.load(is);
		        }
		        finally
		        {
		            is.close();
		        }
		    }
		    catch (Exception e)
		    {
		        System.err.println(e.getMessage());
		    }
		}

		/* Return properties object */
		return properties;
	}

	/**
	 * Saves all properties from the specified Properties object to the specified file.
	 * Properties whose name is already in the file get their value updated in place; the others are appended.
	 * Properties (name-value) present in file and the same (name-value) properties object will not be copied to the same file any more.
     * Note: - Values are escaped before being written
	 * 
	 * @param properties               properties to be saved
	 * @param fileName                 properties file name
     * @param ignorePropertyNameCase   whether to ignore propertyNames are in different case:true to ignore case,false to respect the case
     * @param ignorePropertyValueCase  whether to ignore propertyValues are in different case:true to ignore  case,false to respect the case
     * @return true : if properties stored in the file, false : unable to store the properties in the file
	 */
	public static boolean saveProperties(Properties   properties, 
                                         String       fileName,
                                         boolean      ignorePropertyNameCase, 
                                         boolean      ignorePropertyValueCase)
	{
	    boolean isSaved = false;
        /* Save the properties object to the file */
        if ( properties != null && fileName != null ) 
        {
            RandomAccessFile raFile = null;
            try
            {
                boolean keyFound = false;
                boolean sameValue = false;
                long    previousPosition=0;
                long    currentPosition =0;
                long    extraLength      =0;
                byte    currentByte = 0;
                ArrayList appendStringList = new ArrayList();

                // Mode "rw" creates the file if it is absent; a new file then holds only the
                // appended entries.
                raFile = new RandomAccessFile (fileName,"rw");
                Enumeration keys = properties.keys();
                while (keys.hasMoreElements())
                {
                    String key = keys.nextElement().toString().trim();
                    String value = properties.get(key).toString().trim();
                    value = JCSAPIUtilities.applyEscapeSequence(value, false);
                    String s;
                    keyFound = false;
                    
                    // Need to go back to the beginning of the file
                    raFile.seek(0);
                    previousPosition = 0;
                    
                    // Scan the lines until the key is found
                    while (!keyFound && (s=raFile.readLine()) != null)
                    {
                        currentPosition = raFile.getFilePointer();
                        // Only the first '=' separates key from value. Lines that use ':' or a
                        // space as separator, and lines without '=', never match a key.
                        int assignmentSymbolIndex = s.indexOf('=');
                        if (assignmentSymbolIndex != -1)
                        {
                            String fileKey = s.substring(0, assignmentSymbolIndex).trim();
                            if (ignorePropertyNameCase)
                            {
                                keyFound = fileKey.equalsIgnoreCase(key);
                            }
                            else
                            {
                                keyFound = fileKey.equals(key);
                            }

                            if (keyFound)
                            {
                                // fileValue keeps the whitespace around the value, and all of it
                                // is replaced. The new value starts right after the '=', so "k =
                                // old" rewritten to "new" gives "k =new".
                                String fileValue = s.substring(assignmentSymbolIndex+1);
                                if (ignorePropertyValueCase)
                                {
                                    sameValue = fileValue.trim().equalsIgnoreCase(value);                                    
                                }
                                else
                                {
                                    sameValue = fileValue.trim().equals(value);
                                }

                                if (!sameValue)
                                {
                                    // Lengths are compared in chars, and these equal bytes here.
                                    // readLine turns each byte into one char, and the escaped
                                    // value is pure ASCII, so writeBytes writes exactly
                                    // value.length() bytes. Equal lengths are overwritten in
                                    // place.
                                    if (fileValue.length() == value.length())
                                    {
                                        raFile.seek(previousPosition + assignmentSymbolIndex + 1);
                                        raFile.writeBytes(value);
                                    }
                                    else if (fileValue.length() > value.length())
                                    {
                                        raFile.seek(previousPosition + assignmentSymbolIndex + 1);
                                        raFile.writeBytes(value);
                                        long start = previousPosition + assignmentSymbolIndex + 1 + fileValue.length();
                                        extraLength = fileValue.length() - value.length();
                                        long end = raFile.length()-1;
                                        currentByte = 0;
                                        // When shifting left, the copy runs from low to high
                                        // offsets, so each byte is read before its old slot is
                                        // reused. setLength then cuts the last extraLength bytes.
                                        // Replacing "abc" with "x" moves everything after the old
                                        // value down by 2.
                                        while (end >= start)
                                        {
                                            raFile.seek(start);
                                            currentByte = raFile.readByte();
                                            raFile.seek(start-extraLength);
                                            raFile.write(currentByte);
                                            start++;
                                        }
                                        // The following lines moved down by extraLength, so the
                                        // offset reached after this line moves with them.
                                        currentPosition -= extraLength;
                                        raFile.setLength(raFile.length()-extraLength);
                                    }
                                    else if (fileValue.length() < value.length())
                                    {
                                        extraLength = value.length() - fileValue.length();
                                        long start = previousPosition + s.length();
                                        long end = raFile.length()-1;
                                        raFile.setLength(raFile.length()+extraLength);
                                        currentByte = 0;
                                        // The tail is copied from the last byte backwards, so each
                                        // byte is read before the widened copy can overwrite it.
                                        // For "a=xy\r\n" rewritten to "xyz", the CR and LF move up
                                        // one byte and "xyz" is then written after the '='.
                                        while (end >= start)
                                        {
                                            raFile.seek(end);
                                            currentByte = raFile.readByte();
                                            raFile.seek(end+extraLength);
                                            raFile.write(currentByte);
                                            end--;
                                        }
                                        raFile.seek(previousPosition + assignmentSymbolIndex + 1);
                                        raFile.writeBytes(value);
                                        // The following lines moved up by extraLength, so the
                                        // offset reached after this line moves with them.
                                        currentPosition += extraLength;
                                    }
                                }
                            }
                        }
                        previousPosition = currentPosition;
                    }
                    // Keys absent from the file are collected and written only after every key has
                    // been looked up, so the scans never see them. An empty key or value is never
                    // appended.
                    if (!keyFound && key != null && key.length() > 0 && value != null && value.length() > 0)
                    {
                        appendStringList.add(key +"="+ value + "\r\n");
                    }
                }

                if (appendStringList.size() > 0)
                {
                    if (raFile.length() > 0)
                    {
                        raFile.seek(raFile.length()-1);
                        currentByte = raFile.readByte();
                        // If the file does not already end in CR or LF, a line break is added
                        // first, so the first appended entry starts on its own line.
                        if (currentByte != '\r' && currentByte != '\n')
                        {
                            raFile.writeBytes("\r\n");
                        }
                    }
                    for (int i=0;i<appendStringList.size();i++)
                    {
                        // Append the rest of the key-value properties at the end of the file
                        raFile.seek(raFile.length());
                        raFile.writeBytes((String)appendStringList.get(i));
                    }
                }
                // True once every write finished without an IOException, including when nothing
                // needed to change.
                isSaved = true;
            }
            catch (IOException ioe)
            {
                System.err.println(ioe.getMessage());
            }
            finally
            {
                if ( raFile != null )
                {
                    try
                    {
                        raFile.close();
                        raFile = null;
                    }
                    catch (IOException ioe)
                    {
                        System.err.println(ioe.getMessage());
                    }
                }
            }
        }
        return isSaved;
	}
    
    /**
     * Convert a nibble to a hex character
     * @param  nibble the nibble to convert.
     */
    private static char toHex(int nibble) 
    {
        // Masking keeps the index in 0 to 15 for any int.
        return HEX_DEGITS[nibble & 0xF];
    }
    
    /**
     * Apply the escape character
     * @param  theString the string that need to have characters to be escaped
     * @param  useEscapeForSpace particular to escape spaces
     */
    public static String applyEscapeSequence(String theString, boolean useEscapeForSpace)
    {
        int len = theString.length();
        StringBuffer outBuffer = new StringBuffer(len*2);

        for(int x=0; x<len; x++) 
        {
            char aChar = theString.charAt(x);
            switch(aChar) 
            {
                case ' ':
                    // A space is escaped only as the first character, where a properties reader
                    // would otherwise skip it, unless useEscapeForSpace asks for every space.
                    if (x == 0 || useEscapeForSpace) 
                    {
                        outBuffer.append('\\');
                    }
                    outBuffer.append(' ');
                    break;
                case '\\':
                    outBuffer.append('\\'); 
                    outBuffer.append('\\');
                    break;
                case '\t':
                    outBuffer.append('\\'); 
                    outBuffer.append('t');
                    break;
                case '\n':
                    outBuffer.append('\\'); 
                    outBuffer.append('n');
                    break;
                case '\r':
                    outBuffer.append('\\'); 
                    outBuffer.append('r');
                    break;
                case '\f':
                    outBuffer.append('\\'); 
                    outBuffer.append('f');
                    break;
                default:
                    if (aChar < 0x0020 || aChar > 0x007e) 
                    {
                        outBuffer.append('\\');
                        outBuffer.append('u');
                        outBuffer.append(toHex((aChar >> 12) & 0xF));
                        outBuffer.append(toHex((aChar >>  8) & 0xF));  
                        outBuffer.append(toHex((aChar >>  4) & 0xF));  
                        outBuffer.append(toHex( aChar        & 0xF));
                    } 
                    else 
                    {
                        // Only '=', ':', '#' and '!' can reach this check, because the whitespace
                        // in SPECIAL_SAVE_CHARS is handled by the cases above.
                        if (JCSAPIUtilities.SPECIAL_SAVE_CHARS.indexOf(aChar) != -1)
                        {
                            outBuffer.append('\\');
                        }
                        outBuffer.append(aChar);
                    }
            }
        }
        return outBuffer.toString();
    }
    

}
