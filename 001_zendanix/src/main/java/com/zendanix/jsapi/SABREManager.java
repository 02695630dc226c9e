/*
 * Holds the JCSAPI configuration, the driver registry and the listener list in static state, and
 * turns SABRE URLs into sessions. Class initialization runs refreshConfig, which layers a package
 * properties file (or values set in code), a classpath-root file and caller properties, copies the
 * results into static fields read through the accessors, and loads the drivers named by the
 * jsapi.driver.N keys. Drivers enter the registry through registerDriver. getSession and
 * createSession ask the visible drivers whether they take a URL and connect through one, with a
 * fallback that loads a driver class named after the URL's subprotocol. Shared-system URLs also
 * use a per-application file that caches the last URL, and fireSABREEvent hands session events to
 * the listeners.
 */
package com.zendanix.jsapi;

import com.zendanix.jsapi.util.ByteBuffer;
import com.zendanix.jsapi.util.HTMLTranscoder;
import com.zendanix.jsapi.util.JCSAPIUtilities;
import com.zendanix.jsapi.util.Masker;
import com.zendanix.jsapi.util.URLFormat;
import com.zendanix.jsapi.version.Version;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * All members are static and the constructor is private, so the whole state below is shared by
 * every caller in the class loader that loaded this class.
 */
public class SABREManager
{
    /**
     * Warning, log and exception texts are looked up by key in this bundle, which is requested
     * with an empty language and country, that is the root locale.
     */
    static ResourceBundle resource = ResourceBundle.getBundle("com.zendanix.jsapi.text.TextResource",
            new Locale("", ""));

    /**
     * Maps a driver's class name to its SABREDriverInfo. Because the key is the class name, a
     * second instance of the same driver class cannot be registered, and getDriverInfoFromURL
     * finds a driver by building that name from a URL.
     */
    private static Hashtable m_drivers = new Hashtable();

    /**
     * Replaced by a new object on every refreshConfig rather than cleared. After a classpath-root
     * file loads, it is a Properties whose defaults chain back to the package-file settings, so
     * getProperty sees the keys of both.
     */
    private static Properties m_settings = new Properties();

    /**
     * Returned by getConnectTimeout. refreshConfig overwrites it only when jsapi.connect.timeout
     * is present and parses as an int, so a bad value keeps whatever was set before.
     */
    private static int connectTimeout = 60000;
    /**
     * When false, getSecurityContext returns null and every security-context comparison against
     * registered drivers is skipped.
     */
    private static boolean fSecurityEnabled = false;

    /**
     * Set from jsapi.eoms.allowembeddedeoms, default true, on every refresh, so a
     * setAllowEmbeddedEOMsFlag call lasts only until the next refreshConfig.
     */
    private static boolean tAllowEmbeddedEOMs = true;

    /**
     * SABREListener objects in the order they were added, with no duplicates by equals;
     * fireSABREEvent walks a clone of it.
     */
    private static Vector listeners = new Vector();

    /**
     * Set before refreshConfig runs, so a call back into initialize while the configuration is
     * loading returns at once instead of loading it a second time.
     */
    private static boolean isInitialized = false;

    /**
     * These default bytes stay in use until a jsapi.crossjversioncommand value converts
     * successfully; the URL and ping commands below follow the same rule with their own keys.
     */
    private static ByteBuffer crossJVersionCommand = new ByteBuffer(new byte[] {
        (byte)'[', (byte)0xD1, (byte)0xE5, (byte)0xC5, (byte)0xD9,
        (byte)0xE2, (byte)0xC9, (byte)0xD6, (byte)0xD5, (byte)'N' });
    private static boolean disableCrossJVersion = false;

    private static ByteBuffer crossJURLCommand = new ByteBuffer(new byte[] {
        (byte)'[', (byte)0xD1, (byte)0xE4, (byte)0xD9, (byte)0xD3, (byte)'N' });
    private static boolean disableCrossJURL = false;

    private static ByteBuffer crossJPingCommand = new ByteBuffer(new byte[] {
        (byte)'[', (byte)0xD1, (byte)0xD7, (byte)0xC9, (byte)0xD5, (byte)0xC7, (byte)'N' });
    private static boolean disableCrossJPing = false;

    private static boolean detailedErrorOccurredTextEnabled = false;
    /**
     * Holds the value HTMLTranscoder.validateConfig returns for jsapi.embeddedhtmlencodedstrings,
     * which may differ from the raw property text.
     */
    private static String embeddedHTMLEncodedStrings = "ignore";

    /**
     * Starts as ISO-8859-1, but refreshConfig's default for a missing jsapi.encoding is the
     * spelling ISO8859_1, so after loading the value for an absent key is that spelling.
     */
    private static String characterEncoding = "ISO-8859-1";

    private static String client2HostFilterPlugins = null;
    private static String host2ClientFilterPlugins = null;

    /**
     * Printer interception settings. The mode and URL stay null when their keys are absent, and
     * the three flags become true only for the text true in any case.
     */
    private static String m_ptrInterceptionMode = null;
    private static String m_ptrInterceptionURL = null;
    private static boolean m_ptrInterceptionHeaderEnabled = false;
    private static boolean m_ptrInterceptionSignatureEnabled = false;
    private static boolean m_ptrInterceptionCaseSensitiveEnabled = false;

    /**
     * Comma-separated two-digit hexadecimal codes. A jsapi.asciiwhitespace value replaces the
     * whole list, and an absent key keeps the current list, including one set by an earlier
     * refresh; the EBCDIC list below follows the same rule with jsapi.ebcdicwhitespace.
     */
    private static String m_ASCIIWhitespaceChars = "09,0A,0D,20,21,22,23,24,25,26,27,28,29,2A,2B,2C,2D,2C,2D,2E,2F,3A,3B,3C,3D,3E,3F,40,5B,5C,5D,5E,5F,60,7B,7C,7D,7E";
    private static String m_EBCDICWhitespaceChars = "5C,15,4F,72,6C,61,60,6B,40,7A,05,7D,6F,4B,4C,5D,15,5D,72,5D,60,5D,6B,5D,4D,5D,7C,5D,7A,5D,5B,5D,05,5D,5D,5D,7D,5D,6F,5D,4B,5D,4C,5D,F3,5D,F4,5D,F5,5D,F6,5D,F7,5D,F9,5D,F0";

    /**
     * Changed only when jsapi.masklog is present, so an absent key keeps the value from the
     * previous refresh.
     */
    private static boolean m_maskLog = true;
    /**
     * Starts as a Log constant and is replaced by the trimmed jsapi.enhancedinfologging text when
     * that key is present.
     */
    private static String m_enhancedInfoLogging = Log.ENHANCED_INFO_LOGGING_TEXTONLY;

    private static boolean m_changeHostError = true;

    /**
     * Becomes true only for jsapi.ssl equal to true in any case; a missing key turns it off on the
     * next refresh.
     */
    private static boolean m_isSSLEnabled = false;

    /**
     * The enabled and forced flags are read with no default, so a missing key turns them off on
     * every refresh instead of keeping an earlier value.
     */
    private static boolean m_SCVPN_isEnabled = false;
    private static boolean m_SCVPN_isForced = false;
    private static Integer m_SCVPN_RMIPort;
    private static String m_SCVPN_RMIStatusServerName;
    private static String m_SCVPN_RMIAuthenticationServerName;
    /**
     * Frequency, retries, expiration, connect timeout and idle time are parsed with no default, so
     * these initial values stay until a key with a valid integer replaces them.
     */
    private static int m_SCVPN_statusUpdateFrequency = 30;
    private static int m_SCVPN_failureRetries = 3;
    private static int m_SCVPN_cachedConnectivityTestExpiration = 5;
    private static int m_SCVPN_connectivityTestConnectTimeout = 1000;
    private static int m_SCVPN_tokenMaxIdleTime = 15;

    private static boolean m_SCVPN_isSSLEnabled = true;
    private static String m_SCVPN_gatewayServerHostname;
    /**
     * Port, type and timeout get string defaults in refreshConfig, so an absent key resets them to
     * 8443, 2 and 300; the int initial value 0 of port and type remains only if the first load
     * meets an unparsable value.
     */
    private static int m_SCVPN_gatewayServerPort;
    private static int m_SCVPN_gatewayServerType;
    private static String m_SCVPN_tokenManager;
    private static String m_SCVPN_tokenManagerConfig;
    private static int m_SCVPN_timeout = 300;

    /**
     * Java runs static initializers in text order, so this block runs after every field
     * initializer above. A field with an initializer declared below this block would be reset
     * after refreshConfig had set it.
     */
    static
    {
        initialize();
    }

    /**
     * Called from the static block and from several public methods. Since the static block has run
     * it before any of those can run, those calls find isInitialized set and return without
     * reloading anything.
     */
    static void initialize()
    {
        if (isInitialized)
        {
            return;
        }

        isInitialized = true;

        refreshConfig();

        if (Log.isInfoEnabled())
            Log.info("JCSAPI environment initialized.");
    }

    /**
     * Reloads from the files only. Caller properties passed to an earlier
     * refreshConfig(Properties) are dropped, because m_settings is rebuilt from scratch.
     */
    public static void refreshConfig()
    {
        refreshConfig(null);
    }

