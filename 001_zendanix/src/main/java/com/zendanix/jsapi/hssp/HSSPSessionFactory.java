package com.zendanix.jsapi.hssp;

import com.zendanix.jsapi.util.SessionFactoryImpl;

import java.util.Properties;

/**
 * Allows the bubbling up of the driver up to the SessionFactoryImpl
 * 
 */
public class HSSPSessionFactory extends SessionFactoryImpl {

    /**
     * A fixed value keeps the serialized form compatible across changes.
     */
    static final long serialVersionUID = -5883051282672473316L;

    public HSSPSessionFactory(String url, Properties properties) {
        super(url, properties);
        // Assigned only after super(...) returns, so the superclass constructor cannot use this
        // driver.
        driver = new HSSPDriver(); // setup the driver required
    }
}
