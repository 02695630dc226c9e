package com.zendanix.jsapi;

import java.util.Properties;

/**
 * A Driver is a module within the SABRE API that has the
 * responsibility of encapsulating the Java SABRE language API. This
 * module could take many forms, some typical ones would be:
 *<ol>
 *<li>A language translater (e.g. Java to C++)</li>
 *<li>A network proxy mechanism</li>
 *</ol>
 */
public interface Driver {

    /**
     *  The default timeout for waiting on responses to network requests.
     */
    public static final int DEFAULT_TIME_OUT = 60000;

    /**
     * Attempts to connect to the Driver indicated by the given URL.
     *
     * @param URL driver URL
     * @param info substituent properties for the above value
     * @return a new <code>Session</code> connected to the indicated URL.
     */
    public Session connect (String URL, Properties info) throws SABREException;

    /**
     * Take note that the URL is valid based on a the property settings.
     *
     * @param URL a <code>String</code> describing a connection URL.
     * @param info a <code>Properties</code> instance containing URL tokens.
     * @return true if this driver understands the given URL; false otherwise.
     */
    public boolean acceptsURL (String URL, Properties info) throws SABREException;


    /**
     * An overloaded version of the above. Here no property values are given.
     */
    public boolean acceptsURL (String URL) throws SABREException;


    /**
     * Gets information about the possible properties for this driver. <br>
     *
     * <p> The getPropertyInfo method is intended to allow a generic SABRE tool
     * to discover what properties it should prompt a human for in order to
     * get enough information to connect to Driver.
     *
     * @param url The URL of the Driver to which to connect.
     * @param info A proposed list of tag/value pairs which will be sent on
     * the connect open.
     * @return An array of SABREPropertyInfo objects describing possible
     * properties.
     * @exception SABREException if an error occurs
     */
    public SABREPropertyInfo[] getPropertyInfo(String url, Properties info) throws SABREException;
    

    /**
     * This takes the same SABREPropertyInfo array type that getPropertyInfo returns, building a
     * URL string from those entries.
     */
    public String generateURL( SABREPropertyInfo[] info ) throws SABREException;
    /**
     * This is declared beside generateURL and getPropertyInfo. Implementations define which
     * properties it returns.
     */
    public Properties getDriverProperties() throws SABREException;

    /**
     * The major number of the Driver version.
     */
    public int getMajorVersion();

    /**
     * The minor number of the Driver version.
     */
    public int getMinorVersion();

    /** Name of the underlying driver. */
    public String getName();

}  // end of Driver.