    /**
     * Later sources win: package file or values set in code, then the classpath-root
     * /jsapi.properties, then props. Values set through setSecurityEnabled,
     * setAllowEmbeddedEOMsFlag and setCharacterEncoding are overwritten here, while several other
     * fields keep their current value when their key is absent. The drivers listed in the settings
     * are loaded again on every call.
     */
    public static void refreshConfig(Properties props)
    {
        if (Log.isInfoEnabled()) Log.info("SABREManager.refreshConfig( Properties props = \"" + props + "\")");

        URL url=null;

        // A fresh table, so keys from a previous refresh or from earlier caller properties do not
        // carry over.
        m_settings = new Properties();



        String driverName;

        String defPropFileName = "jsapi.properties";
        // A relative name resolves inside this class's package, so this lookup and the
        // system-loader fallback both target com/zendanix/jsapi/jsapi.properties through different
        // loaders.
        InputStream is = SABREManager.class.getResourceAsStream(defPropFileName);
        // url tracks whichever file was found, but it is overwritten by the classpath-root lookup
        // below before it is ever logged.
        url =  SABREManager.class.getResource(defPropFileName);

        // Fallback through the system class loader when the class's own loader finds nothing under
        // the package-relative name.
        if (is == null)
        {
            defPropFileName = "com/zendanix/jsapi/jsapi.properties";
            is = ClassLoader.getSystemResourceAsStream(defPropFileName);
            url = ClassLoader.getSystemResource(defPropFileName);
        }

        // With neither loader finding the package file, the settings are filled in code: the four
        // driver classes become jsapi.driver.1 to jsapi.driver.4, numbered without gaps as the
        // driver loop below requires, plus timeout, security and log4j values.
        if (is == null)
        {
            String[] driverNames = {
                "com.zendanix.jsapi.hssp.HSSPDriver",
                "com.zendanix.jsapi.ofep.OFEPDriver",
                "com.zendanix.jsapi.osg.OSGDriver",
                "com.zendanix.jsapi.sabserv.SABSERVDriver",
            };

            // Key numbers start at 1 while array indexes start at 0, so jsapi.driver.1 gets
            // driverNames[0] and jsapi.driver.4 gets driverNames[3].
            for (int i = 1; i <= driverNames.length; i++)
            {
                m_settings.setProperty("jsapi.driver." + i, driverNames[i - 1]);
            }

            m_settings.setProperty("jsapi.connect.timeout", "60000");
            m_settings.setProperty("jsapi.security.enabled", "false");
            m_settings.setProperty("jsapi.log4jflag", "false");
            m_settings.setProperty("jsapi.log4jfile", "log4j.properties");
        }
        else
        {
            try
            {
                // A read error is ignored and leaves whatever entries were loaded before the
                // failure.
                m_settings.load(is);

                is.close();
            }
            catch (IOException ioe) {}
        }

        // Load our props file.
        String propFileName = "/jsapi.properties";
        is = SABREManager.class.getResourceAsStream(propFileName);
        // The leading slash makes Class.getResource search from the classpath root instead of the
        // package, so this is a second file, separate from the one read above.
        url = SABREManager.class.getResource(propFileName);

        if (is == null)
        {
            // The system class loader takes names without a leading slash, hence the different
            // spelling for the same root-level file.
            propFileName = "jsapi.properties";
            is = ClassLoader.getSystemResourceAsStream(propFileName);
            url = ClassLoader.getSystemResource(propFileName);
        }

        if (is != null)
        {
            // Built with m_settings as its defaults, so a key missing from this file still
            // resolves through getProperty to the package-file value, while keys present here take
            // precedence. m_settings is swapped only when the load completes; a failed load
            // discards settings2.
            Properties settings2 = new Properties(m_settings);
            try
            {
                Log.info("Properties file in use: " + url);
                settings2.load(is);
                is.close();
                m_settings = settings2;
            }
            catch (IOException ioe) { settings2 = null; }
        }

        // Caller values go into the top-level table, above both files. Properties.getProperty
        // returns null for a non-String value, so such entries are not seen by the getProperty
        // calls below.
        if ( null != props )
            m_settings.putAll( props );

        // Any value other than true, ignoring case, turns security off, and this replaces an
        // earlier setSecurityEnabled call.
        setSecurityEnabled(Boolean.valueOf(m_settings.getProperty("jsapi.security.enabled", "false")).booleanValue());

        try
        {
            // A value such as 45000 becomes 45000; a value such as 45s throws
            // NumberFormatException and the previous timeout stays.
            String connTimeoutStr = m_settings.getProperty("jsapi.connect.timeout");
            if (connTimeoutStr != null)
            { connectTimeout = Integer.parseInt(connTimeoutStr); }
        }
        catch (NumberFormatException ignored) { /* Ignore bad input */ }

        setAllowEmbeddedEOMsFlag(Boolean.valueOf(
                m_settings.getProperty("jsapi.eoms.allowembeddedeoms", "true")).booleanValue());

        // Each logging option is read as text with its own default; new Boolean below turns only
        // true, in any case, into true, and the raw strings are what the info lines later print.
        String log4jflag = m_settings.getProperty("jsapi.log4jflag", "false");
        String log4jfile = m_settings.getProperty("jsapi.log4jfile", "log4j.properties");
        String bLog4JUseFileName = m_settings.getProperty("jsapi.log4jusefilename", "false");
        String logLevel = m_settings.getProperty("jsapi.loglevel", "WARN");
        String bLogToConsole = m_settings.getProperty("jsapi.logtoconsole", "true");
        String logFileName = m_settings.getProperty("jsapi.logfileurl", null);
        String blogFilePerJVM = m_settings.getProperty("jsapi.logfileperjvm", "false");
        String bNewLog = m_settings.getProperty("jsapi.logfilenew", "false");

        // Logging is set up here, before the remaining steps log anything; the info lines earlier
        // in this method ran under the previous logging setup.
        Log.configureLogging(new Boolean(log4jflag).booleanValue(), log4jfile,
            new Boolean(bLog4JUseFileName).booleanValue(),
            Log.Level.getLevelFromString(logLevel), new Boolean(bLogToConsole).booleanValue(),
            logFileName, new Boolean(blogFilePerJVM).booleanValue(), new Boolean(bNewLog).booleanValue());

        disableCrossJVersion = new Boolean(m_settings.getProperty("jsapi.disablecrossjversion", "false")).booleanValue();

        // The ByteBuffer is replaced only when toByteArray reports success for the property value,
        // which is null when the key is absent; otherwise the command from the previous refresh
        // stays. The URL and ping commands below follow the same pattern.
        JCSAPIUtilities.StringToByteArrayConversionResult result = JCSAPIUtilities.toByteArray(
                m_settings.getProperty("jsapi.crossjversioncommand"), (byte)0);
        if (result.Success)
        {
            crossJVersionCommand = new ByteBuffer(result.ConvertedValues);
        }

        disableCrossJURL = new Boolean(m_settings.getProperty("jsapi.disablecrossjurl", "false")).booleanValue();

        JCSAPIUtilities.StringToByteArrayConversionResult resultJURL = JCSAPIUtilities.toByteArray(
                m_settings.getProperty("jsapi.crossjurlcommand"), (byte)0);
        if (resultJURL.Success)
        {
            crossJURLCommand = new ByteBuffer(resultJURL.ConvertedValues);
        }

        disableCrossJPing = new Boolean(m_settings.getProperty("jsapi.disablecrossjping", "false")).booleanValue();

        JCSAPIUtilities.StringToByteArrayConversionResult resultJPing = JCSAPIUtilities.toByteArray(
                m_settings.getProperty("jsapi.crossjpingcommand"), (byte)0);
        if (resultJPing.Success)
        {
            crossJPingCommand = new ByteBuffer(resultJPing.ConvertedValues);
        }

        // Read through getProperty rather than m_settings, so a JVM system property of the same
        // name overrides the files; the other keys in this method ignore system properties.
        detailedErrorOccurredTextEnabled = new Boolean(
            getProperty("jsapi.detailedErrorOccurredText", "false")).booleanValue();
        embeddedHTMLEncodedStrings = HTMLTranscoder.validateConfig(
            m_settings.getProperty("jsapi.embeddedhtmlencodedstrings", "ignore"));

        characterEncoding = m_settings.getProperty("jsapi.encoding", "ISO8859_1");

        // Both plugin lists are null when their keys are absent; no default list is set here.
        client2HostFilterPlugins = m_settings.getProperty("jsapi.client2hostfilterplugins");
        host2ClientFilterPlugins = m_settings.getProperty("jsapi.host2clientfilterplugins");

        // Printer interception: the filters join HSSP sessions only when a print-service URL is set.
        m_ptrInterceptionMode = m_settings.getProperty("jsapi.ptrinterceptionmode");
        m_ptrInterceptionURL = m_settings.getProperty("jsapi.ptrinterceptionurl");
        m_ptrInterceptionHeaderEnabled = new Boolean(m_settings.getProperty("jsapi.ptrinterceptionheader", "false")).booleanValue();
        m_ptrInterceptionSignatureEnabled = new Boolean(m_settings.getProperty("jsapi.ptrinterceptionsignature", "false")).booleanValue();
        m_ptrInterceptionCaseSensitiveEnabled = new Boolean(m_settings.getProperty("jsapi.ptrinterceptioncasesensitive", "false")).booleanValue();

        String asciiWhitespaceChars = m_settings.getProperty("jsapi.asciiwhitespace");
        if (asciiWhitespaceChars != null)
            m_ASCIIWhitespaceChars = asciiWhitespaceChars;

        String ebcdicWhitespaceChars = m_settings.getProperty("jsapi.ebcdicwhitespace");
        if (ebcdicWhitespaceChars != null)
            m_EBCDICWhitespaceChars = ebcdicWhitespaceChars;

        String maskLog = m_settings.getProperty("jsapi.masklog");
        if (maskLog != null)
            m_maskLog = new Boolean(maskLog).booleanValue();

        // Trimmed before it is stored; an absent key keeps the Log constant default or an earlier
        // value.
        String enhancedInfoLogging = m_settings.getProperty("jsapi.enhancedinfologging");
        if (enhancedInfoLogging != null)
            m_enhancedInfoLogging = enhancedInfoLogging.trim();

        String changeHostError = m_settings.getProperty("jsapi.changehosterror");

        if (("false").equalsIgnoreCase(changeHostError))
            m_changeHostError = false;

        m_isSSLEnabled = new Boolean(m_settings.getProperty("jsapi.ssl", "false")).booleanValue();

        // new Boolean on a null string gives false, so both SCVPN flags turn off whenever their
        // keys are missing.
        m_SCVPN_isEnabled = new Boolean(m_settings.getProperty("jsapi.scvpn")).booleanValue();
        m_SCVPN_isForced = new Boolean(m_settings.getProperty("jsapi.scvpn.force")).booleanValue();

        String rmiPort = m_settings.getProperty("jsapi.scvpn.rmi.port");
        // Reset first, so an absent key or a value such as 10x9 that fails to parse leaves the
        // port null, which getRMIPort then returns.
        m_SCVPN_RMIPort = null;
        if (null != rmiPort)
        {
            try { m_SCVPN_RMIPort = Integer.valueOf(rmiPort); } catch (NumberFormatException e) {}
        }

        // This and the next integer settings keep their current value when the key is absent or
        // not a number; for example jsapi.scvpn.failureretries=five on the first load leaves 3.
        String statusUpdateFreq = m_settings.getProperty("jsapi.scvpn.statusupdatefrequency");
        if (null != statusUpdateFreq)
        {
            try { m_SCVPN_statusUpdateFrequency = Integer.parseInt(statusUpdateFreq); }
            catch (NumberFormatException e) {}
        }

        String failureRetries = m_settings.getProperty("jsapi.scvpn.failureretries");
        if (null != failureRetries)
        {
            try { m_SCVPN_failureRetries = Integer.parseInt(failureRetries); }
            catch (NumberFormatException e) {}
        }

        // Both server names are null when their keys are absent.
        m_SCVPN_RMIStatusServerName = m_settings.getProperty("jsapi.scvpn.rmi.statusservername");
        m_SCVPN_RMIAuthenticationServerName = m_settings.getProperty("jsapi.scvpn.rmi.authservername");

        String cachedConnectivityExpiration = m_settings.getProperty("jsapi.scvpn.tcpipconnectivitytest.expiration");
        if (null != cachedConnectivityExpiration)
        {
            try { m_SCVPN_cachedConnectivityTestExpiration = Integer.parseInt(cachedConnectivityExpiration); }
            catch (NumberFormatException e) {}
        }

        String connectivityTestConnectTO =
            m_settings.getProperty("jsapi.scvpn.tcpipconnectivitytest.connect.timeout");
        if (null != connectivityTestConnectTO)
        {
            try { m_SCVPN_connectivityTestConnectTimeout = Integer.parseInt(connectivityTestConnectTO); }
            catch (NumberFormatException e) {}
        }

        String tokenMaxIdleTime = m_settings.getProperty("jsapi.scvpn.token.maxidletime");
        if (null != tokenMaxIdleTime)
        {
            try { m_SCVPN_tokenMaxIdleTime = Integer.parseInt(tokenMaxIdleTime); }
            catch (NumberFormatException e) {}
        }

        // The default passed to getProperty is the field's current value, so an absent key keeps
        // the SSL setting of the previous refresh, starting from true.
        m_SCVPN_isSSLEnabled = new Boolean(
            m_settings.getProperty("jsapi.scvpn.ssl", String.valueOf(m_SCVPN_isSSLEnabled))).
                booleanValue();

        m_SCVPN_gatewayServerHostname = m_settings.getProperty("jsapi.scvpn.gateway.hostname", "127.0.0.1");

        // An absent key gives 8443, but a present value that does not parse keeps the previous
        // port, for example jsapi.scvpn.gateway.port=84x3 on the first load leaves 0. Type and
        // timeout below behave the same with defaults 2 and 300.
        String gatewayServerPort = m_settings.getProperty("jsapi.scvpn.gateway.port", "8443");
        try { m_SCVPN_gatewayServerPort = Integer.parseInt(gatewayServerPort); }
        catch (NumberFormatException e) {}

        String gatewayType = m_settings.getProperty("jsapi.scvpn.gateway.type", "2");
        try { m_SCVPN_gatewayServerType = Integer.parseInt(gatewayType); }
        catch (NumberFormatException e) {}

        // Both token manager settings are class names taken as text, with the built-in names as
        // defaults; nothing here loads those classes.
        m_SCVPN_tokenManager =
            m_settings.getProperty(
                "jsapi.scvpn.tokenmanager", "com.zendanix.scvpn.rmi.RMITokenManager");
        m_SCVPN_tokenManagerConfig =
            m_settings.getProperty(
                "jsapi.scvpn.tokenmanager.config", "com.zendanix.jsapi.scvpn.JCSAPIRMITokenManagerConfig");

        String scvpnTimeout = m_settings.getProperty("jsapi.scvpn.timeout", "300");
        try { m_SCVPN_timeout = Integer.parseInt(scvpnTimeout); }
        catch (NumberFormatException e) {}

        // Reports the values after parsing, so each line shows what the accessors return, not
        // necessarily the raw property text.
        if (Log.isInfoEnabled())
        {
            Log.info(SABREManager.getVersionString());

            Log.info("jsapi.security.enabled:" + isSecurityEnabled());
            Log.info("jsapi.connect.timeout:" + connectTimeout);
            Log.info("jsapi.eoms.allowembeddedeoms:" + isAllowEmbeddedEOMsFlagSet());
            Log.info("jsapi.log4jflag:" + log4jflag);
            Log.info("jsapi.log4jfile:" + log4jfile);
            Log.info("jsapi.loglevel:" + logLevel);
            Log.info("jsapi.logfileurl:" + logFileName);
            Log.info("jsapi.bLogToConsole:" + bLogToConsole);
            Log.info("jsapi.logfileperjvm:" + blogFilePerJVM);
            Log.info("jsapi.logfilenew:" + bNewLog);
            Log.info("jsapi.disableCrossJVersion:" + disableCrossJVersion);
            Log.info("jsapi.disableCrossJURL:" + disableCrossJURL);
            Log.info("jsapi.detailedErrorOccurredTextEnabled:" + detailedErrorOccurredTextEnabled);
            Log.info("jsapi.embeddedhtmlencodedstrings:" + embeddedHTMLEncodedStrings);
            Log.info("jsapi.encoding:" + characterEncoding);
            Log.info("jsapi.asciiwhitespace:" + m_ASCIIWhitespaceChars);
            Log.info("jsapi.ebcdicwhitespace:" + m_EBCDICWhitespaceChars);
            Log.info("jsapi.masklog:" + m_maskLog);
            Log.info("jsapi.enhancedinfologging:" + m_enhancedInfoLogging);
            Log.info("jsapi.changehosterror:" + m_changeHostError);
            Log.info("jsapi.client2hostfilterplugins:" + client2HostFilterPlugins);
            Log.info("jsapi.host2clientfilterplugins:" + host2ClientFilterPlugins);
            Log.info("jsapi.ptrinterceptionmode:" + m_ptrInterceptionMode);
            Log.info("jsapi.ptrinterceptionurl:" + m_ptrInterceptionURL);
            Log.info("jsapi.ptrinterceptionheader:" + m_ptrInterceptionHeaderEnabled);
            Log.info("jsapi.ptrinterceptionsignature:" + m_ptrInterceptionSignatureEnabled);
            Log.info("jsapi.ptrinterceptioncasesensitive:" + m_ptrInterceptionCaseSensitiveEnabled);

            Log.info("jsapi.ssl:" + m_isSSLEnabled);

            Log.info("jsapi.scvpn:" + m_SCVPN_isEnabled);
            Log.info("jsapi.scvpn.force:" + m_SCVPN_isForced);

            Log.info("jsapi.scvpn.gateway.type:" + m_SCVPN_gatewayServerType);
            Log.info("jsapi.scvpn.gateway.hostname:" + m_SCVPN_gatewayServerHostname);
            Log.info("jsapi.scvpn.gateway.port:" + m_SCVPN_gatewayServerPort);

            Log.info("jsapi.scvpn.ssl:" + m_SCVPN_isSSLEnabled);

            Log.info("jsapi.scvpn.rmi.port:" + m_SCVPN_RMIPort);
            Log.info("jsapi.scvpn.statusupdatefrequency:" + m_SCVPN_statusUpdateFrequency);
            Log.info("jsapi.scvpn.rmi.statusservername:" + m_SCVPN_RMIStatusServerName);
            Log.info("jsapi.scvpn.rmi.authservername:" + m_SCVPN_RMIAuthenticationServerName);

            Log.info("jsapi.scvpn.failureretries:" + m_SCVPN_failureRetries);
            Log.info(
                "jsapi.scvpn.tcpipconnectivitytest.expiration:" +
                    m_SCVPN_cachedConnectivityTestExpiration);
            Log.info("jsapi.scvpn.token.maxidletime:" + m_SCVPN_tokenMaxIdleTime);
            Log.info("jsapi.scvpn.tokenmanager:" + m_SCVPN_tokenManager);
            Log.info("jsapi.scvpn.tokenmanager.config:" + m_SCVPN_tokenManagerConfig);
            Log.info("jsapi.scvpn.timeout:" + m_SCVPN_timeout);
        }

        // Drivers load in key order until the first gap, so jsapi.driver.1 and .3 without .2 load
        // only the first. Each class is expected to register itself from its static
        // initializeDriver method. A missing class, or one whose static initialisation fails, is
        // logged. Every other reflective failure, including an exception thrown by
        // initializeDriver, is skipped silently and the next key is tried.
        for (int i = 1;; i++)
        {
            driverName = m_settings.getProperty("jsapi.driver." + i);

            if (driverName == null) { break; }

            // Try to explicitly load the driver.
            try
            {
                if (Log.isDebugEnabled()) Log.debug("Loading driver class: " + driverName);

                // Class.forName also runs the class's static initializer. getMethod finds only
                // public methods, so a class whose initializeDriver is not public ends in
                // NoSuchMethodException and is skipped.
                Class driverClass = Class.forName(driverName);
                Method m = driverClass.getMethod("initializeDriver", new Class[] {  });
                m.invoke(null, new Object[] {  });
            }
            catch (ClassNotFoundException cnfe)
            {
                Log.error("Driver class " + driverName + " was not found.");
            }
            catch (NoSuchMethodException ignored) { }
            catch (java.lang.IllegalAccessException ignored) { }
            catch (java.lang.IllegalArgumentException ignored) { }
            catch (java.lang.reflect.InvocationTargetException ignored) { }
            catch (LinkageError le)
            {
                Log.error("Driver class " + driverName + " could not be loaded: " + le);
            }
        }

        // Runs after the drivers load and reads the final merged settings, caller properties
        // included.
        CommonTranslationTables.loadCustomTranslations(m_settings);

        if (Log.isInfoEnabled()) Log.info("SABREManager.refreshConfig( Properties props ) return");
    }

