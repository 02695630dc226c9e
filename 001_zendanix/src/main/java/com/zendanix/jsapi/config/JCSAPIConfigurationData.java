package com.zendanix.jsapi.config;

import com.zendanix.jsapi.util.JCSAPIGUIConfigUtilities;
import com.zendanix.jsapi.util.JCSAPIUtilities;

import java.util.Properties;

/**
 * This class represents the JCSAPI specific configuration properties.
 */
public class JCSAPIConfigurationData extends ConfigurationDataImpl
{

    /**
     * LogConfigurationData also returns this name as its default file, so saving either class
     * writes to the same file.
     */
    public static final String DEFAULT_CONFIGURATION_FILE_NAME = "jsapi.properties";

    public static String[] DEFAULT_SERVICE_PROVIDERS_LIST = {"HSSP", "OFEP", "OSG", "SABSERV"};

    /**
     * Name of the property which contains the list of drivers which are
     * customized by this configuration component.
     */
    public static String DRIVER_LIST_PROPERTY_NAME = "jsapi.config.drivers";

    /**
     * Name of the property which contains the name of the most recent driver
     * whose properties are being configured within this configuration
     * component.
     */
    public static String CURRENT_DRIVER_NAME_PROPERTY_NAME = "jsapi.config.currentdriver";

    private LogConfigurationData m_logConfigurationData = null;

    /* jsapi properties ,for example , driver list */
    private Properties m_jsapiProperteis = null;

    /**
     * Creates a new JCSAPIConfigurationData with default configuration data.
     */
    public JCSAPIConfigurationData()
    {
        // A null argument makes initialize load the default configuration file.
        this(null);
    }

    /**
     * Creates a new JCSAPIConfigurationData with the specified configuration
     * data.
     * 
     * @param jsapiProperties
     */
    public JCSAPIConfigurationData(Properties jsapiProperties)
    {
        super(jsapiProperties);
        // Runs after the superclass constructor, which does not keep the properties.
        initialize(jsapiProperties);
    }

    /**
     * Initializes the configuration objects.
     * 
     * This method keeps the given properties, loading the default
     * configuration file if none are given, and builds the log configuration.
     * @param jsapiProperties
     */
    private void initialize(Properties jsapiProperties)
    {
        // if there is no jsapiProperties set , then load jsapi.properties
        if (jsapiProperties == null || jsapiProperties.size() == 0)
        {
            // An empty Properties is treated like null, so an empty map passed in is replaced by
            // the contents of the default file.
            jsapiProperties = JCSAPIUtilities.loadProperties(getDefaultConfigurationFileName());
        }

        // Holds the caller's object itself, not a copy.
        m_jsapiProperteis = jsapiProperties;
        // The log settings are parsed from the same properties, so log keys appear both raw in
        // m_jsapiProperteis and normalized here. toProperties() merges the two.
        m_logConfigurationData = new LogConfigurationData(jsapiProperties);
    }

    /**
     * Returns a clone of the JCSAPIConfigurationData.
     * 
     * @return Returns a clone of the JCSAPIConfigurationData.
     */
    public Object clone()
    {
        // The copy is rebuilt from the merged properties, so it gets its own LogConfigurationData.
        // If the merged properties are empty, the copy loads the default file instead.
        return new JCSAPIConfigurationData(this.toProperties());
    }

    /**
     * Returns the LogConfigurationData.
     * 
     * The LogConfigurationData contains all of the configuration information
     * for the various types of logging available in JCSAPI.
     * 
     * @return Returns the LogConfigurationData.
     */
    public LogConfigurationData getLogConfigurationData()
    {
        return m_logConfigurationData;
    }

    /**
     * Returns a boolean indicating whether the JCSAPI configuration is valid.
     */
    public boolean hasValidConfiguration()
    {
        // Only the log settings decide validity. The driver list and other jsapi properties are
        // not checked.
        return getLogConfigurationData().hasValidConfiguration();
    }

    /**
     * Returns a string representing the JCSAPI configuration.
     * 
     * For this class, the LogConfigurationData which is contained in this class
     * will be used to build the configuration string.
     * 
     * @return Returns a string representation of the configuration.
     * @see ConfigurationData
     */
    public String toConfigurationString()
    {
        StringBuffer sb = new StringBuffer();
        // Only the log settings make up this string. Unlike toProperties(), it leaves out the
        // other jsapi properties.
        sb.append(m_logConfigurationData.toConfigurationString());

        return sb.toString();
    }

    /**
     * Returns the jsapi properties merged with the log configuration
     * properties.
     * 
     * @return Returns the properties representing the JCSAPI configuration.
     */
    public Properties toProperties()
    {

        return JCSAPIGUIConfigUtilities.mergeProperties(m_jsapiProperteis,m_logConfigurationData.toProperties());
    }
    
    
    

    /**
     * Returns the default name of the configuration properties file.
     * @return Returns the default name of the configuration properties file.
     */
    public String getDefaultConfigurationFileName()
    {
        return DEFAULT_CONFIGURATION_FILE_NAME;
    }

}
