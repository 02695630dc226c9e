package com.zendanix.jsapi.hssp.config;

import com.zendanix.jsapi.config.UrlConfigurationDataImpl;
import com.zendanix.jsapi.util.JCSAPIGUIConfigUtilities;

import java.util.Properties;

/**
 * This class represents URL driver specific configuration for HSSP URL string and
 * composes
 * {@link UrlConfigurationDataImpl} having pooled model configuration object.
 * <p>
 * Though it initializes and provide configuration objects needed, it is not responsible for Pool model configuration data
 * specific validation other than the entire validation is reflected through isDriverConfigurationValid() method.
 *
 */
public class HSSPUrlConfigurationData extends UrlConfigurationDataImpl {
    /** property name as HSSP (Shared Session) URL driver name to be used in HSSP (Shared Session) URL string. */
    public static String DRIVER_NAME = "hssp";

    /**
     * Shared by all HSSP pool model classes as their default configuration file name.
     */
    public static String DEFAULT_CONFIGURATION_FILE_NAME = "hssp.properties";

    /**
     * Key read from the global configuration to supply the default primary host name.
     */
    public static String DEFAULT_HOST_NAME_PROPERTY_FROM_JSAPI_CONFIG = "jsapi.config.hssp.defaulthostname";

    /** default host name to be used if it is not specified. */
    public static final String DEFAULT_HOST_NAME = "";

    /** pooling model specific configuration data for making HSSP connection based on pooling models. */
    private HSSPPoolModelConfigurationData m_poolModelConfigurationData = null;
    
    /** configured default host name which is used if host name is not specified in configuration.*/
    private String m_configuredDefaultHostName = "";

    /**
     * creates an empty HSSPUrlConfigurationData (for HSSP Socket URL Connection String).
     */
    public HSSPUrlConfigurationData() {
        // The cast selects the String constructor over the Properties constructor, since a bare
        // null would be ambiguous.
        this((String) null);
    }

    /**
     * creates HSSPUrlConfigurationData for HSSP URL from the target HSSP URL string specified.
     *
     * @param hsspURL
     *            the HSSP URL for which configuration data to be built.
     */
    public HSSPUrlConfigurationData(String hsspURL) {
        this(hsspURL, null, null);
    }

    /**
     * creates the default configuration for HSSP URL Connection String with the existing properties as specified.
     *
     * @param hsspProps  The HSSP URL configuration properties.
     */
    public HSSPUrlConfigurationData(Properties hsspProps) {
        // The cast makes the URL argument null while passing the properties through.
        this((String) null, hsspProps, null);
    }

    /**
     * Creates configuration data for the HSSP URL Connection String specified with additional properties. These set of
     * properties can override and hence be considered highest priority properties.
     *
     * @param hsspURL     The HSSP URL configuration.
     * @param otherProps  Other configuration properties(Overrides any common configuration setting)
     */
    public HSSPUrlConfigurationData(String hsspURL, Properties otherProps) {
        this(hsspURL, otherProps, null);
    }

    /**
     * Creates the configuration for this HSSP URL string with the additional configuration properties. The additional
     * properties in otherProps can override the rest other properties.
     *
     * @param url
     *            the HSSP URL for which configuration data to be built.
     * @param otherProps
     *            the configuration properties for the target
     * @param jcsapiProperties
     *            the configuration properties specific to global configuration.
     */
    public HSSPUrlConfigurationData(String url, Properties otherProps, Properties jcsapiProperties) {
        // Global configuration is handed to super before the URL and other properties are
        // extracted, because the default host name lookup reads it through
        // getJCSAPIConfigurationData.
        super(jcsapiProperties);
        extractConfigurationData(url, otherProps);
    }

    /** {@inheritDoc} */
    public Object clone() {
        // Builds the copy from property snapshots and a null URL, not from the URL string.
        return new HSSPUrlConfigurationData(null, toProperties(), getJCSAPIConfigurationData().toProperties());
    }

    /**
     * Sets the driver specific properties (pooling specific) with the given configuration properties from sources
     * specific to the URL string specific properties.
     *
     * @param hsspProps  The configuration properties for this driver(i.e subprotocol.subsubprotocol supported in the driver
     *                   specified in the URL string. here).
     */
    protected void extractDriverSpecificProperties(Properties hsspProps) {
        // Null properties leave the current pool model and its data unchanged.
        if (hsspProps != null) {
            extractPoolModel(hsspProps);
        }
    }

    /** Sets the default values for the mandatory properties for the driver configuration; none are needed. */
    protected void setDefaultsForMandatoryDriverProperties() {
    }
    
    /**
     * this method returns the default configured host name.
     * @return  default hostname configured or empty string if it is not configured.
     */
    protected String getDefaultValueForPrimaryHostName() {
        final Properties jsapiProps = getJCSAPIConfigurationData().toProperties();
        // Reset on every call, so a key removed from the global configuration yields "" rather
        // than a stale name.
        m_configuredDefaultHostName = "";
        // Empty or missing global properties give "", which is also DEFAULT_HOST_NAME.
        if(jsapiProps != null && jsapiProps.size() > 0) {
            m_configuredDefaultHostName = jsapiProps.getProperty(DEFAULT_HOST_NAME_PROPERTY_FROM_JSAPI_CONFIG, "");
        }
        return m_configuredDefaultHostName;
    }

