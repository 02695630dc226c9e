/*
 * Mock driver for the SABRE session API: loading the class runs a one-time setup that reads
 * optional defaults from mock.properties next to the class and registers one instance with
 * SABREManager. acceptsURL and connect both go through parseURL, which turns the URL into
 * Properties, lets caller properties override entries, and requires the sabre protocol, the mock
 * subprotocol and a hostname. connect hands those properties to a new MOCKSession and calls its
 * connect, so a failonconnect entry decides whether connecting throws.
 */
package com.zendanix.jsapi.mock;

import com.zendanix.jsapi.Driver;
import com.zendanix.jsapi.Log;
import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.SABREManager;
import com.zendanix.jsapi.SABREPropertyInfo;
import com.zendanix.jsapi.Session;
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

public class MOCKDriver implements Driver, Serializable {

	private static final long serialVersionUID = 2727106039132065410L;
	/**
	 * Declared before the static block so that the bundle is loaded before initializeDriver logs
	 * with it; the empty locale selects the base TextResource class.
	 */
	public static ResourceBundle resource = ResourceBundle.getBundle("com.zendanix.jsapi.mock.TextResource",new Locale("",""));
	private static boolean isInitialized = false;
	static {
		initializeDriver();
	}
	public static void initializeDriver() {
		// The flag is set before any work, so a repeat call returns at once, even if the earlier
		// load failed.
		if (isInitialized) return;
		isInitialized = true;
		if (Log.isInfoEnabled()) Log.info(resource.getString("EXECUTING_STATIC_INIT"));
		InputStream is;
		String propsFileName = "mock.properties";
		is = (mockDriverClass == null
			? mockDriverClass = loadClass("com.zendanix.jsapi.mock.MOCKDriver")
			: mockDriverClass
		).getResourceAsStream(propsFileName);
		// Without the file, settings stays null and getDriverProperties returns null.
		if (is != null) {	// default file loaded from the class path
			try {
				is = new BufferedInputStream(is);
				// Assigned before load, so an IOException leaves settings holding whatever pairs
				// were read up to that point.
				settings = new Properties();
				settings.load(is);
				is.close();
			} catch (IOException ioe) {
				try { is.close(); } catch (IOException ce) {}
				Log.warn(MessageFormat.format(
					resource.getString("CANT_LOAD_PROPS_FILE"),
					new Object[] {propsFileName}
				),ioe);
			}
		}
		Driver mockDriver = new MOCKDriver();
		// A registration failure is ignored, and the initialized message is still logged.
		try {
			SABREManager.registerDriver(mockDriver);
		} catch (SABREException se) {}
		Log.info(resource.getString("DRIVER_INITIALIZED"));
	}
	private static Properties settings;

	public MOCKDriver() {
		super();
	}
	
	/**
	 * Returns false only when the URL parses to null; a parsed URL that is not sabre/mock with a
	 * hostname throws instead of returning false.
	 */
	public boolean acceptsURL(String url, Properties info) throws SABREException {
		return (null != parseURL(url,info));
	}

	public boolean acceptsURL(String url) throws SABREException {
		return this.acceptsURL(url,null);
	}

	public Session connect(String url, Properties info) throws SABREException {
		java.util.Properties props = parseURL(url,info);
		if (props == null) return null;
		MOCKSession session = new MOCKSession(props);
		session.connect();
		return session;
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public String getName() {
		return resource.getString("DRIVER_NAME");
	}

	public com.zendanix.jsapi.SABREPropertyInfo[] getPropertyInfo(String url, java.util.Properties info) throws SABREException {
		return null;
	}

	public String generateURL(SABREPropertyInfo[] propInfo) throws SABREException {
		return null;
	}

	public Properties getDriverProperties() throws SABREException {
		return settings;
	}

	/**
	 * Override keys are lowercased before they are put, so "failOnConnect" lands on the
	 * "failonconnect" key that MOCKSession reads, and an override can replace any parsed entry,
	 * including protocol.
	 */
	private java.util.Properties parseURL(String url, java.util.Properties overrideProps) throws SABREException {
		URLFormat urlf = new URLFormat();
		Properties rval = null;
		try {
			rval = (Properties)urlf.parseObject(url);
		} catch (ParseException e) {
			throw new SABREException(resource.getString("SYNTAX_ERROR_URL"), e);
		}
		if (null != rval) {
			if (overrideProps != null) {
			 	Enumeration keys = overrideProps.keys();
			 	while (keys.hasMoreElements()) {
			 		String key = (String)keys.nextElement();
			 		Object value = overrideProps.get(key);
			 		rval.put(key.toLowerCase(),value);
			 	}
			}
			String protocol = rval.getProperty("protocol");
			String subProtocol = rval.getProperty("subprotocol");
			String hostname = rval.getProperty("hostname");
			if (!("sabre".equals(protocol) && "mock".equals(subProtocol) && (null != hostname)) )
				throw new SABREException(MessageFormat.format(resource.getString("SESS_CREATE_ERR"),new Object[] {
				"protocol",protocol,"subprotocol",subProtocol,"hostname",hostname
			}));
		}
		return rval;
	}


	/**
	 * Has no initializer, so the class cached here during the static block keeps its value.
	 */
	static Class mockDriverClass;

	static Class loadClass(String className) {
		try {
			try {
				return Class.forName(className);
			} catch (ClassNotFoundException e) {
				throw (new NoClassDefFoundError()).initCause(e);
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * The cast to T is erased, so any Throwable, checked or not, is rethrown without being
	 * declared.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
