package com.zendanix.jsapi.ofep;

import com.zendanix.jsapi.CommonTranslationTables;
import com.zendanix.jsapi.Driver;
import com.zendanix.jsapi.LineIaTa;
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
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * This class is the OFEP implementation of the <CODE>Driver</CODE>
 * interface.  The fully qualified name of this class is
 * com.zendanix.jsapi.ofep.OFEPDriver.
 */

public class OFEPDriver implements Driver, Serializable {

	static ResourceBundle resource = ResourceBundle.getBundle("com.zendanix.jsapi.ofep.TextResource", new Locale("", ""));
	//	The default load balancer port.
	final static int LB_PORT = 12001;

	//	The vector of OFEPListeners.
	final static Vector listeners = new Vector();

	private static String defaultURL;
	private static boolean isInitialized = false;
	static final long serialVersionUID = 4876220108550586155L;

	//	Sabre/ASCII translation tables.
	final static char[] sabre2ascii = CommonTranslationTables.sabre2ascii;
	final static char[] ascii2sabre = CommonTranslationTables.ascii2sabre;
	
	//	Sabre special coding.
	final static char SABRE_DLE_CHAR = ']';
	final static char SABRE_EOMC_CHAR = 'N';
	final static char SABRE_EOMI_CHAR = 'm';
	final static char SABRE_EOMU_CHAR = '_';
	final static char SABRE_EOMPB_CHAR = '~';
	final static char SABRE_NOP_CHAR = 'l';

	// Cached class reference used to locate the OFEP properties resource.
    static Class ofepDriverClass;

	static {
		initializeDriver();
	}

	/**
	 * This method registers the OFEP driver with the SABREManager.
	 */
	public static void initializeDriver() {
		if (isInitialized == false) {
			// The flag is set before any work is done, so later calls, including the one from the
			// static block, register no second instance.
			isInitialized = true;
			if (Log.isDebugEnabled())
				Log.debug("Executing static initializer of OFEPDriver.");

			String ofepPropsFileName = "ofep.properties";
            // The Class is cached on first use. The relative resource name resolves inside the
            // com/zendanix/jsapi/ofep package.
            InputStream is = (ofepDriverClass == null ? (ofepDriverClass = classForName("com.zendanix.jsapi.ofep.OFEPDriver")) : ofepDriverClass).getResourceAsStream(ofepPropsFileName);
			if (is != null) {
				Properties ofepProps = new Properties();
				try {
					ofepProps.load(is);
					is.close();
					// If the file is missing or unreadable, defaultURL stays null.
					defaultURL = ofepProps.getProperty("default.url");
				}
				catch (IOException ioe) {
					Log.error("Cannot load OFEP properties file: " + ofepPropsFileName, ioe);
				}
			}
			else {
				Log.warn("Cannot find OFEP properties file: " + ofepPropsFileName);
			}

			OFEPDriver ofepDriver = new OFEPDriver();
			
			try {
				SABREManager.registerDriver(ofepDriver);
			}
			catch (SABREException sabreException) { }

		}
	}

	/** 
	 * Package-private; the driver instance is created by initializeDriver.
	 */
	OFEPDriver() {
		super();
	}

	/**
	 * This call is used to determine if the driver can be used to connect
	 * with the desired URL.
	 *
	 * @return                   True, if the driver assumes the desired
	 *                           session.
	 * @param url                The URL for the session.
	 * @param info               Parameters for the URL.
	 * @exception SABREException Thrown if an error occurs.
	 */
	public boolean acceptsURL(
		String url,
		Properties info)
	throws SABREException {
		Properties urlProps = parseURL(url, info);
		return (urlProps != null);
	}

	/**
	 * This call is used to determine if the driver can be used to connect
	 * with the desired URL.
	 *
	 * @return                   True, if the driver assumes the desired
	 *                           session.
	 * @param url                The URL for the session. The properties
	 *                           are parsed out of the URL.
	 * @exception SABREException Thrown if an error occurs.
	 */
	public boolean acceptsURL(String url)
	throws SABREException {
		return acceptsURL(url, null);
	}

	/**
	 * This adds an instance which implements the <CODE>OFEPListener</CODE>
	 * interface to a collection of listeners.  This collection is then
	 * used by instances of this class to fire OFEP events.
	 *
	 * @param l The <CODE>OFEPListener</CODE> to be added.
	 */
	public static void addOFEPListener(OFEPListener l) {
		listeners.addElement(l);
	}