    /**
     * Extracts the pooling model from the given configuration properties and if the model is recognized, sets the
     * corresponding pool model configuration data for future usage; ignoring invalid pooling model provided in the given
     * configuration properties.
     *
     * @param urlProps  The HSSP URL string specific properties.
     */
    private void extractPoolModel(Properties urlProps) {
        // A missing or unrecognised "subsubprotocol" value leaves the current pool model as it is,
        // even if it is NOT_SET.
        final String poolModelString = urlProps.getProperty("subsubprotocol");
        if (poolModelString != null) {
            // Trimming lets " uii_host " match; because of equalsIgnoreCase, the lower-casing only
            // affects nothing else in the comparison.
            final String trimmedPoolModelString = poolModelString.trim().toLowerCase();
            if (trimmedPoolModelString.equalsIgnoreCase(HSSPPoolModelConfigurationData.UII_CLIENT_STRING)) {
                changePoolModelTo_UII_CLIENT(urlProps);
            } else if (trimmedPoolModelString.equalsIgnoreCase(HSSPPoolModelConfigurationData.LMT_CLIENT_STRING)) {
                changePoolModelTo_LMT_CLIENT(urlProps);
            } else if (trimmedPoolModelString.equalsIgnoreCase(HSSPPoolModelConfigurationData.UII_HOST_STRING)) {
                changePoolModelTo_UII_HOST(urlProps);
            } else if (trimmedPoolModelString.equalsIgnoreCase(HSSPPoolModelConfigurationData.UII_AGENCY_STRING)) {
                changePoolModelTo_UII_AGENCY(urlProps);
            }
        }
    }

    /**
     * Changes the client model to Client pooling model with empty pooled model specific properties.
     *
     * @return  The client pool model configuration data specific to client pooling model.
     */
    public TerminalClientPoolModelConfigurationData changePoolModelTo_UII_CLIENT() {
        // Passes null, so a newly created client model starts empty; if the client model is
        // already active, its existing data is returned unchanged.
        return changePoolModelTo_UII_CLIENT(null);
    }

    /**
     * Sets the client pool model scope with the given pooled model specific configuration properties.
     *
     * @param poolModelProps  Configuration properties specific to the Client pooling model.
     *
     * @return  The Client pool model configuration data specific to this configuration data specific to client pooling
     *          model.
     */
    private TerminalClientPoolModelConfigurationData changePoolModelTo_UII_CLIENT(Properties poolModelProps) {
        TerminalClientPoolModelConfigurationData pooledModelConfigData = null;
        // Switching models discards the previous model's data. If this model is already active,
        // poolModelProps is ignored and the existing data is kept.
        if (getPoolingModel() != HSSPPoolModelConfigurationData.UII_CLIENT) {
            pooledModelConfigData = new TerminalClientPoolModelConfigurationData(poolModelProps);
            setPoolModelConfigurationData(pooledModelConfigData);
        } else {
            // The cast holds only while no other model class returns UII_CLIENT as its code.
            pooledModelConfigData = (TerminalClientPoolModelConfigurationData) getPoolModelConfigurationData();
        }
        return pooledModelConfigData;
    }

    /**
     * Changes the pool model to Printer Client pooling model with default pooled model specific properties.
     *
     * @return  The LMT pool model configuration data specific to LMT client pooling model.
     */
    public PrinterClientPoolModelConfigurationData changePoolModelTo_LMT_CLIENT() {
        return changePoolModelTo_LMT_CLIENT(null);
    }

    /**
     * Changes the pool model as LMT Client pooling model with given LMT specific configuration properties.
     *
     * @param poolModelProps  The LMT pooling model specific configuration properties.
     *
     * @return  The LMT pool model configuration data specific to LMT client pooling model.
     */
    private PrinterClientPoolModelConfigurationData changePoolModelTo_LMT_CLIENT(Properties poolModelProps) {
        PrinterClientPoolModelConfigurationData pooledModelConfigData = null;
        // Same rule as the client model: props apply only when switching; otherwise the existing
        // printer data is returned.
        if (getPoolingModel() != HSSPPoolModelConfigurationData.LMT_CLIENT) {
            pooledModelConfigData = new PrinterClientPoolModelConfigurationData(poolModelProps);
            setPoolModelConfigurationData(pooledModelConfigData);
        } else {
            pooledModelConfigData = (PrinterClientPoolModelConfigurationData) getPoolModelConfigurationData();
        }
        return pooledModelConfigData;
    }

    /**
     * Changes the pool model to host pooling model with empty pooled model specific properties.
     *
     * @return  The host pool model configuration data specific to host pooling model.
     */
    public HostPoolModelConfigurationData changePoolModelTo_UII_HOST() {
        return changePoolModelTo_UII_HOST(null);
    }