    /**
     * Enables or reconfigures basic logging for JCSAPI.
     *
     * @see com.zendanix.jsapi.Log
     */
    public static void enableLogging(Log.Level level, String logFileName)
    {
        // Turns the log4j flag on with log4j.properties, console output on, no file per JVM and
        // bCreateNewLog false; the three-argument form below differs only in passing bCreateNewLog
        // through.
        configureLogging(true, "log4j.properties", false, level, true,
            logFileName, false, false);
    }

    /**
     * Enables or reconfigures basic logging for JCSAPI.
     *
     * @see com.zendanix.jsapi.Log
     */
    public static void enableLogging(Log.Level level, String logFileName, boolean bCreateNewLog)
    {
        configureLogging(true, "log4j.properties", false, level, true,
            logFileName, false, bCreateNewLog);
    }

    /**
     * Modifies the amount of logging information that is output by JCSAPI.
     *
     * @see com.zendanix.jsapi.Log
     */
    public static void setLogLevel(Log.Level level)
    {
        Log.setLogLevel(level);
    }

    /**
     * Configures the logging that is output by JCSAPI.
     *
     * @see com.zendanix.jsapi.Log
     */
    public static void configureLogging(boolean bUseLog4j, String log4JPropsFile,
            boolean bLog4JUseFileName, Log.Level level,
            boolean bLogToConsole, String logFileName,
            boolean blogFilePerJVM, boolean bCreateNewLog)
    {
        // Makes sure the configuration has been applied first. A later refreshConfig still calls
        // Log.configureLogging with the values from the settings, which replaces what this call
        // sets.
        initialize();

        Log.configureLogging(bUseLog4j, log4JPropsFile, bLog4JUseFileName, level, bLogToConsole,
            logFileName, blogFilePerJVM, bCreateNewLog);

        if (Log.isInfoEnabled())
        {
            Log.info(SABREManager.getVersionString());

            Log.info("jsapi.security.enabled:" + isSecurityEnabled());
            Log.info("jsapi.connect.timeout:" + getConnectTimeout());
            Log.info("jsapi.eoms.allowembeddedeoms:" + isAllowEmbeddedEOMsFlagSet());
            Log.info("jsapi.log4jflag:" + bUseLog4j);
            Log.info("jsapi.log4jfile:" + log4JPropsFile);
            Log.info("jsapi.log4jusefilename:" + bLog4JUseFileName);
            Log.info("jsapi.loglevel:" + level);
            Log.info("jsapi.logfileurl:" + logFileName);
            Log.info("jsapi.bLogToConsole:" + bLogToConsole);
            Log.info("jsapi.logfileperjvm:" + blogFilePerJVM);
            Log.info("jsapi.logfilenew:" + bCreateNewLog);
            Log.info("JCSAPI Environment already initialized.");
        }
    }

