package com.zendanix.jsapi.ofep.config;

import com.zendanix.jsapi.config.LineIaTaConfigurationData;

import java.util.Properties;

/**
 * Fixed-model configuration data
 */
public class FixedModelConfigurationData extends LineIaTaConfigurationData implements OFEPPoolModelConfigurationData
{

    /**
     * Default constructor
     */
    public FixedModelConfigurationData()
    {
        this(null);
    }

    /**
     * Normal constructor.
     * @param clientModelProps Client-model properties.
     */
    public FixedModelConfigurationData(Properties clientModelProps)
    {
        super(clientModelProps);
    }

    /**
     * Try to build fixed-model configuration data from the supplied properties.
     * @param clientModelProps Client-model properties.
     * @return The fixed-model configuration data, or <tt>null</tt> if no Line/IA/TA property is present.
     */
    public static FixedModelConfigurationData tryParse(Properties clientModelProps)
    {
        FixedModelConfigurationData data = null;
        Object lineIaTa = null;

        if (clientModelProps != null && clientModelProps.size() != 0)
        {
            lineIaTa = clientModelProps.get("lniata");

            if (lineIaTa != null)
            {
                data = new FixedModelConfigurationData(clientModelProps);
            }
        }

        return data;
    }

    /*
     * @see com.zendanix.jsapi.config.ConfigurationData#clone()
     */
    public Object clone()
    {
        return new FixedModelConfigurationData(toProperties());
    }

    /*
     * @see com.zendanix.jsapi.ofep.config.OFEPPoolModelConfigurationData#getPoolModelCode()
     */
    public int getPoolModelCode()
    {
        return OFEPPoolModelConfigurationData.FIXED;
    }

    /*
     * @see com.zendanix.jsapi.config.ConfigurationData#getDefaultConfigurationFileName()
     */
    public String getDefaultConfigurationFileName()
    {
        return OFEPUrlConfigurationData.DEFAULT_CONFIGURATION_FILE_NAME;
    }

}
