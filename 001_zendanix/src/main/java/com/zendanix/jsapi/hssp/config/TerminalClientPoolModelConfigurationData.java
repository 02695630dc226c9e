package com.zendanix.jsapi.hssp.config;

import com.zendanix.jsapi.config.LineIaTaConfigurationData;

import java.util.Properties;

/**
 * Represents client specific configuration data and, hence, able to supports line id and IA/TA specification in addition
 * to the inherited properties providing host details.
 * 
 */
public class TerminalClientPoolModelConfigurationData extends LineIaTaConfigurationData
                                               implements HSSPPoolModelConfigurationData {
    /** the default client pooled port. */
    public static final int DEFAULT_CLIENT_POOLED_PORT = 30031;
    
    /**
     * Creates Terminal Client pooled configuration data.
     */
    public TerminalClientPoolModelConfigurationData() {
        this(null);
    }

    /**
     * Creates Client model configuration data with given configuration properties for supported configuration properties.
     * 
     * @param clientModelProps  The Client model configuration properties
     */
    public TerminalClientPoolModelConfigurationData(Properties clientModelProps) {
        // Line id and IA/TA properties are read by LineIaTaConfigurationData; this class adds only
        // the pool model identity.
        super(clientModelProps);
    }
    
    /** {@inheritDoc} */
    public Object clone() {
        // The copy is rebuilt from the inherited toProperties, so only exported properties carry
        // over.
        return new TerminalClientPoolModelConfigurationData(toProperties());
    }

    /**
     * Returns the string that the HSSP URL uses to identify the client pooling model as UII Client specific configuration
     * data is configured using the this string in "uii_client" sub subprotocol) in HSSP URL string.
     * 
     * @return  The pooling model identifier string specific to this instance in HSSP URL string.
     */
    public String getPoolModelString() {
        // Must match the value HSSPUrlConfigurationData.extractPoolModel compares for the terminal
        // client model.
        return UII_CLIENT_STRING;
    }
    
    /**
     * Returns the pooling model code as integer value.
     * 
     * @return  The integer value for the pooling model specific to this instance.
     */
    public int getPoolModelCode() {
        return DEFAULT_CLIENT_POOLED_PORT;
    }
    
    /** {@inheritDoc} */
    public String getDefaultConfigurationFileName() {
        // Shares the HSSP default file name with the other pool model classes.
        return HSSPUrlConfigurationData.DEFAULT_CONFIGURATION_FILE_NAME;
    }
}