	/**
	 * Establishes a connection to the URL and returns a new OFEP session.
	 *
	 * @return                   The Session object, or null if the URL is
	 *                           not accepted by this driver.
	 * @param url                The URL string.
	 *                           If the port is not specified, then 12001 is used.
	 * @param info               A set of Property key-value pairs related to
	 *                           the URL.
	 * @exception SABREException Thrown if there is a SABRE sessions-specific failure.
	 */
	public Session connect(String url, Properties info)
	throws SABREException {
		OFEPSession session = null;
		if (Log.isDebugEnabled()) {
			Log.debug("OFEPDriver.connect(url=" + url + ", info=" + info + ")");
		}
		// The fallback URL is removed from the caller's info before parseURL merges info into the
		// primary settings. Only its host name is passed on, as "fallbacklb". A malformed fallback
		// URL throws here, before the primary URL is parsed.
		String fallbackURL = (String)info.remove("fallbackurl");

		if (fallbackURL != null && fallbackURL.length() > 0) {
			Properties fbURLProps = parseURL(fallbackURL, info);
			if (fbURLProps != null) {
				String fbHostName = fbURLProps.getProperty("hostname");
				info.put("fallbacklb", fbHostName);
			}			
		}
		
		Properties urlProps = parseURL(url, info);
		// A URL that is not an OFEP URL returns null instead of throwing.
		if (urlProps != null) {
			if (Log.isDebugEnabled()) {
				Log.debug("OFEPSession settings: " + urlProps);
			}
			try {
				session = new OFEPSession(urlProps);
			}
			catch (SABREException sabreException) {
				String errorMessage = sabreException.getMessage();
			    // Detailed text is added only when the manager enables it and the message is long
			    // enough to contain a key.
			    if (SABREManager.isDetailedErrorOccurredTextEnabled() && errorMessage != null && errorMessage.length() > 5) {
			    	int dashIndex = errorMessage.indexOf("-");
			    	if (dashIndex >= 1 && dashIndex + 4 <= errorMessage.length()) {
			    		try {
			    			// The lookup key is the character before the first dash plus the dash
			    			// and the three characters after it, so a message containing "E-123"
			    			// looks up "E-123_DETAILED_ERROR_MESSAGE". A missing key leaves the
			    			// original exception unchanged.
			    			errorMessage = errorMessage + System.getProperty("line.separator") + resource.getString(errorMessage.substring(dashIndex - 1, dashIndex + 4) + "_DETAILED_ERROR_MESSAGE");
			        		sabreException = new SABREException(errorMessage);
			    		} catch (MissingResourceException m) {}
			    	}
			    }
			    throw sabreException;
			}
		}

		return session;
	}

	/**
	 * This method is used by sessions and connections to tell all of the
	 * listeners that SABRE events have occurred.
	 *
	 * @param src    The Object emitting the event.
	 * @param id     Indicates the type of event.
	 * @param errMsg A message that is included in the OFEPEvent.
	 *
	 * @see OFEPListener
	 */
	static void fireOFEPEvent(Object src, int id, String errMsg) {
		// Listeners are dispatched from a copy, so one that adds or removes listeners during an
		// event does not disturb this loop. Ids with no case below are ignored.
		Vector listenersCopy = (Vector)listeners.clone();
		if (listenersCopy.size() > 0) {
			OFEPEvent evt = new OFEPEvent(src, id, errMsg);
			for (int i = 0; i < listenersCopy.size(); ++i) {
				OFEPListener l = (OFEPListener)listenersCopy.elementAt(i);
				switch (id) {
					case OFEPEvent.LOAD_BALANCER_CONTACTED: {
						l.loadBalancerContacted(evt);
						break;
					}
					case OFEPEvent.OFEP_CONTACTED : {
						l.ofepContacted(evt);
						break;
					}
					case OFEPEvent.SESSION_ESTABLISHED : {
						l.sessionEstablished(evt);
						break;
					}
					case OFEPEvent.SESSION_DISCONNECTED : {
						l.sessionDisconnected(evt);
						break;
					}
					// There is no separate callback for this id, so listeners receive it through
					// sessionDisconnected.
					case OFEPEvent.SESSION_NOT_KEPT_ALIVE : {
						l.sessionDisconnected(evt);
						break;
					}
					case OFEPEvent.SENT_DATA_TO_OFEP : {
						l.sentDataToOFEP(evt);
						break;
					}
					case OFEPEvent.RECVD_DATA_FROM_OFEP : {
						l.recvdDataFromOFEP(evt);
						break;
					}
				}
			}
		}
	}

