/*
 * Builds, once at construction, a table mapping each paid host name to its PaidHostInfo, using the
 * ldap.* settings. Entries come from an LDAP subtree search, from a saved properties file, or from
 * a PaidHostInfo.properties resource next to this class. When both ldap.useserver and ldap.usefile
 * are true, the table is written back to a file named after the search base, under ldap.datadir or
 * ~/.jsapi. Lookups translate between paid host names, DNS names and cluster names, and
 * getPaidHostName adds entries for DNS names it has not seen. clear() nulls both fields, so it
 * must be the last call on an instance.
 */
package com.zendanix.jsapi.hssp;

import com.zendanix.jsapi.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

class HostClusterTable
{
    /**
     * Holds the ldap.* configuration; the constructor's argument replaces it before any lookup
     * happens.
     */
    private Properties m_ldapProp;
    /**
     * Keyed by paid host name with PaidHostInfo values; adding an entry with an existing name
     * replaces the older entry.
     */
    private Hashtable  m_paidList;

    HostClusterTable( Properties ldapProps )
    {
        // Replaced right away in loadClusterTable by the caller's Properties object.
        m_ldapProp = new Properties();
        m_paidList = new Hashtable();

        loadClusterTable( ldapProps );
    }

    void clear()
    {
        if ( m_ldapProp != null )
        {
            m_ldapProp.clear();
            m_ldapProp = null;
        }

        if ( m_paidList != null )
        {
            m_paidList.clear();
            m_paidList = null;
        }
    }

    /**
     * Chooses the source from ldap.useserver and ldap.usefile. The server is used only if
     * useserver is true and a host mapping exists; the file is loaded when the server is not used,
     * or when the LDAP search fails.
     */
    private void loadClusterTable( Properties ldapProp )
    {
        NamingEnumeration ne;
        SearchResult      sr;
        PaidHostInfo      paidHostInfo;
        SearchControls    ctls;
        Hashtable         env;
        StringBuffer      sb;
        DirContext        ctx = null;
        StringBuffer      contextName;
        StringBuffer      contextFilter;
        int               count = 0;

        m_ldapProp    = ldapProp;

        // ldap.port must be a decimal integer: Integer.parseInt throws NumberFormatException for a
        // missing or malformed value, and that exception escapes the constructor.
        String port     = m_ldapProp.getProperty( "ldap.port" );
        String ldapHost = DNSMapping.getHostnameMapping( m_ldapProp.
                                                         getProperty( "ldap.dns" ),
                                                         Integer.parseInt( port ) );

        // Boolean.valueOf ignores case, so "TRUE" also turns on the server path; a null mapping
        // from DNSMapping turns it off whatever the setting.
        boolean useServer = ( ( Boolean.valueOf( m_ldapProp.getProperty( "ldap.useserver",
                                                                         "false" ) ).booleanValue()
                                &&
                                ( ldapHost!=null ) ) ? true : false );

        boolean useFile   = Boolean.valueOf( m_ldapProp.getProperty( "ldap.usefile",
                                                                     "false" ) ).booleanValue();

        if ( ! useServer )
        {
            if ( Log.isDebugEnabled() )
                Log.debug( "Loading of Host Cluster Table from LDAP Server is not opted." );

            if ( useFile )
                loadClusterTableFromFile();
            else if ( Log.isDebugEnabled() )
                    Log.debug( "Loading of Host Cluster Table from file is not opted." );
        }
        else
        {
            if ( Log.isDebugEnabled() )
                Log.debug( "Trying to load the Host Cluster Table from LDAP server..." );

            env = new Hashtable();
            env.put( Context.INITIAL_CONTEXT_FACTORY,
                     "com.sun.jndi.ldap.LdapCtxFactory" );

            sb = new StringBuffer( "ldap://" );
            sb.append( ldapHost );
            sb.append( ":" );
            sb.append( port );
            env.put( Context.PROVIDER_URL,
                     sb.toString() );

            // ldap read and connect timeouts
            env.put( "com.sun.jndi.ldap.read.timeout",
                     m_ldapProp.getProperty( "ldap.readtimeout" ) );
            // The timeout values go into a Hashtable, which rejects null values, so both
            // ldap.readtimeout and ldap.connecttimeout must be present once the server path is
            // chosen.
            env.put( "com.sun.jndi.ldap.connect.timeout",
                     m_ldapProp.getProperty( "ldap.connecttimeout" ) );

            if ( HSSPDriver.connectLDAPThroughSCVPN() )
                env.put( "java.naming.ldap.factory.socket",
                         "com.zendanix.scvpn.SCVPNSocketFactory" );

            try
            {
                ctx = new InitialDirContext( env );

                ctls = new SearchControls();
                // Only the attributes named in PaidHostInfo.HSSP_PAID_HOST_ATTR are fetched,
                // searching the whole subtree below the base name.
                ctls.setReturningAttributes( PaidHostInfo.HSSP_PAID_HOST_ATTR );
                ctls.setSearchScope( SearchControls.SUBTREE_SCOPE );

                // Base name has the form "cn=<ldap.cn>,ou=<ldap.ou>,o=<ldap.o>"; these three
                // properties, with ldap.objectclass, also name the save file.
                contextName = new StringBuffer();
                contextName.append( "cn=" +
                                    m_ldapProp.getProperty( "ldap.cn" ) +
                                    "," );
                contextName.append( "ou=" +
                                    m_ldapProp.getProperty( "ldap.ou" ) +
                                    "," );
                contextName.append( "o=" +
                                    m_ldapProp.getProperty( "ldap.o" ) );

                contextFilter = new StringBuffer();
                contextFilter.append( "(objectClass=" +
                                      m_ldapProp.getProperty( "ldap.objectclass" ) +
                                      ")" );

                if ( Log.isDebugEnabled() )
                {
                    Log.debug( "contextName:" + contextName );
                    Log.debug( "contextFilter:" + contextFilter );
                }

                ne = ctx.search( contextName.toString(),
                                 contextFilter.toString(),
                                 ctls );

                sr            = null;
                paidHostInfo  = null;
                count         = 0;

                // Each result becomes one table entry. count goes up even when a paid host name
                // repeats, so the logged total can exceed the table size.
                while ( ne.hasMore() )
                {
                    sr = (SearchResult) ne.next();

                    if ( sr != null )
                    {
                        paidHostInfo = new PaidHostInfo( sr.getAttributes() );
                        m_paidList.put( paidHostInfo.getPaidHostName(),
                                        paidHostInfo );
                        count++;
                    }
                }

                ctx.close();
            }
            catch ( NamingException e )
            {
                // Entries added before the failure stay in the table, and the file fallback below
                // adds to them rather than replacing them.
                if ( ctx != null )
                {
                    try { ctx.close(); } catch ( NamingException ce ) { }
                }
                Log.warn( "Unable to load from the LDAP server:" +
                          ldapHost +
                          ":" +
                          port,
                          e );

                if ( useFile )
                    loadClusterTableFromFile();
            }

            if ( Log.isDebugEnabled() )
                Log.debug( "Loaded <" +
                           count +
                           "> Host Cluster Table Objects." );
        }

        // Runs after the server path whether or not the search succeeded, so after a failure with
        // fallback the table loaded from file is written back.
        if ( useFile && useServer )
            saveClusterTableIntoFile();
    }

