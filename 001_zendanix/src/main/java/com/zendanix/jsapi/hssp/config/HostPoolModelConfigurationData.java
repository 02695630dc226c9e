package com.zendanix.jsapi.hssp.config;

import com.zendanix.jsapi.config.ConfigurationDataImpl;
import com.zendanix.jsapi.util.JCSAPIGUIConfigUtilities;

import java.util.Properties;

/**
 * Represents JCAPI Host pool model specific configuration data.
 *
 */
public class HostPoolModelConfigurationData extends ConfigurationDataImpl implements HSSPPoolModelConfigurationData {
    /**
     * Upper bound for the host profile name, checked together with a lower bound of 1, so 1 to 8
     * characters, two more than the agency limit.
     */
    public static final int MAX_PROFILE_NAME_LENGTH = 8;
    /** the default host pooled port. */
    public static final int DEFAULT_HOST_POOLED_PORT = 30030;

    /** property name for setting profile name property in configuration source.*/
    public static final String PROFILE_PROPERTY_NAME = "profile";

    /** profile name of this host pooled configuration data.*/
    private String m_profileName = "";


    /**
     * creates host model configuration data.
     */
    public HostPoolModelConfigurationData() {
        // With null properties nothing is extracted and the profile stays "".
        this(null);
    }

    /**
     * creates Host model configuration data with given configuration properties - currently the supported property is
     * PROFILE (i.e. pooled profile name)
     *
     * @param hostModelProps  The Host model configuration properties
     */
    public HostPoolModelConfigurationData(Properties hostModelProps) {
        super(hostModelProps);
        // Runs after super so the profile is set from the same properties; null is allowed.
        extractHostPooledConfigurationProperties(hostModelProps);
    }

    /** {@inheritDoc} */
    public Object clone() {
        // Only the profile survives the copy, since toProperties returns nothing else.
        return new HostPoolModelConfigurationData(toProperties());
    }

    /**
     * Returns the string that the HSSP URL uses to identify the client pooling model as host specific configuration
     * data is configured using the this string in "uii_host" sub subprotocol) in HSSP URL string.
     *
     * @return  The pooling model identifier string specific to this instance in HSSP URL string.
     */
    public String getPoolModelString() {
        // Must match the value HSSPUrlConfigurationData.extractPoolModel compares for the host
        // model.
        return UII_HOST_STRING;
    }

    /**
     * Returns the pooling model code as integer value.
     *
     * @return  The integer value for the pooling model specific to this instance.
     */
    public int getPoolModelCode() {
        return DEFAULT_HOST_POOLED_PORT;
    }

    /**
     * Extracts host pooling specific properties from the given configuration properties.
     *
     * @param hostModelProps  Configuration properties specific to host pooling model.
     */
    private void extractHostPooledConfigurationProperties(Properties hostModelProps) {
        if (hostModelProps != null) {
            //  isolate all host specific properties and set corresponding variable or instance
            setProfileName(hostModelProps.getProperty(PROFILE_PROPERTY_NAME, ""));
        }
    }

    /**
     * Sets the host pooled profile name as specified.
     *
     * @param hostPooledProfileName  The pooled profile name to be used to establish HSSP connection
     */
    public void setProfileName(String hostPooledProfileName) {
        // Null keeps the previous value, so the field is never null and toProperties can put it
        // safely.
        if (hostPooledProfileName != null) {
            // Normalised on entry, for example " prof1 " becomes "PROF1".
            m_profileName = hostPooledProfileName.trim().toUpperCase();
        }
    }

    /**
     * Returns the host pooled profile name used to establish HSSP connection.
     *
     * @return  host pooled profile name.
     */
    public String getProfileName() {
        return m_profileName;
    }
    
    /**
     * returns true if the profile name is valid or false, if not.
     *
     * @return  true if the profile name is valid or false, if not.
     */
    public boolean isProfileNameValid() {
        // Validates the stored value, which has already been trimmed and upper-cased.
        return JCSAPIGUIConfigUtilities.isPoolNameValid(getProfileName(), 1, MAX_PROFILE_NAME_LENGTH);
    }

    /**
     * returns true if the host pooled specific configuration is valid or false, if not. Currently valid validation of Host
     * pooled specific configuration is limited to profile name validation only.
     *
     * @return  true if the existing configuration is valid or false, if not.
     */
    public boolean hasValidConfiguration() {
        return isProfileNameValid();
    }

    /** {@inheritDoc} */
    public Properties toProperties() {
        Properties properties = new Properties();
        // Never null, because the setter ignores null and the field starts as "".
        properties.put(PROFILE_PROPERTY_NAME, getProfileName());
        return properties;
    }

    /** {@inheritDoc} */
    public String getDefaultConfigurationFileName() {
        return HSSPUrlConfigurationData.DEFAULT_CONFIGURATION_FILE_NAME;
    }
}