    /**
     * Changes the pool model to host pooling model with given host specific configuration properties.
     *
     * @param poolModelProps The host pooling model specific configuration properties.
     *
     * @return  The host pool model configuration data specific to host pooling model.
     */
    private HostPoolModelConfigurationData changePoolModelTo_UII_HOST(Properties poolModelProps) {
        HostPoolModelConfigurationData pooledModelConfigData = null;
        // Same rule for the host model: props apply only when switching.
        if (getPoolingModel() != HSSPPoolModelConfigurationData.UII_HOST) {
            pooledModelConfigData = new HostPoolModelConfigurationData(poolModelProps);
            setPoolModelConfigurationData(pooledModelConfigData);
        } else {
            pooledModelConfigData = (HostPoolModelConfigurationData) getPoolModelConfigurationData();
        }
        return pooledModelConfigData;
    }

    /**
     * Changes the pool model to Agency pooling model with empty pooled model specific properties.
     *
     * @return  The Agency pool model configuration data specific to Agency pooling model.
     */
    public AgencyPoolModelConfigurationData changePoolModelTo_UII_AGENCY() {
        return changePoolModelTo_UII_AGENCY(null);
    }

    /**
     * Changes the pool model to Agency pooling model with the given Agency specific configuration properties.
     *
     * @param poolModelProps  The Agency pooling model specific configuration propertes.
     *
     * @return  The Agency pooling model configuration data specific to Agency pooling model.
     */
    private AgencyPoolModelConfigurationData changePoolModelTo_UII_AGENCY(Properties poolModelProps) {
        AgencyPoolModelConfigurationData pooledModelConfigData = null;
        // Same rule for the agency model: props apply only when switching.
        if (getPoolingModel() != HSSPPoolModelConfigurationData.UII_AGENCY) {
            pooledModelConfigData = new AgencyPoolModelConfigurationData(poolModelProps);
            setPoolModelConfigurationData(pooledModelConfigData);
        } else {
            pooledModelConfigData = (AgencyPoolModelConfigurationData) getPoolModelConfigurationData();
        }
        return pooledModelConfigData;
    }

    /**
     * Returns the composed pool model specific configuration data.
     *
     * @return  The pool model specific configuration data.
     */
    public HSSPPoolModelConfigurationData getPoolModelConfigurationData() {
        return m_poolModelConfigurationData;
    }

    /**
     * Initializes the pool model specific configuration data with the given configuration data.
     *
     * @param poolModelConfigurationData  The pool model specific configuration data to be set for this instance.
     */
    public void setPoolModelConfigurationData(HSSPPoolModelConfigurationData poolModelConfigurationData) {
        // Accepts any implementation, including null, which makes getPoolingModel return NOT_SET.
        // A model whose code duplicates another's would break the casts in the changePoolModelTo
        // methods.
        m_poolModelConfigurationData = poolModelConfigurationData;
    }

    /** {@inheritDoc} */
    public String getSubProtocol() {
        return DRIVER_NAME;
    }

    /** {@inheritDoc} */
    public String getSubSubProtocol() {
        // Returns "" when no pool model is set.
        String poolModel = "";
        if (getPoolModelConfigurationData() != null) {
            poolModel = getPoolModelConfigurationData().getPoolModelString();
        }
        return poolModel;
    }

    /**
     * Returns current pooling model configuration.
     *
     * @return  The HSSP pooling model (code) for the hssp configuration of a URL string.
     */
    public int getPoolingModel() {
        // The model is identified by its code (its default port), not by its class.
        return getPoolModelConfigurationData() == null
                ? HSSPPoolModelConfigurationData.NOT_SET
                : getPoolModelConfigurationData().getPoolModelCode();
    }

    /** {@inheritDoc} */
    public boolean isDriverConfigurationValid() {
        boolean rVal = false;
        if (getPoolingModel() != HSSPPoolModelConfigurationData.NOT_SET) {
            // getPoolingModel returns NOT_SET only when no data is set, so this dereference
            // assumes no model uses -1 as its code.
            rVal = getPoolModelConfigurationData().hasValidConfiguration();
        } else {
            // No pool model means the driver configuration is never valid.
            rVal = false;
        }
        return rVal;
    }

    /**
     * returns driver specific properties for HSSP configuration object.
     *
     * @return driver specific properties for HSSP configuration object.
     */
    protected Properties getDriverSpecificProperties() {
        // When no pool model is set, this returns an empty Properties object rather than null.
        Properties properties = new Properties();
        if (getPoolModelConfigurationData() != null) {
            properties = JCSAPIGUIConfigUtilities.mergeProperties(properties,
                                                                    getPoolModelConfigurationData().toProperties());
        }
        return properties;
    }

    /** {@inheritDoc} */
    public String getDefaultConfigurationFileName() {
        return DEFAULT_CONFIGURATION_FILE_NAME;
    }
}
