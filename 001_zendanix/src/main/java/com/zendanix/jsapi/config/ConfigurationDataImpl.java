package com.zendanix.jsapi.config;

import com.zendanix.jsapi.util.JCSAPIGUIConfigUtilities;
import com.zendanix.jsapi.util.JCSAPIUtilities;

import java.util.Properties;

/**
 * This class is used to ensure that all classes which represent CRS
 * configuration data have the functionality necessary for them to be properly
 * used. This class may be used in conjunction with ConfigurationDialog to
 * gather information from the user. The Configuration data classes must
 * control the type of information and the range of values of that information.
 * 
 * @see ConfigurationDialog
 */

public abstract class ConfigurationDataImpl implements ConfigurationData
{

    /**
     * The properties are not kept here; each subclass reads them itself after this constructor
     * returns.
     */
    public ConfigurationDataImpl(Properties clientModelProps)
    {
        /*
         * this class is abstract, therefore implement the constructor, so
         * derived classes don't need to implement one.
         */
    }

    /**
     * Returns a boolean indicating if the current configuration data represents
     * a valid configuration for the application.
     * 
     * This function will return true if the current configuration data
     * represents a valid configuration for the application. Specifically, for
     * all of the configurable data in the gui, the data contained is within the
     * valid range of values for the property represented.
     * 
     * @return Returns a boolean indicating that the current configuration data
     *         represents a valid configuration for the application.
     */
    public abstract boolean hasValidConfiguration();

    /**
     * Returns the Properties object associated with this ConfigurationData.
     * 
     * This class wraps a Properties object which has all of the properties
     * needed to create a driver implementation and configure it.
     * 
     * @return Returns the Properties representing this ConfigurationData.
     */
    public abstract Properties toProperties();

    /**
     * Returns a string representing the current configuration data associated
     * with the application. This string must be in the appropriate format for
     * use with hasValidConfiguration.
     * 
     * @return Returns a string representing the current configuration data
     *         associated with the application.
     */
    public String toConfigurationString()
    {
        // Specify ; as the delimiter as
        // this is the property delimiter for the config components.
        return JCSAPIGUIConfigUtilities.formatPropertiesToString(toProperties(), "=", ";", false);
    }

    /**
     * Returns a clone of this ConfigurationData.
     * 
     * This method returns a deep copy of this ConfigurationData. The changes to
     * the returned ConfigurationData should not effect this ConfigurationData.
     * 
     * It is expected that the Cloneable interface is implemented for any
     * classes that implement this interface.
     * 
     * @return Returns a new ConfigurationData which is a deep copy of this
     *         ConfigurationData.
     */
    public abstract Object clone();

    /**
     * Returns a string representation of the properties of this
     * ConfigurationData.
     * 
     * @return Returns a string representation of the properties of this
     *         ConfigurationData.
     */
    public final String toString()
    {
        // This method is final and built only from toProperties(), so a subclass changes its text
        // form only by changing toProperties().
        return JCSAPIGUIConfigUtilities.convertPropertiesToString(toProperties());
    }

    /**
     * Returns the default configuration property file name.
     * 
     * This method returns the configuration property file name for storing the
     * driver configuration properties.
     * 
     * @return Returns the configuration property file name to store the driver
     *         configuration properties.
     */
    public abstract String getDefaultConfigurationFileName();

    /**
     * Saves the ConfigurationData to the specified storage.
     * 
     * Saves this ConfigurationData to the default properties file specified by
     * getDefaultConfigurationFileName(). The properties which comprise this
     * ConfigurationData should be a subset of the default properties of this
     * ConfigurationData.
     * 
     * @return Returns a boolean indicating that the configuration data was
     *         properly stored. Returns false if some configuration error
     *         occurred.
     */
    public boolean saveConfigurationData()
    {
        // Goes through the one-argument overload, so a subclass that overrides
        // saveConfigurationData(String) changes both save paths.
        return saveConfigurationData(getDefaultConfigurationFileName());
    }

    /**
     * Saves the ConfigurationData to the specified storage location.
     * 
     * Saves this ConfigurationData to the specified properties file.
     * 
     * @param propertiesFileName
     * @return Returns a boolean indicating that the configuration data was
     *         properly stored. Returns false if some configuration error
     *         occurred.
     */
    public boolean saveConfigurationData(String propertiesFileName)
    {
        // Stores exactly what toProperties() returns at this moment. The command-line tools in
        // this package pass false, false to the same call instead of true, true.
        return JCSAPIUtilities.saveProperties(toProperties(), propertiesFileName, true, true);
    }

}
