package com.zendanix.jsapi;

/**
 * 
 * Package private holder for a driver and the security context it uses.
 */
class SABREDriverInfo
{
	
    /**
     * Pairs a driver with the security context it uses. Both are stored as given, and nothing here
     * rejects null.
     */
    private Driver driver;
    
    private Object securityContext;
    
    /**
     * constructor
     * @param driver
     * @param secContext
     */
    SABREDriverInfo(Driver driver, Object secContext)
    {
        this.driver = driver;
        this.securityContext = secContext;
    }
    
    /**
     * get the driver 
     * @return the driver
     */
    Driver getDriver()
    {
        return this.driver;
    }
    
    /**
     * get the security context used by driver
     * @return the security context
     */
    Object getSecurityContext()
    {
        return securityContext;
    }
   
    public String toString()
    {
        return getClass().getName() + "[driver=" + this.driver + ",securityContext="+this.securityContext+"]";
     }

}
