package com.zendanix.jsapi.osg;

import com.zendanix.jsapi.util.SessionFactoryImpl;

import java.util.Properties;

/**
 * Session factory creating instances of the SABRE OSG driver.
 */
public class OSGSessionFactory extends SessionFactoryImpl
{
    // Implements a SessionFactory to create an instance of an OSG driver.

    /**
     * Serial version UID.
     */
    static final long serialVersionUID = 6350306594475210703L;

    /**
     * Constructs an OSGSessionFactory.  
     * @param url The default URL which will be used to create the connection.
     * @param props The default properties which will be used to create the connection.
     */
    public OSGSessionFactory(String url, Properties props)
    {
        super(url, props);
        driver = new OSGDriver();
    }
}
