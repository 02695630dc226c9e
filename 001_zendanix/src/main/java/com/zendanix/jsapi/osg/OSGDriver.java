package com.zendanix.jsapi.osg;

import com.zendanix.jsapi.CommonTranslationTables;
import com.zendanix.jsapi.Driver;
import com.zendanix.jsapi.LineIaTa;
import com.zendanix.jsapi.Log;
import com.zendanix.jsapi.Message;
import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.SABREManager;
import com.zendanix.jsapi.SABREPropertyInfo;
import com.zendanix.jsapi.Session;
import com.zendanix.jsapi.util.URLFormat;

import java.io.Serializable;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * This class is the OSG implementation of the <CODE>Driver</CODE>
 * interface.  The fully qualified name of this class is
 * com.zendanix.jsapi.osg.OSGDriver.
 * <p>
 * URL: <code>sabre:osg://&lt;gateway host&gt;/lniata=&lt;6 hex digits&gt;[;usepars=true|false]
 * [;msgaccum=true|false][;autoreconnect=true|false][;deferconnect=true|false]</code>.
 * The gateway port is fixed at 1413 in OSGSession.
 */
public class OSGDriver implements Driver, Serializable {

	static ResourceBundle resource = ResourceBundle.getBundle("com.zendanix.jsapi.osg.TextResource", new Locale("", ""));

	private static boolean isInitialized = false;
	static final long serialVersionUID = -2231887215473560713L;

	//	Sabre/ASCII translation tables.
	final static char[] sabre2ascii = CommonTranslationTables.sabre2ascii;
	final static char[] ascii2sabre = CommonTranslationTables.ascii2sabre;

	/**
	 * PARS code to character, indexed by the unsigned byte (usepars=true). PARS carries one
	 * character per byte with no DLE escapes: letters 0x01-0x1A, digits 0x1B-0x24, the
	 * punctuation of {@link #PARS_PUNCTUATION} from 0x25, then END_ITEM, CHANGE, CROSS_LORRAINE
	 * and NOP at 0x3C-0x3F. The end-of-message codes are the host's (0x4E, 0x6D, 0x5F, 0x7E), as
	 * OSGPacket.getType reads them untranslated. 0xCA-0xCE are the PARS library error codes, read
	 * as '1'-'5' (OSGSession turns them into C2 'J'-'N'). Any other code reads as NOP (0x85),
	 * the "unknown" character of OSGSession.
	 */
	final static char[] pars2ascii = new char[256];

	/**
	 * Character to PARS code, indexed by the character (masked to 8 bits). Lower case letters
	 * are sent as upper case. 0 means the character is not sent.
	 */
	final static char[] ascii2pars = new char[256];

	/** Punctuation of the PARS code, from code 0x25 on. */
	private final static String PARS_PUNCTUATION = " ./-,:;'$*()+=?@#%&<>\"!";

	static {
		for (int i = 0; i < pars2ascii.length; i++)
			pars2ascii[i] = Message.NOP_CHAR;
		pars2ascii[0] = 0;
		for (int i = 0; i < 26; i++) {
			pars(0x01 + i, (char) ('A' + i));
			ascii2pars['a' + i] = (char) (0x01 + i);
		}
		for (int i = 0; i < 10; i++)
			pars(0x1B + i, (char) ('0' + i));
		for (int i = 0; i < PARS_PUNCTUATION.length(); i++)
			pars(0x25 + i, PARS_PUNCTUATION.charAt(i));
		pars(0x3C, Message.END_ITEM_CHAR);
		pars(0x3D, Message.CHANGE_CHAR);
		pars(0x3E, Message.CROSS_LORRAINE_CHAR);
		pars(0x3F, Message.NOP_CHAR);
		pars(Message.EBCDIC_EOMC, Message.EOMC_CHAR);
		pars(Message.EBCDIC_EOMI, Message.EOMI_CHAR);
		pars(Message.EBCDIC_EOMU, Message.EOMU_CHAR);
		pars(Message.EBCDIC_EOMPB, Message.EOMPB_CHAR);
		for (int i = 0; i < 5; i++)
			pars2ascii[0xCA + i] = (char) ('1' + i);

		initializeDriver();
	}

	/**
	 * Sets a PARS code and its inverse.
	 */
	private static void pars(int code, char c) {
		pars2ascii[code & 0xff] = c;
		ascii2pars[c & 0xff] = (char) (code & 0xff);
	}

	/**
	 * This method registers the OSG driver with the SABREManager.
	 */
	public static void initializeDriver() {
		if (isInitialized == false) {
			isInitialized = true;
			if (Log.isDebugEnabled())
				Log.debug("Executing static initializer of OSGDriver.");
			try {
				SABREManager.registerDriver(new OSGDriver());
			}
			catch (SABREException sabreException) { }
		}
	}

