/*
 * Holds an SCVPN token's app name, user, password bytes and proxies, set only through constructors
 * and read through getters; equality and hashing use the app name alone.
 */
package com.zendanix.scvpn.rmi;

import com.zendanix.scvpn.ISCVPNToken;

/**
 * Remote token for SCVPN
 *
 */
public class RMIToken
    implements IRMIToken
{
    private Proxy[] proxies;
    private String scvpnUser;
    private byte[] scvpnPassword;
    private String appName;

    /**
     * Leaves every field null; equals and hashCode dereference appName, so a token built this way
     * throws NullPointerException there.
     */
    public RMIToken()
    {
    }

    public RMIToken( String appName )
    {
        this.appName = appName;
    }

    /**
     * Convenience constructor
     */
    public RMIToken( String appName, String scvpnUser, byte[] scvpnPassword, Proxy[] proxies )
    {
        // The app name is set by delegation; the password and proxy arrays are stored as the same
        // references the caller passed, not copied.
        this( appName );
        this.scvpnUser = scvpnUser;
        this.scvpnPassword = scvpnPassword;
        this.proxies = proxies;
    }

    public Proxy[] getProxies()
    {
        return this.proxies;
    }

    @Override
    public String getAppName()
    {
        return this.appName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RMIToken RMIToken = (RMIToken) o;

        // Tokens with the same app name are equal even when their user, password or proxies
        // differ.
        return appName.equals( RMIToken.appName );

    }

    @Override
    public int hashCode() {
        return appName.hashCode();
    }

    @Override
    public String getSCVPNUser()
    {
        return scvpnUser;
    }

    @Override
    public byte[] getSCVPNPassword()
    {
        return scvpnPassword;
    }
}