    private SABREManager() { }

    public static String getVersionString()
    {
        // A new Version object is built on every call.
        return (new Version()).getVersionString();
    }

    public static void deregisterDriver(Driver driver) throws SABREException
    {
        // Looked up by class name, but removed only when the registered instance is this very
        // object; another instance of the same class, or a driver never registered, only logs a
        // warning.
        SABREDriverInfo di = (SABREDriverInfo)m_drivers.get(driver.getClass().getName());

        if (di != null && di.getDriver() == driver)
        {
            // With security on, only the context that registered a driver may remove it; a
            // different context gets an unchecked SecurityException, not a SABREException.
            Object currentSecurityContext = getSecurityContext();
            if (currentSecurityContext != null)
            {
                if (!currentSecurityContext.equals(di.getSecurityContext()))
                {
                    throw new SecurityException();
                }
            }

            m_drivers.remove(driver.getClass().getName());
        }
        else
        {
            Log.warn(resource.getString("CANT_FIND_DRIVER"));
        }
    }

    public static int getConnectTimeout()
    {
        return connectTimeout;
    }

    /**
     * Loading the class by name runs its static initializer so the driver can register before the
     * search. Subprotocol "hssp" gives com.zendanix.jsapi.hssp.HSSPDriver. The package part uses the
     * subprotocol as given, unlike getDriverInfoFromURL, which lowercases it. A missing class is
     * only printed, and the search goes on over the drivers already registered.
     */
    public static Driver getDriver(String url) throws SABREException
    {
        // Load the driver class named by the URL's subprotocol so that it can register itself.
        URLFormat urlFormat = new URLFormat();
        // The ParsePosition form of parseObject reports a parse failure by returning null instead
        // of throwing, hence the null check below.
        Properties urlProps = (Properties)urlFormat.parseObject(url, new ParsePosition(0));
        try
        {
            String driver = urlProps == null ? null : urlProps.getProperty("subprotocol");
            // A class that is already loaded is not initialized again, so this step registers
            // nothing new for a driver loaded earlier.
            if (driver != null)
                Class.forName("com.zendanix.jsapi."+driver+"."+driver.toUpperCase()+"Driver");
        }
        catch(ClassNotFoundException e)
        {
            e.printStackTrace();
        }

        // Matching walks the registry in Hashtable enumeration order, which is not registration
        // order, and returns the first visible driver whose acceptsURL(url) is true; a driver that
        // throws from acceptsURL is passed over like one that says no.
        Object currentSecurityContext = getSecurityContext();
        Enumeration infos = m_drivers.elements();
        while (infos.hasMoreElements())
        {
            SABREDriverInfo di = (SABREDriverInfo)infos.nextElement();

            if (currentSecurityContext != null)
            {
                if (!currentSecurityContext.equals(di.getSecurityContext()))
                {
                    if (Log.isInfoEnabled())
                    {
                        Object[] arg = { di.toString() };
                        Log.info(MessageFormat.format(resource.getString("SKIPPING"), arg));
                    }
                    continue;
                }
            }

            try
            {
                if (di.getDriver().acceptsURL(url))
                {
                    if (Log.isInfoEnabled())
                    {
                        Object[] arg = { di.toString() };
                        Log.info(MessageFormat.format(resource.getString("GETDRIVER_RETURNING"), arg));
                    }

                    return di.getDriver();
                }
            }
            catch (SABREException ex) { /* eat it */ }
        }

        String message = resource.getString("GET_NO_DRIVER");
        Log.error(message);
        throw new SABREException(message);
    }

    public static Enumeration getDrivers()
    {
        // A snapshot: drivers registered or removed after this call do not change the returned
        // enumeration.
        Vector result = new Vector();

        Object currentSecurityContext = getSecurityContext();

        Enumeration infos = m_drivers.elements();
        while (infos.hasMoreElements())
        {
            SABREDriverInfo di = (SABREDriverInfo)infos.nextElement();

            if (currentSecurityContext != null)
            {
                if (!currentSecurityContext.equals(di.getSecurityContext()))
                {
                    if (Log.isInfoEnabled())
                    {
                        Object[] arg = { di.toString() };
                        Log.info(MessageFormat.format(resource.getString("SKIPPING"), arg));
                    }
                    continue;
                }
            }

            result.addElement(di.getDriver());
        }

        return result.elements();
    }

    /**
     * A JVM system property wins over the loaded settings. If a security manager refuses the read,
     * a warning is logged and the settings are used. defaultValue is returned only when both lack
     * the key, so getProperty("x", "y") with neither set gives y.
     */
    public static String getProperty(String propName, String defaultValue)
    {
        String rval = null;

        try
        {
            rval = System.getProperty(propName);
        }
        catch (SecurityException se)
        {
            Log.warn("Cannot get JCSAPI property '" + propName + "' from System properties.", se);
        }

        if (rval == null)
        {
            rval = m_settings.getProperty(propName, defaultValue);
        }

        return rval;
    }

    public static String getProperty(String propName)
    {
        return getProperty(propName, null);
    }

    /**
     * Null when security is off or no SecurityManager is installed, and callers treat null as
     * leave to see every driver. A non-null context is compared with equals against the one saved
     * at registration.
     */
    private static Object getSecurityContext()
    {
        Object rval = null;

        if (isSecurityEnabled())
        {
            SecurityManager security = System.getSecurityManager();

            if (security != null)
            {
                rval = security.getSecurityContext();
            }
        }

        return rval;
    }

    /**
     * Connects to the SABREServer described by the URL using default
     * settings for all other connection parameters.
     */
    public static Session getSession(String url) throws SABREException
    {
        if (Log.isDebugEnabled())
        {
            Log.debug("SABREManager::getSession(String url=\"" +
                Masker.maskURL(url, new String[] {"payload", "asciipayload", "ebcdicpayload"}) + "\")");
        }

        // An empty table, so the driver gets only what the URL carries.
        Properties info = new Properties();

        Session session = getSession(url, info);

        if (Log.isDebugEnabled())
        {
            Log.debug("SABREManager::getSession(String url) returns:" + session);
        }

        return session;
    }

    /**
     * Connects to the SABREServer described by the URL.  This method offers a
     * litle more control over how the client behaves.
     * @param url The URL for the SABREServer.
     * @param lineIaTa The 6 character ID to associate with this session for logging
     *    and tracking purposes.
     */
    public static Session getSession(String url, LineIaTa lineIaTa) throws SABREException
    {
        if (Log.isDebugEnabled())
        {
            Log.debug("SABREManager::getSession(String url=\"" +
                Masker.maskURL(url, new String[] {"payload", "asciipayload", "ebcdicpayload"}) +
                "\", LineIaTa lineIaTa=" + lineIaTa + ")");
        }

        Properties info = new Properties();
        // Stored as the LineIaTa object, not as text; Properties.getProperty returns null for
        // non-String values, so this entry is reachable only through get.
        info.put("lniata", lineIaTa);

        Session session = getSession(url, info);

        if (Log.isDebugEnabled())
        {
            Log.debug("SABREManager::getSession(String url, LineIaTa lineIaTa) returns:" + session);
        }

        return session;
    }

    /**
     * Connects to the SABREServer described by the URL.  This method offers a
     * litle more control over how the client behaves.
     * @param url The URL for the SABREServer.
     * @param fallbackURL The optional fallback URL for the SABREServer.
     * @param lineIaTa The 6 character ID to associate with this session for logging
     * and tracking purposes.
     */
    public static Session getSession(String url, String fallbackURL, LineIaTa lineIaTa)
            throws SABREException
    {
        if (Log.isDebugEnabled())
        {
            Log.debug("SABREManager::getSession(String url=\"" +
                Masker.maskURL(url, new String[] {"payload", "asciipayload", "ebcdicpayload"}) +
                "\", String fallbackURL=\"" + fallbackURL + "\", LineIaTa lineIaTa=" + lineIaTa +
                ")");
        }

        Properties info = new Properties();
        info.put("lniata", lineIaTa);
        info.put("fallbackurl", fallbackURL);

        Session session = getSession(url, info);

        if (Log.isDebugEnabled())
        {
            Log.debug("SABREManager::getSession(String url, String fallbackURL, LineIaTa lineIaTa) returns:" +
                session);
        }

        return session;
    }