	/**
	 * Creates the driver; it is registered by initializeDriver.
	 */
	OSGDriver() {
		super();
	}

	/**
	 * This call is used to determine if the driver can be used to connect
	 * with the desired URL.
	 *
	 * @return                   True for a <code>sabre:osg</code> URL.
	 * @param url                The URL for the session.
	 * @param info               Parameters for the URL.
	 * @exception SABREException Thrown if the URL is an OSG URL with an invalid value.
	 */
	public boolean acceptsURL(String url, Properties info)
	throws SABREException {
		return parseURL(url, info) != null;
	}

	/**
	 * This call is used to determine if the driver can be used to connect
	 * with the desired URL.
	 *
	 * @return                   True for a <code>sabre:osg</code> URL.
	 * @param url                The URL for the session.
	 * @exception SABREException Thrown if the URL is an OSG URL with an invalid value.
	 */
	public boolean acceptsURL(String url)
	throws SABREException {
		return acceptsURL(url, null);
	}

	/**
	 * Establishes a connection to the OSG gateway named by the URL.
	 *
	 * @return                   The Session object, or null if the URL is
	 *                           not an OSG URL.
	 * @param url                The URL string.
	 * @param info               Settings that override those of the URL.
	 * @exception SABREException Thrown if the host name or the lniata is missing or the
	 *                           session cannot be established.
	 */
	public Session connect(String url, Properties info)
	throws SABREException {
		if (Log.isDebugEnabled())
			Log.debug("OSGDriver.connect(url=" + url + ", info=" + info + ")");

		Properties settings = parseURL(url, info);
		if (settings == null)
			return null;
		if (settings.getProperty("hostname") == null || settings.getProperty("hostname").length() == 0)
			throw new SABREException(resource.getString("HOSTNAME_MUST_BE_SUPPLIED"));
		if (settings.get("lniata") == null)
			throw new SABREException(resource.getString("USE_LNIATA"));
		if (Log.isDebugEnabled())
			Log.debug("OSGSession settings: " + settings);
		return new OSGSession(settings);
	}

	/**
	 * Retrieves the driver's major version.
	 *
	 * @return int The major version.
	 */
	public int getMajorVersion() {
		return 1;
	}

	/**
	 * Gets the driver's minor version.
	 *
	 * @return int The minor version.
	 */
	public int getMinorVersion() {
		return 0;
	}

	/**
	 * The identity of the driver.
	 *
	 * @return String The name of the driver.
	 */
	public String getName() {
		return "OSG Driver";
	}

	/**
	 * Retrieves the settings of an OSG session: host name, line address and the flags.
	 *
	 * @return                   An array consisting of a SABREPropertyInfo
	 *                           object for each property.
	 * @param url                A URL of the session, or null.
	 * @param info               Settings that override those of the URL.
	 * @exception SABREException Thrown if the URL holds an invalid value.
	 */
	public SABREPropertyInfo[] getPropertyInfo(String url, Properties info)
	throws SABREException {
		Properties settings = (url != null) ? parseURL(url, info) : null;
		if (settings == null)
			settings = new Properties();
		Object lniata = settings.get("lniata");
		String[] flags = {"true", "false"};
		return new SABREPropertyInfo[] {
			new SABREPropertyInfo("hostname", settings.getProperty("hostname"), "Host Name", "The host name of the OSG gateway.", true, null, 30),
			new SABREPropertyInfo("lniata", lniata != null ? lniata.toString() : null, resource.getString("LNIATA"), "The Sabre line address.", true, null, 6),
			new SABREPropertyInfo("usepars", flagText(settings, "usepars", false), "Use PARS", "Translate with the PARS code instead of EBCDIC.", false, flags, 5),
			new SABREPropertyInfo("msgaccum", flagText(settings, "msgaccum", true), "Message Accumulation", "Join the blocks of a message into one message.", false, flags, 5),
			new SABREPropertyInfo("autoreconnect", flagText(settings, "autoreconnect", false), "Auto Reconnect", "Reconnect when the gateway connection is lost.", false, flags, 5),
		};
	}

	/**
	 * Returns the text of a Boolean setting, or of its default.
	 */
	private static String flagText(Properties settings, String name, boolean dflt) {
		Object value = settings.get(name);
		return (value != null) ? value.toString() : String.valueOf(dflt);
	}