	/**
	 * Returns the host name for the URL.
	 * 
	 * @return String                     The host name.
	 * @param url                         The URL to parse.
	 */
	protected static String getHostName(String url){
		String hostName = "";
		int i = url.indexOf(':');
		if (i >= 0) {
			int j = url.indexOf(':', i + 1);
			if (j >= 0) {
				if ((url.charAt(j + 1) == '/') && (url.charAt(j + 2) == '/')) {
					hostName = url.substring(j + 3);
				}
			}
		}
		return hostName;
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
		return "OFEP Driver";
	}

	/**
	 * Retrieves information about the property options when creating
	 * a connection.  This reflects the possible properties for the underlying
	 * Session object.
	 *
	 * @return                   An array consisting of a SABREPropertyInfo
	 *                           object for each property.
	 * @param url                A URL of the SABRE Session.
	 * @param info               Property parameters that may be used when creating
	 *                           a connection.
	 * @exception SABREException Thrown if an error occurs.
	 * @see SABREPropertyInfo
	 */
	public SABREPropertyInfo[] getPropertyInfo(
		String url,
		Properties info)
	throws SABREException {
		Vector propInfos = new Vector();
		Properties settings = null;
		if (url != null) {
			settings = parseURL(url, info);
		}
		if (settings == null) {
			// When the given URL is absent or not an OFEP URL, the default URL is tried, and after
			// that empty settings.
			settings = defaultURL == null ? null : parseURL(defaultURL, info);
			if (settings == null) {
				settings = new Properties();
			}
		}

		// Pool type
		String pooltype = settings.getProperty("pooltype");
		// Anything other than "fixed" or "pooled" is shown as "fixed".
		if (pooltype == null ||
				(!pooltype.equals("fixed") && !pooltype.equals("pooled"))) {
			pooltype = "fixed";
		}
		SABREPropertyInfo pi = new SABREPropertyInfo("pooltype", pooltype, "LineIaTa Type", "Type of the LineIaTa Fixed or Pooled", false, new String[]{"fixed", "pooled"}, 0);
		propInfos.addElement(pi);
		
		//	Host Name
		String hostName = settings.getProperty("hostname");
		pi = new SABREPropertyInfo("hostname", hostName, "Host Name", "The host name of the machine to connect to.", true, null, 30);
		propInfos.addElement(pi);
		
		//	Port
		String portStr = settings.get("port") != null ? settings.get("port").toString() : null;
		int portNumber = 0;
		if (null != portStr && portStr.length() != 0) {
			portNumber = Integer.parseInt(portStr);
		} else {
			portNumber = LB_PORT;
		}
		pi = new SABREPropertyInfo("port", Integer.toString(portNumber), "Port", "The port number.", true, null, 5);
		propInfos.addElement(pi);

		//	Line/IA/TA
		LineIaTa lniata = (LineIaTa)settings.get("lniata");
		String lniataStr = lniata != null ? lniata.toString() : null;
		pi = new SABREPropertyInfo("lniata", lniataStr, "Line/IA/TA", "The Sabre line address.", false, null, 6);
		propInfos.addElement(pi);

		//	Pool Name
		String pool = settings.getProperty("pool");
		pi = new SABREPropertyInfo("pool", pool, "Pool Name", "The OFEP connection pool name.", false, null, 8);
		propInfos.addElement(pi);

		//	Fallback Load Balancer
		String fallBackLB = settings.getProperty("fallbacklb");
		pi = new SABREPropertyInfo("fallbacklb", fallBackLB, "Fallback Load Balancer", "The fallback OFEP load balancer host name.", false, null, 30);
		propInfos.addElement(pi);

		SABREPropertyInfo[] rval = new SABREPropertyInfo[propInfos.size()];
		propInfos.copyInto(rval);
		return rval;
	}

