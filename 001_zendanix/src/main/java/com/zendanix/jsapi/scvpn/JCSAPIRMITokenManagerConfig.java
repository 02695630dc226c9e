package com.zendanix.jsapi.scvpn;

import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.SABREManager;
import com.zendanix.scvpn.ISCVPNTokenManagerConfig;

import java.util.Properties;

/**
 * Holds the RMI configuration parameters used by SCVPN.
 */
public class JCSAPIRMITokenManagerConfig
    implements ISCVPNTokenManagerConfig
{
    /**
     * <p>The list of properties must contain the following property keys:</p>
     * <ul>
     * <li>authServerName - SCVPN authentication server name</li>
     * <li>statusServerName - SCVPN status server name</li>
     * <li>port - SCVPN server RMI port number</li>
     * </ul>
     *
     * <p>To obtain the SCVPN configuration parameters use JCSAPI SABREManager java API</p>
     *
     * @return the Properties object that must contain SCVPN RMI configuration parameters.
     * @throws Exception in case of errors
     */
    public Properties getConfig()
        throws Exception
    {
        try
        {
            Properties config = new Properties();

            // Uses put rather than setProperty, so each value keeps the type SABREManager returns.
            // Properties.getProperty yields null for any value that is not a String.
            config.put( "port", SABREManager.getRMIPort() );
            config.put( "authServerName", SABREManager.getRMIAuthenticationServerName() );
            config.put( "statusServerName", SABREManager.getRMIStatusServerName() );

            return config;
        }
        catch ( Exception e )
        {
            // Any failure, including a null value rejected by put, surfaces as this one exception,
            // without the original cause.
            throw new SABREException("Check SCVPN RMI configuration properties");
        }
    }
}
