package com.zendanix.jsapi.hssp.config;

import com.zendanix.jsapi.config.ConfigurationData;

/**
 * This interface adds some pooling model specific methods for Shared Session URL related configuration classes as interface
 * to provide pooling model specific information and specific validations through respective configuration composition.
 */
public interface HSSPPoolModelConfigurationData extends ConfigurationData {
    /** int identifer of the NotSet pooling model. */
    public static final int NOT_SET = -1;

    /** int identifer of the Host pooling model. */
    public static final int UII_HOST = HostPoolModelConfigurationData.DEFAULT_HOST_POOLED_PORT;

    /** int identifer of the Client pooling model. */
    public static final int UII_CLIENT = TerminalClientPoolModelConfigurationData.DEFAULT_CLIENT_POOLED_PORT;

    /** int identifier of the Agency pooling model. */
    public static final int UII_AGENCY = AgencyPoolModelConfigurationData.DEFAULT_AGENCY_POOLED_PORT;

    /** int identifier of the PrinterClient pooling model. */
    public static final int LMT_CLIENT = PrinterClientPoolModelConfigurationData.DEFAULT_PRINTER_POOLED_PORT;

    /** The name constant for the Agency pooling model - used within the HSSP URl as the Sub SubProtocol. */
    public static final String UII_AGENCY_STRING = "uii_agency";

    /** The name constant for the Host pooling model - used within the HSSP URl as the Sub SubProtocol. */
    public static final String UII_HOST_STRING = "uii_host";

    /** The name constant for the PrinterClient pooling model - used within the HSSP URl as the Sub SubProtocol. */
    public static final String LMT_CLIENT_STRING = "lmt_client";

    /** The name constant for the Client pooling model - used within the HSSP URl as the Sub SubProtocol. */
    public static final String UII_CLIENT_STRING = "uii_client";

    /**
     * Returns the pooling model string - used within the HSSP URl as the Sub SubProtocol i.e. as last
     * element after sub protocol in HSSP URL.
     *
     * @return  The pooling model identifier string specific to this instance in HSSP URL string.
     */
    public String getPoolModelString();

    /**
     * Returns the pooling model code as integer value.
     *
     * @return  The integer value for the pooling model specific to this instance.
     */
    public int getPoolModelCode();
}
