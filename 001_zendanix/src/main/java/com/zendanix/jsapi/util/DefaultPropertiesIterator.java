/*
 * Hands out the entries of a private copy of a Properties set one at a time as "name=value"
 * strings, removing each entry as it is returned. setProperties copies the given set and calls
 * initialize, which subclasses can override to reset their state. next asks the nextPropertyName
 * hook for a name; when the hook returns null, as the base version does, next takes whichever name
 * the enumeration yields first. hasNext stays true while any entry remains.
 */
package com.zendanix.jsapi.util;

import java.util.Enumeration;
import java.util.Properties;

public class DefaultPropertiesIterator implements PropertiesIterator {
    public static final int END_DERIVED_PROPERTY_GETTER_STATE = -1;
    
    /**
     * Subclass state for nextPropertyName; -1 means no derived name sequence is active.
     */
    protected int nextPropertyGetterState = END_DERIVED_PROPERTY_GETTER_STATE;
    
    private Properties properties = null;

    public DefaultPropertiesIterator() {
      
        setProperties(null);
    }
        
    public DefaultPropertiesIterator(Properties props) {

        setProperties(props);
    }
    
    public void setProperties(Properties props) {
        
        // Copies into a fresh Properties, so the removals next() makes leave the caller's set
        // untouched; null gives an empty set.
        properties = new Properties();
        
        if (props != null)
            properties.putAll(props);
        
        initialize();
    }

    // This method will be overriden by classes derived from this class so
    // that derived classes can recall the initialState at any time.
    protected void initialize() {
        nextPropertyGetterState = END_DERIVED_PROPERTY_GETTER_STATE;
    }
    
    protected Properties getProperties() {
        return properties;
    }
    
    private boolean matchProperties(Properties props2match) {
     
        boolean propsMatched = false;
        Object prop2match = null;
        Object prop2matchValue = null;
        Object internalValue = null;
        
        // A null or empty set never matches; otherwise every non-null value must equal the stored
        // value for the same key, ignoring case, and a missing stored key fails.
        if (props2match != null && props2match.size() > 0) {
            
            propsMatched = true;

            for (Enumeration prop2matchKeysEnum = props2match.propertyNames(); propsMatched && prop2matchKeysEnum.hasMoreElements();) {
                
                prop2match = prop2matchKeysEnum.nextElement();
                prop2matchValue = props2match.get(prop2match);
                
                internalValue = properties.get(prop2match);
                
                if (prop2matchValue != null && (internalValue == null || !prop2matchValue.toString().equalsIgnoreCase(internalValue.toString())))
                    propsMatched = false;
            }
        }
        
        return propsMatched;
    }
    
    // methods to implement PropertiesIterator
    public boolean hasNext() {

        return properties.size() != 0;
    }
    
    public Object next() {
        
        Object retObject = null;
        
        // Loops until an object is built; a name from the hook that is no longer present is
        // skipped and the hook is asked again.
        while (hasNext() && retObject == null) {
            
            String propName = nextPropertyName();
            
            if (propName == null) {
                
                Enumeration currentPropKeysEnum = properties.propertyNames();
                propName = (String) currentPropKeysEnum.nextElement();
            }
            
            if (propName != null && getProperties().containsKey(propName)) {
                
                // Removing before building means each entry is returned at most once.
                String propValue = (String) getProperties().remove(propName);
                
                if (propValue != null)
                    retObject = buildNextObject(propName, propValue);
            }
        }
        
        return retObject;        
    }
   
    public void remove() {
        
        throw new UnsupportedOperationException();
    }

    protected String nextPropertyName() {
        
        // Base version ends any subclass sequence and returns null, so next() falls back to
        // enumeration order.
        nextPropertyGetterState = END_DERIVED_PROPERTY_GETTER_STATE;
        
        return null;
    }
    
    private Object buildNextObject(String propName, String propValue) {
        
        // Trims and lowercases both parts with the default locale: " Host " and " A " become
        // "host=a".
        return new StringBuffer().append(propName.trim().toLowerCase()).append("=").append(propValue.trim().toLowerCase()).toString();
    }
}
