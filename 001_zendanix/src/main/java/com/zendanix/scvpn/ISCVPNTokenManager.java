package com.zendanix.scvpn;

/**
 * Encapsulates the functionality of acquiring a token and reporting its use.
 *
 */
public interface ISCVPNTokenManager {

    /**
     * Called by the SCVPN socket factory when the factory is being initialized.
     * This method should perform any prep/init operations necessary to supply tokens
     * to the {@link #getToken} method.
     *
     * @param config This object provides a method to access application's configuration
     * @throws Exception if the token manager failed to initialize
     */
    public abstract void configure(ISCVPNTokenManagerConfig config) throws Exception;

    /**
     * Gets a token and returns it to the caller.
     * 
     * @param connectionId     An identifier that can be used to identify this connection request
     * @return               ISCVPNToken object that the caller will use to access SCVPN resources
     * @throws Exception     if the token could not be obtained, or any other unrecoverable unexpected error occurs
     */
    public abstract ISCVPNToken getToken(String connectionId) throws Exception;
    
    /**
     * Updates the use status of the token.
     * 
     * @param token The {@link ISCVPNToken } object previously obtained from a call to {@link #getToken} 
     */
    public abstract void updateTokenUseStatus(ISCVPNToken token) throws Exception;
}