    /**
     * Connects to the SABREServer described by the URL.  This method offers a
     * litle more control over how the client behaves.
     * @param url The URL for the SABREServer.
     * @param fallbackURL The optional fallback URL for the SABREServer.
     * @param lineIaTa The 6 character ID to associate with this session for logging
     * and tracking purposes.
     * @param fAutoReconnect <code>true</code> if the session should automatically use the fallbackURL when the connection to the primary URL stops working.
     */
    public static Session getSession(String url, String fallbackURL, LineIaTa lineIaTa,
            boolean fAutoReconnect) throws SABREException
    {
        if (Log.isDebugEnabled())
        {
            Log.debug("SABREManager::getSession(String url=\"" +
                Masker.maskURL(url, new String[] {"payload", "asciipayload", "ebcdicpayload"}) +
                "\", String fallbackURL=\"" + fallbackURL + "\", LineIaTa lineIaTa=" + lineIaTa +
                ", boolean fAutoReconnect=" + fAutoReconnect + ")");
        }

        Properties info = new Properties();
        info.put("lniata", lineIaTa);
        info.put("fallbackurl", fallbackURL);
        // Stored as a Boolean object, so like lniata it is reachable through get but not
        // getProperty.
        info.put("autoreconnect", fAutoReconnect ? Boolean.TRUE : Boolean.FALSE);

        Session session = getSession(url, info);

        if (Log.isDebugEnabled())
        {
            Log.debug("SABREManager::getSession(String url, String fallbackURL, LineIaTa lineIaTa, boolean fAutoReconnect) returns:" +
                session);
        }

        return session;
    }

    /**
     * Connects to the SABREServer described by the URL.  This method offers a
     * litle more control over how the client behaves.
     * @param url The URL for the SABREServer.
     * @param pool Identifier of the group of SABRE users who share a common
     *   pool of SABRE sessions
     */
    public static Session getSession(String url, String pool) throws SABREException
    {
        if (Log.isDebugEnabled())
        {
            Log.debug("SABREManager::getSession(String url=\"" +
                Masker.maskURL(url, new String[] {"payload", "asciipayload", "ebcdicpayload"}) +
                "\", String pool=\"" + pool + "\")");
        }

        Properties info = new Properties();
        // pool is stored as a String, so unlike lniata it can be read with getProperty.
        info.put("pool", pool);

        Session session = getSession(url, info);

        if (Log.isDebugEnabled())
        {
            Log.debug("SABREManager::getSession(String url, String pool) returns:" + session);
        }

        return session;
    }

    /**
     * Connects to the SABREServer described by the URL.  This method offers a
     * litle more control over how the client behaves.
     * @param url The URL for the SABREServer.
     * @param fallbackURL The optional fallback URL for the SABREServer.
     * @param pool Identifier of the group of SABRE users who share a common
     *   pool of SABRE sessions
     */
    public static Session getSession(String url, String fallbackURL, String pool)
            throws SABREException
    {
        if (Log.isDebugEnabled())
        {
            Log.debug("SABREManager::getSession(String url=\"" +
                Masker.maskURL(url, new String[] {"payload", "asciipayload", "ebcdicpayload"}) +
                "\", String fallbackURL=\"" + fallbackURL + "\", String pool=\"" + pool + "\")");
        }

        Properties info = new Properties();
        info.put("pool", pool);
        info.put("fallbackurl", fallbackURL);

        Session session = getSession(url, info);

        if (Log.isDebugEnabled())
        {
            Log.debug("SABREManager::getSession(String url, String fallbackURL, String pool) returns:" +
                session);
        }

        return session;
    }

    /**
     * Connects to the SABREServer described by the URL.  This method offers a
     * litle more control over how the client behaves.
     * @param url The URL for the SABREServer.
     * @param fallbackURL The optional fallback URL for the SABREServer.
     * @param pool Identifier of the group of SABRE users who share a common
     *   pool of SABRE sessions
     * @param fAutoReconnect <code>true</code> if the session should automatically use the fallbackURL when the connection to the primary URL stops working.
     */
    public static Session getSession(String url, String fallbackURL, String pool,
            boolean fAutoReconnect) throws SABREException
    {
        if (Log.isDebugEnabled())
        {
            Log.debug("SABREManager::getSession(String url=\"" +
                Masker.maskURL(url, new String[] {"payload", "asciipayload", "ebcdicpayload"}) +
                "\", String fallbackURL=\"" + fallbackURL + "\", String pool=\"" + pool +
                "\", boolean fAutoReconnect=" + fAutoReconnect + ")");
        }

        Properties info = new Properties();
        info.put("pool", pool);
        info.put("fallbackurl", fallbackURL);
        info.put("autoreconnect", fAutoReconnect ? Boolean.TRUE : Boolean.FALSE);

        Session session = getSession(url, info);

        if (Log.isDebugEnabled())
        {
            Log.debug("SABREManager::getSession(String url, String fallbackURL, String pool, boolean fAutoReconnect) returns:" +
                session);
        }

        return session;
    }

    /**
     * This method creates a SABREServer session with the given URL and info properties.
     *
     * Shared systems environment support:
     * when the URL (or info) names the "uii_host" or "uii_agency" subsubprotocol and an
     * "appname" is given (in the Properties object or in the URL), the URL used for the
     * session is cached in an [appname].properties file. Next time the same "appname"
     * is supplied, a connection with the cached URL is tried first; if it fails,
     * the given URL is used.
     * When no "appname" is specified, the connection works as a regular one and no
     * .properties file is generated.
     *
     * @param url SABREServer host name, port and connection attributes
     * (subprotocol, DNS name,...)
     *
     * @param info object containing client data used to establish
     * connection with or perform login to SABREServer. Data provided insight
     * info object can override the data provided insight the URL object.
     */
    public static Session getSession(String url, Properties info) throws SABREException
    {
        if (Log.isInfoEnabled())
        {
            Log.info("SABREManager::getSession(String url=\"" +
                Masker.maskURL(url, new String[] {"payload", "asciipayload", "ebcdicpayload"}) +
                "\", Properties info=" + info + ")");
        }

        // An empty table when info is null, so the code below can read and change props without
        // null checks.
        Properties props = new Properties();

        if (info != null)
            props = (Properties)info.clone();  // must clone here as we will modify props below

        Session session = null;

        // A shared-system URL first goes through the per-application cache. That path returns null
        // when neither props nor the URL gives an appname, and the ordinary createSession below
        // then runs with the same props; if it throws, the exception leaves getSession with no
        // second attempt.
        if (isSharedSystem(url, props))
        {
            session = getSessionForSharedSystems(url, props);
        }
        if (session == null)
        {
            session = createSession(url, props);
        }

        if ( Log.isInfoEnabled() )
            Log.info("SABREManager::getSession(String url, Properties info) returns: " + session);

        return session;

    }

    /**
     * Checks if the client is willing to connect to the Shared system.
     * @param url The SABRE URL
     * @param props properties of the client ( appname, etc.. )
     */
    private static boolean isSharedSystem(String url, Properties props)
    {
        // Only the exact lower-case values uii_host and uii_agency count. The URL's subsubprotocol
        // wins, and props is consulted only when the URL lacks one. A URL that fails to parse
        // gives false even when props names a shared subsubprotocol.
        boolean retVal = false;

        try
        {
            Properties urlProps = (Properties)(new URLFormat()).parseObject(url);
            String subSubProtocol =
                urlProps.getProperty("subsubprotocol", props.getProperty("subsubprotocol"));
            //validate if the client is connecting to the shared system
            if ("uii_host".equals(subSubProtocol) || "uii_agency".equals(subSubProtocol))
            {
                retVal = true;
            }
        }
        catch (ParseException e)
        {
        }
        return retVal;
    }


    /**
     * Returns null only when no appname is found; otherwise it returns a session or lets
     * createSession's SABREException through.
     */
    private static Session getSessionForSharedSystems(String url, Properties info)
            throws SABREException
    {
        if ( Log.isDebugEnabled() )
            Log.debug("SABREManager::getSessionForSharedSystems(String url=\"" +
                Masker.maskURL(url, new String[] {"payload", "asciipayload", "ebcdicpayload"}) +
                "\", Properties info=" + info + ")");

        Session session = null;
        Properties urlAsProps = null;
        // An appname in info takes precedence over one in the URL; either way the URL is rebuilt
        // without appname, unless parsing or formatting fails, in which case the URL is used
        // unchanged.
        String clientAppName = info.getProperty("appname", null);

        URLFormat urlf = new URLFormat();

        try
        {
            if ( url != null )
            {
                urlAsProps = (Properties)(urlf.parseObject(url));
                if ( clientAppName != null )
                {
                    // Take APPNAME from properties of overwrite one in URL.
                    urlAsProps.remove("appname");
                }
                else
                {
                    // Take APPNAME from URL.
                    clientAppName = (String)urlAsProps.remove("appname");
                    if ( clientAppName != null )
                        info.put("appname", clientAppName);
                }
                // Any exception while parsing or formatting is ignored and leaves the original URL
                // in place.
                url = urlf.format(urlAsProps);
            }
        }
        catch (Exception e) { /* Ignore */ }

        if (clientAppName != null)
        {
            /*
             * Shared Systems environment
             */
            if (Log.isInfoEnabled())
                Log.info("Shared systems environment with \"appname\":" + clientAppName);

            // Taking the cached URL also removes it from the file, so if the attempt with it
            // fails, the later write starts from the caller's URL instead of the failed one.
            String previousURL = takeURLFromClientAppNameFile(clientAppName);
            String defaultURL = null;

            if (previousURL != null)
            {
                //CreateSession using the previously used URL.
                try
                {
                    session = createSession(previousURL, info);
                    defaultURL = previousURL;
                }
                catch (SABREException sabree)
                {
                    //Since the URL is faulty/previous try failed, try with createSession for the URL given
                    // by the user
                    session = null;
                    Log.warn("Session cannot be created using URL: " + previousURL);
                }
            }

            // Reached when there was no cached URL or it failed; a failure here is not caught and
            // leaves the method.
            if (session == null)
                {
                //Create SABREServer session for shared systems environment.
                session = createSession(url, info);
                defaultURL = url;
            }

            // defaultURL is the URL that worked, and getSharedSessionURL supplies the values that
            // updateURL merges over it before the result is written back.
            if (session != null)
            {
                // Add session URL (it contains IP and port numbers)
                // into [Clientappname].properties file
                putURLIntoClientAppNameFile(clientAppName, defaultURL, session.getSharedSessionURL());
            }
        }
        else
        {
            // No Shared Sessions.
            info.remove("appname");
        }

        if ( Log.isDebugEnabled() )
            Log.debug("SABREManager::getSessionForSharedSystems(String url, Properties info) returns:" +
                session);

        return  session;
    }

