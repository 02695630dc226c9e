package com.zendanix.jsapi.sabserv;

import com.zendanix.jsapi.Log;
import com.zendanix.jsapi.SABREManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * <p>Settings of JSabServ. They are read like the SABSERV driver's: from sabserv.properties next
 * to this class, then sabserv.properties at the classpath root; a jsapi property
 * jsapi.sabserv.&lt;name&gt; (JVM system property or jsapi.properties) overrides both, and the
 * properties given to refreshConfig(Properties) override everything.</p>
 *
 * <p>Names: port, workers, maxpriority, uselegacysabserv, key, autolock (comma separated
 * application names), version.&lt;application&gt;, and the session URLs
 * url.&lt;application&gt;.&lt;session&gt;, url.&lt;application&gt; and url.</p>
 */
public class JSabServUtil {

	private static final String PROPS_FILE_NAME = "sabserv.properties";

	private static Properties fileSettings = loadFileSettings();
	private static Properties givenSettings = new Properties();

	private JSabServUtil() {
	}

	/**
	 * Reloads sabserv.properties and keeps props as overriding settings.
	 * 
	 * @param props Settings that override all others (may be null)
	 */
	public static synchronized void refreshConfig(Properties props) {
		if (Log.isInfoEnabled()) Log.info("JSabServUtil.refreshConfig( Properties props = \"" + (props == null ? null : props.keySet()) + "\")");
		fileSettings = loadFileSettings();
		givenSettings = new Properties();
		if (props != null) givenSettings.putAll(props);
	}

	private static Properties loadFileSettings() {
		Properties props = new Properties();
		load(props, JSabServUtil.class.getResourceAsStream(PROPS_FILE_NAME));
		load(props, JSabServUtil.class.getResourceAsStream("/" + PROPS_FILE_NAME));
		return props;
	}

	private static void load(Properties props, InputStream is) {
		if (is == null) return;
		try {
			props.load(is);
			is.close();
		} catch (IOException ioe) {
			Log.warn("JSabServUtil: cannot load " + PROPS_FILE_NAME, ioe);
		}
	}

	/**
	 * @param name The setting's name, without the jsapi.sabserv. prefix
	 * @param defaultValue Returned when no source defines the setting
	 * @return The setting's value
	 */
	public static synchronized String getProperty(String name, String defaultValue) {
		Object given = givenSettings.get(name);
		if (given != null) return given.toString().trim();
		String value = SABREManager.getProperty("jsapi.sabserv." + name, fileSettings.getProperty(name, defaultValue));
		return value == null ? null : value.trim();
	}

	private static int getIntProperty(String name, int defaultValue) {
		try {
			return Integer.parseInt(getProperty(name, String.valueOf(defaultValue)));
		} catch (NumberFormatException nfe) {
			Log.warn("JSabServUtil: invalid value for " + name + ", using " + defaultValue);
			return defaultValue;
		}
	}

	public static int getJSabServPort() {
		return getIntProperty("port", SABSERVDriver.SABSERV_LISTEN_PORT);
	}

	public static int getJSabServNumberOfWorkers() {
		return getIntProperty("workers", 10);
	}

	public static int getJSabServMaxPriority() {
		return getIntProperty("maxpriority", Thread.NORM_PRIORITY + 1);
	}

	public static boolean isUseLegacySabServ() {
		return Boolean.valueOf(getProperty("uselegacysabserv", "false")).booleanValue();
	}

	/**
	 * @return true if the application (name or "name:key") is listed in autolock
	 */
	public static boolean isAutoLockingApplication(String application) {
		String name = getApplicationName(application);
		StringTokenizer st = new StringTokenizer(getProperty("autolock", ""), ",");
		while (st.hasMoreTokens()) {
			if (st.nextToken().trim().equalsIgnoreCase(name)) return true;
		}
		return false;
	}

	/**
	 * @param application The name as a client sends it, "name" or "name:key"
	 * @return The name without the key
	 */
	public static String getApplicationName(String application) {
		if (application == null) return null;
		int colon = application.indexOf(':');
		return colon < 0 ? application : application.substring(0, colon);
	}

	/**
	 * @param application The name as a client sends it, "name" or "name:key"
	 * @return The key after the colon, else the configured key (null if none)
	 */
	public static String getApplicationKey(String application) {
		int colon = application == null ? -1 : application.indexOf(':');
		return colon < 0 ? getProperty("key", null) : application.substring(colon + 1);
	}

	/**
	 * @param applicationName The application's name (without key)
	 * @return The configured version.&lt;applicationName&gt;, else 1.0
	 */
	public static String getApplicationVersion(String applicationName) {
		return getProperty("version." + applicationName, "1.0");
	}

	/**
	 * Returns the jsapi session URL configured for an application and session:
	 * url.&lt;application&gt;.&lt;session&gt;, else url.&lt;application&gt;, else url.
	 * A calling application and version are added as the URL's application and
	 * applicationversion.
	 * 
	 * @return The URL, or null if none is configured
	 */
	public static String getUrl(String application, String session, String callingApplication, String callingApplicationVersion) {
		String name = getApplicationName(application);
		String url = getProperty("url." + name + "." + session, getProperty("url." + name, getProperty("url", null)));
		if (url != null && callingApplication != null) url += ";application=" + callingApplication;
		if (url != null && callingApplicationVersion != null) url += ";applicationversion=" + callingApplicationVersion;
		return url;
	}

	/**
	 * Converts a character from a client into the jsapi Message character set.
	 * The two sets agree; NUL is dropped ('\0').
	 */
	public static char convertAsciiClientToJSabserv(int c) {
		return (char) (c & 0xFF);
	}

	/**
	 * Converts a jsapi Message character into the client's character set.
	 * The two sets agree; NUL is dropped ('\0').
	 */
	public static char convertAsciiJSabservToClient(int c) {
		return (char) (c & 0xFF);
	}
}
