package com.zendanix.jsapi.ccsapi;

import com.zendanix.jsapi.Log;
import com.zendanix.jsapi.Message;
import com.zendanix.jsapi.util.ByteBuffer;
import com.zendanix.jsapi.util.URLFormat;

/**
 * This is a class containing miscelaneous methods common for the adapter objects.
 */
class CCSAPIAdapterTools
{
  //
  // Private constructor in order to prevent creating class instances by the outside world
  //
  private CCSAPIAdapterTools()
  {
  }

  //
  // Methods
  //

  /**
   * This overrides the URL with user-defined URL properties. Original URL is not changed; new URL  is generated and returned.
   *
   * @param   url_  String with the original URL to override
   * @param   urlOverride_  String with properties to override in the URL
   * @return  Modified URL as a String
   */
  public static String overrideURLwithPropertiesString( String url_, String urlOverride_ )
  {
    // Guarded so the message string is built only when info logging is on.
    if ( Log.isInfoEnabled() ) {
      Log.info( "overriding URL \""+url_+"\" with URL properties \""+urlOverride_+"\"" );
    }

    // If urlOverride_ still remains null or empty, there is nothing to do
    // Return immediately the object as it came
    if ( null == urlOverride_ || "".equals( urlOverride_ )) {
      // Returns the same string unparsed, so the formatter reshapes the URL only when there is
      // something to override.
      return url_;
    }

    // Parse the URL and create properties
    URLFormat urlFormat = new URLFormat();
    java.util.Properties urlProps = (java.util.Properties)urlFormat.parseObject( url_, new java.text.ParsePosition( 0 ));

    // Load the URL override properties locally
    java.util.Properties urlOverrideProps = new java.util.Properties();
    try {
      byte[] bArray = urlOverride_.getBytes( "ISO8859_1" );
      java.io.ByteArrayInputStream bais = new java.io.ByteArrayInputStream( bArray );
      // Properties.load reads the bytes as ISO 8859-1, matching the getBytes call above;
      // characters outside that set become '?' before loading. Entries loaded before an exception
      // are dropped below.
      urlOverrideProps.load( bais );
    }
    catch ( Exception ex ) {
      // Log the error; no override is applied, so urlOverrideProps is emptied
      Log.error( "CCSAPIAdapterTools::overrideURLwithPropertiesString() "+
        "Failed to load URL properties \""+urlOverride_+"\": "+ex );
      urlOverrideProps.clear();
    }

    // Override the original properties
    java.util.Enumeration propKeysEnum = urlOverrideProps.keys();
    // The enumeration order of Properties is unspecified; keys are unique, so the order does not
    // change the result.
    while ( propKeysEnum.hasMoreElements() ) {
      String key = (String)propKeysEnum.nextElement();
      String value = urlOverrideProps.getProperty( key );

      // Empty values are skipped, so an override can add or replace a URL property but never clear
      // one.
      if ( null == value || "".equals( value )) {
        // Empty property returned
        continue;
      }

      // Just set the property (overwrite is default)
      urlProps.setProperty( key, value );
    }

    // Format a resulting URL and return
    StringBuffer newURL = new StringBuffer();
    // format appends to newURL and returns that buffer.
    newURL = urlFormat.format( urlProps, newURL, new java.text.FieldPosition( 0 ));
    if ( Log.isInfoEnabled() ) {
      Log.info( "URL became \""+newURL.toString()+"\" after override with urlOverride \""+urlOverride_+"\"" );
    }
    return newURL.toString();
  }