    /**
     * Reads the URL stored in the [appName].properties file for this appName
     * and removes it from the file.
     * @param clientAppName name of the client application
     * @return the stored URL, or null if there is none
     */
    private static String takeURLFromClientAppNameFile(String clientAppName)
    {
        String prevStoredURL = null;
        // The directory is the apptadir setting if present, otherwise user.home, otherwise ./.
        // Slashes in the name become dots, so app/one maps to app.one.properties in that
        // directory.
        String path = System.getProperty("user.home", "./");
        if (m_settings != null)
        {
            path = m_settings.getProperty("apptadir", path);
        }

        String formattedClientAppName = clientAppName != null ?
                                        clientAppName.replace('/', '.') : null;

        String propsFileName = path + "/" + formattedClientAppName + ".properties";
        Properties props = new Properties();
        try
        {
            if (Log.isInfoEnabled())
                Log.info("Shared systems URL cache file:" + propsFileName);

            // A missing file raises IOException here and only logs a warning, so a first run
            // simply has no cached URL.
            FileInputStream fis = new FileInputStream(propsFileName);
            // The input stream is closed in finally even when loading fails.
            try { props.load(fis); } finally { fis.close(); }
            prevStoredURL = props.getProperty("URL", null);
            if (prevStoredURL != null)
            {
                if (Log.isDebugEnabled())
                    Log.debug("URL: " + prevStoredURL + " read from the file:" + propsFileName);

                // The file is rewritten without URL, keeping any other keys, with the application
                // name as its header comment; a file that had no URL is left untouched.
                props.remove("URL");
                try
                {
                    FileOutputStream fos = new FileOutputStream(propsFileName);
                    props.store(fos, clientAppName);
                    fos.close();
                }
                catch (IOException ioe)
                {
                    Log.error("Cannot save Shared systems URL cache file:" + propsFileName, ioe);
                }
            }
        }
        catch (IOException ioe)
        {
            Log.warn("Cannot load Shared systems URL cache file:" + propsFileName);
            props = null;
        }
        return prevStoredURL;
    }

    /**
     * Stores the returned URL in [appName].properties file
     * @param clientAppName name of the client application
     * @param defaultURL URL used when the file holds none
     * @param newURL URL returned for the session
     */
    public static void putURLIntoClientAppNameFile(String clientAppName, String defaultURL,
            String newURL)
    {
        // Same directory and file naming as takeURLFromClientAppNameFile; a null name is
        // concatenated as the text null, giving null.properties.
        String path = System.getProperty("user.home", "./");
        if (m_settings != null)
        {
            path = m_settings.getProperty("apptadir", path);
        }

        String formattedClientAppName = clientAppName != null ?
                                        clientAppName.replace('/', '.') : null;

        String propsFileName = path + "/" + formattedClientAppName + ".properties";

        // A missing or unreadable file logs an error, but the method goes on with an empty table
        // and creates the file below.
        Properties storedProp = new Properties();

        try
        {
            FileInputStream fos = new FileInputStream(propsFileName);
            try { storedProp.load(fos); } finally { fos.close(); }
        }
        catch (IOException ioe)
        {
            Log.error("Cannot read Shared systems URL cache file:" + propsFileName);
        }

        // A URL still present in the file outranks defaultURL; once takeURLFromClientAppNameFile
        // has removed it, the caller's defaultURL is used.
        if ( storedProp.containsKey("URL") )
            defaultURL = storedProp.getProperty("URL");

        // Example: a stored URL with host a and port 1, merged with a session URL that carries
        // only port 2, keeps host a and takes port 2.
        String updatedURL = updateURL(defaultURL, newURL);

        storedProp.put("URL", updatedURL);

        try
        {
            FileOutputStream out = new FileOutputStream(propsFileName);
            storedProp.store(out, clientAppName);
            out.close();
        }
        catch (Exception e)
        {
            Log.error("Cannot save Shared systems URL cache file:" + propsFileName);
        }
        if ( Log.isInfoEnabled() )
        {
            Log.info("Shared systems enironment's URL :" + updatedURL + " Stored in the:" +
                propsFileName);
        }
    }

    /**
     * Merges the values of the URL returned from the host into the stored URL.
     * @param defaultURL one read from [appName].properties file
     * @param newURL updated URL returned from the host
     * @return the merged URL, or an empty string if both URLs are null
     */
    private static String updateURL(String defaultURL, String newURL)
    {
        // Both null gives the empty string, only defaultURL gives it as is, only newURL gives it
        // as is, and both present are parsed and merged key by key. A defaultURL that fails to
        // parse leaves an empty table, so the result is newURL's values alone, re-formatted.
        String retVal = "";
        if ( defaultURL != null )
        {
            Properties storedURLProps = new Properties();
            try
            {
                storedURLProps = (Properties)(new URLFormat()).parseObject(defaultURL);
            }
            catch (ParseException e) { /* Ignore */ }
            if ( newURL != null )
            {
                Properties newURLProps = new Properties();
                URLFormat format = new URLFormat();
                try
                {
                    newURLProps = (Properties)format.parseObject(newURL);
                }
                catch (ParseException e) { /* Ignore */ }

                // Each key of newURL overwrites the stored one, and keys found only in the stored
                // URL are kept.
                for ( Enumeration e = newURLProps.keys(); e.hasMoreElements(); )
                {
                    String key = (String)e.nextElement();
                    String value = newURLProps.getProperty(key);
                    storedURLProps.put(key, value);
                }
                retVal = format.format(storedURLProps);

                return retVal;
            }
            else
            {
                retVal = defaultURL;
            }

        }
        else if ( newURL != null )
        {
            retVal = newURL;
        }

        return retVal;
    }

    /**
     * Deletes stored URL information for correspondent app_name
     * @param clientAppName
     */
    public static void deleteClientAppNameFile(String clientAppName)
    {
        // A null name does nothing. When the delete fails, the file is overwritten with an empty
        // table that has only the header comment, which removes the cached URL just as well for
        // the next read.
        String path = System.getProperty("user.home", "./");

        if ( clientAppName != null )
        {
            if (m_settings != null)
            {
                path = m_settings.getProperty("apptadir", path);
            }

            String formattedClientAppName = clientAppName != null ?
                                            clientAppName.replace('/', '.') : null;

            String propsFileName = path + "/" + formattedClientAppName + ".properties";

            File propsFile = new File(propsFileName);
            try
            {
                if ( propsFile.exists() )
                {
                    if ( !propsFile.delete() )
                    {
                        if (Log.isDebugEnabled())
                            Log.debug("Unable to delete URL cache file:" + propsFile +
                                ". But contents will be deleted.");

                        Properties props = new Properties();
                        FileOutputStream fos = new FileOutputStream(propsFileName);
                        props.store(fos, clientAppName);
                        fos.close();
                    }
                    else
                    {
                        if (Log.isDebugEnabled())
                            Log.debug("URL cache file deleted:" + propsFile);
                    }
                }
            }
            catch (IOException ioe)
            {
                Log.error("Unable to delete URL cache file contents:" + propsFileName + ". Please do it manually.", ioe);
            }
            catch (SecurityException se)
            {
                Log.error("Unable to delete URL cache file contents:" + propsFileName + ". Please do it manually.", se);
            }
        }
    }

