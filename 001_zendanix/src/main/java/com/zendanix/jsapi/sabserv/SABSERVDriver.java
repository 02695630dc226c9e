package com.zendanix.jsapi.sabserv;

import com.zendanix.jsapi.Driver;
import com.zendanix.jsapi.Log;
import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.SABREManager;
import com.zendanix.jsapi.SABREPropertyInfo;
import com.zendanix.jsapi.Session;
import com.zendanix.jsapi.util.INIFile;
import com.zendanix.jsapi.util.URLFormat;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

// Top level driver class for the SABSERV driver.


public class SABSERVDriver implements Driver, Serializable
{

    /**
     * Static initializers run in textual order, so this field is set before the static block below
     * calls initializeDriver.
     */
    static ResourceBundle resource = ResourceBundle.getBundle("com.zendanix.jsapi.sabserv.TextResource", new Locale("", ""));

    static final int SABSERV_LISTEN_PORT = 1001;

    /**
     * Fields declared above the static block get their initial values first, so refreshConfig
     * overwrites them and they do not reset it.
     */
    private static String defaultURL;
    private static boolean useLegacySabServ = false;
    /**
     * -1 means no port is configured; parseURL only uses this value when it is greater than zero.
     */
    private static int port = -1;
    private static String key;
    private static boolean isInitialized = false;

    static final long serialVersionUID = -1419447088538760022L;

    static
    {
        SABSERVDriver.initializeDriver();
    }

    /**
     * Runs once per class load; later calls return at once. Use refreshConfig to reload the
     * configuration.
     */
    public static void initializeDriver()
    {
        if(!isInitialized)
        {
            isInitialized = true;
            resource = ResourceBundle.getBundle("com.zendanix.jsapi.sabserv.TextResource", new Locale("", ""));
            if(Log.isDebugEnabled())
            {
                Log.debug("Executing static initializer of SABSERVDriver.");
            }
            refreshConfig();
        }
    }
    