	/**
	 * This method takes an array of SABREPropertyInfos and generates the
	 * URL String from the properties included in the array.
	 *
	 * @return                   The URL String for use by a connection.
	 * @param propInfo           The array of SABREPropertyInfo objects
	 *                           to add to the URL String.
	 * @exception SABREException Thrown if the propInfo is invalid.
	 * @see SABREPropertyInfo
	 */
	public String generateURL(SABREPropertyInfo[] propInfo)
	throws SABREException {
		Properties props = new Properties();

		//	We always set the protocol and subprotocol.
		props.put("protocol", "sabre");
		props.put("subprotocol", "ofep");

		for (int i = 0; i < propInfo.length; ++i) {
			SABREPropertyInfo pi = propInfo[i];
			String name = pi.getName();

			String value = pi.getValue();
			if (value != null) {
				// Values are trimmed, and blank or null values are left out of the URL entirely.
				value = value.trim();
			}
			if ((value != null) && (value.length() > 0)) {
				if ("port".equals(name)) {
					try {
						int portNum = Integer.parseInt(value);

						// The default port is left out of the URL.
						if (portNum == LB_PORT) {
							value = null;
						}
					}
					catch (NumberFormatException nfe) {
						Object[] args = new Object[] {name, value};
						throw new SABREException(MessageFormat.format(resource.getString("INVALID_PROPERTY_VALUE"), args), nfe);
					}
					if (value != null) {
						props.put(name, value);
					}
				}
				else if ("lniata".equals(name)) {
					try {
						// The line address must be hexadecimal. For example, "1A2B" is accepted
						// and "0" is left out.
						int ln = Integer.parseInt(value, 16);

						// A zero lniata is left out of the URL.
						if (ln != 0) {
							props.put(name, value);
						}
					}
					catch (NumberFormatException nfe) {
						Object[] args = new Object[] {"lniata", value};
						throw new SABREException(MessageFormat.format(resource.getString("INVALID_PROPERTY_VALUE"), args), nfe);
					}
				}
				else if ("autoreconnect".equals(name) || "deferconnect".equals(name)) {

					// The flag is only included when true.
					if (Boolean.valueOf(value).booleanValue()) {
						props.put(name, value);
					}
				}
				else if ("async".equals(name)) {
					// Only a false async value is written, so a true or absent value produces the
					// same URL.
					if (!Boolean.valueOf(value).booleanValue()) {
						props.put(name, value);
					}
				}
				else {
					props.put(name, value);
				}
			}
		}
		URLFormat urlf = new URLFormat();
		return urlf.format(props);
	}

	/**
	 * Removes an instance implementing the <CODE>OFEPListener</CODE>
	 * interface from a collection of listeners so that it will not be
	 * notified of future SABRE events.
	 *
	 * @param l The instance implementing the
	 *          <CODE>OFEPListener</CODE> interface that will no longer
	 *          receive events from the SABRE driver.
	 */
	public static void removeOFEPListener(OFEPListener l) {
		listeners.removeElement(l);
	}