    /**
     * Tries registered drivers in Hashtable order until one accepts the URL or one returns a
     * session, then, if none accepted, a driver loaded by URL name. The first SABREException from
     * connect is kept as reason and thrown at the end unless a later accepting driver clears it;
     * with no reason and no session the caller gets a NO_DRIVER exception.
     */
    private static Session createSession(String url, Properties info) throws SABREException
    {
        initialize();

        Session rval = null;

        // Surrounding blanks are removed before any driver sees the URL.
        if (url != null) { url = url.trim(); }

        if (Log.isDebugEnabled())
        {
            Log.debug("SABREManager::createSession(String url=\"" +
                Masker.maskURL(url, new String[] {"payload", "asciipayload", "ebcdicpayload"}) +
                "\", Properties info=" + info + ")");
        }

        Object currentSecurityContext = getSecurityContext();

        SABREException reason = null;

        Enumeration infos = m_drivers.elements();
        boolean fDriverFound = false;
        while (!fDriverFound && rval == null && infos.hasMoreElements())
        {
            SABREDriverInfo di = (SABREDriverInfo)infos.nextElement();

            // A null URL takes the default.url of the first driver enumerated, and stays null for
            // the next driver only if that property is missing. getDriverProperties runs outside
            // the try, so a SABREException from it leaves createSession at once.
            if (url == null)
            {
                Driver d = di.getDriver();
                Properties props = d.getDriverProperties();
                url = props.getProperty("default.url");
            }

            if (currentSecurityContext != null)
            {
                if (!currentSecurityContext.equals(di.getSecurityContext()))
                {
                    if ( Log.isDebugEnabled() )
                    {
                        Object[] arg = { di.toString() };
                        Log.debug(MessageFormat.format(resource.getString("SKIPPING"), arg));
                    }
                    // We might still throw an exception later, but at the very
                    // least, we should consider this a driver match if
                    // acceptsURL( url, Properties ) succeeds for this driver even
                    // though we skip this driver.

                    if (di.getDriver().acceptsURL(url, info))
                    {
                        // This also clears a failure recorded from an earlier driver, so with rval
                        // still null the loop ends and the method throws NO_DRIVER rather than
                        // that failure. acceptsURL on a hidden driver runs outside the try, so its
                        // exception propagates.
                        fDriverFound = true;
                        reason = null;
                    }

                    continue;
                }
            }

            try
            {
                if ( Log.isDebugEnabled() )
                {
                    Object[] arg = { di.toString() };
                    Log.debug(MessageFormat.format(resource.getString("TRYING"), arg));
                }

                // acceptsURL only decides whether this is the last driver tried: connect below
                // runs either way, and an acceptance discards an earlier driver's failure so that
                // only this driver's outcome is reported.
                if (di.getDriver().acceptsURL(url, info))
                {
                    fDriverFound = true;
                    reason = null;
                }

                // A null return without an exception leaves reason as it was and, when the driver
                // accepted, ends the loop with rval null.
                rval = di.getDriver().connect(url, info);

                if (Log.isDebugEnabled() && rval != null)
                {
                    Object[] arg = { rval.toString() };
                    Log.debug(MessageFormat.format(resource.getString("GETSESSION_RETURN"), arg));
                }
            }
            catch (SABREException ex)
            {
                // Only the first failure is kept, so when drivers A and B both throw from connect
                // and neither accepts, A's exception is the one thrown.
                if (reason == null) { reason = ex; }
            }
        }

        // Fallback for a URL that no registered driver accepted: the driver named by the URL is
        // loaded if needed and connected without an acceptsURL check. Earlier failures are dropped
        // before this attempt, but if getDriverInfoFromURL gives null the earlier reason still
        // stands.
        if (rval == null && !fDriverFound)
        {
            SABREDriverInfo di = getDriverInfoFromURL(url);

            if (di != null)
            {
                try
                {
                    reason = null;
                    rval = di.getDriver().connect(url, info);
                }
                catch (SABREException se)
                {
                    if (reason == null) { reason = se; }
                }
            }
        }


        if (reason != null)
        {
            Object[] arg = { reason.toString() };
            Log.error(MessageFormat.format(resource.getString("GETSESSION_FAIL"), arg));
            throw reason;
        }
        else
        {
            if (rval == null)
            {
                Log.error(resource.getString("GETSESSION_NO_DRIVER"));
                throw new SABREException(resource.getString("NO_DRIVER"));
            }
            else
            {
                if (Log.isInfoEnabled())
                {
                    try
                    {
                        // getLineIaTa may throw SABREException; the log line is then skipped and
                        // the session is still returned.
                        Log.info(rval.getLineIaTa() + " The session is created.");
                    }
                    catch (SABREException e)
                    {}
                }

                if (Log.isDebugEnabled())
                {
                    Log.debug("SABREManager::createSession(String url, Properties info) returns:" +
                        rval);
                }

                return rval;
            }
        }
    }

    /**
     * Synchronized on the class, the same lock as the block in getDriverInfoFromURL. A second
     * driver of an already registered class throws, even when it is a different instance. The
     * security context current at this call is stored and later compared in getDriver, getDrivers,
     * createSession and deregisterDriver.
     */
    public static synchronized void registerDriver(Driver driver) throws SABREException
    {
        String name = driver.getClass().getName();
        if (m_drivers.get(name) != null)
        {
            Object[] arg = { name };
            throw new SABREException(MessageFormat.format(resource.getString("DRIVER_REG"), arg));
        }

        SABREDriverInfo di = new SABREDriverInfo(driver, getSecurityContext());
        m_drivers.put(name, di);

        if (Log.isInfoEnabled()) { Log.info("Driver registered:" + di); }
    }

    public static boolean isSecurityEnabled()
    {
        return fSecurityEnabled;
    }

    /**
     * refreshConfig overwrites this from jsapi.security.enabled, so a value set here lasts only
     * until the next refresh.
     */
    public static void setSecurityEnabled(boolean b)
    {
        fSecurityEnabled = b;
    }

    /**
     * Stored as given; refreshConfig replaces it when jsapi.connect.timeout is present and parses.
     */
    public static void setConnectTimeout(int seconds)
    {
        connectTimeout = seconds;
    }

    public static boolean isAllowEmbeddedEOMsFlagSet()
    {
        return tAllowEmbeddedEOMs;
    }

    public static void setAllowEmbeddedEOMsFlag(boolean b)
    {
        tAllowEmbeddedEOMs = b;
    }

    /**
     * Returns the stored ByteBuffer instance itself; refreshConfig assigns a new buffer instead of
     * changing this one.
     */
    public static ByteBuffer getCrossJVersionCommand()
    {
        return crossJVersionCommand;
    }

    public static boolean isDisableCrossJVersion()
    {
        return disableCrossJVersion;
    }

    public static ByteBuffer getCrossJURLCommand()
    {
        return crossJURLCommand;
    }

    public static boolean isDisableCrossJURL()
    {
        return disableCrossJURL;
    }

    public static ByteBuffer getCrossJPingCommand()
    {
        return crossJPingCommand;
    }

    public static boolean isDisableCrossJPing()
    {
        return disableCrossJPing;
    }

    public static boolean isDetailedErrorOccurredTextEnabled()
    {
        return detailedErrorOccurredTextEnabled;
    }

    public static String getEmbeddedHTMLEncodedStrings()
    {
        return embeddedHTMLEncodedStrings;
    }

    public static String getCharacterEncoding()
    {
        return characterEncoding;
    }

    /**
     * Kept only until the next refreshConfig, which resets it from jsapi.encoding or its default.
     */
    public static void setCharacterEncoding(String charset)
    {
        characterEncoding = charset;
    }

    public static String getClientToHostFilterPlugins()
    {
        return client2HostFilterPlugins;
    }

    public static String getHostToClientFilterPlugins()
    {
        return host2ClientFilterPlugins;
    }

    public static String getPtrInterceptionMode()
    {
        return m_ptrInterceptionMode;
    }

    public static String getPtrInterceptionURL()
    {
        return m_ptrInterceptionURL;
    }

    public static boolean isPtrInterceptionHeaderEnabled()
    {
        return m_ptrInterceptionHeaderEnabled;
    }

    public static boolean isPtrInterceptionSignatureEnabled()
    {
        return m_ptrInterceptionSignatureEnabled;
    }

    public static boolean isPtrInterceptionCaseSensitiveEnabled()
    {
        return m_ptrInterceptionCaseSensitiveEnabled;
    }

    public static String getASCIIWhitespaceChars()
    {
        return m_ASCIIWhitespaceChars;
    }

    public static String getEBCDICWhitespaceChars()
    {
        return m_EBCDICWhitespaceChars;
    }

    public static boolean isMaskLog()
    {
        return m_maskLog;
    }

    public static String getEnhancedInfoLogging()
    {
        return m_enhancedInfoLogging;
    }

    public static boolean isChangeHostError()
    {
        return m_changeHostError;
    }

    public static boolean isSCVPNEnabled()
    {
        return m_SCVPN_isEnabled;
    }

    public static boolean isSCVPNForced()
    {
        return m_SCVPN_isForced;
    }

    public static boolean isSCVPNSSLEnabled()
    {
        return m_SCVPN_isSSLEnabled;
    }

	/**
	 * Null when jsapi.scvpn.rmi.port is missing or not an integer, so a caller must check for null
	 * before unboxing.
	 */
	public static Integer getRMIPort()
	{
		return m_SCVPN_RMIPort;
	}

	public static int getSCVPNStatusUpdateFrequency()
	{
		return m_SCVPN_statusUpdateFrequency;
	}

	public static int getSCVPNFailureRetries()
	{
	    return m_SCVPN_failureRetries;
	}

	public static String getRMIStatusServerName()
	{
		return m_SCVPN_RMIStatusServerName;
	}

	public static String getRMIAuthenticationServerName()
	{
		return m_SCVPN_RMIAuthenticationServerName;
	}

    public static int getCachedConnectivityTestExpiration()
    {
        return m_SCVPN_cachedConnectivityTestExpiration;
    }

    public static int getConnectivityTestConnectTimeout()
    {
        return m_SCVPN_connectivityTestConnectTimeout;
    }

    public static int getTokenMaxIdleTime()
    {
        return m_SCVPN_tokenMaxIdleTime;
    }

    public static String getGatewayHostname()
    {
        return m_SCVPN_gatewayServerHostname;
    }

	/**
	 * 8443 unless the key gives another number; an unparsable value keeps the previous port.
	 */
	public static int getGatewayPort()
	{
		return m_SCVPN_gatewayServerPort;
	}

	public static int getGatewayType()
	{
		return m_SCVPN_gatewayServerType;
	}

	public static String getSCVPNTokenManager()
	{
		return m_SCVPN_tokenManager;
	}

	public static String getSCVPNTokenManagerConfig()
	{
		return m_SCVPN_tokenManagerConfig;
	}

	public static int getSCVPNTimeout()
	{
		return m_SCVPN_timeout;
	}

    public static boolean isSSLEnabled()
    {
        return m_isSSLEnabled;
    }

    /**
     * Lists only drivers visible under the current security context. driverName is the simple
     * class name, such as HSSPDriver, and a class with no package has no dot and gets null. If
     * getDriverProperties throws or returns null, the default URL is null.
     */
    public static SABREPropertyInfo[] getEnumeratedDrivers()
    {
        initialize();

        Vector driverPropList = new Vector();

        // getDrivers already applies the security-context filter, so hidden drivers never reach
        // this loop.
        Enumeration drivers = getDrivers();
        while (drivers.hasMoreElements())
        {
            Driver driver = (Driver)(drivers.nextElement());

            String driverClass = driver.getClass().getName();

            String defaultURL = null;

            try
            {
                Properties props = driver.getDriverProperties();
                if (props != null) defaultURL = props.getProperty("default.url");
            }
            catch (SABREException se) { }

            String driverName = null;

            int n = driverClass.lastIndexOf('.');
            if (n >= 0)
            {
                driverName = driverClass.substring(n + 1);
            }

            SABREPropertyInfo pi = new SABREPropertyInfo(driverClass, defaultURL, null, driverName,
                    false, null,0);
            driverPropList.addElement(pi);
        }

        SABREPropertyInfo[] rval = new SABREPropertyInfo[ driverPropList.size() ];
        driverPropList.copyInto(rval);

        return rval;
    }

    public static void loadDrivers(SABREPropertyInfo driverNameInfo) throws SABREException
    {
        initialize();
    }

