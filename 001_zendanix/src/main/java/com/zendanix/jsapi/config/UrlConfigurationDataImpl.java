package com.zendanix.jsapi.config;

import com.zendanix.jsapi.util.JCSAPIGUIConfigUtilities;
import com.zendanix.jsapi.util.URLFormat;

import java.text.ParseException;
import java.util.Properties;

/**
 * Class UrlConfigurationDataImpl is the base implementation class for
 * configuration data storage classes that have a URL as a configuration item.
 *  
 */
public abstract class UrlConfigurationDataImpl 
extends ConfigurationDataImpl
implements UrlConfigurationData {

	/**
	 * Attribute holding the JCSAPI configuration data.
	 * It is initialized during construction.
	 */
	private JCSAPIConfigurationData m_jcsapiConfigurationData = null;

	/**
	 * The key for the protocol in the Properties object.
	 */
	public static final String PROTOCOL_PROPERTY_NAME="protocol";

	/**
	 * The only valid value for the SABRE protocol.
	 */
	public static final String PROTOCOL_PROPERTY_NAME_VALUE="sabre";

	/**
	 * The key for the driver subprotocol in the Properties object.
	 */
	public static final String SUB_PROTOCOL_PROPERTY_NAME="subprotocol";

	/**
	 * The key for the optional driver sub-subprotocol in the Properties object.
	 */
	public static final String SUB_SUB_PROTOCOL_PROPERTY_NAME="subsubprotocol";

	/**
	 * The key for the mandatory primary driver host name in the Properties object.
	 */
	public static final String PRIMARY_HOSTNAME_PROPERTY_NAME="hostname";

	/**
	 * The primary host name of this configuration.
	 */
	private String m_primaryHostName = "";	// never  null

    /**
     * Creates and configures a new object with the specified properties for all
     * properties necessary for configuration to configure the base connection
     * data.
     * 
     * @param properties Properties to send to configure the connection data.
     */
    protected UrlConfigurationDataImpl(Properties properties) {
    	// Java requires the superclass constructor to run first. The same properties are then
    	// wrapped in a new JCSAPIConfigurationData.
    	super(properties);
    	initialize(new JCSAPIConfigurationData(properties));
    }

    /**
     * Creates and configures a new object with the specified configuration data
     * as a configuration.
     * 
     * If the configuration data is null, a default JCSAPIConfigurationData is used.
     * 
     * @param configurationData JCSAPIConfigurationData object containing the
     * driver configuration properties.
     */
    protected UrlConfigurationDataImpl(JCSAPIConfigurationData configurationData) {
		// The check keeps toProperties() from being called on null, so a null argument passes null
		// properties to the superclass.
		super(configurationData != null ? 
				configurationData.toProperties() : null);
		initialize(configurationData);
    }

    
    /**
     * Initialize the new object with the specified data.
     * 
     * @param configurationData JCSAPIConfigurationData object containing the
     * driver configuration properties.
     */
	private void initialize(JCSAPIConfigurationData configurationData) {
		// Replacing null with a fresh default means getJCSAPIConfigurationData() never returns
		// null once construction ends.
		if (configurationData == null) {
			configurationData = new JCSAPIConfigurationData();
		}
		setJCSAPIConfigurationData(configurationData);
	}

    /**
     * Sets the JCSAPIConfigurationData Object.
     * 
     * @param configurationData Set the JCSAPIConfigurationData property.
     */
    private void setJCSAPIConfigurationData(JCSAPIConfigurationData configurationData) {
    	m_jcsapiConfigurationData = configurationData;
    }

    /**
     * Get the JCSAPIConfigurationData Object.
     * 
     * @return JCSAPIConfigurationData object configured with the same connection properties.
     */
    public JCSAPIConfigurationData getJCSAPIConfigurationData() {
	    return m_jcsapiConfigurationData;
    }

    
    /**
     * Examines and extracts the Properties configuration data into the
     * driver dependent data variables from the specified sessionUrl and
     * the other properties object.
     * The appropriate default values for the mandatory driver
     * data are set.
     * 
     * @param url A string formated as a URL for the connection.
     * @param otherProperties Additional properties merged with the URL properties.
     */
    protected void extractConfigurationData(String url, Properties otherProperties) {

    	// This stays null when the URL is null, blank or fails to parse. In those cases only
    	// otherProperties carry data into the merge.
    	Properties urlProps = null;

    	if (url != null) {
    		url = url.trim();
    		// Trimming first makes a URL of only whitespace skip parsing, the same as an empty
    		// one.
    		if (!url.equals("")) {
    			URLFormat urlf = new URLFormat();
    			try {
    				// Parse the URL into properties.
    				urlProps = (Properties) urlf.parseObject(url);
    			} catch (ParseException pe) {
    				// A parse failure is only printed. Extraction goes on with the other
    				// properties and the defaults.
    				pe.printStackTrace();
    			}
    		}
    	}

    	// Merge the URL properties with the other properties.
    	urlProps = JCSAPIGUIConfigUtilities.mergeProperties(urlProps, otherProperties);

    	// Extract the driver independent values.
    	extractDriverIndependentProperties(urlProps);

    	// If the subprotocol matches, then load the host name and driver specific data, else use defaults.
    	if (hasValidDriverSpecificProperties(urlProps)) {

    		// Extract the primary host name, using the default if none is set.
    		extractHostName(urlProps);

    		// Extract the driver-specific properties into the data structure.
    		extractDriverSpecificProperties(urlProps);    		
    	}

    	// Set appropriate default values for the mandatory properties.
    	setDefaultsForMandatoryProperties();
    }

    /**
     * Examines and returns if the property set was configured with a
     * valid driver specific configuration that matches this object type.
     * 
     * @param properties Properties to evaluate for a
     * matching driver specific configuration.

     * @return True If the driver specific configuration matches, false otherwise.
     */
    private boolean hasValidDriverSpecificProperties(Properties properties) {
		// Null or empty properties never match. The sub-protocol compare ignores case, so "DRV"
		// matches "drv". A missing key does not match. getSubProtocol() must not return null here.
		boolean hasMatch = false;
		if (properties != null && properties.size() > 0) {
			if (getSubProtocol().equalsIgnoreCase(properties.getProperty(SUB_PROTOCOL_PROPERTY_NAME))) {
				hasMatch = true;
			}
		}
		return hasMatch;
    }

    /**
     * Examines and extracts the Properties configuration data into the
     * driver independent data variables.
     * 
     * @param properties Properties object containing the configuration properties.
     */
    private void extractDriverIndependentProperties(Properties properties) {
    	// Do nothing at this time.
    }
    
    /**
     * Extracts the primary host name from the specified properties.
     * 
     * @param properties Properties object containing the driver
     * specific properties.
     */
    private void extractHostName(Properties properties) {
        // A missing key yields the default host name. A null default is ignored by
        // setPrimaryHostName, which leaves the current name.
        if (properties != null) {
            // Use the configured primary host name, or the default if none is set.
        	setPrimaryHostName(properties.getProperty(getPrimaryHostNamePropertyName(), getDefaultValueForPrimaryHostName()));
        }
    }

    /**
     * Examines and extracts the Properties configuration data into the
     * driver dependent data variables.
     * 
     * @param properties Properties object containing the driver
     * specific properties.
     */
    protected abstract void extractDriverSpecificProperties(Properties properties);


	/**
		 * Sets the apropriate default values for the mandatory primary host
		 * name property and any driver specific data.
		 *
		 */
		private void setDefaultsForMandatoryProperties() {
			
			// The primary host name is a mandatory property.
			if (getPrimaryHostName() == null || getPrimaryHostName().length() == 0) {
				// This fallback also covers a sub-protocol that did not match, where
				// extractHostName never ran, and a configured name that was blank.
				setPrimaryHostName(getDefaultValueForPrimaryHostName());
			}

		
			// Now set the mandatory defaults for the driver specific properties.
			setDefaultsForMandatoryDriverProperties();
		}


    /**
     * Sets the driver specific mandatory properties to valid, default values.
     */
    protected abstract void setDefaultsForMandatoryDriverProperties();
    
    /**
     * Returns the default primary host name.
     */
    protected abstract String getDefaultValueForPrimaryHostName();

    /**
     * Returns this object's properties set with the driver configuration
     * properties.
     *
     * @return Properties object with all the configuration properties.
     */
    public final Properties toProperties() {
		// Start with a new property object.
		Properties properties = new Properties();

		// Set the SABRE Protocol name.
		properties.put(PROTOCOL_PROPERTY_NAME, getProtocol());

		// Set the driver protocol name.
		properties.put(SUB_PROTOCOL_PROPERTY_NAME, getSubProtocol());

		// Set the optional driver sub-protocol name.
		String subsubProtocolName = getSubSubProtocol();
		// A blank sub-sub-protocol is left out, so the key exists only when it holds text.
		if (subsubProtocolName != null && subsubProtocolName.trim().length() > 0) {
			properties.put(SUB_SUB_PROTOCOL_PROPERTY_NAME, subsubProtocolName);
		}

		// Set the mandatory primary host name.
		properties.put(getPrimaryHostNamePropertyName(), getPrimaryHostName());

		// Combine the driver specific properties with the base properties and return it.
		properties = 
			JCSAPIGUIConfigUtilities.mergeProperties(properties, getDriverSpecificProperties());

    	return properties;
    }
    
    /**
     * The name of the property for the primary DNS hostname.
     * @return A string with the name of this property parameter.
     */
    protected String getPrimaryHostNamePropertyName() {
    	// Subclasses may rename this key. extractHostName and toProperties both read it, so
    	// reading and writing stay in step.
    	return PRIMARY_HOSTNAME_PROPERTY_NAME;
    }
    
    /**
     * Returns this object's properties set with the driver configuration
     * properties.
     *
     * @return Properties object with all the driver specific configuration
     * properties.
     */
    protected abstract Properties getDriverSpecificProperties();
    
    /**
     * The URL protocol for the config string.
     * 
     * @return Returns the protocol.
     */
    public final String getProtocol() {
    	// This is final and fixed at "sabre", so subclasses cannot change the leading URL segment.
    	return PROTOCOL_PROPERTY_NAME_VALUE;
    }
    
    
    /**
     * A string expression of the connection's sub protocol, such as
     * <code>driverType:</code> in a Configuration Data String.
     * 
     * @return Returns the subprotocol.
     */
    public abstract String getSubProtocol();
    
    /**
     * A string expression of the connection's sub subprotocol, such as
     * <code>mySpecialX86</code> in a Configuration Data String:
     * <code>sabre:driver:mySpecialX86://hostname/driverSpecificConfigString</code>
     * 
     * @return Returns null.
     * 
     * The default implementation is to return null.
     */
    public String getSubSubProtocol() {
        // Null means the URL chain and toProperties() have no sub-sub-protocol segment.
        return null;
    }
   
	/**
     * Gets the primary host DNS name for this configuration.
     * 
     * @return Returns the primary host name.
     */
    public String getPrimaryHostName() {
            return m_primaryHostName;
    }
    


    /**
     * Sets the primary host DNS name for this configuration.
     * 
     * A null string is ignored. Otherwise the name is trimmed of whitespace
     * and converted to lower case.
     * 
     * @param hostName The primary host name to set.
     */
    public void setPrimaryHostName(String hostName) {
    	if (hostName != null) {
    		// The name is stored trimmed and lower-cased, so " Host.Example " becomes
    		// "host.example". Null keeps the field non-null.
    		m_primaryHostName = hostName.trim().toLowerCase();
    	}
    }

    /**
     * Returns if the primary host name is a valid
     * network DNS host name.
     * 
     * @return True if the primary host name is a valid host name,
     * False otherwise.
     */
    public final boolean isPrimaryHostNameValid() {
    	// This checks the stored field rather than the getter, so an override of
    	// getPrimaryHostName() does not change the result.
    	return JCSAPIGUIConfigUtilities.isValidHostDNSName(m_primaryHostName);
    }
    
    /**
     * Returns this object's value as a complete session configuration string.
     * 
     * This is the same value as returned by toSessionURL().
     * 
     * @return A properly formated configuration string with all the connection data.
     */
    public final String toConfigurationString() {
    	return toSessionURL();
    }
    

    /**
     * Returns the protocol chain followed by the driver specific configuration string.
     */
    public final String toSessionURL() {
    	StringBuffer sb = new StringBuffer();
    	
    	sb.append(getUrlProtocolChainString());
        sb.append(getDriverSpecificConfigurationString());
    	return sb.toString();
    }

    /**
     * Returns this object's value as a complete URL protocol chain.
     * 
     * This methods returns the protocol:subprotocol[:subsubprotocol]://hostname/
     * portion of the configuration string.
     * 
     */
    private String getUrlProtocolChainString() {
    	StringBuffer sb = new StringBuffer();
    	
        sb.append(getProtocol().toLowerCase());
    	sb.append(':');	// yes char and not string

        sb.append(getSubProtocol().toLowerCase());
    	sb.append(':');	// yes char and not string

    	String sub = getSubSubProtocol();
    	if (sub != null && sub.trim().length() > 0) {
            sb.append(sub.toLowerCase());
        	sb.append(':');	// yes char and not string

    	}
    	sb.append("//");
    	
		// The primary host name.  This is the portion between the 
		// double slash and the next slash.
    	sb.append(getPrimaryHostName().toLowerCase());
    	sb.append('/');
    	
    	return sb.toString();
    }

    /**
     * Returns the driver specific portion of the configuration string,
     * formatted as key=value pairs separated by semicolons.
     * 
     */
    private String getDriverSpecificConfigurationString() {
    	return JCSAPIGUIConfigUtilities.formatPropertiesToString(
				getDriverSpecificProperties(), "=", ";", false);

    }
    /**
     * Returns if the current connection data contains a valid configuration.
     * 
     * @return True if the current connection data contains a valid configuration,
     * false otherwise.
     */
    public final boolean hasValidConfiguration() {
    	// Evaluation stops early, so the driver check runs only when the host name is valid.
    	return isPrimaryHostNameValid() && isDriverConfigurationValid();
    }
    
    /**
     * Returns if the driver specific configuration is valid.
     */
    protected abstract boolean isDriverConfigurationValid();
    
    /**
     * Returns the default configuration filename and path.
     */
    public abstract String getDefaultConfigurationFileName();
    
    /**
     * Saves the configuration data to the default file name.
     * 
     * @return True if the configuration data was saved, false otherwise.
     */
    public boolean saveConfigurationData() {
		return saveConfigurationData(getDefaultConfigurationFileName());
	}

	/**
	 * Saves the configuration data through the JCSAPIConfigurationData.
	 * 
	 * @param filename Name of the file to save the configuration data to. Is ignored by the JCSAPIConfigurationData.saveConfigurationData() method.
	 * @return True if the configuration data was saved, false otherwise.
	 */
	public boolean saveConfigurationData(String filename) {
		// The file name is ignored. Both overloads therefore save the same way, through the
		// JCSAPIConfigurationData.
		return getJCSAPIConfigurationData().saveConfigurationData();
	}
	
}