  /**
   * This overrides the URL with values from the user-defined SESSION_DATA property. Original URL is not changed; new URL is generated and returned.
   *
   * @param   url_  String with the original URL to override
   * @param   sessionData_  String with the user-defined SESSION_DATA property
   * @return  Modified URL as a String
   */
  public static String overrideURLwithSessionData( String url_, String sessionData_ )
  {
    StringBuffer newUrl = new StringBuffer();

    if ( Log.isInfoEnabled() ) {
      Log.info( "000000 overriding URL \""+url_+"\" with SESSION_DATA \""+sessionData_+"\"" );
    }

    // Parse the URL and create properties
    URLFormat urlFormat = new URLFormat();
    java.util.Properties urlProps = (java.util.Properties)urlFormat.parseObject( url_, new java.text.ParsePosition( 0 ));

    // Unlike overrideURLwithPropertiesString, an empty SESSION_DATA still sends the URL through
    // parse and format.
    if ( null == sessionData_ || "".equals( sessionData_ )) {
      // Nothing to override, let the properties go to formatter
    }
    else {
      // Load the SESSION_DATA parameter properties locally
      java.util.Properties sessionDataProps = new java.util.Properties();
      try {
        byte[] bArray = sessionData_.getBytes( "ISO8859_1" );
        java.io.ByteArrayInputStream bais = new java.io.ByteArrayInputStream( bArray );
        sessionDataProps.load( bais );
      }
      catch ( Exception ex ) {
        // Log the error; no SESSION_DATA is applied, so sessionDataProps is emptied
        Log.error( "000000 CCSAPIAdapterTools::overrideURLwithSessionData() "+
          "Failed to load SESSION_DATA \""+sessionData_+"\": "+ex );
        sessionDataProps.clear();
      }

      // Extract the URL value into its own properties
      String sessionDataURL = sessionDataProps.getProperty( "url" );
      // Starts empty so step one does nothing when SESSION_DATA has no url.
      java.util.Properties sessionDataURLProps = new java.util.Properties();
      if ( null != sessionDataURL ) {
        sessionDataURLProps = (java.util.Properties)urlFormat.parseObject( sessionDataURL, new java.text.ParsePosition( 0 ));
      }

      // Step one - override original URL properties with values from the URL inside SESSION_DATA
      java.util.Enumeration propKeysEnum = sessionDataURLProps.keys();
      while ( propKeysEnum.hasMoreElements() ) {
        String key = (String)propKeysEnum.nextElement();
        String value = sessionDataURLProps.getProperty( key );

        if ( null == value || "".equals( value )) {
          // Empty property returned
          continue;
        }

        // Just set the property (overwrite is default)
        urlProps.setProperty( key, value );
      }

      // Step two - override original URL properties with values from the parameters outside URL but inside SESSION_DATA
      propKeysEnum = sessionDataProps.keys();
      while ( propKeysEnum.hasMoreElements() ) {
        String key = (String)propKeysEnum.nextElement();
        String value = sessionDataProps.getProperty( key );

        // Skip empty properties or present but not defined one
        if ( "url".equalsIgnoreCase( key ) && null != value && !"".equals( value ) ||
          null == value ||
          "".equals( value ) ||
          "port".equalsIgnoreCase( key ) && "0".equals( value ) ||
          "lockid".equalsIgnoreCase( key ) && "00000000".equals( value )) {
          continue;
        }

        // Just set the property (overwrite is default)
        urlProps.setProperty( key, value );
      }
    }

    // Format a resulting URL and return
    newUrl = urlFormat.format( urlProps, newUrl, new java.text.FieldPosition( 0 ));
    if ( Log.isInfoEnabled() ) {
      Log.info( "000000 URL became \""+newUrl.toString()+"\" after override with SESSION_DATA \""+sessionData_+"\"" );
    }
    return newUrl.toString();
  }