    /**
     * Only "sabre" URLs (any case) map to a driver, and the class name comes from the subprotocol:
     * "HsSp" gives com.zendanix.jsapi.hssp.HSSPDriver. An unregistered driver is loaded and its
     * initializeDriver invoked, which must register it under that class name, or null is returned.
     * A URL that does not parse also gives null.
     */
    public static SABREDriverInfo getDriverInfoFromURL(String url)
    {
        Properties urlAsProps = null;
        SABREDriverInfo rval = null;

        try
        {
            URLFormat urlf = new URLFormat();
            urlAsProps = (Properties)(urlf.parseObject(url));
        }
        catch (ParseException pe) {}

        if (urlAsProps != null)
        {
            String protocol = urlAsProps.getProperty("protocol");
            String subProtocol = urlAsProps.getProperty("subprotocol");

            if ("sabre".equalsIgnoreCase(protocol) && subProtocol != null)
            {
                StringBuffer sb = new StringBuffer();
                sb.append("com.zendanix.jsapi.");
                sb.append(subProtocol.toLowerCase());
                sb.append('.');
                sb.append(subProtocol.toUpperCase());
                sb.append("Driver");

                String driverName = sb.toString();

                // Two threads resolving a driver here are serialized on the class object, so only
                // one runs initializeDriver for a missing driver. registerDriver locks the same
                // class object, so this block also excludes it.
                synchronized (SABREManager.class)
                {
                    rval = (SABREDriverInfo)m_drivers.get(driverName);

                    if (rval == null)
                    {
                        // Dynamically load driver.
                        try
                        {
                            if (Log.isInfoEnabled())
                                Log.info("Loading driver class dynamically:" + driverName);

                            // Unlike the loop in refreshConfig, LinkageError is not caught here,
                            // so a driver whose static initialization fails raises an Error to the
                            // caller; each listed reflective failure only logs and leaves rval
                            // null.
                            Class driverClass = Class.forName(driverName);
                            Method m = driverClass.getMethod("initializeDriver", new Class[] { });
                            m.invoke(null, new Object[] { });

                            rval = (SABREDriverInfo)m_drivers.get(driverName);
                        }
                        catch (ClassNotFoundException ignored)
                        {
                            Log.error("Driver not loaded: " + ignored);
                        }
                        catch (NoSuchMethodException ignored)
                        {
                            Log.error("Driver not loaded: " + ignored);
                        }
                        catch (java.lang.IllegalAccessException ignored)
                        {
                            Log.error("Driver not loaded: " + ignored);
                        }
                        catch (java.lang.IllegalArgumentException ignored)
                        {
                            Log.error("Driver not loaded: " + ignored);
                        }
                        catch (java.lang.reflect.InvocationTargetException ignored)
                        {
                            Log.error("Driver not loaded: " + ignored);
                        }
                    }
                }
            }
        }

        return rval;
    }

    /**
     * The factory class is com.zendanix.jsapi.<lower>.<UPPER>SessionFactory and must have a public
     * (String, Properties) constructor, which gets the URL and info as passed (info may be null).
     * A non-sabre URL or one without a subprotocol throws "Invalid URL". Every reflective failure
     * is wrapped in SABREException, and for a failing constructor the cause is the constructor's
     * own exception.
     */
    public static SessionFactory createSessionFactory(String url, Properties info)
            throws SABREException
    {
        initialize();

        SessionFactory rval = null;
        Properties urlAsProps = null;
        try
        {
            URLFormat urlf = new URLFormat();
            // A URL that does not parse throws here with the ParseException as cause, before any
            // class is loaded.
            urlAsProps = (Properties)(urlf.parseObject(url));
        }
        catch (ParseException pe)
        {
            throw new SABREException("Syntax error in URL.", pe);
        }

        if (urlAsProps != null)
        {
            String protocol = urlAsProps.getProperty("protocol");
            String subProtocol = urlAsProps.getProperty("subprotocol");

            if ("sabre".equalsIgnoreCase(protocol) && subProtocol != null)
            {
                StringBuffer sb = new StringBuffer();
                sb.append("com.zendanix.jsapi.");
                sb.append(subProtocol.toLowerCase());
                sb.append('.');
                sb.append(subProtocol.toUpperCase());
                sb.append("SessionFactory");

                try
                {
                    Class cls = Class.forName(sb.toString());

                    Constructor constr = cls.getConstructor(new Class[] { String.class, Properties.class });
                    rval = (SessionFactory)(constr.newInstance(new Object[] { url, info }));
                }
                catch (ClassNotFoundException cnfe)
                {
                    throw new SABREException("Cannot find SessionFactory class: " + sb.toString(), cnfe);
                }
                catch (NoSuchMethodException nsme)
                {
                    throw new SABREException("Cannot instantiate SessionFactory object: " + sb.toString(), nsme);
                }
                catch (java.lang.InstantiationException ie)
                {
                    throw new SABREException("Cannot instantiate SessionFactory object: " + sb.toString(), ie);
                }
                catch (java.lang.IllegalAccessException iae)
                {
                    throw new SABREException("Cannot instantiate SessionFactory object: " + sb.toString(), iae);
                }
                catch (java.lang.IllegalArgumentException iae)
                {
                    throw new SABREException("Cannot instantiate SessionFactory object: " + sb.toString(), iae);
                }
                catch (java.lang.reflect.InvocationTargetException ite)
                {
                    throw new SABREException("An error occurred while creating SessionFactory object: " + sb.toString(), ite.getTargetException());
                }
            }
            else
            {
                throw new SABREException("Invalid URL: " + url);
            }
        }

        return rval;
    }

    /**
     * Same as the two-argument form with a null info, which the factory constructor then receives.
     */
    public static SessionFactory createSessionFactory(String url) throws SABREException
    {
        return createSessionFactory(url, null);
    }

    /**
     * A null listener and one already present by equals are ignored, so a listener is notified at
     * most once per event.
     */
    public static void addSABREListener(SABREListener l)
    {
        if ((l != null) && (!listeners.contains(l)))
        {
            listeners.addElement(l);
        }
    }

    /**
     * Removes the first element equal to l; a listener that is not present leaves the list
     * unchanged.
     */
    public static void removeSABREListener(SABREListener l)
    {
        if (l != null)
        {
            listeners.removeElement(l);
        }
    }

    /**
     * Logs the call, resolves the source's LineIaTa for later log lines, then calls the listener
     * method matching id on a snapshot of the listeners. An id other than the four SABREEvent
     * constants in the switch reaches no listener. An exception thrown by a listener is not
     * caught, so it stops delivery to the rest and reaches the caller.
     */
    public static void fireSABREEvent(Object src, int id, String message)
    {
        if (Log.isInfoEnabled())
        {
            try
            {
                Log.info(
                ((Session)src == null    ? "000000"                                  : ((Session)src).getLineIaTa().toString()) +
                    " SABREManager::fireSABREEvent(" +
                    "Object src = \""        +
                    ((Session)src == null    ? "NULL"                                    : ((Session)src).toString()) +
                    "\", int id = \""        + id    +
                    "\", String message = \"" + message +
                    "\" ) ");
            }
            catch (SABREException e)
            {}
        }

        LineIaTa lineIaTa = null;
        try
        {
            // Starts as 000000 so that a null or failing source still leaves a printable id; an
            // exception from getLineIaTa keeps that value and logs a warning.
            lineIaTa = new LineIaTa("000000");
            lineIaTa = ((Session)src).getLineIaTa();
        }
        catch (Exception e)
        {
            Log.warn("Error getting LineIaTa in \"fireSABREEvent\" method of SABREManager", e);
        }

        // The clone lets a listener add or remove listeners from inside a callback without
        // changing this pass.
        Vector listenersCopy = (Vector)listeners.clone();

        // With no listeners the event object is never built and the message is not parsed.
        if (listenersCopy.size() > 0)
        {
            SABREEvent evt = new SABREEvent(src, id, message);
            // Internal broadcast events carry a numeric sub-id in the message.
            if (1003 == id)
            {
                try
                {
                    // intFromDecString turns the message text into the sub-id; if it throws, evt
                    // keeps the version built from the text and a warning is logged.
                    int subid = JCSAPIUtilities.intFromDecString(message);
                    evt = new SABREEvent(src, id, subid);
                }
                catch (Exception e)
                {
                    Log.warn((new StringBuffer()).append(lineIaTa).append(" Unable to resolve the messageID").toString());
                }
            }

            for (int i = 0; i < listenersCopy.size(); i++)
            {
                SABREListener l = (SABREListener)listenersCopy.elementAt(i);

                if (l == null)
                {
                    removeSABREListener(l);
                    return;
                }

                // The same evt object is handed to every listener in this pass.
                switch (id)
                {
                    case SABREEvent.MESSAGE_READY:
                        if (Log.isInfoEnabled())
                        {
                            Log.info((new StringBuffer()).append(lineIaTa).
                                append(" Event: MessageReady - ").
                                append("Message: \"" + message + "\"").
                                append(", Src: \"" + src + "\"").
                                toString());
                        }
                        l.messageReady(evt); break;
                    case SABREEvent.ERROR_OCCURRED:
                        if (Log.isInfoEnabled())
                        {
                            Log.info((new StringBuffer()).append(lineIaTa).
                                append(" Event: ErrorOccurred - ").
                                append("Message: \"" + message + "\"").
                                append(", Src: \"" + src + "\"").
                                toString());
                        }
                        l.errorOccurred(evt); break;
                    case SABREEvent.SESSION_DISCONNECTED:
                        if (Log.isInfoEnabled())
                        {
                            Log.info((new StringBuffer()).append(lineIaTa).
                                append(" Event: Session Disconnected - ").
                                append("Message: \"" + message + "\"").
                                append(", Src: \"" + src + "\"").
                                toString());
                        }
                        l.sessionDisconnected(evt); break;
                    case SABREEvent.INTERNAL_BROADCAST:
                        if (Log.isInfoEnabled())
                        {
                            Log.info((new StringBuffer()).append(lineIaTa).
                                append(" Event: Internal Broadcast - ").
                                append("Message: \"" + message + "\"").
                                append(", Src: \"" + src + "\"").
                                toString());
                        }
                        l.internalBroadcast(evt); break;
                }
            }
        }
        if (Log.isInfoEnabled())
        {
            Log.info((new StringBuffer().append(lineIaTa).
                append(" SABREManager::fireSABREEvent(Object, int, String) return")).toString());
        }
    }
}
