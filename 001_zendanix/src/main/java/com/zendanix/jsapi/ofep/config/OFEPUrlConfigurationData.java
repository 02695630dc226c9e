package com.zendanix.jsapi.ofep.config;

import com.zendanix.jsapi.config.UrlConfigurationDataImpl;
import com.zendanix.jsapi.util.JCSAPIGUIConfigUtilities;

import java.util.Properties;

/**
 * Configuration data handling and information for the OFEP data source URL.
 * 
 */
public class OFEPUrlConfigurationData extends UrlConfigurationDataImpl
{
    /**
     * The driver name.
     */
    public static String DRIVER_NAME = "ofep";

    /**
     * Default configuration file name
     */
    public static String DEFAULT_CONFIGURATION_FILE_NAME = "ofep.properties";

    /**
     * The name of the property holding the fallback load balancer hostname.
     */
    public static final String FALLBACK_HOSTNAME_PROPERTY_NAME = "fallbacklb";

    /**
     * The default hostName to connect with.
     */
    public static final String DEFAULT_PRIMARY_HOST_NAME = "";

    /**
     * The default fallback hostName to connect with.
     */
    public static final String DEFAULT_FALLBACK_HOST_NAME = "";

    /**
     * Optional fallback hostname.
     */
    private String m_fallbackHostName = null;

    /**
     * OFEP-pool model configuration data.
     */
    private OFEPPoolModelConfigurationData m_poolModelConfigurationData = null;

    /**
     * Construct concrete instance.
     */
    public OFEPUrlConfigurationData()
    {
        this(null, null, null);
    }

    /**
     * Construct concrete instance.
     * @param ofepURL Full OFEP URL.
     */
    public OFEPUrlConfigurationData(String ofepURL)
    {
        this(ofepURL, null, null);
    }

    /**
     * Construct concrete instance.
     * @param ofepProps OFEP properties.
     */
    public OFEPUrlConfigurationData(Properties ofepProps)
    {
        this(null, ofepProps, null);
    }

    /**
     * Construct concrete instance.
     * @param url Host connect URL for this setup.
     * @param otherProps OFEP properties.
     */
    public OFEPUrlConfigurationData(String url,
                                    Properties otherProps)
    {
        this(url, otherProps, null);
    }

    /**
     * Full constructor.
     * @param url Host connect URL for this setup.
     * @param otherProps OFEP properties.
     * @param jcsapiProperties JCSAPI-specific properties.
     */
    public OFEPUrlConfigurationData(String url,
                                    Properties otherProps,
                                    Properties jcsapiProperties)
    {
        super(jcsapiProperties);

        // Extract all relevant properties
        extractConfigurationData(url, otherProps);

    }

    /*
     * @see com.zendanix.jsapi.config.ConfigurationData#clone()
     */
    public Object clone()
    {
        return new OFEPUrlConfigurationData(null,
                toProperties(),
                getJCSAPIConfigurationData().toProperties());
    }

    /**
     * Set the default values for all mandatory JCSAPI OFEP-specific properties.
     */
    protected void setDefaultsForMandatoryDriverProperties()
    {

        if (m_fallbackHostName == null)
        {
            m_fallbackHostName = DEFAULT_FALLBACK_HOST_NAME;
        }

    }

    /**
     * Extract all available JCSAPI-specific OFEP properties.
     * @param ofepProps JCSAPI-specific properties.
     */
    protected void extractDriverSpecificProperties(Properties ofepProps)
    {
        if (ofepProps != null)
        {
            // Extract additional OFEP-related properties
            extractFallBackHostName(ofepProps);
            extractPoolModel(ofepProps);
        }
    }

    /**
     * Set the fallback hostname by extracting it from the OFEP-related properties; it becomes <tt>null</tt> if no
     * fallback hostname property could be found.
     * @param ofepProps JCSAPI-specific properties.
     */
    private void extractFallBackHostName(Properties ofepProps)
    {
        if (ofepProps != null)
        {
            m_fallbackHostName = ofepProps.getProperty(FALLBACK_HOSTNAME_PROPERTY_NAME);
        }
    }

    /**
     * Extract a pool model description from the OFEP properties.
     * @param ofepProps JCSAPI-specific properties.
     */
    private void extractPoolModel(Properties ofepProps)
    {
        // Attempt to parse out pool model configuration from supplied properties

        m_poolModelConfigurationData = FixedModelConfigurationData.tryParse(ofepProps);

        if (m_poolModelConfigurationData != null)
        {
            // Fixed pooling model type

            // Change pool model type setting to perform post-switch actions
            changePoolModelTo_FIXED(ofepProps);
        }
        else
        {
            m_poolModelConfigurationData = PoolClassNameModelConfigurationData.tryParse(ofepProps);

            if (m_poolModelConfigurationData != null)
            {
                // Pooled pooling model type

                // Change pool model type setting to perform post-switch actions
                changePoolModelTo_POOLED(ofepProps);
            }
        }

    }

    /**
     * Change the environmental mode to the fixed pool model
     * @return The newly created FIXED pool model.
     */
    public FixedModelConfigurationData changePoolModelTo_FIXED()
    {
        return changePoolModelTo_FIXED(null);
    }