  /**
   * This creates a session URL based on the "route_&lt;route&gt;" property value and on values found in the session-specific hostname mapping file.
   *
   * @param   properties_  Session-specific hostname properties
   * @param   route_  String with the requested route
   * @return  New Session URL as a String
   */
  public static String getSessionURL( java.util.Properties properties_, String route_ )
  {
    // Returns null on any error and logs why; otherwise the result is
    // "sabre:<hosttype>://<hostname>/<query>". Route and service names are lower-cased before
    // lookup, so the mapping file keys must be lower case to match.
    String retVal  = null;

    String serviceDefinition  = null;
    String hostType  = null;
    String hostName  = null;
    String queryString  = null;
    String errorMessage  = null;

    // Sanity check
    if ( null == properties_ ||
        null == route_ ) {

      Log.error( "000000 CCSAPIAdapterTools::getSessionURL( properties_ = \""+properties_+"\", "+
        "route_ = \""+route_+"\" ) Called with incorrect parameters" );
    }
    else {
      // Sanity check OK
      if ( Log.isInfoEnabled() ) {
        Log.info( "000000 CCSAPIAdapterTools::getSessionURL( properties_ = \""+properties_+"\", "+
          "route_ = \""+route_+"\" )" );
      }

      serviceDefinition = properties_.getProperty( "route_"+route_.toLowerCase() );
      if ( null != serviceDefinition ) {
        serviceDefinition = serviceDefinition.toLowerCase();
        hostType = properties_.getProperty( serviceDefinition+"_hosttype" );
        if ( "hssp".equalsIgnoreCase( hostType )) {
          String portNumber = null;

          // HSSP protocol
          portNumber = properties_.getProperty( serviceDefinition+"_portnumber" );
          // The port is matched as an exact string, so "030030" or a value with spaces falls to
          // the error branch.
          if ( "30030".equals( portNumber )) {
            String profileName = null;

            // HSSP / UII HOST connection
            hostType = hostType+":uii_host";
            profileName = properties_.getProperty( serviceDefinition+"_profilename" );
            if ( null != profileName ) {
              queryString = "profile="+profileName;
            }
            else {
              errorMessage = "Property \""+serviceDefinition+"_profilename\" is missing";
            }
          }
          else if ( "30031".equals( portNumber )) {
            String lniata = null;

            // HSSP / UII CLIENT connection
            hostType = hostType+":uii_client";
            lniata = properties_.getProperty( "route_"+route_.toLowerCase()+"_lniata" );
            if ( null != lniata ) {
              queryString = "lniata="+lniata;
            }
            else {
              errorMessage = "Property \"route_"+route_+"_lniata\" is missing";
            }
          }
          else if ( "30032".equals( portNumber )) {
            String basePCC = null;

            // HSSP / UII AGENCY connection
            hostType = hostType+":uii_agency";
            basePCC = properties_.getProperty( serviceDefinition+"_basepcc" );
            if ( null != basePCC ) {
              // The agency mode puts basepcc under the "profile" key, the same key the host mode
              // uses.
              queryString = "profile="+basePCC;
            }
            else {
              errorMessage = "Property \""+serviceDefinition+"_basepcc\" is missing";
            }
          }
          else if ( "30051".equals( portNumber )) {
            String lniata = null;

            // HSSP / LMT CLIENT connection
            hostType = hostType+":lmt_client";
            lniata = properties_.getProperty( "route_"+route_.toLowerCase()+"_lniata" );
            if ( null != lniata ) {
              queryString = "lniata="+lniata;
            }
            else {
              errorMessage = "Property \"route_"+route_.toLowerCase()+"_lniata\" is missing";
            }
          }
          else {
            // The ":null" suffix shows up in the logged URL; this branch always ends in an error.
            hostType = hostType+":null";
            errorMessage = "Property \""+serviceDefinition+"_portnumber\" is "+
              ( null != portNumber ? "not \"30030\", \"30031\", \"30032\", or \"30051\" ("+
                portNumber+")" : "missing" );
          }

          // In any case, add defaultconxverify property
          String defaultConxVerify = null;

          defaultConxVerify = properties_.getProperty( serviceDefinition+"_defaultconxverify" );
          if ( null != defaultConxVerify &&
            ( "yes".equalsIgnoreCase( defaultConxVerify ) || "no".equalsIgnoreCase( defaultConxVerify ))) {

            // The flag is inverted: defaultconxverify=yes appends ";deferconnect=false" and no
            // appends ";deferconnect=true". queryString is null here only when errorMessage is
            // already set, so a "null;" prefix never reaches a returned URL.
            queryString = queryString+";deferconnect="+
              ( "yes".equalsIgnoreCase( defaultConxVerify ) ? "false" : "true" );
          }
          else if ( null != defaultConxVerify ) {
            // This overwrites any earlier error text, so only this one is logged.
            errorMessage = "Property \""+serviceDefinition+"_defaultconxverify\" is not "+
              "\"yes\" or \"no\" ("+defaultConxVerify+")";
          }
          else {
            // It is normal to have no "*_defaultconxverify" - nothing is added then
          }

          // Read for every HSSP mode; a missing hostname is caught by the final check.
          hostName = properties_.getProperty( serviceDefinition+"_hostname" );
        }
        else if ( "ofep".equalsIgnoreCase( hostType )) {

          // OFEP protocol
          String secLoadBalancer = null;
          // The host comes from the primary load balancer; the secondary one only goes into the
          // query string.
          hostName = properties_.getProperty( serviceDefinition+"_priloadbalancer" );
          secLoadBalancer = properties_.getProperty( serviceDefinition+"_secloadbalancer" );
          {
            // The service type is needed with or without a secondary load balancer host; only
            // with one does the query start with "fallbacklb".
            String fallbackLB = ( null != secLoadBalancer ? "fallbacklb="+secLoadBalancer+";" : "" );
            String serviceType = null;
            serviceType = properties_.getProperty( serviceDefinition+"_servicetype" );
            if ( "class".equalsIgnoreCase( serviceType )) {
              String serviceTypeQualifier = null;

              // Service type given by a "class" parameter
              serviceTypeQualifier = properties_.getProperty( serviceDefinition+"_servicetypequalifier" );
              if ( null != serviceTypeQualifier ) {
                queryString = fallbackLB+"pool="+serviceTypeQualifier;
              }
              else {
                errorMessage = "Property \""+serviceDefinition+"_servicetypequalifier\" is missing";
              }
            }
            else if ( "lniata".equalsIgnoreCase( serviceType )) {
              String lniata = null;

              // Service type given by a "lniata" parameter
              lniata = properties_.getProperty( "route_"+route_.toLowerCase()+"_lniata" );
              if ( null != lniata ) {
                queryString = fallbackLB+"lniata="+lniata;
              }
              else {
                errorMessage = "Property \"route_"+route_+"_lniata\" is missing";
              }
            }
            else {
              errorMessage = "Property \""+serviceDefinition+"_servicetype\" is "+
                ( null != serviceType ? "not \"class\" or \"lniata\" ("+serviceType+")" : "missing");
            }
          }
        }
        else {
          errorMessage = "Property \""+serviceDefinition+"_hosttype\" is "+
            ( null != hostType ? "not \"hssp\" or \"ofep\"("+hostType+")" : "missing");
        }
      }
      else {
        errorMessage = "Property \"route_"+route_+"\" is missing";
      }

      // Test if any errors occurred
      if ( null == hostType ||
          null == hostName ||
          null == queryString ||
          null != errorMessage ) {

        Log.error( "000000 CCSAPIAdapterTools::getSessionURL( properties_ = \""+properties_+"\", "+
          "route_ = \""+route_+"\" ) "+
          "Invalid URL ("+( null != errorMessage ? errorMessage : "Unknown Error" )+
          "): \"sabre:"+hostType+"://"+hostName+"/"+queryString+"\"" );
      }
      else {
        // All elements of the URL are present
        retVal = "sabre:"+hostType+"://"+hostName+"/"+queryString;
      }
    }

    if ( Log.isInfoEnabled() ) {
      Log.info( "000000 CCSAPIAdapterTools::getSessionURL( properties_ = \""+properties_+"\", "+
        "route_ = \""+route_+"\" ) returns: "+retVal );
    }

    return retVal;
  }

