package com.zendanix.jsapi.util;

import com.zendanix.jsapi.Log;
import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.SABREManager;
import com.zendanix.jsapi.SessionFactory;
import com.zendanix.jsapi.SessionInitializer;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.BinaryRefAddr;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

/**
 * Class whose purpose is to retrieve a SessionFactory
 * or SessionPool from JNDI environment.
 * <p>
 * The ObjectFactory must be specified in the <code>java.naming.factory.object</code> 
 * property when an InitialContext or other context is created in order 
 * to be used.  Make sure this property is set.
 * <p> 
 * Once initialized, this class implements the <code>getObjectInstance</code>
 * methods defined by the <code>ObjectFactory</code> interface from 
 * <code>javax.naming.spi</code>.
 * <p>
 * In order to retrieve a <code>SessionFactory</code> from JNDI, it must
 * have been bound to the JNDI environment with properties specifying
 * the default URL and (optionally) session factory properties.
 * <p>
 * Alternatively, <code>SessionFactory</code> instances can be passed
 * in as a serialized byte array.
 * <p>
 * A <code>SessionInitializer</code> can also be passed in as a 
 * serialized instance.
 */
public class ObjectFactory
	implements javax.naming.spi.ObjectFactory
{
	/** The cache of SessionPools retrieved from the JNDI context */
	private static Hashtable sessionPoolCache = new Hashtable();
	
	/**
	 * Create a default instance of this JNDI ObjectFactory.
	 */
	public ObjectFactory()
	{
	}
	
	/**
	 * Retrieve a SessionFactory object from the JNDI environment.
	 * <p>
	 * If the obj instance passed in is a reference to a SessionFactory
	 * with a default URL, then this method creates a SessionFactory from
	 * the URL and the reference's properties and returns it as the JNDI
	 * result object.
	 * <p> 
	 * If the obj instance passed in is not a reference to a SessionFactory
	 * object, then this method is a no-op.
	 * <p>
	 * If the reference has no default URL, it is treated as a SessionPool
	 * stored in the JNDI context, and this method either
	 * returns a cached SessionPool or creates and caches it before
	 * returning it to the caller.
	 * 
	 * @param obj the object bound in the JNDI context.
	 * @param name the name for the object in the context.
	 * @param nameCtx the context in which this object was bound.
	 * @param environment the environment for the JNDI context.
	 */
	public Object getObjectInstance(
		Object obj, 
		Name name, 
		Context nameCtx, 
		Hashtable environment) throws Exception
	{
		Object rval = null;
		if (!(obj instanceof Reference))
		{
			return null;
		}
		Reference ref = (Reference)obj;
		String className = ref.getClassName();
		if (className.equals("com.zendanix.jsapi.SessionFactory"))
		{
		    // See if we should create a SessionFactory from JNDI reference information.
			StringRefAddr defaultURLRef = (StringRefAddr)ref.get("defaultURL");
			if (defaultURLRef != null)
			{
			    String defaultURL = (String)defaultURLRef.getContent();
			    Properties settings = null;
				StringRefAddr propNameRef = null; 
				int n = 0;
				do
				{
					propNameRef = (StringRefAddr)ref.get("prop." + n + ".name");
					if (propNameRef != null)
					{
						if (settings == null)
						{
							settings = new Properties();
						}
						StringRefAddr propValueRef = (StringRefAddr)ref.get("prop." + n + ".value");
						settings.put(propNameRef.getContent(), propValueRef.getContent());
					}
					n++;
				}
				while (propNameRef != null);
				if (defaultURL != null)
			    {
			        try
					{
			        rval = SABREManager.createSessionFactory(defaultURL, settings);
					}
					catch (SABREException se)
					{
						Log.error("Cannot create a SessionFactory.", se);
						throw new NamingException("Cannot create a SessionFactory.");
					}
			    }
			    if (rval != null)
			    {
					// See if there is a session initializer object to use in the
					// session factory.
					BinaryRefAddr initializerRef = (BinaryRefAddr)ref.get("initializer");
			        if (initializerRef != null)
			        {
						ByteArrayInputStream bais = new ByteArrayInputStream((byte[])initializerRef.getContent());
						ObjectInputStream ois = new ObjectInputStream(bais);
						SessionInitializer initializer = (SessionInitializer)ois.readObject();
						
						// Now set it in the factory.
						((SessionFactory)rval).setSessionInitializer(initializer);
			        }
			    }
			}
			else 
			{
			    // Now see if we are retrieving a SessionPool
			    name = (Name)name.clone();
			    if (Log.isInfoEnabled())
			    {
			        Log.info("Retrieving SessionPool named " + name + " from JNDI context.");
			    }
			    synchronized (sessionPoolCache)
			    {
			    rval = sessionPoolCache.get(name);
			    if (rval == null) 
			    {
			        if (Log.isInfoEnabled())
			        {
			            Log.info("SessionPool named " + name + " not found.  Creating it.");
			        }
			        // Not found in cache.  Must create new instance.
   				    // Get class for SessionPool.
				    Class sessionPoolClass = Class.forName("com.zendanix.jsapi.pool.SessionPool");
				    rval = sessionPoolClass.newInstance();
				    
				    // First check for sessionFactory name.
			        StringRefAddr sessionFactoryNameRef = (StringRefAddr)ref.get("sessionFactoryName");
			        if (sessionFactoryNameRef != null)
			        {
			            String sessionFactoryName = (String)sessionFactoryNameRef.getContent();
			            Method setSessionFactoryNameMethod = sessionPoolClass.getMethod("setSessionFactoryName", 
			                new Class[] { stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")) });
			            setSessionFactoryNameMethod.invoke(rval, new Object[] { sessionFactoryName });
			        }
			        else
			        {
			            BinaryRefAddr sessionFactoryRef = (BinaryRefAddr)ref.get("sessionFactory");
			            if (sessionFactoryRef != null)
			            {
							ByteArrayInputStream bais = new ByteArrayInputStream((byte[])sessionFactoryRef.getContent());
							ObjectInputStream ois = new ObjectInputStream(bais);
							SessionFactory sessionFactory = (SessionFactory)ois.readObject();
							Method setSessionFactoryMethod = sessionPoolClass.getMethod("setSessionFactory", 
			                    new Class[] { sessionFactoryClass != null ? sessionFactoryClass : 
			                            (sessionFactoryClass = loadClass("com.zendanix.jsapi.SessionFactory")) });
			                setSessionFactoryMethod.invoke(rval, new Object[] { sessionFactory });
			            }
			        }
			        
			        StringRefAddr initialSessionsRef = (StringRefAddr)ref.get("initialSessions");
			        if (initialSessionsRef != null)
			        {
			            try
			            {
				            String initialSessionsStr = (String)initialSessionsRef.getContent();
				            int initialSessions = Integer.parseInt(initialSessionsStr);
							Method setInitialSessionsMethod = sessionPoolClass.getMethod("setInitialSessions", new Class[] { int.class });
				            setInitialSessionsMethod.invoke(rval, new Object[] { new Integer(initialSessions) });
			            }
			            catch (NumberFormatException nfe)
			            {
			                // Ignore.
			            }
			        }
			       
			        StringRefAddr maxSessionsRef = (StringRefAddr)ref.get("maxSessions");
			        if (maxSessionsRef != null)
			        {
			            try
			            {
				            String maxSessionsStr = (String)maxSessionsRef.getContent();
				            int maxSessions = Integer.parseInt(maxSessionsStr);
							Method setMaxSessionsMethod = sessionPoolClass.getMethod("setMaxSessions", new Class[] { int.class });
				            setMaxSessionsMethod.invoke(rval, new Object[] { new Integer(maxSessions) });
			            }
			            catch (NumberFormatException nfe)
			            {
			                // Ignore
			            }
			        }
			        
			        StringRefAddr checkIntervalRef = (StringRefAddr)ref.get("checkInterval");
			        if (checkIntervalRef != null)
			        {
			            try
			            {
				            String checkIntervalStr = (String)checkIntervalRef.getContent();
				            int checkInterval = Integer.parseInt(checkIntervalStr);
							Method setCheckIntervalMethod = sessionPoolClass.getMethod("setCheckInterval", new Class[] { int.class });
				            setCheckIntervalMethod.invoke(rval, new Object[] { new Integer(checkInterval) });
			            }
			            catch (NumberFormatException nfe)
			            {
			                // Ignore
			            }
			        }
			        
			        StringRefAddr checkInactiveRef = (StringRefAddr)ref.get("checkInactive");
			        if (checkInactiveRef != null)
			        {
				        String checkInactiveStr = (String)checkInactiveRef.getContent();
				        boolean checkInactive = Boolean.valueOf(checkInactiveStr).booleanValue();
						Method setCheckInactiveMethod = sessionPoolClass.getMethod("setCheckInactive", new Class[] { Boolean.TYPE });
				        setCheckInactiveMethod.invoke(rval, new Object[] { new Boolean(checkInactive) });
			        }
			        
			        StringRefAddr growByRef = (StringRefAddr)ref.get("growBy");
			        if (growByRef != null)
			        {
			            try
			            {
				            String growByStr = (String)growByRef.getContent();
				            int growBy = Integer.parseInt(growByStr);
							Method setGrowByMethod = sessionPoolClass.getMethod("setGrowBy", new Class[] { int.class });
				            setGrowByMethod.invoke(rval, new Object[] { new Integer(growBy) });
			            }
			            catch (NumberFormatException nfe)
			            {
			                // Ignore.
			            }
			        }

			        StringRefAddr ttlRef = (StringRefAddr)ref.get("ttl");
			        if (ttlRef != null)
			        {
			            try
			            {
				            String ttlStr = (String)ttlRef.getContent();
				            int ttl = Integer.parseInt(ttlStr);
							Method setTTLMethod = sessionPoolClass.getMethod("setTTL", new Class[] { int.class });
				            setTTLMethod.invoke(rval, new Object[] { new Integer(ttl) });
			            }
			            catch (NumberFormatException nfe)
			            {
			                // Ignore.
			            }
			        }
			        
			        StringRefAddr allowShrinkRef = (StringRefAddr)ref.get("allowShrink");
			        if (allowShrinkRef != null)
			        {
				        String allowShrinkStr = (String)allowShrinkRef.getContent();
				        boolean allowShrink = Boolean.valueOf(allowShrinkStr).booleanValue();
						Method setAllowShrinkMethod = sessionPoolClass.getMethod("setAllowShrink", new Class[] { Boolean.TYPE });
				        setAllowShrinkMethod.invoke(rval, new Object[] { new Boolean(allowShrink) });
			        }
			        
			        StringRefAddr allowStretchRef = (StringRefAddr)ref.get("allowStretch");
			        if (allowStretchRef != null)
			        {
				        String allowStretchStr = (String)allowStretchRef.getContent();
				        boolean allowStretch = Boolean.valueOf(allowStretchStr).booleanValue();
						Method setAllowStretchMethod = sessionPoolClass.getMethod("setAllowStretch", new Class[] { Boolean.TYPE });
				        setAllowStretchMethod.invoke(rval, new Object[] { new Boolean(allowStretch) });
			        }
			        
			        StringRefAddr stretchFactorRef = (StringRefAddr)ref.get("stretchFactor");
			        if (stretchFactorRef != null)
			        {
			            try
			            {
				            String stretchFactorStr = (String)stretchFactorRef.getContent();
				            int stretchFactor = Integer.parseInt(stretchFactorStr);
							Method setStretchFactorMethod = sessionPoolClass.getMethod("setStretchFactor", new Class[] { int.class });
				            setStretchFactorMethod.invoke(rval, new Object[] { new Integer(stretchFactor) });
			            }
			            catch (NumberFormatException nfe)
			            {
			                // Ignore.
			            }
			        }
			        
			        StringRefAddr testOnReserveRef = (StringRefAddr)ref.get("testOnReserve");
			        if (testOnReserveRef != null)
			        {
				        String testOnReserveStr = (String)testOnReserveRef.getContent();
				        boolean testOnReserve = Boolean.valueOf(testOnReserveStr).booleanValue();
						Method setTestOnReserveMethod = sessionPoolClass.getMethod("setTestOnReserve", new Class[] { Boolean.TYPE });
				        setTestOnReserveMethod.invoke(rval, new Object[] { new Boolean(testOnReserve) });
			        }
			        
					// See if there is a session initializer object to use in the
					// session pool.
					BinaryRefAddr initializerRef = (BinaryRefAddr)ref.get("initializer");
			        if (initializerRef != null)
			        {
						ByteArrayInputStream bais = new ByteArrayInputStream((byte[])initializerRef.getContent());
						ObjectInputStream ois = new ObjectInputStream(bais);
						SessionInitializer initializer = (SessionInitializer)ois.readObject();
						((SessionFactory)rval).setSessionInitializer(initializer);
			        }
			        
			        if (Log.isInfoEnabled()) 
			        {
			            Log.info("Storing created SessionPool in cache.");
			        }
			        sessionPoolCache.put(name, rval);
			    }
			    }
			}
		}
		return rval;
	}

	/** Cached class used as a reflection parameter type. */
	static Class stringClass;
	/** Cached class used as a reflection parameter type. */
	static Class sessionFactoryClass;

	static Class loadClass(String className) {
		try {
			return Class.forName( className );
		} catch( ClassNotFoundException e ) {
			throw new NoClassDefFoundError( e.getMessage() );
		}
	}

}