    /**
     * Change the environmental mode to the fixed pool model
     * @param poolModelProps Pool model properties to initialize new pool model configuration data.
     * @return The newly created FIXED environment model.
     */
    private FixedModelConfigurationData changePoolModelTo_FIXED(Properties poolModelProps)
    {
        FixedModelConfigurationData pooledModelConfigData = null;

        if (getPoolingModel() != OFEPPoolModelConfigurationData.FIXED)
        {
            pooledModelConfigData = new FixedModelConfigurationData(poolModelProps);
            setPoolModelConfigurationData(pooledModelConfigData);
        }
        else
        {
            pooledModelConfigData = (FixedModelConfigurationData) getPoolModelConfigurationData();
        }

        return pooledModelConfigData;
    }

    /**
     * Change the pool model to the pooled pool model
     * @return The newly created POOLED environment model.
     */
    public PoolClassNameModelConfigurationData changePoolModelTo_POOLED()
    {
        return changePoolModelTo_POOLED(null);
    }

    /**
     * Change the pool model to the pooled pool model
     * @param poolModelProps Pool model properties to initialize new pool model configuration data.
     * @return The newly created POOLED environment model.
     */
    private PoolClassNameModelConfigurationData changePoolModelTo_POOLED(Properties poolModelProps)
    {
        PoolClassNameModelConfigurationData pooledModelConfigData = null;

        if (getPoolingModel() != OFEPPoolModelConfigurationData.POOLED)
        {
            pooledModelConfigData = new PoolClassNameModelConfigurationData(poolModelProps);
            setPoolModelConfigurationData(pooledModelConfigData);
        }
        else
        {
            pooledModelConfigData = (PoolClassNameModelConfigurationData) getPoolModelConfigurationData();
        }

        return pooledModelConfigData;
    }

    /**
     * Get the environment model.
     * @return The environment model.
     */
    public int getPoolingModel()
    {
        return getPoolModelConfigurationData() == null ? 
                OFEPPoolModelConfigurationData.NOT_SET : getPoolModelConfigurationData().getPoolModelCode();
    }

    /**
     * Get the pool model configuration data.
     * @return The pool model configuration data.
     */
    public OFEPPoolModelConfigurationData getPoolModelConfigurationData()
    {
        return m_poolModelConfigurationData;
    }

    /**
     * Set the pool model configuration data.
     * @param poolModelConfigurationData The pool model configuration data.
     */
    public void setPoolModelConfigurationData(OFEPPoolModelConfigurationData poolModelConfigurationData)
    {
        m_poolModelConfigurationData = poolModelConfigurationData;
    }

    /**
     * Get the default value for the primary hostname.
     * @return The default value for the primary hostname.
     */
    protected String getDefaultValueForPrimaryHostName()
    {
        return DEFAULT_PRIMARY_HOST_NAME;
    }

    /**
     * Get the optional fallback hostname.
     * @return The optional fallback hostname.
     */
    public String getFallbackHostName()
    {
        return m_fallbackHostName;
    }

    /**
     * Set the fallback hostname for this instance, provided it's not <tt>null</tt>.
     * @param fallbackHostName New fallback hostname, if provided, for this instance.
     * @see OFEPUrlConfigurationData#DEFAULT_FALLBACK_HOST_NAME
     * @see OFEPUrlConfigurationData#FALLBACK_HOSTNAME_PROPERTY_NAME
     */
    public void setFallbackHostName(String fallbackHostName)
    {
        if (fallbackHostName != null)
        {
            m_fallbackHostName = fallbackHostName;
        }

        return;
    }

    /**
     * Tell whether the current fallback hostname property is valid.
     * @return Whether the current fallback hostname property is valid.
     */
    public boolean isFallBackHostNameValid()
    {
        return JCSAPIGUIConfigUtilities.isValidHostDNSName(m_fallbackHostName);
    }

    /**
     * Get the default value for the fallback hostname.
     * @return The default value for the fallback hostname.
     */
    protected String getDefaultValueForFallBackHostName()
    {
        return DEFAULT_FALLBACK_HOST_NAME;
    }

    /*
     * @see com.zendanix.jsapi.config.UrlConfigurationDataImpl#isDriverConfigurationValid()
     */
    public boolean isDriverConfigurationValid()
    {
        // The fallback load balancer is optional, as in the driver; when given it must be valid.
        boolean rVal = m_fallbackHostName == null || m_fallbackHostName.trim().length() == 0 || isFallBackHostNameValid();

        if (rVal && getPoolingModel() != OFEPPoolModelConfigurationData.NOT_SET)
        {
            rVal = getPoolModelConfigurationData().hasValidConfiguration();
        }
        else
        {
            rVal = false;
        }

        return rVal;
    }

    /*
     * @see com.zendanix.jsapi.config.UrlConfigurationDataImpl#getSubProtocol()
     */
    public String getSubProtocol()
    {
        return DRIVER_NAME;
    }

    /*
     * @see com.zendanix.jsapi.config.UrlConfigurationDataImpl#getDriverSpecificProperties()
     */
    protected Properties getDriverSpecificProperties()
    {
        Properties properties = new Properties();

        if (isFallBackHostNameValid()) properties.put(FALLBACK_HOSTNAME_PROPERTY_NAME, getFallbackHostName().toLowerCase());

        if (getPoolModelConfigurationData() != null)
        {
            properties =
                    JCSAPIGUIConfigUtilities.mergeProperties(properties,
                            getPoolModelConfigurationData().toProperties());
        }

        return properties;
    }

    /*
     * @see com.zendanix.jsapi.config.ConfigurationData#getDefaultConfigurationFileName()
     */
    public String getDefaultConfigurationFileName()
    {
        return DEFAULT_CONFIGURATION_FILE_NAME;
    }
}