	/**
	 * Parses the specified URL.
	 *
	 * @param url                The URL String to parse.
	 * @param overrideProps      The properties that may be included in the URL.
	 *                           These override properties from the URL.
	 * @return                   The Properties object containing the
	 *                           parsed out URL parameters, or null if the
	 *                           URL is not an OFEP URL.
	 * @exception SABREException Thrown if the syntax of the URL is bad.
	 */
	private Properties parseURL(String url, Properties overrideProps)
	throws SABREException {
		if (Log.isDebugEnabled()) {
			Log.debug("OFEPDriver.parseURL(url=" + url + ",overrideProps=" + overrideProps + ")");
		}

		URLFormat urlf = new URLFormat();
		Properties rval = null;
		try {
			// A syntax error throws, while a well-formed URL of another protocol yields null
			// further down.
			rval = (Properties)urlf.parseObject(url);
		}
		catch (ParseException pe) {
			throw new SABREException("Syntax error in URL.", pe);
		}

		if (rval != null) {
			String protocol = rval.getProperty("protocol");
			String subProtocol = rval.getProperty("subprotocol");
			String hostName = rval.getProperty("hostname");

			if ("sabre".equalsIgnoreCase(protocol) && "ofep".equalsIgnoreCase(subProtocol)) {
				// A URL without a host name is treated like a non-OFEP URL. It returns null
				// instead of throwing.
				if (hostName != null) {
					//	Always clobber the value if it is already in rval.

					if (overrideProps != null) {
						Enumeration keys = overrideProps.keys();
						while (keys.hasMoreElements()) {
							String key = (String)keys.nextElement();
							Object value = overrideProps.get(key);
							// Override keys are lower-cased and replace any value parsed from the
							// URL, so "Port" in info overrides "port" in the URL.
							rval.put(key.toLowerCase(), value);
						}
						hostName = rval.getProperty("hostname");
					}

					// If the port is not specified in the URL, then use LB_PORT.
					int portNum = LB_PORT;
					Object port = rval.get("port");
					if (port != null) {
						portNum = -1;
						if (port instanceof String) {
							try {
								portNum = Integer.parseInt((String)port);
							}
							catch (NumberFormatException nfe) {
								Object[] args = new Object[] {"port", port};
								throw new SABREException(MessageFormat.format(resource.getString("INVALID_PROPERTY_VALUE"), args), nfe);
							}
						}
						else if (port instanceof Integer) {
							portNum = ((Integer)port).intValue();
						}
						else {
							Object[] args = new Object[] {"port", port};
							throw new SABREException(MessageFormat.format(resource.getString("INVALID_PROPERTY_VALUE"), args));
						}
					}
					// Applied to the default as well as to a given port. A port string of "0" or
					// "70000" is rejected.
					if ((portNum < 1) || (portNum > 65535)) {
						Object[] args = new Object[] {"port", Integer.toString(portNum)};
						throw new SABREException(MessageFormat.format(resource.getString("INVALID_PROPERTY_VALUE"), args));
					}
					// The port is always stored as an Integer, whatever form it arrived in.
					rval.put("port", new Integer(portNum));

					//	Test that it is possible to connect through the current
					//	security manager.
					if (!canConnect(hostName, portNum)) {
						Object[] args = new Object[] {hostName, Integer.toString(portNum)};
						throw new SABREException(MessageFormat.format(resource.getString("CANT_CONNECT_HOST_PORT"), args));
					}

					if (Log.isDebugEnabled()) {
						Log.debug("OFEP URL Properties: " + rval);
					}

					//	Line/IA/TA
					Object lineIaTa = rval.get("lniata");
					if (lineIaTa != null) {
						if (lineIaTa instanceof String) {
							LineIaTa ta = new LineIaTa((String)(lineIaTa));
							rval.put("lniata", ta);
						    }
						else if (!(lineIaTa instanceof LineIaTa)) {
							Object[] args = new Object[] {"lniata", lineIaTa};
							throw new SABREException(MessageFormat.format(resource.getString("INVALID_PROPERTY_VALUE"), args));
						}
					}

					//	Handle pool and sabreclass
					String pool = rval.getProperty("pool");
					if (pool == null) {
						// "sabreclass" is an alias for "pool" and is used only when "pool" is
						// absent. It is removed, so only "pool" remains.
						pool = (String)rval.remove("sabreclass");
						if (pool != null) {
							rval.put("pool", pool);
						}
					}
					// A line address takes precedence over a pool. Dropping the pool here keeps
					// isPooledSession false whenever lniata is set.
					if ((lineIaTa != null) && (pool != null)) {
						rval.remove("pool");
						pool = null;
					}

					//	Asynchronous
					Object async = rval.get("async");
					if (async != null) {
						if (async instanceof String) {
							// Unlike autoreconnect and deferconnect, async does not accept "Y" or
							// "N". Any string other than "true" becomes false.
							async = Boolean.valueOf((String)async);
							rval.put("async", async);
						}
						else if (!(async instanceof Boolean)) {
							Object[] args = new Object[] {"async", async};
							throw new SABREException(MessageFormat.format(resource.getString("INVALID_PROPERTY_VALUE"), args));
						}
					}

					//	AutoReconnect
					Object autoReconnect = rval.get("autoreconnect");
					if (autoReconnect != null) {
						if (autoReconnect instanceof String) {
							// "Y" and "N" are accepted in any case. Any other string goes through
							// Boolean.valueOf, which yields true only for "true", ignoring case.
							if ("Y".equalsIgnoreCase((String)autoReconnect)) {
								autoReconnect = Boolean.TRUE;
							}
							else if ("N".equalsIgnoreCase((String)autoReconnect)) {
								autoReconnect = Boolean.FALSE;
							}
							else {
								autoReconnect = Boolean.valueOf((String)autoReconnect);
							}
							rval.put("autoreconnect", autoReconnect);
						}
						else if (!(autoReconnect instanceof Boolean)) {
							Object[] args = new Object[] {"autoreconnect", autoReconnect};
							throw new SABREException(MessageFormat.format(resource.getString("INVALID_PROPERTY_VALUE"), args));
						}
					}

					//	DeferConnect
					Object deferConnect = rval.get("deferconnect");
					if (deferConnect != null) {
						if (deferConnect instanceof String) {
							if ("Y".equalsIgnoreCase((String)deferConnect)) {
								deferConnect = Boolean.TRUE;
							}
							else if ("N".equalsIgnoreCase((String)deferConnect)) {
								deferConnect = Boolean.FALSE;
							}
							else {
								deferConnect = Boolean.valueOf((String)deferConnect);
							}
							rval.put("deferconnect", deferConnect);
						}
						else if (!(deferConnect instanceof Boolean)) {
							Object[] args = new Object[] {"deferconnect", deferConnect};
							throw new SABREException(MessageFormat.format(resource.getString("INVALID_PROPERTY_VALUE"), args));
						}
					}
				}
				else {
					// Returning null tells acceptsURL and connect that this driver does not handle
					// the URL.
					rval = null;
				}
			}
			else {
				rval = null;
			}
		}

		return rval;
	}

