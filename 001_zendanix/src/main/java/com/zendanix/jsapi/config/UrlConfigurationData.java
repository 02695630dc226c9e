package com.zendanix.jsapi.config;

/**
 * This class represents the JSAPI URL configuration properties .
 */
public interface UrlConfigurationData extends ConfigurationData
{

    /**
     * Returns the protocol value of the url property.
     * 
     * @return Returns the protocol of the driver.
     */
    public String getProtocol();

    /**
     * Returns the subprotocol value of the url property.
     * 
     * @return Returns the subprotocol of the driver.
     */
    public String getSubProtocol();

    /**
     * Returns the sub-subprotocol value of the url property.
     * 
     * @return Returns the sub-subprotocol of the driver.
     */
    public String getSubSubProtocol();

    /**
     * Returns the primary host name of the url property.
     * 
     * @return Returns the primary host name of the driver.
     */
    public String getPrimaryHostName();

    /**
     * Sets the primary host name to use for this configuration.
     * 
     * The hostname <b>must </b>be provided or else the configuration will be
     * incomplete.
     * 
     * @param primaryHostName The primary hostname that should be used for this
     *            JCSAPI configuration.
     * @see #getPrimaryHostName()
     */
    public void setPrimaryHostName(String primaryHostName);

    /**
     * Returns a boolean indicating if the host name value is valid..
     * 
     * This method verifies that the host name has been set to a valid value.
     * 
     * @return Returns a boolean indicating if the host name value is valid.
     */
    public boolean isPrimaryHostNameValid();

    /**
     * Returns a string representing the JSAPI URL, based on the contents
     * of the current configuration data associated with the object implementing
     * this interface.
     * 
     * @return Returns a string representing the JCSAPI session URL configuration data.
     */
    public String toSessionURL();

    
    /**
     * Returns the JCSAPI settings that go with this URL configuration. Their log settings are
     * reached through getLogConfigurationData().
     */
    public JCSAPIConfigurationData getJCSAPIConfigurationData();
}
