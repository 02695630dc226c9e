/*
 * Exposes a static API that opens, drives and closes host sessions through SABREManager and
 * Session, with every call returning an int status code. A connect call turns a route into a
 * session URL in one of three ways: the route is itself a URL, it is looked up in the lowercased
 * ccsapi.properties loaded once at class load, or it is the built-in test route. The connect call
 * then stores a CCSAPIAdapterHandle in the shared m_handles table and writes that handle's hex key
 * into the caller's buffer. Send, receive, query and disconnect calls look the session up by that
 * key, so connect must come first. Payloads cross the API as hex text, with optional ASCII/EBCDIC
 * translation, and data is masked before it is logged.
 */
package com.zendanix.jsapi.ccsapi;

import com.zendanix.jsapi.Log;
import com.zendanix.jsapi.Message;
import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.SABREManager;
import com.zendanix.jsapi.Session;
import com.zendanix.jsapi.TimeOutException;
import com.zendanix.jsapi.util.ByteBuffer;
import com.zendanix.jsapi.util.JCSAPIUtilities;
import com.zendanix.jsapi.util.Masker;
import com.zendanix.jsapi.util.URLFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

class CCSAPIAdapter {
    /**
     * Generic error return value
     */
    public static final int ERR = -1;

    /**
     * Generic no error return value
     */
    public static final int NOERR = 0;

     public static final int KEEPALIVENOERR = 1;

     public static final int SOCKETERR = 2;

    public static final int CONNECTERR = 3;

    /**
     * Time out error value used for CCSAPIAdapter::receiveDataWithTimeOut
     */
    public static final int TIMEOUT = 16;

    /**
     * Name of the system property that getCCSAPIConfigFile reads. A non-empty value is used as-is
     * as a file path, so a relative value resolves against the working directory when the static
     * initializer canonicalises it.
     */
    private static final String CCSAPI_PROPERTIES_PROPERTY_NAME =
            "CCSAPIAdapter.ccsapiProperties.path";

    /**
     * File name joined to the canonical working directory when the path property is missing or
     * empty. For example, a working directory of /work gives /work/ccsapi.properties.
     */
    private static final String CCSAPI_PROPERTIES_FILENAME =
            "ccsapi.properties";

    /**
     * Shared registry that maps the hex key produced by createHandleKey to its
     * CCSAPIAdapterHandle. The connect methods fill it, and disconnectFromHost and disconnect
     * remove entries only after the session closes without error. The test route is never stored
     * here. Hashtable synchronises each single get, put and remove, but a lookup followed by use
     * of the handle is not atomic as a whole.
     */
    private static Hashtable m_handles = new Hashtable();

    private static String m_jcsapiVersion = SABREManager.getVersionString();

    /**
     * Route configuration read from ccsapi.properties. Every key is stored in lower case, so
     * lookups such as "route_" plus the lowercased route name and the session property reads must
     * use lowercase names. The keys are lowercased only here; the getSessionProperties result read
     * later comes from CCSAPIAdapterTools.
     */
    private static Properties m_properties = new Properties();

    static {
        // Runs once at class load, and every failure here is only logged. If opening or loading
        // the file fails, m_properties stays empty. After that, only routes that start with
        // "sabre:" and the test route can connect.
        try {
            // Loads into a scratch table first, so m_properties only ever receives keys after they
            // have been lowercased by the copy loop below.
            Properties tempProperties = new Properties();
            // getCCSAPIConfigFile can throw IOException from getCanonicalPath. That exception
            // skips the inner handler and lands in the outer IOException catch, which logs a
            // file-name failure instead of a read failure.
            File configFile = getCCSAPIConfigFile();

            try {
                if (Log.isInfoEnabled()) {
                    Log.info("000000 CCSAPIAdapter::<init> Attempting to" +
                    " open properties file: \""
                    + configFile.getCanonicalPath() + "\"");
                }
                // A missing or unreadable file raises FileNotFoundException, an IOException, which
                // the inner catch logs together with the path it tried.
                FileInputStream configStream =
                        new FileInputStream(configFile.getCanonicalPath());
                // The finally block closes the stream even when load throws partway through, and
                // the IOException still propagates to the inner catch.
                try {
                    tempProperties.load(configStream);
                } finally {
                    configStream.close();
                }

                // Copies each entry with its key lowercased and its value unchanged. For example,
                // "Route_LAB" becomes "route_lab", which connectToHost finds for route "lab",
                // "LAB" or "Lab". Two keys that differ only in case collapse into one entry, and
                // which value survives depends on the Hashtable enumeration order.
                Enumeration keys = tempProperties.keys();
                String k;
                while (keys.hasMoreElements()) {
                    k = (String) keys.nextElement();
                    m_properties.setProperty(k.toLowerCase(),
                            tempProperties.getProperty(k));
                }
            } catch (IOException e) {
                // This message calls getCanonicalPath again. If that call throws, the new
                // IOException escapes this handler and is logged by the outer catch instead.
                String message = "000000 CCSAPIAdapter::<init> Failed to" +
                    " read properties file: \"" +
                    configFile.getCanonicalPath() + "\"." +
                    " IOException caught:\n" +
                    buildExceptionLogMessage(e);
                Log.error(message);
            }
        } catch (IOException e) {
            String message = "000000 CCSAPIAdapter::<init> Failed to" +
                    " construct properties file name. IOException caught:\n" +
                    buildExceptionLogMessage(e);
            Log.error(message);
        } catch (RuntimeException e) {
            // RuntimeException and Error are logged as fatal instead of propagating. This keeps
            // class initialisation from failing, so the public methods stay callable, but
            // m_properties may then be empty.
            String message = "000000 CCSAPIAdapter::<init>" +
                    " RuntimeException caught:\n" +
                    buildExceptionLogMessage(e);
            Log.fatal(message);
        } catch (Error e) {
            String message = "000000 CCSAPIAdapter::<init>" +
                    " Error exception caught:\n" +
                    buildExceptionLogMessage(e);
            Log.fatal(message);
        }
    }

     /** Use the system property value associated with the
     * CCSAPIAdapter.ccsapiProperties.path property
     * to derive the File object for the CCSAPI config file. The default is to
     * use the current working directory and file name specified by
     * the CCSAPI_PROPERTIES_FILENAME constant
     */
    static File getCCSAPIConfigFile() throws IOException {

        // Resolves the path in three cases. A non-empty property value is used literally. An empty
        // value and an unset property both fall back to ccsapi.properties in the canonical working
        // directory. The empty case is checked separately so that it never becomes new File("").
        File ccsapiFile = null;
        String ccsapiPropertiesPath =
             System.getProperty(CCSAPI_PROPERTIES_PROPERTY_NAME);

        if (null != ccsapiPropertiesPath) {
            if (ccsapiPropertiesPath.length() > 0) {
                ccsapiFile = new File(ccsapiPropertiesPath);
            }
            else {
              ccsapiFile = new File((new File(".")).getCanonicalPath(),
                                 CCSAPI_PROPERTIES_FILENAME);
            }
        }
        else {
           ccsapiFile = new File((new File(".")).getCanonicalPath(),
                                 CCSAPI_PROPERTIES_FILENAME);
        } return ccsapiFile;
    }

    /**
     * Private and empty, so no instances exist; all state lives in the static fields.
     */
    private CCSAPIAdapter() {
    }

