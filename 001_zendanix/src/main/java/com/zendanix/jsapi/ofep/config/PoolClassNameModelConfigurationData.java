package com.zendanix.jsapi.ofep.config;

import com.zendanix.jsapi.config.ConfigurationDataImpl;
import com.zendanix.jsapi.util.JCSAPIGUIConfigUtilities;

import java.util.Properties;

/**
 * Pool class name pool model configuration data.
 */
public class PoolClassNameModelConfigurationData extends ConfigurationDataImpl implements
        OFEPPoolModelConfigurationData
{

    /**
     * Maximum number of characters for the pool class name.
     */
    public static final int MAX_POOL_CLASS_NAME_LENGTH = 32;

    /**
     * The name for the POOL property.
     */
    public static final String POOL_CLASS_NAME_PROPERTY_NAME = "pool";

    /**
     * OFEP Pool class name
     */
    private String m_poolClassName = "";
    
    /**
     * Default constructor
     */
    public PoolClassNameModelConfigurationData()
    {
        this(null);
    }

    /**
     * Normal constructor.
     * @param poolClassProperteis OFEP pool properties.
     */
    public PoolClassNameModelConfigurationData(Properties poolClassProperteis)
    {
        super(poolClassProperteis);
        
        extractPoolClassNameModelProperties(poolClassProperteis);
    }

    /**
     * Extract pool class name-specific properties.
     * @param poolClassProperteis OFEP pool class properties.
     */
    private void extractPoolClassNameModelProperties(Properties poolClassProperteis)
    {
        if (poolClassProperteis != null)
        {
            setPoolClassName(poolClassProperteis.getProperty(PoolClassNameModelConfigurationData.POOL_CLASS_NAME_PROPERTY_NAME, ""));
        }
    }

    /**
     * Try to build pool class name configuration data from the supplied properties.
     * @param clientModelProps Client-model properties.
     * @return The pool class name configuration data, or <tt>null</tt> if no pool property is present.
     */
    public static PoolClassNameModelConfigurationData tryParse(Properties clientModelProps)
    {
        PoolClassNameModelConfigurationData data = null;
        String poolClassName = null;

        if (clientModelProps != null && clientModelProps.size() != 0)
        {
            poolClassName = clientModelProps.getProperty(PoolClassNameModelConfigurationData.POOL_CLASS_NAME_PROPERTY_NAME, null);

            if (poolClassName != null)
            {
                data = new PoolClassNameModelConfigurationData(clientModelProps);
            }
        }

        return data;
    }

    /*
     * @see com.zendanix.jsapi.config.ConfigurationDataImpl#clone()
     */
    public Object clone()
    {
        return new PoolClassNameModelConfigurationData(toProperties());
    }

    /**
     * Get the pool class name.
     * @return The pool class name.
     */
    public String getPoolClassName()
    {
        return m_poolClassName;
    }

    /**
     * Set the pool class name.
     * @param poolClassName The pool class name.
     */
    public void setPoolClassName(String poolClassName)
    {
        if (poolClassName != null)
        {
            m_poolClassName = poolClassName.trim().toUpperCase();
        }
    }

    /**
     * Tell whether the pool class name is valid. 
     * @return Whether the pool class name is valid.
     */
    public boolean isPoolClassNameValid()
    {
        return JCSAPIGUIConfigUtilities.isPoolNameValid(getPoolClassName(),
                                                        1,
                                                        PoolClassNameModelConfigurationData.MAX_POOL_CLASS_NAME_LENGTH);
    }

    /*
     * @see com.zendanix.jsapi.ofep.config.OFEPPoolModelConfigurationData#hasValidConfiguration()
     */
    public boolean hasValidConfiguration()
    {

        return isPoolClassNameValid();
    }

    /*
     * @see com.zendanix.jsapi.ofep.config.OFEPPoolModelConfigurationData#toProperties()
     */
    public Properties toProperties()
    {
        Properties properties = new Properties();
        
        properties.put(PoolClassNameModelConfigurationData.POOL_CLASS_NAME_PROPERTY_NAME, getPoolClassName());
        
        return properties;
    }

    /*
     * @see com.zendanix.jsapi.ofep.config.OFEPPoolModelConfigurationData#getPoolModelCode()
     */
    public int getPoolModelCode()
    {            
        return OFEPPoolModelConfigurationData.POOLED;
    }

    /*
     * @see com.zendanix.jsapi.config.ConfigurationData#getDefaultConfigurationFileName()
     */
    public String getDefaultConfigurationFileName()
    {
        return OFEPUrlConfigurationData.DEFAULT_CONFIGURATION_FILE_NAME;
    }
}
