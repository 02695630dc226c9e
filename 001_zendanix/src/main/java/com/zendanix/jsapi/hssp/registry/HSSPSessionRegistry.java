/*
 * Routes session URL lookups and updates to one shared ISessionRegistry. It prefers a registry
 * found by RMI name lookup and falls back to a local FileSessionRegistry. Each public operation
 * gets the registry through initRegistry, which calls checkInit until the static field is set or
 * RMI is found absent. A RemoteException clears the field, so the retry repeats the lookup, and
 * each operation tries at most twice. When java.rmi.Remote cannot be loaded, every operation does
 * nothing and the lookups return null.
 */
package com.zendanix.jsapi.hssp.registry;

import com.zendanix.jsapi.Log;
import com.zendanix.jsapi.hssp.HSSPDriver;

import java.io.File;
import java.io.IOException;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.util.Properties;

public class HSSPSessionRegistry
{
    /**
     * Shared by all callers and volatile, so a value set under the lock in checkInit is seen by
     * threads that read it without the lock. Any caller whose remote call fails resets it to null.
     */
    private static volatile ISessionRegistry registry = null;
    /**
     * Set by checkInit and never reset once true, because checkInit then returns at once; from
     * then on every operation is a no-op.
     */
    private static volatile boolean fRMIMissing = false;

    private HSSPSessionRegistry()
    {
    }

    public static String takeSessionURL(Properties urlProps)
        throws com.zendanix.jsapi.SABREException
    {
        String rval = null;
        // At most two attempts. A first failure nulls registry and --tries turns 2 into 1, so the
        // loop runs again after a fresh lookup. A second failure turns 1 into 0 and the loop ends
        // with rval still null. Missing RMI ends it at once.
        int tries = 2;
        boolean fOK = false;
        do {
            ISessionRegistry reg = initRegistry();
            if (!fRMIMissing) {
                try {
                    // No client address is sent; the Properties alone form the lookup key.
                    rval = reg.takeSessionURL(null, urlProps);
                    fOK = true;
                }
                catch (RemoteException re)
                {
                    if (Log.isDebugEnabled())
                        Log.debug("Unable to communicate with remote registry.", re);
                    // Dropping the shared reference makes initRegistry look the registry up again
                    // on the next pass instead of reusing the one that just failed.
                    registry = null;
               }
            }
        }
        while (!fRMIMissing && !fOK && (--tries > 0));
        // Null when RMI is missing, when both attempts failed, or when the registry itself
        // returned null.
        return rval;
    }

    public static String removeSessionURL(Properties urlProps)
        throws com.zendanix.jsapi.SABREException
    {
        String rval = null;
        int tries = 2;
        boolean fOK = false;
        do {
            ISessionRegistry reg = initRegistry();
            if (!fRMIMissing) {
                try {
                    rval = reg.removeSessionURL(null, urlProps);
                    fOK = true;
                }
                catch (RemoteException re)
                {
                    if (Log.isDebugEnabled())
                        Log.debug("Unable to communicate with remote registry.", re);
                    registry = null;
               }
            }
        }
        while (!fRMIMissing && !fOK && (--tries > 0));
        return rval;
    }

    public static String takeSessionURL(int sessionID)
        throws com.zendanix.jsapi.SABREException
    {
        String rval = null;
        int tries = 2;
        boolean fOK = false;
        do {
            ISessionRegistry reg = initRegistry();
            if (!fRMIMissing) {
                try {
                    rval = reg.takeSessionURL(null, sessionID);
                    fOK = true;
                }
                catch (RemoteException re)
                {
                    if (Log.isDebugEnabled())
                        Log.debug("HSSPSessionRegistry::takeSessionURL->Unable to communicate with remote registry.", re);
                    registry = null;
                }
            }
        }
        while (!fRMIMissing && !fOK && (--tries > 0));
        return rval;
    }

    public static String removeSessionURL(int sessionID)
        throws com.zendanix.jsapi.SABREException
    {
        String rval = null;
        int tries = 2;
        boolean fOK = false;
        do {
            ISessionRegistry reg = initRegistry();
            if (!fRMIMissing) {
                try {
                    rval = reg.removeSessionURL(null, sessionID);
                    fOK = true;
                }
                catch (RemoteException re) {
                    if (Log.isDebugEnabled())
                        Log.debug("HSSPSessionRegistry::removeSessionURL->Unable to communicate with remote registry.", re);
                    registry = null;
                 }
            }
        }
        while (!fRMIMissing && !fOK && (--tries > 0));
        return rval;
    }

    public static void putSessionURL(int sessionID, String url)
        throws com.zendanix.jsapi.SABREException
    {
        int tries = 2;
        boolean fOK = false;
        do {
            ISessionRegistry reg = initRegistry();
            if (!fRMIMissing) {
                try {
               	    // Both the origin JVM and the client address are sent as null.
               	    reg.putSessionURL(null, null, sessionID, url);
                    fOK = true;
                }
                catch (RemoteException re)
                {
                    if (Log.isDebugEnabled())
                        Log.debug("HSSPSessionRegistry::checkInit->Unable to communicate with remote registry.", re);
                    registry = null;
                }
            }
        }
        while (!fRMIMissing && !fOK && (--tries > 0));
    }