    /**
     * File records use keys of the form attribute name plus a one-based record number, for example
     * the first attribute name followed by "1". Loading stops at the first number whose first
     * attribute is missing or empty.
     */
    private void loadClusterTableFromFile()
    {
        String paidHostFile = getClusterTableSaveFileName();
        String ldapDataDir = m_ldapProp.getProperty( "ldap.datadir" );
        Properties props = null;
        InputStream is = null;
        try
        {
            try
            {
                // A null name means one of the four naming properties is missing; the file step is
                // then skipped and only the resource is tried.
                if ( paidHostFile != null )
                {
                    File jsapiDir = null;
                    if ( ldapDataDir != null )
                    {
                        jsapiDir = new File( ldapDataDir );
                    }
                    else
                    {
                        File userHomeDir = new File( System.getProperty
                                                     ( "user.home" ) );
                        jsapiDir = new File( userHomeDir, ".jsapi" );
                    }
                    // The directory is joined to the name with "/", so the file is read from the
                    // same place saveClusterTableIntoFile writes to.
                    paidHostFile = jsapiDir +
                                   "/" +
                                   getClusterTableSaveFileName();
                    if ( Log.isDebugEnabled() )
                    {
                        Log.debug( "Trying to load Host Cluster Table from:" +
                                    paidHostFile + " ..."  );
                    }
                    is = new BufferedInputStream ( new FileInputStream
                                                   ( paidHostFile ) );
                    props = new Properties();
                    props.load( is );
                    is.close();
                }
            }
            catch ( Exception e )
            {
                // A missing or unreadable file is only logged; props stays null or empty, which
                // sends control to the resource below.
                if ( is != null )
                {
                    try { is.close(); } catch ( Exception ce ) { }
                }
                Log.warn( "Unable load Host Cluster Table from file:" +
                           paidHostFile, e );
            }
          
            if ( props == null ||props.size() == 0 )
            {
                if ( Log.isDebugEnabled() )
                {
                    Log.debug( "Trying to load Cluster Table from the JAR..." );
                }
                is = HostClusterTable.class.getResourceAsStream
                                            ( "PaidHostInfo.properties" );
                props = new Properties();
                props.load( is );
                is.close();
            }
            boolean moreProps = ( props != null && props.size() != 0 )? true
                                                                      : false;
            int count = 1;
            for ( count = 1; moreProps; count++ )
            {
                Attributes attrs = new BasicAttributes();
                Attribute  attr  = null;
                String     attribute = null;
                String     value     = null;
                // If a later attribute is missing, the inner loop stops but moreProps stays true.
                // The record is then added with only the attributes before the gap, and loading
                // goes on to the next number.
                for ( int i = 0;
                          i < PaidHostInfo.HSSP_PAID_HOST_ATTR.length; 
                          i++ )
                {
                    attribute = PaidHostInfo.HSSP_PAID_HOST_ATTR[i];
                    value = props.getProperty( attribute + count );
                    if ( value != null && ! value.equals( "" ) )
                    {
                        attr = new BasicAttribute( attribute, value );
                        attrs.put( attr );
                    }
                    else
                    {
                        if ( i == 0 )
                        {
                            moreProps = false;
                        }
                        break;
                    }
                }
                if ( moreProps )
                {
                    PaidHostInfo paidHostInfo = new PaidHostInfo( attrs );
                    m_paidList.put( paidHostInfo.getPaidHostName(),
                                    paidHostInfo );
                }
            }

            // The loop increments count once more after the failed record. With two records, count
            // ends at 4, giving 4 - 2 = 2; with zero records it ends at 2 or stays 1, both giving
            // 0.
            if ( count == 1 )
                count = 0;
            else
                count = count - 2;

            if ( Log.isDebugEnabled() )
                Log.debug( "Loaded <" + count + "> Host Cluster Table Objects." );
        }

        catch ( Exception e )
        {
            Log.warn( "Unable load Host Cluster Table from all sources."  );
        }
    }

