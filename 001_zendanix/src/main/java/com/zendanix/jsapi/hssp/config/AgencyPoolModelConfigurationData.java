package com.zendanix.jsapi.hssp.config;

import com.zendanix.jsapi.config.ConfigurationDataImpl;
import com.zendanix.jsapi.util.JCSAPIGUIConfigUtilities;

import java.util.Properties;

/**
 * Represents JCAPI Agency pool model specific configuration data.
 */
public class AgencyPoolModelConfigurationData extends ConfigurationDataImpl implements HSSPPoolModelConfigurationData {
    /**
     * Upper bound passed to isPoolNameValid together with a lower bound of 1, so an agency profile
     * or pseudo city code may be 1 to 6 characters long.
     */
    public static final int MAX_PROFILE_NAME_LENGTH = 6;
    /** the default agency pooled port. */
    public static final int DEFAULT_AGENCY_POOLED_PORT = 30032;
    
    /** property name for setting profile name or pseudo city code property in configuration source.*/
    public static final String PROFILE_PROPERTY_NAME = "profile";

    /** profile name or pseudo city code of this agency pooled configuration data.*/
    private String m_profileNameOrPseudoCityCode = "";

    
    /**
     * Creates Agency pooled configuration data.
     */
    public AgencyPoolModelConfigurationData() {
        // With null properties the extraction step does nothing, so the profile stays "" until it
        // is set.
        this(null);
    }

    /**
     * creates Agency model configuration data with given configuration properties - currently the
     * supported property is PROFILE (i.e. pooled profile name)
     * @param agencyModelProps  The Agency model configuration properties
     */
    public AgencyPoolModelConfigurationData(Properties agencyModelProps) {
        super(agencyModelProps);
        // Runs after super so the profile read here is not overwritten; null properties are
        // allowed and skipped.
        extractAgencyPooledConfigurationProperties(agencyModelProps);
    }
    
    /** {@inheritDoc} */
    public Object clone() {
        // The copy is rebuilt from toProperties, which holds only the profile, so the profile is
        // the only value the clone is given.
        return new AgencyPoolModelConfigurationData(toProperties());
    }

    /**
     * Returns the string that the HSSP URL uses to identify the client pooling model as UII Agency specific configuration
     * data is configured using the this string in "uii_agency" sub subprotocol) in HSSP URL string.
     *
     * @return  The pooling model identifier string specific to this instance in HSSP URL string.
     */
    public String getPoolModelString() {
        // Must match the "subsubprotocol" value that HSSPUrlConfigurationData.extractPoolModel
        // compares against.
        return UII_AGENCY_STRING;
    }

    /**
     * Returns the pooling model code as integer value.
     *
     * @return  The integer value for the pooling model specific to this instance.
     */
    public int getPoolModelCode() {
        return DEFAULT_AGENCY_POOLED_PORT;
    }

    /**
     * Extracts Agency pooling specific properties from the given configuration properties.
     *
     * @param agencyModelProps  Configuration properties specific to Agency pooling model.
     */
    private void extractAgencyPooledConfigurationProperties(Properties agencyModelProps) {
        if (agencyModelProps != null) {
            // A missing key yields "", which the setter stores as "".
            setProfileNameOrPseudoCityCode(agencyModelProps.getProperty(PROFILE_PROPERTY_NAME, ""));
        }
    }

    /**
     * Sets the agency pooled profile name or pseudo city code as specified.
     * @param profileNameOrPseudoCityCode   The pooled profile name or pseudo city code to be used to establish HSSP connection
     */
    public void setProfileNameOrPseudoCityCode(String profileNameOrPseudoCityCode) {
        // A null argument keeps the previous value, so the field is never null.
        if (profileNameOrPseudoCityCode != null) {
            // Normalised on entry, so " ab1c " is stored as "AB1C".
            m_profileNameOrPseudoCityCode = profileNameOrPseudoCityCode.trim().toUpperCase();
        }
    }

    /**
     * Returns the agency pooled profile name or pseudo city code used to establish HSSP connection.
     *
     * @return  agency pooled profile name or pseudo city code.
     */
    public String getProfileNameOrPseudoCityCode() {
        return m_profileNameOrPseudoCityCode;
    }
    
    /**
     * returns true if the profile name or pseudo city code existing configuration is valid or false, if not.
     *
     * @return  true if the profile name or pseudo city code existing configuration is valid or false, if not.
     */
    public boolean isProfileNameOrPseudoCityCodeValid() {
        // Checks the stored value, which has already been trimmed and upper-cased.
        return JCSAPIGUIConfigUtilities.isPoolNameValid(getProfileNameOrPseudoCityCode(), 1, MAX_PROFILE_NAME_LENGTH);
    }

    /**
     * returns true if the agency pooled specific configuration is valid or false, if not.
     * Currently valid validation of agency pooled specific configuration is limited to profile name
     * or pseudo city code validation only.
     *
     * @return  true if the existing configuration is valid or false, if not.
     */
    public boolean hasValidConfiguration() {
        return isProfileNameOrPseudoCityCodeValid(); // as of now there is no other configuration properties
    }

    /** {@inheritDoc} */
    public Properties toProperties() {
        Properties properties = new Properties();
        // Properties.put rejects null values; this value is never null because the setter ignores
        // null.
        properties.put(PROFILE_PROPERTY_NAME, getProfileNameOrPseudoCityCode());
        return properties;
    }

    /** {@inheritDoc} */
    public String getDefaultConfigurationFileName() {
        return HSSPUrlConfigurationData.DEFAULT_CONFIGURATION_FILE_NAME;
    }
}
