package com.zendanix.jsapi.util;

import java.util.Iterator;
import java.util.Properties;

/**
 * Provides access to the elements of some collection along with a set
 * of properties associated with each element.
 *
 */
public interface PropertiesIterator
    extends Iterator
{
    /**
     * Associate a set of properties with the elements of the
     * collection.
     *
     * @param props a set of properties that pertain to each element
     *              of the collection.
     */
    void setProperties(Properties props);
}
