package com.zendanix.jsapi.hssp.config;

import com.zendanix.jsapi.config.LineIaTaConfigurationData;

import java.util.Properties;

/**
 * Represents Printer Client specific configuration data and, hence, able to supports line id and IA/TA specification in
 * addition to the inherited properties providing host details.
 *
 */
public class PrinterClientPoolModelConfigurationData extends LineIaTaConfigurationData
                                                    implements HSSPPoolModelConfigurationData {
    /** the default printer pooled port. */
    public static final int DEFAULT_PRINTER_POOLED_PORT = 30051;

    /**
     * Creates Printer Client pooled configuration data.
     */
    public PrinterClientPoolModelConfigurationData() {
        this(null);
    }

    /**
     * Creates Client model configuration data with given configuration properties for supported configuration properties.
     *
     * @param clientModelProps  The Client model configuration properties
     */
    public PrinterClientPoolModelConfigurationData(Properties clientModelProps) {
        // All line id and IA/TA handling comes from LineIaTaConfigurationData; this class adds
        // only the pool model identity.
        super(clientModelProps);
    }

    /** {@inheritDoc} */
    public Object clone() {
        // The copy is rebuilt from the inherited toProperties, so it carries only what that method
        // exports.
        return new PrinterClientPoolModelConfigurationData(toProperties());
    }

    /**
     * Returns the string that the HSSP URL uses to identify the client pooling model as LMT Client specific configuration
     * data is configured using the this string in "lmt_client" sub subprotocol) in HSSP URL string.
     *
     * @return  The pooling model identifier string specific to this instance in HSSP URL string.
     */
    public String getPoolModelString() {
        // Must match the value HSSPUrlConfigurationData.extractPoolModel compares for the printer
        // client model.
        return LMT_CLIENT_STRING;
    }

    /**
     * Returns the pooling model code as integer value.
     *
     * @return  The integer value for the pooling model specific to this instance.
     */
    public int getPoolModelCode() {
        return DEFAULT_PRINTER_POOLED_PORT;
    }

    /** {@inheritDoc} */
    public String getDefaultConfigurationFileName() {
        return HSSPUrlConfigurationData.DEFAULT_CONFIGURATION_FILE_NAME;
    }
}
