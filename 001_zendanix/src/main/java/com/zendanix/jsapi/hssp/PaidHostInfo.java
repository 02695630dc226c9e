package com.zendanix.jsapi.hssp;

import java.io.Serializable;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

/**
 * Represents the information related to a paid host.
 */
class PaidHostInfo implements Serializable
{
    /** The hssp-host attribute to get as defined in DNS for paid hosts. */
    private static final String HSSP_HOST_NAME = "hssp-host";
    /** The hssp-hostname attribute to get as defined in DNS for paid hosts. */
    private static final String HSSP_HOST_DNS_NAME = "hssp-hostname";
    /** The hssp-cluster attribute to get as defined in DNS for paid hosts. */
    private static final String HSSP_CLUSTER_NAME = "hssp-cluster";
    /** An array of all the attributes in DNS to be retrieved for paid hosts. */
    static final String[] HSSP_PAID_HOST_ATTR = { HSSP_HOST_NAME,
                                                  HSSP_HOST_DNS_NAME,
                                                  HSSP_CLUSTER_NAME };
    
    /** The directory attributes pertinent to the host. */
    private Attributes m_attributes = null;
    
    /** The paid host name. */
    private String m_paidHostName = null;
    /** The paid host DNS name. */
    private String m_paidHostDNSName = null;
    /** The paid host DNS cluster. */
    private String m_paidHostCluster = null;
    
    /**
     * Constructor.
     * @param hostDNSName   The DNS name to use to build this host.
     */
    PaidHostInfo(String hostDNSName)
    {
        // Set the DNS name for the paid host.
        m_paidHostDNSName = hostDNSName.toUpperCase();
        
        // Make the other names the same.
        m_paidHostName = m_paidHostDNSName;
        // All three names take the upper-cased DNS name, so every getter returns a non-null value
        // for a host built from a name.
        m_paidHostCluster = m_paidHostName;
    }
    
    /**
     * Constructor.
     * @param attrs The attributes.
     */
    PaidHostInfo(Attributes attrs)
    {
        // Set the attributes for the host's info.
        setAttributes(attrs);
    }
    
    /**
     * Sets the attributes that are related to this host.
     * @param attrs  The attributes.
     */
    void setAttributes(Attributes attrs)
    {
        // Keep these just in case someone wants them.
        m_attributes = attrs;
        
        // Make certain that these are valid attributes.
        if(attrs != null)
        {
            // With null attrs nothing is read, and the names keep their current values. For a host
            // built from Attributes, those values are null.
            try
            {
                Attribute attr = null;
                String attribute = null;
                String value = null;
                
                // Get all of the attributes that were queried for.
                NamingEnumeration ae = attrs.getAll();
                
                // Traverse all the attributes.  Determine which ones are pertinent to the host.
                while (ae.hasMore())
                {
                    attr = (Attribute)ae.next();
                    
                    //get the pair
                    if (attr != null){
                    	attribute = attr.getID();
                    	value = (String)attr.get();
                    }
                    // An attribute with no ID or no value is skipped, and the matching name keeps
                    // its previous value.
                    if(attribute == null || value == null)
                    	continue;
                    
                    // IDs match ignoring case, and IDs not in HSSP_PAID_HOST_ATTR are ignored.
                    // Values are trimmed but not upper-cased, unlike the name constructor. Only
                    // the single value from Attribute.get() is used.
                    if(attribute.equalsIgnoreCase(HSSP_HOST_NAME))
                    {
                        m_paidHostName = value.trim();
                    }
                    else if(attribute.equalsIgnoreCase(HSSP_HOST_DNS_NAME))
                    {
                        m_paidHostDNSName = value.trim();
                    }
                    else if(attribute.equalsIgnoreCase(HSSP_CLUSTER_NAME))
                    {
                        m_paidHostCluster = value.trim();
                    }
                }
            }
            catch (NamingException e)
            {
                // The error is only printed and the caller sees no exception. Names read before
                // the failure keep their new values.
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Retrieve the attributes.
     * @return  The attributes, if any.
     */
    Attributes getAttributes()
    {
        // This is the same object last passed to setAttributes, and it may be null.
        return m_attributes;
    }
    
    /**
     * Retrieve the name of the paid host.
     * @return The name of the paid host.
     */
    String getPaidHostName()
    {
        return m_paidHostName;
    }
    
    /**
     * Retrieve the DNS name of the paid host.
     * @return The DNS name of the paid host.
     */
    String getDNSName()
    {
        return m_paidHostDNSName;
    }
    
    /**
     * Retrieve the name of the cluster to which the paid host belongs.
     * @return  The cluster name.
     */
    String getClusterName()
    {
        return m_paidHostCluster;
    }
    
    /**
     * Returns a String representation of this object.
     * @return  A String representation of this object.
     */
    public String toString()
    {
    	// Names that were never set print as "null".
    	StringBuffer sb = new StringBuffer();
    
    	sb.append(HSSP_HOST_NAME + ": "+ m_paidHostName +"\n");
    	sb.append(HSSP_HOST_DNS_NAME + ": "+ m_paidHostDNSName +"\n");
    	sb.append(HSSP_CLUSTER_NAME + ": "+ m_paidHostCluster +"\n\n");

        return sb.toString();
    }
}