  /**
   * This creates a set of Java Properties based on the values found in the session-specific properties file.
   *
   * @param   properties_  Session-specific properties
   * @param   route_  String with the requested route
   * @return  Java Properties with chosen session-specific values
   */
  public static java.util.Properties getSessionProperties( java.util.Properties properties_, String route_ )
  {
    // Returns null only for null arguments or a missing route. Otherwise readtimeout and
    // skipleadingchars are always set, falling back to defaults, while ebcdic2ascii is left out
    // when invalid rather than defaulted.
    java.util.Properties retVal  = null;

    String serviceDefinition  = null;

    // Sanity check
    if ( null == properties_ ||
        null == route_ ) {

      Log.error( "000000 CCSAPIAdapterTools::getSessionProperties( properties_ = \""+properties_+"\", "+
        "route_ = \""+route_+"\" ) Called with incorrect parameters" );
    }
    else {
      // Sanity check OK
      if ( Log.isInfoEnabled() ) {
        Log.info( "000000 CCSAPIAdapterTools::getSessionProperties( properties_ = \""+properties_+"\", "+
          "route_ = \""+route_+"\" )" );
      }

      serviceDefinition  = properties_.getProperty( "route_"+route_.toLowerCase() );
      if ( null != serviceDefinition ) {
        String readTimeout  = null;
        String ebcdic2Ascii  = null;
        String skipLeadingChars  = null;

        retVal = new java.util.Properties();

        // Now, get chosen properties
        // First, get READTIMEOUT
        readTimeout = properties_.getProperty( serviceDefinition.toLowerCase()+"_"+readtimeoutName, readtimeoutDefault );
        // Test if this is an integer
        try {
          // Parsing only validates; any int, including 0 or a negative value, is kept as its
          // original text.
          Integer.parseInt( readTimeout );
          retVal.setProperty( readtimeoutName, readTimeout );
        }
        catch ( NumberFormatException ex ) {
          retVal.setProperty( readtimeoutName, readtimeoutDefault );
          Log.error( "000000 CCSAPIAdapterTools::getSessionProperties( properties_ = \""+properties_+"\", "+
            "route_ = \""+route_+"\" ) "+
            "Property \""+serviceDefinition+"_"+readtimeoutName+"\" is not "+readtimeoutValid );
        }

        // Second, get EBCDIC2ASCII
        ebcdic2Ascii = properties_.getProperty( serviceDefinition.toLowerCase()+"_"+ebcdic2asciiName, ebcdic2asciiDefault );
        // Test if this is an "yes" or "no"
        if ( !"yes".equalsIgnoreCase( ebcdic2Ascii ) && !"no".equalsIgnoreCase( ebcdic2Ascii )) {
          Log.error( "000000 CCSAPIAdapterTools::getSessionProperties( properties_ = \""+properties_+"\", "+
            "route_ = \""+route_+"\" ) "+
            "Property \""+serviceDefinition+"_"+ebcdic2asciiName+"\" is not "+ebcdic2asciiValid );
        }
        else {
          // Stored lower-cased, so "YES" becomes "yes".
          retVal.setProperty( ebcdic2asciiName, ebcdic2Ascii.toLowerCase() );
        }

        // Third, get SKIPLEADINGCHARS
        skipLeadingChars = properties_.getProperty( serviceDefinition.toLowerCase()+"_"+skipleadingcharsName, skipleadingcharsDefault );
        // Test if this is an integer
        try {
          Integer.parseInt( skipLeadingChars );

          // Test if the value is correct
          if ( !"0".equals( skipLeadingChars ) && !"3".equals( skipLeadingChars ) && !"5".equals( skipLeadingChars )) {
            retVal.setProperty( skipleadingcharsName, skipleadingcharsDefault );
            Log.error( "000000 CCSAPIAdapterTools::getSessionProperties( properties_ = \""+properties_+"\", "+
              "route_ = \""+route_+"\" ) "+
              "Property \""+serviceDefinition+"_"+skipleadingcharsName+"\" is not "+skipleadingcharsValid );
          }
          else {
            retVal.setProperty( skipleadingcharsName, skipLeadingChars );
          }
        }
        catch ( NumberFormatException ex ) {
          retVal.setProperty( skipleadingcharsName, skipleadingcharsDefault );
          Log.error( "000000 CCSAPIAdapterTools::getSessionProperties( properties_ = \""+properties_+"\", "+
            "route_ = \""+route_+"\" ) "+
            "Property \""+serviceDefinition+"_"+skipleadingcharsName+"\" is not a valid integer" );
        }
      }
      else {
        Log.error( "000000 CCSAPIAdapterTools::getSessionProperties( properties_ = \""+properties_+"\", "+
          "route_ = \""+route_+"\" ) "+
          "Property \"route_"+route_+"\" is missing" );
      }
    }

    if ( Log.isInfoEnabled() ) {
      Log.info( "000000 CCSAPIAdapterTools::getSessionProperties( properties_ = \""+properties_+"\", "+
        "route_ = \""+route_+"\" ) returns: "+retVal );
    }

    return retVal;
  }