    public static void clear() throws com.zendanix.jsapi.SABREException
    {
        int tries = 2;
        boolean fOK = false;
        do {
            ISessionRegistry reg = initRegistry();
            if (!fRMIMissing) {
                try {
                    reg.clear();
                    fOK = true;
                }
                catch (RemoteException re)
                {
                    if (Log.isDebugEnabled())
                        Log.debug("HSSPSessionRegistry::clear->Unable to communicate with remote registry.", re);
                    registry = null;
                }
            }
        }
        while (!fRMIMissing && !fOK && (--tries > 0));
    }

    /**
     * Re-reads the field after every checkInit, so if another thread resets it to null in between,
     * setup simply runs again. The result is null only once RMI is known missing, and a
     * SABREException from checkInit ends the loop.
     */
    private static ISessionRegistry initRegistry()
        throws com.zendanix.jsapi.SABREException
    {
        ISessionRegistry reg = registry;
        while (!fRMIMissing && reg == null) {
            checkInit();
            reg = registry;
        }
        return reg;
    }

    private static void checkInit()
        throws com.zendanix.jsapi.SABREException
    {
        if (fRMIMissing || (registry != null))
            return;

        // The lock is this class's Class object, loaded by name on first use and cached in
        // hsspSessionRegistryClass, so only one thread at a time performs the lookup and file
        // setup.
        synchronized
        (
            (hsspSessionRegistryClass == null)
            ?
            (hsspSessionRegistryClass = com.zendanix.jsapi.hssp.registry.HSSPSessionRegistry.classForName("com.zendanix.jsapi.hssp.registry.HSSPSessionRegistry"))
            :
            hsspSessionRegistryClass
        )
        {
            // Checked again under the lock, so a thread that waited here finds the registry
            // already set by the thread ahead of it.
            if (registry != null)
                return;
            // See if RMI is missing
            boolean rmiMissing = true;
            try
            {
                // When the runtime lacks RMI this throws ClassNotFoundException or
                // NoClassDefFoundError; both are ignored, leaving rmiMissing true.
                Class.forName("java.rmi.Remote");
                rmiMissing = false;
            } catch (ClassNotFoundException cnfe)
            {
            } catch (NoClassDefFoundError ncdfe)
            {
            }
            fRMIMissing = rmiMissing;
            if (!fRMIMissing)
            {
                // Attempt to talk to the rmi session registry. If the rmi session registry is not
                // available use a local file registry to realize it.
                String sessRegURL = HSSPDriver.getRegistryURL();
                try
                {
                    // Any failure, including a bound object that fails the cast, is caught and
                    // only logged, leaving registry null so the file fallback below runs.
                    registry = (ISessionRegistry) Naming.lookup(sessRegURL);
                    if (Log.isInfoEnabled()) {Log.info("RMI registry set at:" + sessRegURL);}
                } catch (Exception e)
                {
                    Log.warn("RMI registry not found: " + sessRegURL);
                }
                if (registry == null)
                {
                    // A configured file name wins; otherwise the default is
                    // hsspSessionRegistry.ser in .jsapi under the user's home, the same path
                    // RMISessionRegistry.main uses.
                    String registryFileName = HSSPDriver.getRegistryFileName();
                    File registryFile = null;
                    if (registryFileName != null)
                    {
                        registryFile = new File(registryFileName);
                    }
                    else
                    {
                        // create the jsapi directory in the users home directory
                        File userHomeDir = new File(System.getProperty("user.home"));
                        File jsapiDir = new File(userHomeDir, ".jsapi");
                        if (!jsapiDir.exists())
                        {
                            jsapiDir.mkdirs();
                        }
                        registryFile = new File(jsapiDir, "hsspSessionRegistry.ser");
                    }
                    long latencey = HSSPDriver.getRegistryWriteLatency();
                    try
                    {
                        registry = new FileSessionRegistry(registryFile, latencey);
                    } catch (IOException ioe)
                    {
                        // Only the message of the IOException is carried into the SABREException.
                        // Registry stays null, so a later call tries the whole setup again.
                        com.zendanix.jsapi.SABREException se = new com.zendanix.jsapi.SABREException(ioe.getMessage());
                        throw se;
                    }
                }
            }
        }
    }

    /**
     * Filled on first use by checkInit and used only as its lock object.
     */
    static Class hsspSessionRegistryClass;
    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError, keeping only the
     * message, so the lock expression in checkInit need not handle a checked exception.
     */
    static Class classForName(String className)
    {
    	try {
    		return Class.forName(className);
    	}
    	catch(ClassNotFoundException e) {
    		throw new NoClassDefFoundError(e.getMessage());
    	}
    }
}
