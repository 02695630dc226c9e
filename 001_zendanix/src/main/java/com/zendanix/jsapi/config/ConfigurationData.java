package com.zendanix.jsapi.config;

import java.util.Properties;

/**
 * This interface is used to ensure that all classes which represent CRS
 * configuration data have the functionality necessary for them to be properly
 * used. This class may be used in conjunction with ConfigurationDialog to
 * gather information from the user. The Configuration data classes must
 * control the type of information and the range of values of that information.
 * 
 * @see ConfigurationDialog
 */

public interface ConfigurationData extends Cloneable
{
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
    public boolean hasValidConfiguration();

    /**
     * Returns the Properties object associated with this ConfigurationData.
     * 
     * This class wraps a Properties object which has all of the properties
     * needed to create a driver implementation and configure it.
     * 
     * @return Returns the Properties representing this ConfigurationData.
     */
    public Properties toProperties();

    /**
     * Returns a string representing the current configuration data associated
     * with the application. This string must be in the appropriate format for
     * use with hasValidConfiguration.
     * 
     * @return Returns a string representing the current configuration data
     *         associated with the application.
     */
    public String toConfigurationString();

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
    public Object clone();

    /**
     * Returns the default configuration file name.
     * 
     * This method returns the configuration property file name for storing the
     * driver configuration properties.
     * 
     * @return Returns the file name to store the driver configuration
     *         properties.
     */
    public String getDefaultConfigurationFileName();

    /**
     * Saves this ConfigurationData to the specified storage location.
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
    public boolean saveConfigurationData();

    /**
     * Saves this ConfigurationData to the specified storage location.
     * 
     * Saves the properties which comprise this ConfigurationData. The
     * properties which comprise this ConfigurationData should be a subset of
     * the default properties of the driver.
     * 
     * @param fileName
     * @return Returns a boolean indicating that the configuration data was
     *         properly stored. Returns false if some configuration error
     *         occurred.
     */
    public boolean saveConfigurationData(String fileName);
}