    public static void refreshConfig(){
        refreshConfig(null);
    }
    
/**
 * Reloads the driver configuration and registers a new driver instance.
 */
public static void refreshConfig(Properties props)
{
    if(Log.isInfoEnabled())
    {
        // only the property names are logged, values may hold the session key
        Log.info("SABSERVDriver.refreshConfig( Properties props = \"" + (props == null ? null : props.keySet()) + "\")");
    }

    String sabservPropsFileName = "sabserv.properties";

    // driverClass is looked up once and then reused.
    InputStream is = (driverClass == null? driverClass = classForName("com.zendanix.jsapi.sabserv.SABSERVDriver") : driverClass).getResourceAsStream(sabservPropsFileName);
    // load Properties if found "sabserv.properties" under com.zendanix.jsapi.sabserv.
    Properties sabservProps = new Properties();
    if (is != null)
    {
        try
        {
            sabservProps.load(is);
            is.close();
            if(Log.isInfoEnabled())
            {
                Log.info(resource.getString("DEF_PROPS_LOADED"));
            }
        }
        catch( IOException ioe )
        {
            Log.warn(MessageFormat.format(resource.getString("CANT_LOAD_PROPS_FILE"), sabservPropsFileName), ioe );
        }    
    }
    else
    {
        Log.warn(MessageFormat.format(resource.getString("CANT_LOAD_PROPS_FILE"), sabservPropsFileName));
    }

    is = (driverClass == null? driverClass = classForName("com.zendanix.jsapi.sabserv.SABSERVDriver") : driverClass).getResourceAsStream("/" + sabservPropsFileName);
       // load overriding Properties if found "sabserv.properties" at the classpath root.
       if (is != null)
       {
           try
           {
               // Loading into the same Properties lets entries in the root file replace entries of
               // the same name from the package file.
               sabservProps.load(is);
               is.close();
               if(Log.isInfoEnabled())
               {
                   Log.info(resource.getString("OVRD_PROPS_LOADED"));
               }
           }
           catch( Exception ioe )
           {
               Log.warn(MessageFormat.format(resource.getString("CANT_LOAD_PROPS_FILE"), sabservPropsFileName), ioe );
           }
       }
    else
       {
           Log.warn(MessageFormat.format(resource.getString("CANT_FIND_PROPS_FILE"), "/" + sabservPropsFileName));
       }

    if( null != props )
       {
        // then override with 'props' from refreshConfig(Properties)
        sabservProps.putAll( props );
    }

    // This has to run after all merging so that the cached statics reflect the final precedence.
    storeSabServProperties(sabservProps);

    SABSERVDriver sabservDriver = new SABSERVDriver();
    try
    {
        SABREManager.registerDriver(sabservDriver);
    }
    catch (SABREException ex)
    {
        // registration failure is ignored
    }

    if(Log.isInfoEnabled())
    {
        Log.info("SABSERVDriver.refreshConfig( Properties props ) return");
    }
}

private static void storeSabServProperties(Properties sabServProps)
{
    String property = getSabServProperty(sabServProps, "default.url");
    if(property != null)
    {
        defaultURL = property.trim();
    }

    property = getSabServProperty(sabServProps, "uselegacysabserv");
    if(property != null)
    {
        // Only "true" in any letter case gives true. Any other non-null text gives false.
        useLegacySabServ = new Boolean(property).booleanValue();
    }

    property = getSabServProperty(sabServProps, "port");
    if(property != null)
    {
        try
        {
            // A non-numeric value leaves port at its previous value, which starts as -1.
            port = Integer.parseInt(property);
        }
        catch(NumberFormatException nfe)
        {
            // ignore for now - the default logic should kick in below
        }
    }

    property = getSabServProperty(sabServProps, "key");
    if(property != null)
    {
        key = property.trim();
    }
}

private static String getSabServProperty(Properties sabServProps, String name)
{
    return getSabServProperty(sabServProps, name, null);
}

/**
 * Looks up a property: first in sabServProps, then as jsapi.sabserv.&lt;name&gt;
 * in the SABREManager properties, then in the JSabServUtil properties.
 * @param sabServProps
 * @param name
 * @param userDefaultValue used when none of the sources defines the property
 * @return String
 */
private static String getSabServProperty(Properties sabServProps, String name, String userDefaultValue)
{
    // The value from the first source wins: sabServProps, then SABREManager under
    // jsapi.sabserv.<name>, then JSabServUtil, then userDefaultValue. For example, "port" in
    // sabServProps hides jsapi.sabserv.port.
    String jSABServValue = JSabServUtil.getProperty(name, userDefaultValue);
    String jsapiValue = SABREManager.getProperty("jsapi.sabserv." + name, jSABServValue);
    return sabServProps.getProperty(name, jsapiValue);
}

/**
 * This method reads port information from Sabre.INI File and construct the port value.
 * 
 *@return port information and in case nothing is found, SABSERV_LISTEN_PORT.
 */
private static int getPortNumberFromSABRE_INI()
{
     
    int portNum = -1;
    INIFile iniFile = null;

    if (Log.isInfoEnabled())
    {
        Log.info("CSAPIProxy:Trying to read port information from Sabre.INI File");
    }

    try
    {
        iniFile = INIFile.loadINIFile("SABRE.INI");

        if (iniFile != null)
        {

            if (Log.isInfoEnabled())
                Log.info("CSAPIProxy:SABRE.INI read successfully");

            // A TerminalServer value of 0 or absent skips all port reading, and the method returns
            // SABSERV_LISTEN_PORT.
            int termVal = iniFile.getPrivateProfileInt("LNIATA", "TerminalServer", 0);

            if (Log.isDebugEnabled())
                Log.debug("CSAPIProxy:TerminalServer Value = " + termVal);

            if (termVal != 0)
            {
                portNum = iniFile.getPrivateProfileInt("LNIATA", "Port", 0);

                if (Log.isDebugEnabled())
                    Log.debug("CSAPIProxy:Port Value = " + portNum);

                if (portNum == 0) // in SABRE.INI file : "Port" is absent
                {
                    int IA = iniFile.getPrivateProfileInt("LNIATA", "IA", 0);
                    int TA = iniFile.getPrivateProfileInt("LNIATA", "TA", 0);

                    // With IA 2 and TA 3 this gives 2 + 3 + 1001 = 1006.
                    portNum = IA + TA + SABSERV_LISTEN_PORT;

                    if (Log.isDebugEnabled())
                        Log.debug("CSAPIProxy:IA = " + IA + " TA = " + TA + " Port Value = " + portNum);
                }
            } // end if (termVal != 0)

        } // end if (iniFile != null)
        else
        {
                Log.warn("CSAPIProxy: Unable to open SABRE.INI to get port");

        }
    }
    catch(Exception e)
    {
        // Any failure while reading is logged and reported as -1, unless portNum was already read.
        Log.warn("Exception in getPortNumberFromSABRE_INI method",e);
    }

    // Any port read from the file is not range-checked here; parseURL rejects values outside 1 to
    // 65535.
    if (portNum == -1)
        portNum = SABSERV_LISTEN_PORT;

    if (Log.isDebugEnabled())
        Log.debug("CSAPIProxy:Fianlly Port Number is: " + portNum);

    return portNum;

} // END getPortNumberFromSABRE_INI()

/**
 * Package access only, so instances come from refreshConfig.
 */
SABSERVDriver()
{
    // package access only; instances are created in refreshConfig.
}

public static void addSABSERVListener(SABSERVListener l)
{
}

public static void removeSABSERVListener(SABSERVListener l)
{
}

/**
 * Determines wherher or not the driver can handle the passed in URL.
 * @param url The URL being tested.
 * @return true if the URL is supported, false otherwise.
 * @exception SABREException thrown if an error occurs
 *            trying to determine if the URL is valid.
 */
public boolean acceptsURL(String url, Properties info) throws SABREException
{
    // Assume not supported until proven otherwise.
    boolean rval = false;

    // If the URL parses OK then it is supported.
    Properties urlProps = parseURL(url, info) ;
    if (urlProps != null)
    {
        rval = true;
    }
    return rval;
}


/** Determines wherher or not the driver can handle the passed in URL.
 * @param url The URL being tested.
 * @return true if the URL is supported, false otherwise.
 * @exception SABREException thrown if an error occurs
 *            trying to determine if the URL is valid.
 */
public boolean acceptsURL(String url) throws SABREException
{
    return acceptsURL(url, null);
}


/**
 * Returns null, not an exception, when the URL is not a SABSERV URL.
 */
public Session connect( String url, Properties info ) throws SABREException
    {
    Session rval = null;

    // Determine if the passed in url is acceptable and get the property list.
    Properties urlProps = parseURL( url, info );
    if ( urlProps != null )
    {
        // Parse out the session name and create the session.
        Properties sessionProps = getSessionLevelProperties( urlProps );
        rval = new SABSERVSession( sessionProps, info );
    }
    return rval;
}

/**
 * Copies only the listed keys into the session properties. Requires "session". default.url and
 * uselegacysabserv fall back to the driver-level values.
 */
private Properties getSessionLevelProperties(Properties urlProps) throws SABREException
{
    Properties result = new Properties();
    Object prop;

    prop = urlProps.get("protocol");
    if (prop != null) {
        result.put("protocol", prop);
    }

    prop = urlProps.get("subprotocol");
    if (prop != null) {
        result.put("subprotocol", prop);
    }

    prop = urlProps.get("default.url");
    if (prop != null) {
        result.put("default.url", prop);
    } else if (defaultURL != null) {
        result.put("default.url", defaultURL);
    }

    prop = urlProps.get("uselegacysabserv");
    if (prop != null) {
        result.put("uselegacysabserv", prop);
    } else {
        result.put("uselegacysabserv", new Boolean(useLegacySabServ));
    }

    prop = urlProps.get("hostname");
    if (prop != null) {
        result.put("hostname", prop);
    }

    prop = urlProps.get("port");
    if (prop != null) {
        result.put("port", prop);
    }

    prop = urlProps.get("application");
    if (prop != null) {
        result.put("application", prop);
    }

    prop = urlProps.get("session");
    if (prop != null) {
        result.put("session", prop);
    } else {
        throw new SABREException(resource.getString("INVALID_PARAMETERS"));
    }

    prop = urlProps.get("shared");
    if (prop != null) {
        result.put("shared", prop);
    }

    prop = urlProps.get("cmdtimeout");
    if (prop != null) {
        result.put("cmdtimeout", prop);
    }

    prop = urlProps.get("requiredprovider");
    if (prop != null) {
        result.put("requiredprovider", prop);
    }

    // A non-blank key from the URL or info wins and is kept as given. Otherwise a non-blank
    // configured key is used, trimmed.
    String key = urlProps.getProperty("key");
    if(key != null && key.trim().length() > 0) {
        result.put("key", key);
    } else if(SABSERVDriver.key != null && SABSERVDriver.key.trim().length() > 0) {
        result.put("key", SABSERVDriver.key.trim());
    }

    return result;
}

public int getMajorVersion()
    {
    return 1;
}
public int getMinorVersion()
    {
    return 0;
}

public String getName()
{
    return "SABSERV Driver";
}

/**
 * Returns an array of <code>SABREPropertyInfo</code> objects describing
 * the possible properties for this driver.
 * <p>
 * The <code>getPropertyInfo</code> method is intended to allow a generic
 * GUI tool to discover what properties it should prompt a human for in order
 * to get
 * enough information to connect.  Note that depending on
 * the values the human has supplied so far, some of the other
 * <code>SABREPropertyInfo</code> fields may change, such as
 * <code>choices</code>.
 * @param url The URL to connect to.
 * @param info A proposed list of tag/value pairs that will be sent on
 *          connect open.
 * @return An array of <code>SABREPropertyInfo</code> objects describing
 *          possible properties.
 * @exception SABREException if the URL cannot be parsed.
 */
public SABREPropertyInfo[] getPropertyInfo(String url,
                                             Properties info) throws SABREException
    {
    SABREPropertyInfo[] rval;
    SABREPropertyInfo pi;
    Vector propInfos = new Vector();
    Properties settings = null;

    // Try to parse the passed in URL and use the settings (if any)
    // found in there to default the settings of the individual properties
    // found in the result array.
    if (url != null)
    {
        settings = parseURL(url, info);
    }

    // If the URL is absent or not a SABSERV URL, defaultURL is tried, and then empty settings are
    // used.
    if (settings == null)
    {
        settings = defaultURL == null ? null : parseURL(defaultURL, info);
        if(settings == null)
        {
            settings = new Properties();
        }
    }


    // Host Name
    String hostName = settings.getProperty("hostname");
    pi = new SABREPropertyInfo("hostname",
                                 hostName,
                                 "Host Name",
                                 "The host name of the machine to connect to.",
                                 true,
                                 null,
                                 30);
    propInfos.addElement(pi);

    // Port
    Integer port = (Integer) settings.get("port");
    String portStr = null;
    if (port == null || port.intValue() == SABSERV_LISTEN_PORT)
    {
        portStr = Integer.toString(SABSERV_LISTEN_PORT);
    }
    else
    {
        portStr = port.toString();
    }
    pi = new SABREPropertyInfo("port",
                                 portStr,
                                 "Port",
                                 "The port number.",
                                 false,
                                 null,
                                 5);
    propInfos.addElement(pi);


    // Session Name
    String sessionName = settings.getProperty("session");
    pi = new SABREPropertyInfo("session",
                                 sessionName,
                                 "Session Name",
                                 "The session name.",
                                 true,
                                 null,
                                 10);
    propInfos.addElement(pi);

    // Application Name
    String application = settings.getProperty("application");
    pi = new SABREPropertyInfo("application",
                                 application,
                                 "Application Name",
                                 "The application name.",
                                 false,
                                 null,
                                 15);
    propInfos.addElement(pi);

    // Sharing Mode
    Boolean fShared = (Boolean)settings.get("shared");
    String shared = (fShared != null ? fShared.toString() : "false");
    pi = new SABREPropertyInfo("shared",
                                 shared,
                                 "Shared",
                                 "Turns on or off session sharing.",
                                 false,
                                 new String[] {"true", "false"},
                                 0);
    propInfos.addElement(pi);

    // Command Timeout
    Integer cmdTimeOut = (Integer) settings.get("cmdtimeout");
    String cmdTimeOutStr = null;
    if(cmdTimeOut != null && cmdTimeOut.intValue() != 10)
    {
        cmdTimeOutStr = cmdTimeOut.toString();
    }
    pi = new SABREPropertyInfo("cmdtimeout",
                                 cmdTimeOutStr,
                                 "Command Timeout",
                                 "The command timeout (in seconds).",
                                 false,
                                 null,
                                 3);
    propInfos.addElement(pi);


    rval = new SABREPropertyInfo[propInfos.size()];
    propInfos.copyInto(rval);
    return rval;
}


/**
 * Protocol and subprotocol are fixed to the pair that parseURL accepts. Null or blank values are
 * left out, and values are trimmed.
 */
public String generateURL( SABREPropertyInfo[] propInfo ) throws SABREException
{
    Properties props = new Properties();
    props.put("protocol", "sabre");
    props.put("subprotocol", "sabserv");

    for (int i = 0; i < propInfo.length; i++)
    {
        SABREPropertyInfo pi = propInfo[i];
        String name = pi.getName();
        String value = pi.getValue();
        if (value != null)
        {
            value = value.trim();
        }
        if ((value != null) && (value.length() > 0))
        {
            if ("port".equals(name))
            {
                try
                {
                    int portNum = Integer.parseInt(value);
                    // A port equal to SABSERV_LISTEN_PORT is left out of the URL.
                    if (portNum == SABSERV_LISTEN_PORT)
                    {
                        value = null;
                    }
                }
                catch (NumberFormatException nfe)
                {
                    Object args[] = { name, value };
                    throw new SABREException(MessageFormat.format("Invalid value for property ''{0}'': {1}", args), nfe);
                }
            }
            else if ("cmdtimeout".equals(name))
            {
                try
                {
                    int cmdTimeOut = Integer.parseInt(value);
                    // A timeout of exactly 10 is left out of the URL.
                    if (cmdTimeOut == 10)
                    {
                        value = null;
                    }
                }
                catch(NumberFormatException nfe)
                {
                    Object args[] = { name, value };
                    throw new SABREException(MessageFormat.format("Invalid value for property ''{0}'': {1}", args), nfe);
                }
            }
            else if ("shared".equals(name))
            {
                // true is left out because parseURL sets shared to TRUE when it is missing.
                if (Boolean.valueOf(value).booleanValue())
                    value = null;
            }

            if (value != null)
            {
                props.put(name, value);
            }
        }
    }

    URLFormat urlf = new URLFormat();
    return urlf.format(props);
}


/**
 * With no SecurityManager, every host and port is allowed. Any exception from the check means no.
 */
private boolean canConnect(String hostName, int port)
{

    SecurityManager securityManager = System.getSecurityManager();
    boolean rval = false;
    if (securityManager != null)
    {
        try
        {
            // The alias "local" is mapped to "localhost" only for the permission check. The
            // caller's host name is not changed.
            if ("local".equalsIgnoreCase(hostName))
                hostName = "localhost";
            securityManager.checkConnect(hostName, port);
            rval = true;
        }
        catch (Exception ex)
        {
            // Only the yes or no answer matters here.
        }
    }
    else
    {
        rval = true;
    }


    return rval;
}
/**
 * Parses a SABSERV formatted URL.
 * @param url The URL to parse.
 * @param overrideProps Properties overriding those found in the URL.
 * @return A reference to a <CODE>Properties</CODE> object with the
 *         session name and pairs extracted from the passed in URL,
 *         or null if the URL is not a SABSERV URL.
 * @exception SABREException Thrown if the URL is not formatted correctly.
 */
private Properties parseURL( String url, Properties overrideProps ) throws SABREException
    {
    Properties rval;
    String protocol;
    String subProtocol;
    URLFormat urlf = new URLFormat();

    // Use the URLFormat class to do the initial formatting.
    rval = null;
    try
    {
        rval = (Properties)urlf.parseObject(url);
    }
    catch (ParseException pe)
    {
        throw new SABREException("Syntax error in URL.", pe );
    }

    // If the protocol is good then do the parsing else return null.
    if (rval != null)
    {
        protocol = rval.getProperty("protocol");
        subProtocol = rval.getProperty("subprotocol");
        String hostName = rval.getProperty("hostname");
        // Protocol and subprotocol are compared ignoring case, and a hostname is required.
        // Anything else returns null so that other drivers can be tried.
        if (!("sabre".equalsIgnoreCase(protocol) && "sabserv".equalsIgnoreCase(subProtocol) && hostName != null))
        {
            rval = null;
        }
        else
        {
            if(overrideProps != null)
            {
                // override anything in rval with anything from overrideProps
                for(Enumeration keys = overrideProps.keys(); keys.hasMoreElements();)
                {
                    String key = (String)keys.nextElement();
                    Object value = overrideProps.get(key);
                    // Keys are lower-cased so that an override replaces the URL entry of the same
                    // name. Override keys must be Strings.
                    rval.put(key.toLowerCase(), value);
                }
                hostName = rval.getProperty("hostname");
            }

            // Get the port number if there is one.
            int portNum = SABSERV_LISTEN_PORT;
            Object port = rval.get("port");
            if (port != null)
            {
                portNum = -1;
                if (port instanceof String)
                {
                    try
                    {
                        portNum = (Integer.parseInt((String)port));
                    }
                    catch (NumberFormatException nfe)
                    {
                        Object args[] = { port };
                        throw new SABREException(MessageFormat.format(resource.getString("INVALID_VALUE_FOR_PORT"), args), nfe);
                    }
                }
                else if (port instanceof Integer)
                {
                        portNum = ((Integer)port).intValue();
                }
                else
                {
                    Object args[] = { port };
                    throw new SABREException(MessageFormat.format(resource.getString("INVALID_VALUE_FOR_PORT"), args));
                }
            }
            else if(SABSERVDriver.port > 0)
            {
                  portNum = SABSERVDriver.port;
            }
            else
            {
                String useLegacySabServStr = rval.get("uselegacysabserv") == null ? null : rval.get("uselegacysabserv").toString();
                // A URL value of uselegacysabserv decides this. The driver-level setting applies
                // only when the URL gives none.
                if("true".equalsIgnoreCase(useLegacySabServStr) || (useLegacySabServStr == null && SABSERVDriver.useLegacySabServ))
                {
                    // then we will read the value from SABRE.INI file.
                    portNum = getPortNumberFromSABRE_INI();
                }
            }

            // The valid TCP range is 1 to 65535. 0 and -1 are rejected here.
            if (portNum < 1 || portNum > 65535)
            {
                Object args[] = { Integer.toString(portNum) };
                throw new SABREException(MessageFormat.format(resource.getString("INVALID_VALUE_FOR_PORT"), args));
            }

           // Make sure that it is okay for us to so the connect.
            if(!canConnect(hostName, portNum))
            {
                  // No, so do the exception thing.
                  Object args[] = { hostName, Integer.toString(portNum) };
                   throw new SABREException(MessageFormat.format(resource.getString("CANT_CONNECT_HOST_PORT"), args));
            }

            // The port is stored as an Integer. getPropertyInfo casts it back.
            rval.put("port", new Integer(portNum));

            String sessionName = rval.getProperty("session");
            if (sessionName == null)
            {
                throw new SABREException(resource.getString("INVALID_PARAMETERS"));
            }

            // Use "SABRE Emulator" as the default application name if a application name
            // was not specified.
            String appName = rval.getProperty("application");
            if (appName == null)
            {
                appName = "SABRE Emulator";
                rval.put("application", appName);
            }

            // By default sessions are shared.
            Object shared = rval.get("shared");
            if (shared == null)
            {
                // "option" is accepted as another name for shared and is removed so that only
                // "shared" remains.
                shared = rval.remove("option");
            }

            if(shared != null)
            {
                // Only String values are converted. A Boolean or any other object is kept as it
                // is.
                if(shared instanceof String)
                {
                    shared = Boolean.valueOf((String)shared);
                    rval.put("shared",shared);
                }
            }
            else
            {
                rval.put("shared", Boolean.TRUE);
            }

            // Translate the command timeout if necessary
            Object commandTimeOut = rval.get("cmdtimeout");
            if (commandTimeOut != null && commandTimeOut instanceof String)
            {
                try
                {
                        commandTimeOut = new Integer((String)commandTimeOut);
                        rval.put("cmdtimeout", commandTimeOut);
                }
                catch(NumberFormatException nfe)
                {
                        // The bad value is removed before throwing. The exception still ends the
                        // parse.
                        rval.remove("cmdtimeout");
                        Object args[] = { commandTimeOut };
                        throw new SABREException(MessageFormat.format("Invalid value for cmdtimeout: {0}", args), nfe);
                }
            }

            // translate useLegacySabServ if necessary
            Object useLegacySabServ = rval.get("uselegacysabserv");
            if (useLegacySabServ != null)
            {
                if (useLegacySabServ instanceof String)
                {
                        useLegacySabServ = Boolean.valueOf((String)useLegacySabServ);
                        rval.put("uselegacysabserv", useLegacySabServ);
                }
                else if(!(useLegacySabServ instanceof Boolean))
                {
                    // Only a String or Boolean is accepted for uselegacysabserv.
                    throw new SABREException(MessageFormat.format("Invalid value for uselegacysabserv: {0}", useLegacySabServ));
                }
            }
        }
    }

    return rval;
}



    /**
     * Returns the driver level properties for the driver.
     * @return the properties from sabserv.properties, or null if it is not found
     * @throws SABREException if the properties cannot be loaded
     */
    public Properties getDriverProperties() throws SABREException
    {
        Properties rval = null;
        InputStream is = getClass().getResourceAsStream("sabserv.properties");
        if (is != null) {
            try {
                is = new BufferedInputStream(is);
                rval = new Properties();
                rval.load(is);
            } catch (IOException ioe) {
                throw new SABREException("Cannot load driver properties: sabserv.properties");
            } finally {
                try {
                    is.close();
                } catch (IOException closeEx) {
                    // nothing more to do
                }
            }
        }
        return rval;
    }
    
static Class driverClass;

static Class classForName(String className)
{
    try
    {
        return Class.forName(className);
    }
    catch(ClassNotFoundException notFound)
    {
        // Turns the checked exception into an error so that the static lookup needs no handler.
        throw new NoClassDefFoundError(notFound.getMessage());
    }

}

}
