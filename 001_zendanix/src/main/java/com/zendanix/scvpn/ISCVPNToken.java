package com.zendanix.scvpn;

import java.io.Serializable;

/**
 * Abstraction of the remote token for the SCVPN appliance, for the purpose
 * of obtaining the SCVPN username/password pair to be used with the SCVPN appliance.
 *
 */
public interface ISCVPNToken {

    /**
     * The private constructor limits instances to the three constants. Deserialization still
     * creates new objects, so compare with equals rather than ==.
     */
    public static class ProxyType implements Serializable {
        // The value computed for the class before hashCode was added, so tokens keep deserializing.
        private static final long serialVersionUID = -7646560104201025457L;

        public static final ProxyType 
            DIRECT  = new ProxyType("DIRECT"),
            HTTP    = new ProxyType("HTTP"),
            SOCKS   = new ProxyType("SOCKS");

        private final String Name;

        private ProxyType(String name) {
            Name = name;
        }

        public String toString()
        {
            return Name;
        }

        public boolean equals(Object obj)
        {
            // Equality compares names with obj.toString(), so the string "HTTP" equals HTTP. A
            // null argument throws NullPointerException.
            return Name.equals(obj.toString());
        }

        public int hashCode()
        {
            return Name.hashCode();
        }

    }
    
    public static class ProxyAuthMode implements Serializable {
        // The value computed for the class before hashCode was added, so tokens keep deserializing.
        private static final long serialVersionUID = -727299607237732509L;

        public static final ProxyAuthMode 
            BASIC           = new ProxyAuthMode("BASIC"),
            DIGEST          = new ProxyAuthMode("DIGEST"),
            NTLM            = new ProxyAuthMode("NTLM"),
            SPNEGO_KERBEROS = new ProxyAuthMode("SPNEGO_KERBEROS"),
            SPNEGO_NTLM     = new ProxyAuthMode("SPNEGO_NTLM"),
            NONE            = new ProxyAuthMode("NONE");

        private final String Name;

        private ProxyAuthMode(String name) {
            Name = name;
        }

        public String toString()
        {
            return Name;
        }

        public boolean equals(Object obj)
        {
            // Same rule as ProxyType: any object whose toString matches the name is equal, and
            // null throws.
            return Name.equals(obj.toString());
        }

        public int hashCode()
        {
            return Name.hashCode();
        }

    }
    
    /**
     * The port is kept as a String. The password array is stored and returned as given, without
     * copying.
     */
    public static class Proxy implements Serializable {
        String hostname;
        String port;
        String user;
        byte[] password;
        ProxyType type;
        ProxyAuthMode authMode;
        public String getProxyHostname() {
            return hostname;
        }
        public void setProxyHostname(String hostname) {
            this.hostname = hostname;
        }
        public String getProxyPort() {
            return port;
        }
        public void setProxyPort(String port) {
            this.port = port;
        }
        public String getProxyUser() {
            return user;
        }
        public void setProxyUser(String user) {
            this.user = user;
        }
        public byte[] getProxyPassword() {
            return password;
        }
        public void setProxyPassword(byte[] password) {
            this.password = password;
        }
        public ProxyType getProxyType() {
            return type;
        }
        public void setProxyType(ProxyType type) {
            this.type = type;
        }
        public ProxyAuthMode getProxyAuthMode() {
            return authMode;
        }
        public void setProxyAuthMode(ProxyAuthMode authMode) {
            this.authMode = authMode;
        }
    }

    /**
     * Returns the proxies to try, in the order in which they are to be attempted.
     *
     * @return Array of {@link Proxy} objects
     * @throws Exception
     */
    public abstract Proxy[] getProxies() throws Exception;
    
    /**
     * Returns username associated with this token, used when creating remote tunnel
     * @return username
     */
    public abstract String getSCVPNUser() throws Exception;

    /**
     * Returns password associated with this token, used when creating remote tunnel.
     * @return password bytes
     */
    public abstract byte[] getSCVPNPassword() throws Exception;

    /**
     * Returns the token's application name.
     * @return token app name
     */
    public abstract String getAppName() throws Exception;

}