    private void saveClusterTableIntoFile()
    {
        BufferedOutputStream os = null;
        PaidHostInfo         paidHostInfo;
        Properties           props;
        Attributes           attrs;
        Attribute            attr;
        NamingEnumeration    ae;
        Enumeration          e;
        String               attribute;
        String               value;
        int                  count;

        String saveFileName = getClusterTableSaveFileName();
        if ( saveFileName != null )
        {
            // Holds the bare name until it is replaced below; the warning uses it if the data
            // directory step fails first.
            File saveFile = new File( saveFileName );
            File jsapiDir = null;
            try
            {
                String ldapDataDir = m_ldapProp.getProperty( "ldap.datadir" );
                if ( ldapDataDir != null )
                {
                    jsapiDir = new File( ldapDataDir );
                }
                else
                {
                    File userHomeDir = new File( System.getProperty
                                               ( "user.home" ) );
                    jsapiDir = new File( userHomeDir, ".jsapi" );
                }
                if ( ! jsapiDir.exists() )
                    jsapiDir.mkdirs();

                saveFile = new File( jsapiDir, getClusterTableSaveFileName() );
                // FileOutputStream truncates the file before the size check, so an empty table
                // leaves a zero-length file, and the next file load then falls back to the
                // resource.
                os = new BufferedOutputStream ( new FileOutputStream
                                                ( saveFile ) );
                if ( Log.isDebugEnabled() )
                {
                    Log.debug( "Trying to save Host Cluster Table:" +
                               saveFile +
                               " ...");
                }
                if ( m_paidList.size() > 0 )
                {

                    count = 1;
                    props = new Properties();
                    paidHostInfo = null;
                    attrs = null;
                    attr = null;
                    attribute = null;
                    value = null;
                    // Records are numbered from 1 in Hashtable enumeration order, which is
                    // unspecified, so record numbers can differ between saves; the key format
                    // matches what loadClusterTableFromFile reads.
                    for ( e = m_paidList.elements(); e.hasMoreElements(); count++ )
                    {
                        paidHostInfo = (PaidHostInfo) e.nextElement();
                        if ( paidHostInfo != null )
                        {

                            attrs = paidHostInfo.getAttributes();
                            ae = attrs.getAll();
                            while ( ae.hasMore() )
                            {
                                attr = (Attribute) ae.next();
                                if ( attr != null )
                                {
                                    attribute = attr.getID();
                                    // A value that is not a String throws ClassCastException here;
                                    // the catch below logs it, and nothing is stored.
                                    value = (String) attr.get();
                                    props.put( attribute + count , value );
                                }
                            }
                        }
                    }
                    props.store( os, "HSSP Paid Hosts Information" );
                }
                if ( Log.isDebugEnabled() )
                    Log.debug( "Saved <" +
                               m_paidList.size() +
                               "> Host Cluster Table objects."  );
                os.close();
            }
            catch ( Exception ex )
            {
                if ( os != null )
                {
                    try { os.close(); } catch ( Exception ce ) { }
                }
                Log.warn( "Unable to save Host Cluster Table info to the file:" +
                          saveFile,
                          ex );
            }
        }
    }

