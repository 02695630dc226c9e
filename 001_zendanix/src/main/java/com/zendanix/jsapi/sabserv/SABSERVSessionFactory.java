package com.zendanix.jsapi.sabserv;

import com.zendanix.jsapi.util.SessionFactoryImpl;

import java.util.Properties;

/** 
 *  This subclass adds the SABSERV driver to the basic SessionFactoryImpl
 *  class.
 */
public class SABSERVSessionFactory
    extends SessionFactoryImpl
{		
        /**
         * Fixed serial version for this class; changing it stops previously serialized factories
         * from deserializing.
         */
        static final long serialVersionUID = -1991060985117036273L;

    /*
     *  Constructor.
     */
    public SABSERVSessionFactory( String url, Properties defaultProps )
    {
        super( url, defaultProps );

        // Set only after super() returns, so the base constructor runs before the SABSERV driver
        // is in place.
        driver = new SABSERVDriver();
    }
}
