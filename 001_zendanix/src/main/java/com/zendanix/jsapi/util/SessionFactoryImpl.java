/*
 * Creates sessions from a Driver using a default URL and settings, and runs the optional
 * SessionInitializer on each new session. getReference exports this state as a JNDI Reference: the
 * URL, each setting as a numbered pair of name and value strings, and the initializer as
 * Java-serialized bytes. getSession dereferences driver, which this class never assigns, so a
 * subclass must set it before any session is requested.
 */
package com.zendanix.jsapi.util;

import com.zendanix.jsapi.Driver;
import com.zendanix.jsapi.Log;
import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.Session;
import com.zendanix.jsapi.SessionFactory;
import com.zendanix.jsapi.SessionInitializer;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 * <p>
 * Basic implementation of a com.zendanix.jsapi.SessionFactory
 * </p>
 * 
 *
 */
public abstract class SessionFactoryImpl implements SessionFactory, java.io.Serializable, javax.naming.Referenceable
{
    protected String defaultURL;
    protected Properties settings;
    protected Driver driver;
    protected SessionInitializer initializer;

    final static long serialVersionUID = -2100130655619576491L;

    /**
     * A null settings argument is replaced by an empty Properties, so getSession and getReference
     * never see null; a non-null argument is kept as the same object, so the caller's later
     * changes show through.
     */
    public SessionFactoryImpl(String defaultURL, Properties settings)
    {
        this.defaultURL = defaultURL;
        this.settings = settings;
        if (this.settings == null)
            this.settings = new Properties();
    }

    /**
     * Get a session from the driver. 
     *
     * @return com.zendanix.jsapi.Session
     *
     */
    public Session getSession() throws SABREException
    {
        // Every call opens a new session with the same URL and settings; if the initializer
        // throws, the exception propagates and the session is not returned.
        Session rval = driver.connect(this.defaultURL, this.settings);
        if (this.initializer != null)
            this.initializer.initializeSession(rval);
        return rval;
    }
    
    /**
     * Get a session from the driver. The timeout parameter is ignored.
     *
     * @return com.zendanix.jsapi.Session
     *
     */
    public Session getSession(long timeout) throws SABREException
    {
        return this.getSession();
    }
    
    public SessionInitializer getSessionInitializer() throws SABREException 
    {
        return this.initializer;
    }
    
    public void setSessionInitializer(SessionInitializer initializer) throws SABREException
    {
        this.initializer = initializer;
    }
    
    
    /*
     * (non-Javadoc)
     * 
     * @see javax.naming.Referenceable#getReference()
     */
    public javax.naming.Reference getReference()
    {
        // The factory class is looked up by classForName on first use and cached in the static
        // objectFactoryClass; if it cannot be found, a NoClassDefFoundError is thrown.
        javax.naming.Reference rval = new javax.naming.Reference("com.zendanix.jsapi.SessionFactory",
                (objectFactoryClass == null ? (objectFactoryClass = classForName("com.zendanix.jsapi.util.ObjectFactory"))
                        : objectFactoryClass).getName(), null);

        if (this.defaultURL != null)
        {
            rval.add(new javax.naming.StringRefAddr("defaultURL", this.defaultURL));
        }

        if (this.settings != null)
        {
            Enumeration keys = this.settings.keys();
            // n numbers the pairs: settings {a=1, b=2} add prop.0.name=a, prop.0.value=1,
            // prop.1.name=b, prop.1.value=2, in whatever order the Properties enumeration returns
            // the keys.
            int n = 0;

            while (keys.hasMoreElements())
            {
                // The cast requires every key to be a String; any other key type throws
                // ClassCastException.
                String key = (String) keys.nextElement();
                Object value = this.settings.get(key);

                String valStr = null;

                if (value instanceof String)
                {
                    valStr = (String) value;
                }
                else
                {
                    // convert non-String values using toString()
                    valStr = value.toString();
                }

                rval.add(new javax.naming.StringRefAddr("prop." + n + ".name", key));
                rval.add(new javax.naming.StringRefAddr("prop." + n + ".value", valStr));
                n++;
            }
        }
        
        // An initializer that cannot be serialized, including one that is not Serializable, is
        // logged and left out, and the reference is still returned without an initializer address.
        if (this.initializer != null)
        {
            try
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(baos);
                
                oos.writeObject(this.initializer);
                oos.flush();
                oos.close();
                
                byte[] initializerBytes = baos.toByteArray();
                
                rval.add(new javax.naming.BinaryRefAddr("initializer", initializerBytes));
            }
            catch (java.io.IOException ioe)
            {
                Log.error("Cannot serialize initializer field: " + this.initializer, ioe);
            }
        }

        return rval;
    }
    
    public String toString()
    {
        return getClass().getName() + "[defaultURL=" + this.defaultURL + ",settings=" + this.settings + ",driver="
                + this.driver + ",initializer=" + this.initializer + "]";
    }

    /**
     * Get a class by name.
     */
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            // The checked ClassNotFoundException becomes an unchecked error, so getReference does
            // not need to declare it.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static Class objectFactoryClass;
}
