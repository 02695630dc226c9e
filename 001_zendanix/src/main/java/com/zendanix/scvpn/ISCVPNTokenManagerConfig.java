package com.zendanix.scvpn;

import java.util.Properties;

/**
 * Passed to ISCVPNTokenManager.configure to supply the application's properties.
 */
public interface ISCVPNTokenManagerConfig {

    /**
     * Returns an instance of {@link Properties} for the SCVPN application
     * @return Properties of application
     */
    public abstract Properties getConfig() throws Exception;

}
