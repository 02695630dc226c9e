/*
 * Loads a translation table once at class load, and the inherited filter step replaces each key
 * found in a message with its value.
 */
package com.zendanix.jsapi;

import java.util.Properties;

public class ClientToHostConverterFilter extends ConverterFilter {
    private static Properties props = null;

    /**
     * Load translations
     */
    static {
        // Null when the resource is missing, so messages pass through unchanged.
        props = loadProperties("/clientToHostConverter.properties");
    }

    /**
     * @see ConverterFilter#getTranslations()
     **/
    protected Properties getTranslations() {
        return props;
    }
}