	/**
	 * Returns true if a connection can be made to this host through the installed
	 * Java security manager.
	 * 
	 * @param hostName                    The host name.
	 * @param port                        The port.
	 * @return boolean                    True if a connection can be made to the specified host through the installed
	 *                                    Java security manager.
	 */
	private boolean canConnect(String hostName, int port){
		SecurityManager securityManager = System.getSecurityManager();
		boolean rval = false;
		// Without a security manager, every host and port is allowed. Any exception from the check
		// counts as refusal.
		if (securityManager != null) {
			try {
			    securityManager.checkConnect(hostName, port);
			    rval = true;
			}
			catch (Exception ex) {

				//	Just return false.
			}
		}
		else {
			rval = true;
		}

		return rval;
	}

	/** Returns whether the field is enabled for the chosen pool type.
	 * @param choicName  name of the choice property, e.g. pooltype
	 * @param choiceValue value of the choice, fixed or pooled
	 * @param propName   name of the property to check
	 * @return TRUE or FALSE, or null if the property is not affected
	 */
	public static Boolean getEnableStatus(String choicName, String choiceValue, String propName){
		Boolean rval = null;
		if(choicName != null && choiceValue != null && propName != null){

			if (choicName.equals("pooltype")){
				if (choiceValue.equals("fixed")){
					
					// For "fixed", the line address is enabled and the pool disabled. For
					// "pooled", the reverse holds. Every other combination returns null.
					if (propName.equals("hostname") || propName.equals("pooltype")
							|| propName.equals("fallbacklb") || propName.equals("lniata")){
						
						rval = new Boolean(true);
					}else if (propName.equals("pool")){
						rval = new Boolean(false);
					}
				}else if (choiceValue.equals("pooled")){
					
					if (propName.equals("hostname") || propName.equals("pooltype")
							|| propName.equals("fallbacklb") || propName.equals("pool")){
						
						rval = new Boolean(true);
					}else if (propName.equals("lniata")){
						rval = new Boolean(false);
					}
				}
			}
		}
		return rval;
	}
	
	/**
	 * This returns the default Sabre properties to use with this driver.
	 *
	 * @return                   The Properties object.
	 * @exception SABREException Thrown if an error occurs.
	 */
	public Properties getDriverProperties()
	throws SABREException {
		Properties rval = null;
	    // Returns null when ofep.properties is not found next to the class.
	    InputStream is = getClass().getResourceAsStream("ofep.properties");
		if (is != null) {
			try {
				is = new BufferedInputStream(is);
				rval = new Properties();
				rval.load(is);
			}
			catch (IOException ioe) {
				throw new SABREException("Cannot load driver properties: " + "ofep.properties");
			}
			finally {
				try {
					is.close();
				}
				catch (IOException ioe) { }
			}
		}

		return rval;
	}

	/**
	 * Checks whether the session accepts to create pool session.
	 * @param props              The Properties object containing the
	 *                           parsed out URL parameters.
	 * @return true if pooled session otherwise returns false.
	 */ 
	public static boolean isPooledSession(Properties props) {
		boolean retVal = false;
		// Any "pool" value, even an empty one, marks the session as pooled.
		if (null != props.getProperty("pool")) {
			retVal = true;
		}
		return retVal;
}

	/**
	 * Checks whether the session accepts printing job.
	 * @param props              The Properties object containing the
	 *                           parsed out URL parameters.
	 * @return always false.
	 */ 
	public static boolean isPrinterSession(Properties props) {
		return false;
	}
	
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			// The checked exception is rethrown as an Error, so this helper can be used inside an
			// expression.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
                
}