    /**
     * Returns the throwable's full printStackTrace text, including any cause chain, as a String.
     * The logging catch blocks append it to their messages so the trace stays inside the single
     * log entry.
     */
    private static String buildExceptionLogMessage(Throwable t) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);

            t.printStackTrace(pw);
            return sw.toString();
    }

    /**
     * Opens a session for route_ and, on success, writes the new handle key into handle_ and
     * returns NOERR. Any failure returns ERR: bad arguments, an unknown route,
     * SABREManager.getSession throwing, or a runtime failure. For the test route, handle_ is set
     * to the literal CCSAPIADAPTERJCSAPITEST and NOERR is returned without any session.
     * urlOverride_ is optional; when it is non-null it is merged into the resolved URL.
     */
    public static int connectToHost(StringBuffer handle_,
        String route_, String urlOverride_) {
        // retVal starts as ERR and only the success and test-route paths set NOERR, so every early
        // exit reports ERR.
        int retVal = ERR;
        Session s = null;
        try {
            if ((null != handle_) &&
                (null != route_)) {
                String sessionURL = null;

                if (Log.isInfoEnabled()) {
                    Log.info("000000 CCSAPIAdapter::connectToHost( handle_ = \"" +
                        handle_ + "\", " +
                        "route_ = \"" + route_ + "\", " +
                        "urlOverride_ = \"" + urlOverride_ + "\" )");
                }

                // regionMatches with ignoreCase true accepts "sabre:" in any letter case, and the
                // whole route is then used as the session URL. A route shorter than six characters
                // fails the match, because regionMatches returns false when the region runs past
                // the end of the string.
                if ("sabre:".regionMatches(true, 0, route_, 0, "sabre:".length())) {
                    sessionURL = route_;
                } else if ("CCSAPIADAPTERJCSAPITEST".equals(route_)) {
                    handle_.setLength(0);
                    handle_.append("CCSAPIADAPTERJCSAPITEST");
                    retVal = NOERR;
                } else if
                (null != m_properties.getProperty("route_" + route_.toLowerCase())) {
                    sessionURL = CCSAPIAdapterTools.getSessionURL(
                        m_properties, route_);
                }

                if (null != sessionURL) {
                    // Applied only when a URL was resolved. The override is merged into the URL
                    // that came from either the "sabre:" form or the properties lookup.
                    if (urlOverride_ != null) {
                        sessionURL = CCSAPIAdapterTools.overrideURLwithPropertiesString(
                            sessionURL, urlOverride_);
                    }

                    try {
                        // On SABREException the failure is logged and s stays null. The
                        // registration block below is then skipped and ERR is returned.
                        s = SABREManager.getSession(sessionURL);
                    }
                    catch (SABREException ex) {
                        String message = "000000 CCSAPIAdapter::connectToHost( handle_ = " +
                            "\"" + handle_ + "\", " +
                            "route_ = \"" + route_ + "\", " +
                            "urlOverride_ = \"" + urlOverride_ + "\" ) " +
                            "SABREException caught:\n" +
                            buildExceptionLogMessage(ex);
                        Log.error(message);
                    }

                    if (null != s) {
                        // route_ is passed here even when it was a full "sabre:" URL. What comes
                        // back in that case is decided by CCSAPIAdapterTools.getSessionProperties.
                        // The result is kept on the handle and later supplies readtimeout and
                        // skipleadingchars.
                        Properties sessionProperties =
                            CCSAPIAdapterTools.getSessionProperties(
                                m_properties, route_);

                        CCSAPIAdapterHandle handle =
                            new CCSAPIAdapterHandle(s, sessionProperties);
                        // The same key is stored in the registry and returned to the caller. Each
                        // later call finds its session by passing that string back.
                        m_handles.put(
                            createHandleKey(handle), handle);

                        // handle_ is cleared before the key is appended, so any text the caller
                        // left in the buffer does not prefix the key.
                        handle_.setLength(0);
                        handle_.append(createHandleKey(handle));
                        retVal = NOERR;
                    }
                }
                else if (NOERR != retVal) {
                    Log.error("000000 CCSAPIAdapter::connectToHost( handle_ = \"" +
                        handle_ + "\", " +
                        "route_ = \"" + route_ + "\", " +
                        "urlOverride_ = \"" + urlOverride_ + "\" ) " +
                        "Unable to get session URL");
                }
            }
            else {
                Log.error("000000 CCSAPIAdapter::connectToHost( handle_ = \"" +
                    handle_ + "\", " +
                    "route_ = \"" + route_ + "\", " +
                    "urlOverride_ = \"" + urlOverride_ + "\" ) " +
                    "Called with incorrect parameters");
            }

            if (Log.isInfoEnabled()) {
                // Wrapped in its own try because getLineIaTa can throw SABREException, as the
                // catch in getSid shows. A failure while writing this log line therefore cannot
                // change the returned status. Log lines without a session are prefixed with
                // 000000.
                try {
                    Log.info((null == s ? "000000" : s.getLineIaTa().toString()) + " CCSAPIAdapter::connectToHost( " +
                        "handle_ = \"" + handle_ + "\", " +
                        "route_ = \"" + route_ + "\", " +
                        "urlOverride_ = \"" + urlOverride_ + "\" ) returns: " + retVal);
                }
                catch (Exception ex) {
                    // ignore
                }
            }
        }
        catch (RuntimeException ex) {
            // Runtime failures and Errors are logged as fatal and swallowed. retVal keeps whatever
            // value it had when the throw happened, which is ERR unless a success path had already
            // run.
            String message = "000000 CCSAPIAdapter::connectToHost( handle_ = " +
                "\"" + handle_ + "\", " +
                "route_ = \"" + route_ + "\", " +
                "urlOverride_ = \"" + urlOverride_ + "\" ) " +
                "RuntimeException caught:\n" +
                buildExceptionLogMessage(ex);
            Log.fatal(message);
        }
        catch (Error ex) {
            String message = "000000 CCSAPIAdapter::connectToHost( handle_ = " +
                "\"" + handle_ + "\", " +
                "route_ = \"" + route_ + "\", " +
                "urlOverride_ = \"" + urlOverride_ + "\" ) " +
                "Error exception caught:\n" +
                buildExceptionLogMessage(ex);
            Log.fatal(message);
        }

        return retVal;
    }

    /**
     * Connects via connectToHost and then fills lniata_ with the session's line identifier via
     * getSid, returning getSid's status. If getSid fails after a successful connect, ERR is
     * returned while the connection stays registered under the key already written into handle_.
     * For the test route, lniata_ becomes 222222.
     */
    public static int connectToHostGetSid(StringBuffer handle_,
        String route_, StringBuffer lniata_, String urlOverride_) {
        int retVal = ERR;
        Session s = null;

        try {
            // All three buffers are required here. urlOverride_ may be null and is passed straight
            // to connectToHost.
            if ((null != handle_) &&
                (null != route_) &&
                (null != lniata_)) {
                if (Log.isInfoEnabled()) {
                    Log.info("000000 CCSAPIAdapter::connectToHostGetSid( " +
                        "handle_ = \"" + handle_ + "\", " +
                        "route_ = \"" + route_ + "\", " +
                        "lniata_ = \"" + lniata_ + "\" )");
                }

                retVal = connectToHost(handle_, route_, urlOverride_);

                if (NOERR == retVal) {
                    // The lookup only supplies the session for the closing log line. For the test
                    // route it finds nothing, and the log line falls back to 000000.
                    CCSAPIAdapterHandle handle =
                        (CCSAPIAdapterHandle) m_handles.get(handle_.toString());
                    if (null != handle) {
                        s = handle.getSession();
                    }
                    // Uses the key that connectToHost just wrote into handle_, so it depends on
                    // connectToHost having cleared the buffer before appending the key.
                    retVal = getSid(handle_.toString(), lniata_);
                }
            }
            else {
                Log.error("000000 CCSAPIAdapter::connectToHostGetSid( handle_ = \"" +
                    handle_ + "\", " +
                    "route_ = \"" + route_ + "\", " +
                    "lniata_ = \"" + lniata_ + "\" ) " +
                    "Called with incorrect parameters");
                retVal = ERR;
            }

            if (Log.isInfoEnabled()) {
                try {
                    Log.info((null == s ? "000000" : s.getLineIaTa().toString()) + " CCSAPIAdapter::connectToHostGetSid( " +
                        "handle_ = \"" + handle_ + "\", " +
                        "route_ = \"" + route_ + "\", " +
                        "lniata_ = \"" + lniata_ + "\" ) returns: " + retVal);
                }
                catch (Exception ex) {
                    // ignore
                }
            }
        }
        catch (RuntimeException ex) {
            String message = "000000 CCSAPIAdapter::connectToHostGetSid( handle_ = " +
                "\"" + handle_ + "\", " +
                "route_ = \"" + route_ + "\", " +
                "lniata_ = \"" + lniata_ + "\" )" +
                "RuntimeException caught:\n" +
                buildExceptionLogMessage(ex);
            Log.fatal(message);
        }
        catch (Error ex) {
            String message = "000000 CCSAPIAdapter::connectToHostGetSid( handle_ = " +
                "\"" + handle_ + "\", " +
                "route_ = \"" + route_ + "\", " +
                "lniata_ = \"" + lniata_ + "\" )" +
                "Error exception caught:\n" +
                buildExceptionLogMessage(ex);
            Log.fatal(message);
        }

        return retVal;
    }

    /**
     * Resolves and registers a session the same way connectToHost does. In addition, a non-empty
     * sessionData_ is merged into the URL after urlOverride_ has been applied. On success it
     * writes the handle key into handle_ and returns NOERR, and it returns ERR otherwise. Of the
     * other arguments, logSettings_, spOptions_ and nbrSpOptions_ only appear in the log lines.
     */
    public static int connectToSpecifiedHost(StringBuffer handle_,
        String route_, String sessionData_,
        String logSettings_, String spOptions_,
        String nbrSpOptions_, String urlOverride_) {
        int retVal = ERR;
        Session s = null;

        try {
            if ((null != handle_) &&
                (null != route_)) {
                String sessionURL = null;

                if (Log.isInfoEnabled()) {
                    Log.info("000000 CCSAPIAdapter::connectToSpecifiedHost( handle_ = \"" +
                        handle_ + "\", " +
                        "route_ = \"" + route_ + "\", " +
                        "sessionData_ = \"" + sessionData_ + "\", " +
                        "logSettings_ = \"" + logSettings_ + "\", " +
                        "spOptions_ = \"" + spOptions_ + "\", " +
                        "nbrSpOptions_ = \"" + nbrSpOptions_ + "\", " +
                        "urlOverride_ = \"" + urlOverride_ + "\" )");
                }

                // Same route resolution as connectToHost. A "sabre:" prefix is matched in any
                // case, the test route sets handle_ without a session, and otherwise a
                // "route_<lowercased route>" property must exist.
                if ("sabre:".regionMatches(true, 0, route_, 0, "sabre:".length())) {
                    sessionURL = route_;
                } else if ("CCSAPIADAPTERJCSAPITEST".equals(route_)) {
                    handle_.setLength(0);
                    handle_.append("CCSAPIADAPTERJCSAPITEST");
                    retVal = NOERR;
                } else if
                (null != m_properties.getProperty("route_" + route_.toLowerCase())) {
                    sessionURL = CCSAPIAdapterTools.getSessionURL(m_properties, route_);
                }

                if (null != sessionURL) {
                    if (urlOverride_ != null) {
                        sessionURL = CCSAPIAdapterTools.overrideURLwithPropertiesString(
                            sessionURL, urlOverride_);
                    }

                    // Both a null and an empty sessionData_ skip this step. The merge works on the
                    // URL as already changed by urlOverride_, so the two changes are applied in
                    // that fixed order.
                    if ((null != sessionData_) && (!"".equals(sessionData_))) {
                        sessionURL = CCSAPIAdapterTools.overrideURLwithSessionData(
                            sessionURL, sessionData_);
                    }

                    try {
                        // A SABREException is logged and leaves s null, so ERR is returned and
                        // nothing is registered.
                        s = SABREManager.getSession(sessionURL);
                    }
                    catch (SABREException ex) {
                        String message = "000000 CCSAPIAdapter::connectToSpecifiedHost( handle_ = " +
                            "\"" + handle_ + "\", " +
                            "route_ = \"" + route_ + "\", " +
                            "sessionData_ = \"" + sessionData_ + "\", " +
                            "logSettings_ = \"" + logSettings_ + "\", " +
                            "spOptions_ = \"" + spOptions_ + "\", " +
                            "nbrSpOptions_ = \"" + nbrSpOptions_ + "\" ) " +
                            "SABREException caught:\n" +
                            buildExceptionLogMessage(ex);
                        Log.error(message);
                    }

                    if (null != s) {
                        Properties sessionProperties =
                            CCSAPIAdapterTools.getSessionProperties(
                                m_properties, route_);

                        CCSAPIAdapterHandle handle =
                            new CCSAPIAdapterHandle(s, sessionProperties);
                        // The handle is registered and its key returned exactly as in
                        // connectToHost, so the send, receive and disconnect calls work the same
                        // way on these handles.
                        m_handles.put(
                            createHandleKey(handle), handle);

                        handle_.setLength(0);
                        handle_.append(createHandleKey(handle));
                        retVal = NOERR;
                    }
                }
                else {
                    // This branch also runs for the test route, because sessionURL is null there.
                    // The returned value stays NOERR.
                    Log.error("000000 CCSAPIAdapter::connectToSpecifiedHost( handle_ = \"" +
                        handle_ + "\", " +
                        "route_ = \"" + route_ + "\", " +
                        "sessionData_ = \"" + sessionData_ + "\", " +
                        "logSettings_ = \"" + logSettings_ + "\", " +
                        "spOptions_ = \"" + spOptions_ + "\", " +
                        "nbrSpOptions_ = \"" + nbrSpOptions_ + "\", " +
                        "urlOverride_ = \"" + urlOverride_ + "\" ) " +
                        "Unable to get session URL");
                }
            }
            else {
                Log.error("000000 CCSAPIAdapter::connectToSpecifiedHost( handle_ = \"" +
                    handle_ + "\", " +
                    "route_ = \"" + route_ + "\", " +
                    "sessionData_ = \"" + sessionData_ + "\", " +
                    "logSettings_ = \"" + logSettings_ + "\", " +
                    "spOptions_ = \"" + spOptions_ + "\", " +
                    "nbrSpOptions_ = \"" + nbrSpOptions_ + "\", " +
                    "urlOverride_ = \"" + urlOverride_ + "\" ) " +
                    "Called with incorrect parameters");
            }

            if (Log.isInfoEnabled()) {
                try {
                    Log.info((null == s ? "000000" : s.getLineIaTa().toString()) + " CCSAPIAdapter::connectToSpecifiedHost( " +
                        "handle_ = \"" + handle_ + "\", " +
                        "route_ = \"" + route_ + "\", " +
                        "sessionData_ = \"" + sessionData_ + "\", " +
                        "logSettings_ = \"" + logSettings_ + "\", " +
                        "spOptions_ = \"" + spOptions_ + "\", " +
                        "nbrSpOptions_ = \"" + nbrSpOptions_ + "\", " +
                        "urlOverride_ = \"" + urlOverride_ + "\" ) " +
                        "returns: " +  retVal);
                }
                catch (Exception ex) {
                    // ignore
                }
            }
        }
        catch (RuntimeException ex) {
            String message = "000000 CCSAPIAdapter::connectToSpecifiedHost( handle_ = " +
                "\"" + handle_ + "\", " +
                "route_ = \"" + route_ + "\", " +
                "sessionData_ = \"" + sessionData_ + "\", " +
                "logSettings_ = \"" + logSettings_ + "\", " +
                "spOptions_ = \"" + spOptions_ + "\", " +
                "nbrSpOptions_ = \"" + nbrSpOptions_ + "\", " +
                "urlOverride_ = \"" + urlOverride_ + "\" ) " +
                "RuntimeException caught:\n" +
                buildExceptionLogMessage(ex);
            Log.fatal(message);
        }
        catch (Error ex) {
            String message = "000000 CCSAPIAdapter::connectToSpecifiedHost( handle_ = " +
                "\"" + handle_ + "\", " +
                "route_ = \"" + route_ + "\", " +
                "sessionData_ = \"" + sessionData_ + "\", " +
                "logSettings_ = \"" + logSettings_ + "\", " +
                "spOptions_ = \"" + spOptions_ + "\", " +
                "nbrSpOptions_ = \"" + nbrSpOptions_ + "\", " +
                "urlOverride_ = \"" + urlOverride_ + "\" ) " +
                "Error exception caught:\n" +
                buildExceptionLogMessage(ex);
            Log.fatal(message);
        }

        return retVal;
    }

    /**
     * Masks data_ for logging at most once per public-method call. The caller keeps the result in
     * its own maskedData variable and passes it back each time.
     */
    private static String onlyMaskOnceBeforeLogging(CCSAPIAdapterHandle handle_,
                                                    String maskedData_, String data_) {
        // Once maskedData_ is non-null it is returned untouched, so later calls reuse the first
        // result even when they pass a null handle. A null data_ stays null, and the log then
        // prints "null".
        if (null == maskedData_) {
            if ((null != data_)) {
                if (null != handle_) {
                    // With a known handle, only the handle's EBCDIC translation setting is used to
                    // mask.
                    maskedData_ = Masker.mask(data_, handle_.isEbcdic2Ascii(), true);
                } else {
                    // Always try it one way and then try the other
                    maskedData_ = Masker.mask(data_, true, true);
                    maskedData_ = Masker.mask(maskedData_, false, true);
                }
            }
        }

        return maskedData_;
    }

    /**
     * Stores caller-owned buffers on the handle. sendData then takes its bytes from the send
     * buffer instead of from hex text, and receiveDataWithTimeOut puts received bytes into the
     * receive buffer instead of data_. The method returns NOERR for a registered handle or the
     * test handle. An unregistered, non-null handle returns ERR with no error log, only info
     * lines. Unlike most methods here, it has no RuntimeException or Error catch, so those
     * propagate to the caller.
     */
    public static int setDirectBuffers(
        String handle_, Object directReceiveBuffer_, Object directSendBuffer_) {
        int retVal = ERR;
        Session s = null;

        // All three arguments must be non-null; otherwise the method logs an error and returns
        // ERR.
        if ((null != handle_) &&
            (null != directReceiveBuffer_) &&
            (null != directSendBuffer_)) {
            CCSAPIAdapterHandle handle =
                (CCSAPIAdapterHandle) m_handles.get(handle_);
            if (null != handle) {
                s = handle.getSession();
                // The two buffers are handed to the handle as given. What types
                // CCSAPIAdapterHandle accepts, and how it stores them, is decided there.
                handle.setDirectBuffers(
                    directReceiveBuffer_, directSendBuffer_);
                retVal = NOERR;
            } else if ("CCSAPIADAPTERJCSAPITEST".equals(handle_)) {
                retVal = NOERR;
            }

            if (Log.isInfoEnabled()) {
                try {
                    Log.info((null == s ? "000000" : s.getLineIaTa().toString()) + " CCSAPIAdapter::setDirectBuffers( " +
                        "handle_ = \"" + handle_ + "\", " +
                        "directReceiveBuffer_ = \"" + directReceiveBuffer_ + "\", " +
                        "directSendBuffer_ = \"" + directSendBuffer_ + "\" )");
                }
                catch (Exception ex) {
                    // ignore
                }
            }
        }
        else {
            Log.error("000000 CCSAPIAdapter::setDirectBuffers( handle_ = \"" +
                handle_ + "\", " +
                "directReceiveBuffer_ = \"" + directReceiveBuffer_ + "\", " +
                "directSendBuffer_ = \"" + directSendBuffer_ + "\" )" +
                "Called with incorrect parameters");
            retVal = ERR;
        }

        if (Log.isInfoEnabled()) {
            try {
                Log.info((null == s ? "000000" : s.getLineIaTa().toString()) + " CCSAPIAdapter::setDirectBuffers( " +
                    "handle_ = \"" + handle_ + "\", " +
                    "directReceiveBuffer_ = \"" + directReceiveBuffer_ + "\", " +
                    "directSendBuffer_ = \"" + directSendBuffer_ + "\" ) returns: " + retVal);
            }
            catch (Exception ex) {
                // ignore
            }
        }

        return retVal;
    }

    /**
     * Sends one message on the session for handle_ and returns NOERR once sendRaw completes. It
     * returns ERR on a null or unknown handle, a SABREException, or a RuntimeException, for
     * example from malformed hex. The test handle returns NOERR without sending anything.
     */
    public static int sendData(String handle_,
        String state_, String data_) {
        int retVal = ERR;
        Session s = null;

        // Starts empty so the variable always holds an array, even on paths that never reach the
        // conversion.
        byte[] sendBytes = new byte[0];
        String maskedData = null;

        try {
            // A null state_ or data_ is replaced with "" so the log lines and the hex loop never
            // see null. With data_ as "", the hex loop builds a zero-length message.
            if (null == state_) {
                state_ = "";
            }

            if (null == data_) {
                data_ = "";
            }

            if (null != handle_) {
                // The handle may be null here. s is set only when a handle was found, so the send
                // branch below, which requires s, always has a handle.
                CCSAPIAdapterHandle handle =
                    (CCSAPIAdapterHandle) m_handles.get(handle_);
                if (null != handle) {
                    s = handle.getSession();
                }

                if (Log.isInfoEnabled()) {
                    try {
                        // The data is masked before logging, using the handle's translation flag
                        // when a handle exists. The result is cached in maskedData for the later
                        // log lines.
                        maskedData = onlyMaskOnceBeforeLogging(handle, maskedData, data_);
                        Log.info((null == s ? "000000" : s.getLineIaTa().toString()) + " CCSAPIAdapter::sendData( " +
                        "handle_ = \"" + handle_ + "\", " +
                        "state_ = \"" + state_ + "\", " +
                        "data_ = \"" + maskedData + "\" )");
                    }
                    catch (Exception ex) {
                        // ignore
                    }
                }

                if (null != s) {
                    if (!handle.isDirectBuffer()) {
                        // Decodes data_ as pairs of hex digits. For example, "48454C" gives bytes
                        // 0x48, 0x45, 0x4C, and "FF" gives 255 cast to byte -1. An odd length such
                        // as "ABC" makes substring(2, 4) throw StringIndexOutOfBoundsException.
                        // Non-hex characters make parseInt throw NumberFormatException. Both are
                        // RuntimeExceptions that the outer catch logs as fatal, and ERR is
                        // returned.
                        sendBytes = new byte[data_.length() / 2];
                        for (int i = 0; i < data_.length(); i +=2) {
                            sendBytes[i / 2] = (byte)
                                Integer.parseInt(data_.substring(i, i + 2), 16);
                        }
                    }
                    else {
                        // In direct-buffer mode, data_ is ignored as payload and the bytes
                        // registered through setDirectBuffers are sent.
                        sendBytes = handle.getDirectSendBuffer();
                    }

                    try {
                        // The translation flag comes from the handle. When it is set, ASCII bytes
                        // are converted to EBCDIC before sending. When it is not set, the bytes go
                        // out unchanged.
                        if (handle.isEbcdic2Ascii()) {
                            if (Log.isDebugEnabled()) {
                                // The debug dumps are built only when debug logging is on, because
                                // each one copies the bytes into a new ByteBuffer. The dump
                                // charset follows the encoding expected at each point: ISO8859_1
                                // before translation and Cp037 (EBCDIC) after it.
                                ByteBuffer bbTemp = new ByteBuffer(sendBytes);
                                Log.debug(s.getLineIaTa().toString() + " CCSAPIAdapter::sendData() " +
                                        (handle.isDirectBuffer() ? "direct" : "parameter") +
                                        " sendBytes before translation:\r\n" +
                                        bbTemp.toHexMaskedDumpString("ISO8859_1"));
                            }

                            sendBytes = Message.translateASCIItoEBCDIC(sendBytes);

                            if (Log.isDebugEnabled()) {
                                ByteBuffer bbTemp = new ByteBuffer(sendBytes);
                                Log.debug(s.getLineIaTa().toString() + " CCSAPIAdapter::sendData() " +
                                        (handle.isDirectBuffer() ? "direct" : "parameter") +
                                        " sendBytes after translation:\r\n" +
                                        bbTemp.toHexMaskedDumpString("Cp037"));
                            }
                        }
                        else {
                            if (Log.isDebugEnabled()) {
                                ByteBuffer bbTemp = new ByteBuffer(sendBytes);
                                Log.debug(s.getLineIaTa().toString() + " CCSAPIAdapter::sendData() " +
                                        (handle.isDirectBuffer() ? "direct" : "parameter") +
                                        " sendBytes:\r\n" +
                                        bbTemp.toHexMaskedDumpString("Cp037"));
                            }
                        }

                        // The count is recorded before sendRaw, so getTotalMessageLength with
                        // BYTES_SENT reports this message's length even if sendRaw then throws.
                        handle.setLastSentBytesCount(sendBytes.length);
                        s.sendRaw(new ByteBuffer(sendBytes));
                        retVal = NOERR;
                    }
                    catch (SABREException ex) {
                        // A send failure is logged with the masked data and returns ERR. The count
                        // already recorded stays on the handle.
                        maskedData = onlyMaskOnceBeforeLogging(handle, maskedData, data_);
                        String message = "000000 CCSAPIAdapter::sendData( " +
                        "handle_ = \"" + handle_ + "\", " +
                        "state_ = \"" + state_ + "\", " +
                        "data_ = \"" + maskedData + "\" ) " +
                        "SABREException caught:\n" +
                        buildExceptionLogMessage(ex);
                        Log.error(message);
                        retVal = ERR;
                    }
                }
                else if ("CCSAPIADAPTERJCSAPITEST".equals(handle_)) {
                    retVal = NOERR;
                }
                else {
                    // A non-null handle that is neither registered nor the test handle is logged
                    // as invalid and returns ERR.
                    maskedData = onlyMaskOnceBeforeLogging(handle, maskedData, data_);
                    Log.error("000000 CCSAPIAdapter::sendData( handle_ = \"" +
                        handle_ + "\", " +
                        "state_ = \"" + state_ + "\", " +
                        "data_ = \"" + maskedData + "\" ) Called with invalid handle_");
                    retVal = ERR;
                }
            }
            else {
                maskedData = onlyMaskOnceBeforeLogging(null, maskedData, data_);
                Log.error("000000 CCSAPIAdapter::sendData( handle_ = \"" +
                    handle_ + "\", " +
                    "state_ = \"" + state_ + "\", " +
                    "data_ = \"" + maskedData + "\" ) Called with incorrect parameters");
                retVal = ERR;
            }

            if (Log.isInfoEnabled()) {
                try {
                    // Passing null for the handle is harmless here, because maskedData is normally
                    // already filled by the first info log. In that case the cached value is
                    // reused.
                    maskedData = onlyMaskOnceBeforeLogging(null, maskedData, data_);
                    Log.info((null == s ? "000000" : s.getLineIaTa().toString()) + " CCSAPIAdapter::sendData( " +
                        "handle_ = \"" + handle_ + "\", " +
                        "state_ = \"" + state_ + "\", " +
                        "data_ = \"" + maskedData + "\" ) " +
                        "returns: " + retVal);
                }
                catch (Exception ex) {
                    // ignore
                }
            }
        }
        catch (RuntimeException ex) {
            maskedData = onlyMaskOnceBeforeLogging(null, maskedData, data_);
            String message = "000000 CCSAPIAdapter::sendData( " +
            "handle_ = \"" + handle_ + "\", " +
            "state_ = \"" + state_ + "\", " +
            "data_ = \"" + maskedData + "\" ) " +
            "RuntimeException caught:\n" +
            buildExceptionLogMessage(ex);
            Log.fatal(message);
        }
        catch (Error ex) {
            maskedData = onlyMaskOnceBeforeLogging(null, maskedData, data_);
            String message = "000000 CCSAPIAdapter::sendData( " +
            "handle_ = \"" + handle_ + "\", " +
            "state_ = \"" + state_ + "\", " +
            "data_ = \"" + maskedData + "\" ) " +
            "Error exception caught:\n" +
            buildExceptionLogMessage(ex);
            Log.fatal(message);
        }

        return retVal;
    }

    /**
     * Discards any messages already waiting on the session and then delegates to sendData, whose
     * status it returns. The test handle returns NOERR without sending. A null or unknown handle
     * returns ERR. Unlike sendData, this method does not replace a null state_ or data_; it leaves
     * that to sendData.
     */
    public static int sendWipe(
        String handle_, String state_, String data_) {
        int retVal = ERR;
        Session s = null;

        String maskedData = null;
        try {
            if (null != handle_) {
                CCSAPIAdapterHandle handle =
                    (CCSAPIAdapterHandle) m_handles.get(handle_);
                if (null != handle) {
                    s = handle.getSession();
                }

                if (Log.isInfoEnabled()) {
                    try {
                        maskedData = onlyMaskOnceBeforeLogging(handle, maskedData, data_);
                        Log.info((null == s ? "000000" : s.getLineIaTa().toString()) + " CCSAPIAdapter::sendWipe( " +
                        "handle_ = \"" + handle_ + "\", " +
                        "state_ = \"" + state_ + "\", " +
                        "data_ = \"" + maskedData + "\" )");
                    }
                    catch (Exception ex) {
                        // ignore
                    }
                }

                if (null != s) {
                    // clear out input queue
                    try {
                        // Each receiveRaw waits up to 10 time units and returns null when nothing
                        // more is queued. Any exception, such as a timeout or a closed session,
                        // also ends draining silently, so the send is still attempted.
                        ByteBuffer bb = s.receiveRaw(10);
                        while (null != bb) {
                            bb = s.receiveRaw(10);
                        }
                    }
                    catch (Exception ex) {
                        // ignore
                    }

                    // sendData repeats the handle lookup and does its own logging, so one sendWipe
                    // call produces log lines for both methods.
                    retVal = sendData(handle_, state_, data_);
                }
                else if ("CCSAPIADAPTERJCSAPITEST".equals(handle_)) {
                    retVal = NOERR;
                }
                else {
                    maskedData = onlyMaskOnceBeforeLogging(handle, maskedData, data_);
                    Log.error("000000 CCSAPIAdapter::sendWipe( handle_ = \"" +
                        handle_ + "\", " +
                        "state_ = \"" + state_ + "\", " +
                        "data_ = \"" + maskedData + "\" ) Called with invalid handle_");
                    retVal = ERR;
                }
            }
            else {
                maskedData = onlyMaskOnceBeforeLogging(null, maskedData, data_);
                Log.error("000000 CCSAPIAdapter::sendWipe( handle_ = \"" +
                    handle_ + "\", " +
                    "state_ = \"" + state_ + "\", " +
                    "data_ = \"" + maskedData + "\" ) Called with incorrect parameters");
                retVal = ERR;
            }

            if (Log.isInfoEnabled()) {
                try {
                    maskedData = onlyMaskOnceBeforeLogging(null, maskedData, data_);
                    Log.info((null == s ? "000000" : s.getLineIaTa().toString()) + " CCSAPIAdapter::sendWipe( " +
                        "handle_ = \"" + handle_ + "\", " +
                        "state_ = \"" + state_ + "\", " +
                        "data_ = \"" + maskedData + "\" ) " +
                        "returns: " + retVal);
                }
                catch (Exception ex) {
                    // ignore
                }
            }
        }
        catch (RuntimeException ex) {
            maskedData = onlyMaskOnceBeforeLogging(null, maskedData, data_);
            String message = "000000 CCSAPIAdapter::sendWipe( " +
            "handle_ = \"" + handle_ + "\", " +
            "state_ = \"" + state_ + "\", " +
            "data_ = \"" + maskedData + "\" ) " +
            "RuntimeException caught:\n" +
            buildExceptionLogMessage(ex);
            Log.fatal(message);
        }
        catch (Error ex) {
            maskedData = onlyMaskOnceBeforeLogging(null, maskedData, data_);
            String message = "000000 CCSAPIAdapter::sendWipe( " +
            "handle_ = \"" + handle_ + "\", " +
            "state_ = \"" + state_ + "\", " +
            "data_ = \"" + maskedData + "\" ) " +
            "Error exception caught:\n" +
            buildExceptionLogMessage(ex);
            Log.fatal(message);
        }

        return retVal;
    }

    /**
     * Receives one message using the handle's readtimeout setting, given in seconds, by delegating
     * to receiveDataWithTimeOut. It returns that method's status: NOERR, TIMEOUT or ERR. On
     * success, data_ holds the message as lowercase hex unless the handle uses direct buffers. The
     * test handle yields the hex of "HELLO WORLD".
     */
    public static int receiveData(String handle_, StringBuffer data_) {
        int retVal = ERR;
        Session s = null;

        String maskedData = null;

        // A null data_ is replaced with a local buffer, so the call still runs and returns a
        // status, but the caller never sees the received text.
        if (null == data_) {
            data_ = new StringBuffer("");
        }

        try {
            if (null != handle_) {
                CCSAPIAdapterHandle handle =
                    (CCSAPIAdapterHandle) m_handles.get(handle_);
                if (null != handle) {
                    s = handle.getSession();
                }

                if (Log.isInfoEnabled()) {
                    try {
                        maskedData = onlyMaskOnceBeforeLogging(handle, maskedData, data_.toString());
                        Log.info((null == s ? "000000" : s.getLineIaTa().toString()) + " CCSAPIAdapter::receiveData( " +
                        "handle_ = \"" + handle_ + "\", " +
                        "data_ = \"" + maskedData + "\" )");
                    }
                    catch (Exception ex) {
                        // ignore
                    }
                }

                if (null != s) {
                    Properties sessionProperties =
                        handle.getProperties();
                    String readTimeout = null;
                    // Defaults to "10" when the handle has no properties or no readtimeout entry.
                    // receiveDataWithTimeOut multiplies positive values by 1000, so the default
                    // wait is 10000 ms.
                    if (null != sessionProperties) {
                        readTimeout =
                            sessionProperties.getProperty("readtimeout", "10");
                    } else {
                        readTimeout = "10";
                    }

                    retVal = receiveDataWithTimeOut(handle_, data_, readTimeout);
                }
                else if ("CCSAPIADAPTERJCSAPITEST".equals(handle_)) {
                    // make "Hello World" string
                    String helloWorldString = new String ("HELLO WORLD");
                    // Encodes each character's code as two lowercase hex digits. "HELLO WORLD"
                    // becomes 48454c4c4f20574f524c44. The zero-padding check only matters for
                    // codes below 0x10, which these letters never reach.
                    char helloWorldChars[] = helloWorldString.toCharArray();
                    int tempByte = 0;
                    data_.setLength(0);

                    for (int i = 0; i < helloWorldChars.length; i++) {
                        tempByte = (int) helloWorldChars[i];
                        if (tempByte < 0x10) {
                            data_.append("0");
                        }
                        data_.append(Integer.toHexString(tempByte));
                    }

                    retVal = NOERR;
                }
                else {
                    // A non-null handle that is neither registered nor the test handle returns
                    // ERR, and the log shows the masked contents of data_ as passed in.
                    maskedData = onlyMaskOnceBeforeLogging(handle, maskedData, data_.toString());
                    Log.error("000000 CCSAPIAdapter::receiveData( handle_ = \"" +
                        handle_ + "\", " +
                        "data_ = \"" + maskedData + "\" ) Called with invalid handle_");
                    retVal = ERR;
                }
            }
            else {
                maskedData = onlyMaskOnceBeforeLogging(null, maskedData, data_.toString());
                Log.error("000000 CCSAPIAdapter::receiveData( handle_ = \"" +
                    handle_ + "\", " +
                    "data_ = \"" + maskedData + "\" ) Called with incorrect parameters");
                retVal = ERR;
            }

            if (Log.isInfoEnabled()) {
                try {
                    maskedData = onlyMaskOnceBeforeLogging(null, maskedData, data_.toString());
                    Log.info((null == s ? "000000" : s.getLineIaTa().toString()) + " CCSAPIAdapter::receiveData( " +
                        "handle_ = \"" + handle_ + "\", " +
                        "data_ = \"" + maskedData + "\" ) " +
                        "returns: " + retVal);
                }
                catch (Exception ex) {
                    // ignore
                }
            }
        }
        catch (RuntimeException ex) {
            maskedData = onlyMaskOnceBeforeLogging(null, maskedData, data_.toString());
            String message = "000000 CCSAPIAdapter::receiveData( " +
            "handle_ = \"" + handle_ + "\", " +
            "data_ = \"" + maskedData + "\" ) " +
            "RuntimeException caught:\n" +
            buildExceptionLogMessage(ex);
            Log.fatal(message);
        }
        catch (Error ex) {
            maskedData = onlyMaskOnceBeforeLogging(null, maskedData, data_.toString());
            String message = "000000 CCSAPIAdapter::receiveData( " +
            "handle_ = \"" + handle_ + "\", " +
            "data_ = \"" + maskedData + "\" ) " +
            "Error exception caught:\n" +
            buildExceptionLogMessage(ex);
            Log.fatal(message);
        }

        return retVal;
    }

    /**
     * Waits for and receives one message on the session for handle_. On NOERR the payload is
     * written to data_ as lowercase hex, or to the handle's direct receive buffer. TIMEOUT is
     * returned when the session stays closed through the wait, when the sleep is interrupted, or
     * when receiveRaw raises TimeOutException. ERR is returned for bad arguments, an unknown
     * handle or a SABREException. timeout_ is given in seconds and is converted to milliseconds.
     */
    public static int receiveDataWithTimeOut(
        String handle_, StringBuffer data_, String timeout_) {
        int retVal = ERR;
        Session s = null;
        // -2 marks an invalid timeout and makes the argument check below reject the call. -1 is a
        // valid value and is passed on unchanged.
        long timeout = -2;

        String maskedData = null;

        if (null == data_) {
            data_ = new StringBuffer("");
        }

        try {
            try {
                // Conversion rules, traced: "5" becomes 5000 ms. "0" becomes 10 and is not
                // multiplied. "-1" stays -1. "-3" becomes -2. Text such as "abc", and a null
                // timeout_ (Integer.parseInt throws NumberFormatException for null), also become
                // -2. The multiplication runs on a long, so even the largest int second count
                // cannot overflow.
                timeout = Integer.parseInt(timeout_);

                if (0 == timeout) {
                    timeout = 10;
                }
                else if (1 <= timeout) {
                    timeout *= 1000;
                }
                else if (-1 != timeout) {
                    timeout = -2;
                }
            }
            catch (NumberFormatException ex) {
                // unparsable timeout is treated as invalid
                timeout = -2;
            }

            // A null handle, a null timeout or the -2 marker is rejected with ERR before any
            // session work starts.
            if ((null != handle_) &&
                (null != timeout_) &&
                (-2 != timeout)) {
                CCSAPIAdapterHandle handle =
                    (CCSAPIAdapterHandle) m_handles.get(handle_);
                if (null != handle) {
                    s = handle.getSession();
                }

                if (Log.isInfoEnabled()) {
                    try {
                        // The mask cache is filled here from data_ as passed in. The later log
                        // lines reuse this snapshot, not the hex written after the receive.
                        maskedData = onlyMaskOnceBeforeLogging(handle, maskedData, data_.toString());
                        Log.info((null == s ? "000000" : s.getLineIaTa().toString()) + " CCSAPIAdapter::receiveDataWithTimeOut( " +
                        "handle_ = \"" + handle_ + "\", " +
                        "data_ = \"" + maskedData + "\", " +
                        "timeout_ = \"" + timeout_ + "\" )");
                    }
                    catch (Exception ex) {
                        // ignore
                    }
                }

                if (null != s) {
                    try {
                        int t = 0;
                        // Waits in one-second steps while the session reports closed. For example,
                        // with timeout 5000 it sleeps at most five times. A timeout of 10 still
                        // allows one full one-second sleep, because 0 < 10. A timeout of -1 skips
                        // the wait entirely.
                        while ((t < timeout) && (s.isClosed())) {
                            t += 1000;
                            Thread.sleep(1000);
                        }

                        if (!s.isClosed()) {
                            // When handle.getAndSetFirstReceive(false) returns true and the shared
                            // session URL is a printer session according to URLFormat, the C?20
                            // message is sent before the first read on this handle.
                            if (handle.getAndSetFirstReceive(false)) {
                                String urlString = s.getSharedSessionURL();
                                if (null != urlString) {
                                    URLFormat urlFormat = new URLFormat();
                                    if (urlFormat.isPrinterSession(urlString)) {
                                        Message message = new Message("C?20");
                                        s.send(message);
                                    }
                                }
                            }

                            // receiveRaw gets the same millisecond value used for the wait. It
                            // does not get the time left after the wait, so the total time can
                            // approach twice the timeout.
                            ByteBuffer bb = s.receiveRaw(timeout);
                            byte[] receivedBytes = new byte[bb.length()];
                            byte[] resultingBytes = null;
                            Properties sessionProperties =
                                handle.getProperties();
                            String skipLeadingChars = null;

                            // Copies the received bytes into a plain array so they can be
                            // translated and trimmed without changing the ByteBuffer.
                            bb.getBytes(0, bb.length(), receivedBytes, 0);

                            // With translation on, the bytes are converted from EBCDIC to ASCII
                            // before the prefix or trim below, so the hex or direct output is
                            // ASCII.
                            if (handle.isEbcdic2Ascii()) {
                                receivedBytes = CCSAPIAdapterTools.translateEBCDICtoASCII(receivedBytes);
                            }

                            if (null != sessionProperties) {
                                // Defaults to "3" when the handle has no properties or no
                                // skipleadingchars entry. "3" and any value other than "0" or "5"
                                // leave the bytes unchanged.
                                skipLeadingChars =
                                    sessionProperties.getProperty("skipleadingchars", "3");
                            } else {
                                skipLeadingChars = "3";
                            }

                            if ("0".equals(skipLeadingChars)) {
                                // With "0", the session's three line-identifier bytes are put in
                                // front of the message. For example, 10 received bytes give a
                                // 13-byte result whose first three bytes come from getLineIaTa.
                                resultingBytes = new byte[receivedBytes.length + 3];

                                byte[] lineIaTa = new byte[3];
                                s.getLineIaTa().getBytes(lineIaTa, 0);

                                System.arraycopy(
                                    lineIaTa, 0, resultingBytes, 0, 3);

                                System.arraycopy(receivedBytes, 0, resultingBytes, 3, receivedBytes.length);
                            }
                            else if ("5".equals(skipLeadingChars)) {
                                // With "5", the first two bytes are dropped. For example, 10
                                // received bytes give 8 bytes taken from offset 2 onward.
                                resultingBytes = new byte[receivedBytes.length - 2];

                                System.arraycopy(
                                    receivedBytes, 2, resultingBytes, 0, (receivedBytes.length - 2));
                            }
                            else {
                                resultingBytes = receivedBytes;
                            }

                            if (null != resultingBytes) {
                                if (!handle.isDirectBuffer()) {
                                    // The caller's buffer is cleared and refilled with two
                                    // lowercase hex digits per byte, for example 0x05 as "05" and
                                    // byte -1 as "ff". Capacity is reserved for the full length
                                    // before the loop starts.
                                    data_.delete(0, data_.length());
                                    data_.ensureCapacity(resultingBytes.length * 2);
                                    for (int i = 0; i < resultingBytes.length; i++) {
                                        if ((resultingBytes[i] & 0xff) < 0x10) {
                                            data_.append("0");
                                        }
                                        data_.append(Integer.toHexString(resultingBytes[i] & 0xff));
                                    }
                                }
                                else {
                                    // In direct-buffer mode the result goes to the handle's
                                    // receive buffer, and data_ keeps its previous contents.
                                    handle.setDirectReceiveBuffer(resultingBytes);
                                }

                                // Records the length after translation but before the prefix or
                                // trim. For example, it stays 10 whether "0" made the result 13
                                // bytes or "5" made it 8.
                                handle.setLastReceivedBytesCount(receivedBytes.length);
                            }

                            retVal = NOERR;
                        }
                        else {
                            // The session was still closed after the wait, so no read is attempted
                            // and TIMEOUT is returned with a warning.
                            retVal = TIMEOUT;

                            try {
                                maskedData = onlyMaskOnceBeforeLogging(handle, maskedData, data_.toString());
                                Log.warn((null == s ? "000000" : s.getLineIaTa().toString()) + " CCSAPIAdapter::receiveDataWithTimeOut( " +
                                "handle_ = \"" + handle_ + "\", " +
                                "data_ = \"" + maskedData + "\", " +
                                "timeout_ = \"" + timeout_ + "\" ) Session was closed");
                            }
                            catch (Exception ex) {
                                // ignore
                            }
                        }
                    }
                    catch (InterruptedException ex) {
                        // The interrupt can only come from Thread.sleep in the wait loop, and it
                        // is reported the same way as a timeout.
                        retVal = TIMEOUT;

                        try {
                            maskedData = onlyMaskOnceBeforeLogging(handle, maskedData, data_.toString());
                            Log.warn((null == s ? "000000" : s.getLineIaTa().toString()) + " CCSAPIAdapter::receiveDataWithTimeOut( " +
                            "handle_ = \"" + handle_ + "\", " +
                            "data_ = \"" + maskedData + "\", " +
                            "timeout_ = \"" + timeout_ + "\" ) " +
                            "java.lang.InterruptedException caught:" +
                            ex);
                        }
                        catch (Exception ex2) {
                            // ignore
                        }
                    }
                    catch (TimeOutException ex) {
                        // TimeOutException from receiveRaw means the wait ran out without a
                        // message. It is reported as TIMEOUT (16), not ERR, so callers can tell
                        // the two apart.
                        retVal = TIMEOUT;

                        try {
                            maskedData = onlyMaskOnceBeforeLogging(handle, maskedData, data_.toString());
                            Log.warn((null == s ? "000000" : s.getLineIaTa().toString()) + " CCSAPIAdapter::receiveDataWithTimeOut( " +
                            "handle_ = \"" + handle_ + "\", " +
                            "data_ = \"" + maskedData + "\", " +
                            "timeout_ = \"" + timeout_ + "\" ) " +
                            "TimeOutException caught:" +
                            ex);
                        }
                        catch (Exception ex2) {
                            // ignore
                        }
                    }
                    catch (SABREException ex) {
                        // Other SABREExceptions, including ones from send, getSharedSessionURL or
                        // getLineIaTa, are logged and return ERR. Logging is wrapped in a try
                        // because building the message calls getLineIaTa again.
                        try {
                            maskedData = onlyMaskOnceBeforeLogging(handle, maskedData, data_.toString());
                            String message = (null == s ? "000000" : s.getLineIaTa().toString()) + " CCSAPIAdapter::receiveDataWithTimeOut( " +
                            "handle_ = \"" + handle_ + "\", " +
                            "data_ = \"" + maskedData + "\", " +
                            "timeout_ = \"" + timeout_ + "\" ) " +
                            "SABREException caught:\n" +
                            buildExceptionLogMessage(ex);
                            Log.error(message);
                        }
                        catch (Exception ex2) {
                            // ignore
                        }
                        retVal = ERR;
                    }
                }
                else if ("CCSAPIADAPTERJCSAPITEST".equals(handle_)) {
                    // make "Hello World" string
                    String helloWorldString = new String ("HELLO WORLD");
                    // The test handle gets the same canned "HELLO WORLD" hex as in receiveData,
                    // whatever timeout was given.
                    char helloWorldChars[] = helloWorldString.toCharArray();
                    int tempByte = 0;
                    data_.setLength(0);

                    for (int i = 0; i < helloWorldChars.length; i++) {
                        tempByte = (int) helloWorldChars[i];
                        if (tempByte < 0x10) {
                            data_.append("0");
                        }
                        data_.append(Integer.toHexString(tempByte));
                    }

                    retVal = NOERR;
                }
                else {
                    maskedData = onlyMaskOnceBeforeLogging(handle, maskedData, data_.toString());
                    Log.error("000000 CCSAPIAdapter::receiveDataWithTimeOut( handle_ = \"" +
                        handle_ + "\", " +
                        "data_ = \"" + maskedData + "\", " +
                        "timeout_ = \"" + timeout_ + "\" ) Called with invalid handle_");
                    retVal = ERR;
                }
            }
            else {
                maskedData = onlyMaskOnceBeforeLogging(null, maskedData, data_.toString());
                Log.error("000000 CCSAPIAdapter::receiveDataWithTimeOut( handle_ = \"" +
                    handle_ + "\", " +
                    "data_ = \"" + maskedData + "\", " +
                    "timeout_ = \"" + timeout_ + "\" ) Called with incorrect parameters");
                retVal = ERR;
            }

            if (Log.isInfoEnabled()) {
                try {
                    maskedData = onlyMaskOnceBeforeLogging(null, maskedData, data_.toString());
                    Log.info((null == s ? "000000" : s.getLineIaTa().toString()) + " CCSAPIAdapter::receiveDataWithTimeOut( " +
                        "handle_ = \"" + handle_ + "\", " +
                        "data_ = \"" + maskedData + "\", " +
                        "timeout_ = \"" + timeout_ + "\" ) " +
                        "returns: " + retVal);
                }
                catch (Exception ex) {
                    // ignore
                }
            }
        }
        catch (RuntimeException ex) {
            maskedData = onlyMaskOnceBeforeLogging(null, maskedData, data_.toString());
            String message = "000000 CCSAPIAdapter::receiveDataWithTimeOut( " +
            "handle_ = \"" + handle_ + "\", " +
            "data_ = \"" + maskedData + "\", " +
            "timeout_ = \"" + timeout_ + "\" ) " +
            "RuntimeException caught:\n" +
            buildExceptionLogMessage(ex);
            Log.fatal(message);
        }
        catch (Error ex) {
            maskedData = onlyMaskOnceBeforeLogging(null, maskedData, data_.toString());
            String message = "000000 CCSAPIAdapter::receiveDataWithTimeOut( " +
            "handle_ = \"" + handle_ + "\", " +
            "data_ = \"" + maskedData + "\", " +
            "timeout_ = \"" + timeout_ + "\" ) " +
            "Error exception caught:\n" +
            buildExceptionLogMessage(ex);
            Log.fatal(message);
        }

        return retVal;
    }

    /**
     * Closes the session with Session.close and removes its key from m_handles, returning NOERR.
     * The key is removed only when close succeeds. After a SABREException, ERR is returned and the
     * handle stays registered, so the call can be retried. The test handle returns NOERR, and a
     * null or unknown handle returns ERR.
     */
    public static int disconnectFromHost(String handle_) {
        int retVal = ERR;
        Session s = null;

        try {
            if (null != handle_) {
                CCSAPIAdapterHandle handle =
                    (CCSAPIAdapterHandle) m_handles.get(handle_);
                if (null != handle) {
                    s = handle.getSession();
                }

                if (Log.isInfoEnabled()) {
                    try {
                        Log.info((null == s ? "000000" : s.getLineIaTa().toString()) + " CCSAPIAdapter::disconnectFromHost( " +
                        "handle_ = \"" + handle_ + "\" )");
                    }
                    catch (Exception ex) {
                        // ignore
                    }
                }

                if (null != s) {
                    try {
                        s.close();

                        // s is cleared so the closing log line falls back to 000000 and does not
                        // call getLineIaTa on a closed session.
                        s = null;
                        handle = null;
                        m_handles.remove(handle_);
                        retVal = NOERR;
                    }
                    catch (SABREException ex) {
                        String message = "000000 CCSAPIAdapter::disconnectFromHost( handle_ = " +
                            "\"" + handle_ + "\" ) " +
                            "SABREException caught:\n" +
                            buildExceptionLogMessage(ex);
                        Log.error(message);
                        retVal = ERR;
                    }
                }
                else if ("CCSAPIADAPTERJCSAPITEST".equals(handle_)) {
                    retVal = NOERR;
                }
                else {
                    Log.error("000000 CCSAPIAdapter::disconnectFromHost( handle_ = \"" +
                        handle_ + "\" ) Called with invalid handle_");
                    retVal = ERR;
                }
            }
            else {
                Log.error("000000 CCSAPIAdapter::disconnectFromHost( handle_ = \"" +
                    handle_ + "\" ) Called with incorrect parameters");
                retVal = ERR;
            }

            if (Log.isInfoEnabled()) {
                try {
                    Log.info((null == s ? "000000" : s.getLineIaTa().toString()) + " CCSAPIAdapter::disconnectFromHost( " +
                        "handle_ = \"" + handle_ + "\" ) " +
                        "returns: " + retVal);
                }
                catch (Exception ex) {
                    // ignore
                }
            }
        }
        catch (RuntimeException ex) {
            String message = "000000 CCSAPIAdapter::disconnectFromHost( handle_ = " +
                "\"" + handle_ + "\" ) " +
                "RuntimeException caught:\n" +
                buildExceptionLogMessage(ex);
            Log.fatal(message);
        }
        catch (Error ex) {
            String message = "000000 CCSAPIAdapter::disconnectFromHost( handle_ = " +
                "\"" + handle_ + "\" ) " +
                "Error exception caught:\n" +
                buildExceptionLogMessage(ex);
            Log.fatal(message);
        }
        return retVal;
    }

    /**
     * Same flow as disconnectFromHost, but it ends the session with Session.closeConnection
     * instead of Session.close. As there, the key leaves m_handles only after a successful close,
     * and a SABREException returns ERR and keeps the handle.
     */
    public static int disconnect(String handle_) {
        int retVal = ERR;
        Session s = null;

        try {
            if (null != handle_) {
                CCSAPIAdapterHandle handle =
                    (CCSAPIAdapterHandle) m_handles.get(handle_);
                if (null != handle) {
                    s = handle.getSession();
                }

                if (Log.isInfoEnabled()) {
                    try {
                        Log.info((null == s ? "000000" : s.getLineIaTa().toString()) + " CCSAPIAdapter::disconnect( " +
                        "handle_ = \"" + handle_ + "\" )");
                    }
                    catch (Exception ex) {
                        // ignore
                    }
                }

                if (null != s) {
                    try {
                        s.closeConnection();

                        // s is cleared so the closing log line does not query the closed session.
                        s = null;
                        handle = null;
                        m_handles.remove(handle_);
                        retVal = NOERR;
                    }
                    catch (SABREException ex) {
                        String message = "000000 CCSAPIAdapter::disconnect( handle_ = " +
                            "\"" + handle_ + "\" ) " +
                            "SABREException caught:\n" +
                            buildExceptionLogMessage(ex);
                        Log.error(message);
                        retVal = ERR;
                    }
                }
                else if ("CCSAPIADAPTERJCSAPITEST".equals(handle_)) {
                    retVal = NOERR;
                }
                else {
                    Log.error("000000 CCSAPIAdapter::disconnect( handle_ = \"" +
                        handle_ + "\" ) Called with invalid handle_");
                    retVal = ERR;
                }
            }
            else {
                Log.error("000000 CCSAPIAdapter::disconnect( handle_ = \"" +
                    handle_ + "\" ) Called with incorrect parameters");
                retVal = ERR;
            }

            if (Log.isInfoEnabled()) {
                try {
                    Log.info((null == s ? "000000" : s.getLineIaTa().toString()) + " CCSAPIAdapter::disconnect( " +
                        "handle_ = \"" + handle_ + "\" ) " +
                        "returns: " + retVal);
                }
                catch (Exception ex) {
                    // ignore
                }
            }
        }
        catch (RuntimeException ex) {
            String message = "000000 CCSAPIAdapter::disconnect( handle_ = " +
                "\"" + handle_ + "\" ) " +
                "RuntimeException caught:\n" +
                buildExceptionLogMessage(ex);
            Log.fatal(message);
        }
        catch (Error ex) {
            String message = "000000 CCSAPIAdapter::disconnect( handle_ = " +
                "\"" + handle_ + "\" ) " +
                "Error exception caught:\n" +
                buildExceptionLogMessage(ex);
            Log.fatal(message);
        }
        return retVal;
    }

    /**
     * Writes the session's line identifier, from getLineIaTa, into lniata_ and returns NOERR. A
     * registered handle is required; the test handle gets the fixed value 222222. Null arguments,
     * an unknown handle or a SABREException return ERR.
     */
    public static int getSid(String handle_, StringBuffer lniata_) {
        int retVal = ERR;
        Session s = null;

        try {
            if ((null != handle_) &&
                (null != lniata_)) {
                CCSAPIAdapterHandle handle =
                    (CCSAPIAdapterHandle) m_handles.get(handle_);
                if (null != handle) {
                    s = handle.getSession();
                }

                if (Log.isInfoEnabled()) {
                    try {
                        Log.info((null == s ? "000000" : s.getLineIaTa().toString()) + " CCSAPIAdapter::getSid( " +
                        "handle_ = \"" + handle_ + "\", " +
                        "lniata_ = \"" + lniata_ + "\" )");
                    }
                    catch (Exception ex) {
                        // ignore
                    }
                }

                if (null != s) {
                    try {
                        // The buffer is cleared first, so the result replaces any caller text
                        // instead of being appended to it.
                        lniata_.setLength(0);
                        lniata_.append(s.getLineIaTa().toString());
                        retVal = NOERR;
                    }
                    catch (SABREException ex) {
                        String message = "000000 CCSAPIAdapter::getSid( handle_ = \"" +
                            handle_ + "\", " +
                            "lniata_ = \"" + lniata_ + "\" ) " +
                            "SABREException caught:\n" +
                            buildExceptionLogMessage(ex);
                        Log.error(message);
                        retVal = ERR;
                    }
                }
                else if ("CCSAPIADAPTERJCSAPITEST".equals(handle_)) {
                    lniata_.setLength(0);
                    lniata_.append("222222");
                    retVal = NOERR;
                }
                else {
                    Log.error("000000 CCSAPIAdapter::getSid( handle_ = \"" +
                        handle_ + "\", " +
                        "lniata_ = \"" + lniata_ + "\" ) Called with invalid handle_");
                    retVal = ERR;
                }
            }
            else {
                Log.error("000000 CCSAPIAdapter::getSid( handle_ = \"" +
                    handle_ + "\", " +
                    "lniata_ = \"" + lniata_ + "\" ) Called with incorrect parameters");
                retVal = ERR;
            }

            if (Log.isInfoEnabled()) {
                try {
                    Log.info((null == s ? "000000" : s.getLineIaTa().toString()) + " CCSAPIAdapter::getSid( " +
                        "handle_ = \"" + handle_ + "\", " +
                        "lniata_ = \"" + lniata_ + "\" ) " +
                        "returns: " + retVal);
                }
                catch (Exception ex) {
                    // ignore
                }
            }
        }
        catch (RuntimeException ex) {
            String message = "000000 CCSAPIAdapter::getSid( handle_ = " +
                "\"" + handle_ + "\", " +
                "lniata_ = \"" + lniata_ + "\" ) " +
                "RuntimeException caught:\n" +
                buildExceptionLogMessage(ex);
            Log.fatal(message);
        }
        catch (Error ex) {
            String message = "000000 CCSAPIAdapter::getSid( handle_ = " +
                "\"" + handle_ + "\", " +
                "lniata_ = \"" + lniata_ + "\" ) " +
                "Error exception caught:\n" +
                buildExceptionLogMessage(ex);
            Log.fatal(message);
        }
        return retVal;
    }

    /**
     * Writes the session's shared session URL into url_ and returns NOERR. The test handle gets a
     * fixed loopback URL. Null arguments, an unknown handle or a SABREException return ERR.
     */
    public static int getSessionData(String handle_, StringBuffer url_) {
        int retVal = ERR;
        Session s = null;

        try {
            if ((null != handle_) &&
                (null != url_)) {
                CCSAPIAdapterHandle handle =
                    (CCSAPIAdapterHandle) m_handles.get(handle_);
                if (null != handle) {
                    s = handle.getSession();
                }

                if (Log.isInfoEnabled()) {
                    try {
                        Log.info((null == s ? "000000" : s.getLineIaTa().toString()) + " CCSAPIAdapter::getSessionData( " +
                        "handle_ = \"" + handle_ + "\", " +
                        "url_ = \"" + url_ + "\" )");
                    }
                    catch (Exception ex) {
                        // ignore
                    }
                }

                if (null != s) {
                    try {
                        url_.setLength(0);
                        // StringBuffer.append writes the four characters "null" when given a null
                        // String. A session without a shared URL therefore still returns NOERR,
                        // with url_ set to "null".
                        url_.append(s.getSharedSessionURL());
                        retVal = NOERR;
                    }
                    catch (SABREException ex) {
                        String message = "000000 CCSAPIAdapter::getSessionData( handle_ = \"" +
                            handle_ + "\", " +
                            "url_ = \"" + url_ + "\" ) " +
                            "SABREException caught:\n" +
                            buildExceptionLogMessage(ex);
                        Log.error(message);
                        retVal = ERR;
                    }
                }
                else if ("CCSAPIADAPTERJCSAPITEST".equals(handle_)) {
                    url_.setLength(0);
                    url_.append("sabre:hssp:uii_client://127.0.0.1/lniata=222222;lockid=12345678");
                    retVal = NOERR;
                }
                else {
                    Log.error("000000 CCSAPIAdapter::getSessionData( handle_ = \"" +
                        handle_ + "\", " +
                        "url_ = \"" + url_ + "\" ) Called with invalid handle_");
                    retVal = ERR;
                }
            }
            else {
                Log.error("000000 CCSAPIAdapter::getSessionData( handle_ = \"" +
                    handle_ + "\", " +
                    "url_ = \"" + url_ + "\" ) Called with incorrect parameters");
                retVal = ERR;
            }

            if (Log.isInfoEnabled()) {
                try {
                    Log.info((null == s ? "000000" : s.getLineIaTa().toString()) + " CCSAPIAdapter::getSessionData( " +
                        "handle_ = \"" + handle_ + "\", " +
                        "url_ = \"" + url_ + "\" ) " +
                        "returns: " + retVal);
                }
                catch (Exception ex) {
                    // ignore
                }
            }
        }
        catch (RuntimeException ex) {
            String message = "000000 CCSAPIAdapter::getSessionData( handle_ = " +
                "\"" + handle_ + "\", " +
                "url_ = \"" + url_ + "\" ) " +
                "RuntimeException caught:\n" +
                buildExceptionLogMessage(ex);
            Log.fatal(message);
        }
        catch (Error ex) {
            String message = "000000 CCSAPIAdapter::getSessionData( handle_ = " +
                "\"" + handle_ + "\", " +
                "url_ = \"" + url_ + "\" ) " +
                "Error exception caught:\n" +
                buildExceptionLogMessage(ex);
            Log.fatal(message);
        }
        return retVal;
    }

    /**
     * The implementation of this method in the adapter simply returns NOERR.
     */
    public static int setSessionLogging(String handle_, String logSettings_) {
        // No argument is examined, so even a null or unknown handle gets NOERR.
        return NOERR;
    }

    /**
     * The implementation of this method in the adapter simply returns NOERR.
     */
    public static int getLogSettings(String handle_, StringBuffer logSettings_) {
        // logSettings_ is left exactly as the caller passed it.
        return NOERR;
    }

    /**
     * The implementation of this method in the adapter simply returns NOERR.
     */
    public static int setServiceProviderOption(
        String handle_, String spOptionType_, String spOptionValue_) {
        // Neither the option type nor its value is checked or stored.
        return NOERR;
    }

    /**
     * The implementation of this method in the adapter simply returns NOERR.
     */
    public static int getServiceProviderOption(
        String handle_, String spOptionType_, StringBuffer spOptionValue_) {
        // spOptionValue_ is not written, so the caller's buffer keeps its previous contents.
        return NOERR;
    }

    /**
     * Writes into nbrBytes_ a byte count recorded on the handle and returns NOERR. "BYTES_SENT"
     * gives the length stored by the most recent sendData. "BYTES_RECEIVED" gives the length
     * stored by the most recent receive, taken after translation and before the prefix or trim.
     * Each send or receive overwrites the earlier value, so nothing is summed. The test handle
     * gets 0.
     */
    public static int getTotalMessageLength(
        String handle_, String statisticType_, StringBuffer nbrBytes_) {
        int retVal = ERR;
        Session s = null;

        try {
            // The statistic type is checked here, before the handle lookup. Any type other than
            // the two exact, case-sensitive names returns ERR as incorrect parameters, even for a
            // valid handle.
            if ((null != handle_) &&
                (null != statisticType_) &&
                (null != nbrBytes_) &&
                (("BYTES_SENT".equals(statisticType_)) ||
                ("BYTES_RECEIVED".equals(statisticType_)))) {
                CCSAPIAdapterHandle handle =
                    (CCSAPIAdapterHandle) m_handles.get(handle_);
                if (null != handle) {
                    s = handle.getSession();
                }

                if (Log.isInfoEnabled()) {
                    try {
                        Log.info((null == s ? "000000" : s.getLineIaTa().toString()) + " CCSAPIAdapter::getTotalMessageLength( " +
                            "handle_ = \"" + handle_ + "\", " +
                            "statisticType_ = \"" + statisticType_ + "\", " +
                            "nbrBytes_ = \"" + nbrBytes_ + "\" )");
                    }
                    catch (Exception ex) {
                        // ignore
                    }
                }

                if (null != s) {
                    if ("BYTES_SENT".equals(statisticType_)) {
                        nbrBytes_.setLength(0);
                        // StringBuffer.append of a number writes its decimal form. For example, a
                        // 13-byte send becomes "13".
                        nbrBytes_.append(handle.getLastSentBytesCount());
                        retVal = NOERR;
                    }
                    else if ("BYTES_RECEIVED".equals(statisticType_)) {
                        nbrBytes_.setLength(0);
                        nbrBytes_.append(handle.getLastReceivedBytesCount());
                        retVal = NOERR;
                    }
                    else {
                        retVal = ERR;
                    }
                }
                else if ("CCSAPIADAPTERJCSAPITEST".equals(handle_)) {
                    nbrBytes_.setLength(0);
                    nbrBytes_.append(0);
                    retVal = NOERR;
                }
                else {
                    Log.error("000000 CCSAPIAdapter::getTotalMessageLength( handle_ = \"" +
                        handle_ + "\", " +
                        "statisticType_ = \"" + statisticType_ + "\", " +
                        "nbrBytes_ = \"" + nbrBytes_ + "\" ) Called with invalid handle_");
                    retVal = ERR;
                }
            }
            else {
                Log.error("000000 CCSAPIAdapter::getTotalMessageLength( handle_ = \"" +
                    handle_ + "\", " +
                    "statisticType_ = \"" + statisticType_ + "\", " +
                    "nbrBytes_ = \"" + nbrBytes_ + "\" ) Called with incorrect parameters");
                retVal = ERR;
            }

            if (Log.isInfoEnabled()) {
                try {
                    Log.info((null == s ? "000000" : s.getLineIaTa().toString()) + " CCSAPIAdapter::getTotalMessageLength( " +
                        "handle_ = \"" + handle_ + "\", " +
                        "statisticType_ = \"" + statisticType_ + "\", " +
                        "nbrBytes_ = \"" + nbrBytes_ + "\" ) " +
                        "returns: " +  retVal);
                }
                catch (Exception ex) {
                    // ignore
                }
            }
        }
        catch (RuntimeException ex) {
            String message = "000000 CCSAPIAdapter::getTotalMessageLength( handle_ = " +
                "\"" + handle_ + "\", " +
                "statisticType_ = \"" + statisticType_ + "\", " +
                "nbrBytes_ = \"" + nbrBytes_ + "\" ) " +
                "RuntimeException caught:\n" +
                buildExceptionLogMessage(ex);
            Log.fatal(message);
        }
        catch (Error ex) {
            String message = "000000 CCSAPIAdapter::getTotalMessageLength( handle_ = " +
                "\"" + handle_ + "\", " +
                "statisticType_ = \"" + statisticType_ + "\", " +
                "nbrBytes_ = \"" + nbrBytes_ + "\" ) " +
                "Error exception caught:\n" +
                buildExceptionLogMessage(ex);
            Log.fatal(message);
        }
        return retVal;
    }

    /**
     * Writes the number of entries in m_handles, as decimal text, into nbrActiveConnections_ and
     * returns NOERR; a null buffer returns ERR. Only sessions registered by a connect call and not
     * yet removed by a successful disconnect are counted. The test route is never counted.
     */
    public static int activeConnections(StringBuffer nbrActiveConnections_) {
        int retVal = ERR;

        try {
            if (null != nbrActiveConnections_) {
                if (Log.isInfoEnabled()) {
                    Log.info("000000 CCSAPIAdapter::activeConnections( " +
                        "nbrActiveConnections_ = \"" + nbrActiveConnections_ + "\" )");
                }

                nbrActiveConnections_.setLength(0);
                nbrActiveConnections_.append(String.valueOf(m_handles.size()));
                retVal = NOERR;
            }
            else {
                Log.error("000000 CCSAPIAdapter::activeConnections( " +
                    "nbrActiveConnections_ = \"" + nbrActiveConnections_ + "\" ) " +
                    "Called with incorrect parameters");
                retVal = ERR;
            }

            if (Log.isInfoEnabled()) {
                Log.info("000000 CCSAPIAdapter::activeConnections( " +
                    "nbrActiveConnections_ = \"" + nbrActiveConnections_ + "\" ) " +
                    "returns: " + retVal);
            }
        }
        catch (RuntimeException ex) {
            String message = "000000 CCSAPIAdapter::activeConnections( " +
                "nbrActiveConnections_ = \"" + nbrActiveConnections_ + "\" ) " +
                "RuntimeException caught:\n" +
                buildExceptionLogMessage(ex);
            Log.fatal(message);
        }
        catch (Error ex) {
            String message = "000000 CCSAPIAdapter::activeConnections( " +
                "nbrActiveConnections_ = \"" + nbrActiveConnections_ + "\" ) " +
                "Error exception caught:\n" +
                buildExceptionLogMessage(ex);
            Log.fatal(message);
        }
        return retVal;
    }

    /**
     * Builds the registry key from the handle's hashCode using
     * JCSAPIUtilities.convertIntToHexString with a width of 8. connectToHost and
     * connectToSpecifiedHost call this twice, once for the put and once for the caller's buffer,
     * and the two calls must produce the same string.
     */
    private static String createHandleKey(CCSAPIAdapterHandle handle_) {
        return JCSAPIUtilities.convertIntToHexString(handle_.hashCode(), 8, false);
    }
}