  /**
   * This does EBCDIC-&gt;ASCII conversion of the incoming array. The first two bytes (transport header) are translated
   * one by one: X'6C' becomes 0x1F, X'4F' becomes 0x0D, a failed conversion becomes 0x00. The payload following them,
   * without its last byte, is translated by Message.translateEBCDICtoASCII.
   *
   * @param   receivedBytes_  Byte array to be transformed
   * @return  Byte array in ASCII encoding
   */
  public static byte[] translateEBCDICtoASCII( byte[] receivedBytes_ )
  {
    // Result length by input: null or empty gives null; 1 byte gives 1; 2 or 3 bytes give 2; 4 or
    // more give 2 plus the translated payload length.
    byte[] retVal  = null;
    byte[] resultingC1Byte  = null;
    byte[] resultingC2Byte  = null;
    byte[] receivedPayloadBytes  = null;
    byte[] resultingPayloadBytes  = null;

    if ( Log.isDebugEnabled() ) {
      Log.debug( "000000 CCSAPIAdapterTools::translateEBCDICtoASCII( receivedBytes_ )" );
    }

    if ( null != receivedBytes_ ) {
      // Input is not null
      if ( receivedBytes_.length > 0 ) {
        // Array contains something
        byte[] receivedC1Byte = new byte[] { receivedBytes_[0] };

        // Process first byte C1
        if ( receivedC1Byte[0] == (byte)0x6C ) {
          resultingC1Byte = new byte[] { (byte)0x1F };
        }
        else if ( receivedC1Byte[0] == (byte)0x4F ) {
          // Special handling of X'4F'
          resultingC1Byte = new byte[] { (byte)0x0D };
        }
        else {
          resultingC1Byte = Message.translateEBCDICtoASCII( receivedC1Byte );
        }
        // A null result or one that is not exactly one byte becomes 0x00, so the header always
        // keeps its two positions.
        if ( null != resultingC1Byte ) {
          // Converted byte exists
          if ( resultingC1Byte.length != 1 ) {
            // Incorrect return on C1 conversion -> use 0x00
            resultingC1Byte = new byte[] { (byte)0x00 };
          }
        }
        else {
          // Incorrect return on C1 conversion -> use 0x00
          resultingC1Byte = new byte[] { (byte)0x00 };
        }
        retVal = resultingC1Byte;
      }
      // resultingC1Byte is set whenever the array is non-empty, so this in effect only checks for
      // a second byte.
      if ( null != resultingC1Byte && receivedBytes_.length > 1 ) {
        // Array contains a second byte
        byte[] receivedC2Byte = new byte[] { receivedBytes_[1] };

        // Process the second byte C2
        if ( receivedC2Byte[0] == (byte)0x6C ) {
          // NAHEX is translated to 0x1F
          resultingC2Byte = new byte[] { (byte)0x1F };
        }
        else if ( receivedC2Byte[0] == (byte)0x4F ) {
          // Special handling of X'4F'
          resultingC2Byte = new byte[] { (byte)0x0D };
        }
        else {
          resultingC2Byte = Message.translateEBCDICtoASCII( receivedC2Byte );
        }
        if ( null != resultingC2Byte ) {
          // Converted byte exists
          if ( resultingC2Byte.length != 1 ) {
            // Incorrect return on C2 conversion -> use 0x00
            resultingC2Byte = new byte[] { (byte)0x00 };
          }
        }
        else {
          // Incorrect return on C2 conversion -> use 0x00
          resultingC2Byte = new byte[] { (byte)0x00 };
        }

        // Now add both resulting bytes together
        retVal = new byte[] { resultingC1Byte[0], resultingC2Byte[0] };
      }
      // A 3-byte input stops at the two-byte header, and its third byte is dropped.
      if ( null != resultingC1Byte &&
        null != resultingC2Byte &&
        receivedBytes_.length > 3 ) {
        // Array contains something beyond 2-byte transport header
        // Get the payload bytes
        receivedPayloadBytes = new byte[ receivedBytes_.length-3 ];
        System.arraycopy( receivedBytes_, 2, receivedPayloadBytes, 0, receivedBytes_.length-3 );

        // Process the payload
        resultingPayloadBytes = Message.translateEBCDICtoASCII( receivedPayloadBytes );

        retVal = new byte[ resultingPayloadBytes.length+2 ];
        retVal[0] = resultingC1Byte[0];
        retVal[1] = resultingC2Byte[0];
        // Now add the payload bytes
        System.arraycopy( resultingPayloadBytes, 0, retVal, 2, resultingPayloadBytes.length );
      }
    }

    if ( Log.isDebugEnabled() ) {
      Log.debug(
        "000000 CCSAPIAdapterTools::translateEBCDICtoASCII( receivedBytes_ = \r\n"+
        new ByteBuffer( receivedBytes_ ).toHexMaskedDumpString( "Cp037" )+" ) returns: \r\n"+
        new ByteBuffer( retVal ).toHexMaskedDumpString( "ISO8859_1" ) );
    }

    return retVal;
  }