	/**
	 * This method takes an array of SABREPropertyInfos and generates the
	 * URL String from the properties included in the array.
	 *
	 * @return                   The URL String for use by a connection.
	 * @param propInfo           The array of SABREPropertyInfo objects
	 *                           to add to the URL String.
	 * @exception SABREException Thrown if the host name or lniata is missing or a value is invalid.
	 */
	public String generateURL(SABREPropertyInfo[] propInfo)
	throws SABREException {
		Properties props = new Properties();
		props.put("protocol", "sabre");
		props.put("subprotocol", "osg");

		for (int i = 0; i < propInfo.length; ++i) {
			String name = propInfo[i].getName();
			String value = propInfo[i].getValue();
			if (value != null)
				value = value.trim();
			if (value == null || value.length() == 0)
				continue;
			if ("lniata".equals(name)) {
				try {
					props.put(name, new LineIaTa(value).toString());
				}
				catch (SABREException se) {
					throw new SABREException(MessageFormat.format(resource.getString("INVALID_VALUE_LNIATA"), new Object[] {value}), se);
				}
			}
			else if ("usepars".equals(name) || "msgaccum".equals(name) || "autoreconnect".equals(name)) {
				props.put(name, toBoolean(name, value).toString());
			}
			else {
				props.put(name, value);
			}
		}
		if (props.get("hostname") == null)
			throw new SABREException(resource.getString("HOSTNAME_MUST_BE_SUPPLIED"));
		if (props.get("lniata") == null)
			throw new SABREException(resource.getString("USE_LNIATA"));
		return new URLFormat().format(props);
	}

	/**
	 * This returns the default properties of this driver: none.
	 *
	 * @return                   An empty Properties object.
	 */
	public Properties getDriverProperties() {
		return new Properties();
	}

	/**
	 * Parses the specified URL.
	 *
	 * @param url                The URL String to parse.
	 * @param overrideProps      Settings that replace those of the URL, or null.
	 * @return                   The settings, with lniata as a LineIaTa and the flags as
	 *                           Booleans, or null if the URL is not an OSG URL.
	 * @exception SABREException Thrown if the syntax of the URL or a value is bad.
	 */
	private Properties parseURL(String url, Properties overrideProps)
	throws SABREException {
		if (url == null)
			return null;
		Properties rval;
		try {
			rval = (Properties)new URLFormat().parseObject(url);
		}
		catch (ParseException pe) {
			throw new SABREException("Syntax error in URL.", pe);
		}
		if (rval == null || !"sabre".equalsIgnoreCase(rval.getProperty("protocol"))
				|| !"osg".equalsIgnoreCase(rval.getProperty("subprotocol")))
			return null;

		if (overrideProps != null) {
			for (Enumeration keys = overrideProps.keys(); keys.hasMoreElements();) {
				String key = (String)keys.nextElement();
				rval.put(key.toLowerCase(), overrideProps.get(key));
			}
		}

		Object lineIaTa = rval.get("lniata");
		if (lineIaTa instanceof String) {
			try {
				rval.put("lniata", new LineIaTa((String)lineIaTa));
			}
			catch (SABREException se) {
				throw new SABREException(MessageFormat.format(resource.getString("INVALID_VALUE_LNIATA"), new Object[] {lineIaTa}), se);
			}
		}
		else if (lineIaTa != null && !(lineIaTa instanceof LineIaTa)) {
			throw new SABREException(MessageFormat.format(resource.getString("INVALID_VALUE_LNIATA"), new Object[] {lineIaTa}));
		}

		String[] flags = {"usepars", "msgaccum", "autoreconnect", "deferconnect"};
		for (int i = 0; i < flags.length; i++) {
			Object value = rval.get(flags[i]);
			if (value instanceof String)
				rval.put(flags[i], toBoolean(flags[i], (String)value));
			else if (value != null && !(value instanceof Boolean))
				throw invalid(flags[i], value);
		}

		if (Log.isDebugEnabled())
			Log.debug("OSG URL Properties: " + rval);
		return rval;
	}

	/**
	 * Reads "true", "false", "Y" or "N" in any case.
	 */
	private static Boolean toBoolean(String name, String value)
	throws SABREException {
		if ("true".equalsIgnoreCase(value) || "Y".equalsIgnoreCase(value))
			return Boolean.TRUE;
		if ("false".equalsIgnoreCase(value) || "N".equalsIgnoreCase(value))
			return Boolean.FALSE;
		throw invalid(name, value);
	}

	/**
	 * The exception for an invalid flag value; deferconnect has no text of its own.
	 */
	private static SABREException invalid(String name, Object value) {
		if ("deferconnect".equals(name))
			return new SABREException("Invalid value for deferconnect: " + value);
		return new SABREException(MessageFormat.format(resource.getString("INVALID_VALUE_" + name.toUpperCase()), new Object[] {value}));
	}
}
