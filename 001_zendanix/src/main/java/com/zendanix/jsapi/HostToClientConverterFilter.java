/*
 * Holds the host-to-client translation table, read once from a classpath resource, which the
 * inherited step applies to each message.
 */
package com.zendanix.jsapi;

import java.util.Properties;

public class HostToClientConverterFilter extends ConverterFilter {
    private static Properties props = null;

    /**
     * Loads translations.
     */
    static {
        // Left null if loading fails, which makes this filter pass messages on untouched.
        props = loadProperties("/hostToClientConverter.properties");
    }

    /**
     * @see ConverterFilter#getTranslations()
     **/
    protected Properties getTranslations() {
        return props;
    }
}