    /**
     * Builds "<objectclass>_<cn>_<ou>_<o>.properties" from the ldap.* properties, for example
     * "a_b_c_d.properties" for the values a, b, c and d. Returns null if any of the four is
     * missing, which turns off both file loading and saving.
     */
    private String getClusterTableSaveFileName()
    {
        StringBuffer clstrTblSaveFlName = new StringBuffer();
        String property= null;

        property = m_ldapProp.getProperty( "ldap.objectclass" );
        if ( property != null )
        {
            clstrTblSaveFlName.append( property );
        }
        else
        {
            return null;
        }
        property = m_ldapProp.getProperty( "ldap.cn" );
        if ( property != null )
        {
            clstrTblSaveFlName.append( "_" );
            clstrTblSaveFlName.append( property );
        }
        else
        {
            return null;
        }
        property = m_ldapProp.getProperty( "ldap.ou" );
        if ( property != null )
        {
            clstrTblSaveFlName.append( "_" );
            clstrTblSaveFlName.append( property );
        }
        else
        {
            return null;
        }
        property = m_ldapProp.getProperty( "ldap.o" );
        if ( property != null )
        {
            clstrTblSaveFlName.append( "_" );
            clstrTblSaveFlName.append( property );
        }
        else
        {
            return null;
        }

        clstrTblSaveFlName.append( ".properties" );
        return clstrTblSaveFlName.toString();
    }

    /**
     * Returns null for a name that is not in the table.
     */
    String getHostDNSName( String paidHostName )
    {
        String       hostDNSName;
        PaidHostInfo paidHostInfo;

        hostDNSName = null;
        paidHostInfo =(PaidHostInfo) m_paidList.get( paidHostName );
        if ( paidHostInfo != null )
            hostDNSName = paidHostInfo.getDNSName();

        return hostDNSName;
    }

    /**
     * Finds the entry by DNS name through a linear scan that ignores case. If no entry matches, it
     * creates one from the DNS name and stores it, so later calls with the same DNS name find it
     * and return the same paid host name.
     */
    String getPaidHostName( String hostDNSName)
    {
        String       paidHostName = null;
        PaidHostInfo paidHostInfo = null;

        Enumeration e=m_paidList.elements();

        while(e.hasMoreElements())
        {
            paidHostInfo = (PaidHostInfo) e.nextElement();

            if (paidHostInfo != null )
            {
                if ( paidHostInfo.getDNSName().equalsIgnoreCase(hostDNSName) )
                {
                    paidHostName = paidHostInfo.getPaidHostName();
                    break;
                }
            }
        }

        if( paidHostName== null)
        {
            paidHostInfo = new PaidHostInfo( hostDNSName );
            paidHostName = paidHostInfo.getPaidHostName();
            m_paidList.put( paidHostName, paidHostInfo );
        }

        return paidHostName;
    }



    /**
     * Returns null when the name is null or not in the table.
     */
    String getClusterName( String paidHostName )
    {
        String       clusterName;
        PaidHostInfo paidHostInfo;

        clusterName = null;
        if ( paidHostName != null )
        {
            paidHostInfo = (PaidHostInfo)m_paidList.get( paidHostName );
            if ( paidHostInfo != null )
                clusterName = paidHostInfo.getClusterName();
        }

        return clusterName;
    }
}