  //
  // Constants
  //
   /** Name of the session property defining the read timeout.*/
  public static final String readtimeoutName = "readtimeout";
   /** Default value of the session property defining the read timeout.*/
  public static final String readtimeoutDefault = "10";
   /** Valid values of the session property defining the read timeout.*/
  public static final String readtimeoutValid = "a valid integer";
   /** Name of the session property defining the EBCDIC&lt;-&gt;ASCII translation setting.*/
  public static final String ebcdic2asciiName = "ebcdic2ascii";
   /** Default value of the session property defining the EBCDIC&lt;-&gt;ASCII translation setting.*/
  public static final String ebcdic2asciiDefault = "yes";
   /** Valid values of the session property defining the EBCDIC&lt;-&gt;ASCII translation setting.*/
  public static final String ebcdic2asciiValid = "\"yes\" or \"no\"";
   /** Name of the session property defining the number of characters to cut from the beginning of the message.*/
  public static final String skipleadingcharsName = "skipleadingchars";
   /** Default value of the session property defining the number of characters to cut from the beginning of the message.*/
  public static final String skipleadingcharsDefault = "3";
   /** Valid values of the session property defining the number of characters to cut from the beginning of the message.*/
  public static final String skipleadingcharsValid = "\"0\", \"3\" or \"5\"";

}
