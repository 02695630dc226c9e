package com.zendanix.jsapi.ofep.config;

import com.zendanix.jsapi.config.ConfigurationData;

/**
 * Interface for objects describing OFEP pool models.
 * 
 */
public interface OFEPPoolModelConfigurationData extends ConfigurationData
{
    public static final int NOT_SET = -1;
    
    public static final int FIXED = 0;
    
    public static final int POOLED = 1;
    
    /**
     * Get the code indicating the pool model.
     * @return The pool model.
     */
    int getPoolModelCode();    
    
    
}
