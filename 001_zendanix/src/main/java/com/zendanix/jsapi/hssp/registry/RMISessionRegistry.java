/*
 * Exposes a session registry over RMI; each remote method forwards to the ISessionRegistry given
 * to the constructor. main builds a FileSessionRegistry at the configured file, or at the default
 * under the user's home. It wraps that store, binds the wrapper under the driver's registry URL,
 * and only then starts the file registry's purge thread. If construction or binding fails, the
 * exported object is withdrawn and no purge thread starts.
 */
package com.zendanix.jsapi.hssp.registry;

import com.zendanix.jsapi.Log;
import com.zendanix.jsapi.hssp.HSSPDriver;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Properties;

public class RMISessionRegistry
    extends UnicastRemoteObject
    implements IRemoteSessionRegistry
{
    /**
     * Receives every call and is assigned only in the constructor.
     */
    private ISessionRegistry m_registry;
    /**
     * This main method starts a session registry based on properties found in
     * the driver.  One can start the RMI session registry as a standalone JVM by
     * getting its classpath correctly specified.
     *<br><br>
     * To run the RMI Session Registry issue the following from the command line
     *<pre>
     *  $ java com.zendanix.jsapi.hssp.registry.RMISessionRegistry
     *</pre>
     */
    public static void main(String args[])
    {
            File registryFile = null;
            RMISessionRegistry rmiRegistry = null;
            String registryFileName = HSSPDriver.getRegistryFileName();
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
                // Same default as the local fallback in HSSPSessionRegistry, so a client without
                // the remote registry and this server use the same file by default.
                registryFile = new File(jsapiDir, "hsspSessionRegistry.ser");
            }
            FileSessionRegistry fileRegistry = null;
            try
            {
                // On IOException the stack trace is printed and main returns without exporting or
                // binding anything.
                fileRegistry = new FileSessionRegistry(registryFile, HSSPDriver.getRegistryWriteLatency());
            } catch (IOException ioe)
            {
                ioe.printStackTrace();
                return;
            }
            // create RMI session registry with the FileReg as the backing store
            try
            {
                String registryURL = HSSPDriver.getRegistryURL();
                // UnicastRemoteObject's constructor exports the object, so any later failure must
                // unexport it.
                rmiRegistry = new RMISessionRegistry(fileRegistry);
                // Both values are only logged and handed to the purge thread.
                long timeToLive = HSSPDriver.getRegistrySessionTimeToLive();
                long timeToSleep = HSSPDriver.getRegistryPurgeThreadTimeToSleep();
                if (Log.isDebugEnabled())
                {
                    Log.debug("RMI Session Registry File Name:" + registryFileName);
                    Log.debug("RMI Session Registry URL:" + registryURL);
                    Log.debug("Session Time To Live:" + timeToLive);
                    Log.debug("Registry Purge Thread Time To Sleep:" + timeToSleep);
                }
                // rebind replaces any object already bound at this URL rather than failing.
                Naming.rebind(registryURL, rmiRegistry);
                // start the session purging thread
                fileRegistry.startSessionPurgingThread(timeToLive, timeToSleep);
                if (Log.isInfoEnabled())Log.info("*** RMI Session Registry Established ***");
            }
            catch(RemoteException re)
            {
                Log.warn("*** RMI Session Registry Can't Be Established ***", re);
                // rmiRegistry is still null if the constructor threw, and unexport ignores null.
                unexport(rmiRegistry);
            }
            catch(MalformedURLException mue)
            {
            	Log.warn("*** RMI Session Registry Can't Be Established ***", mue);
            	unexport(rmiRegistry);
           }
    }

    private static void unexport(RMISessionRegistry registry)
    {
        if (registry == null) return;
        try
        {
            // Passing true withdraws the object even while calls are in progress.
            UnicastRemoteObject.unexportObject(registry, true);
        }
        catch (NoSuchObjectException nsoe)
        {
            // not exported
        }
    }

    /**
     * The wrapped registry is not checked; a null one shows up as a NullPointerException on the
     * first remote call.
     */
    public RMISessionRegistry(ISessionRegistry registry) throws RemoteException
    {
        m_registry = registry;
    }
    /**
     * Each method hands its arguments unchanged to m_registry and returns its result, so all
     * behavior, including null results, comes from the backing registry.
     */
    public void putSessionURL(JVM jvm, InetAddress clientHost, int sessionID, String url)
        throws RemoteException
    {
        m_registry.putSessionURL(jvm,clientHost,sessionID,url);
    }
    public String takeSessionURL(InetAddress clientHost, Properties key)
        throws RemoteException
    {
        return m_registry.takeSessionURL(clientHost,key);
    }

    public String removeSessionURL(InetAddress clientHost, Properties key)
        throws RemoteException
    {
        return m_registry.removeSessionURL(clientHost,key);
    }

    public String takeSessionURL(InetAddress clientHost, int sessionID)
    throws RemoteException
    {
        return m_registry.takeSessionURL(clientHost,sessionID);
    }
    
    public String removeSessionURL(InetAddress clientHost, int sessionID)
    throws RemoteException
    {
        return m_registry.removeSessionURL(clientHost,sessionID);
    }
    public void clear() throws RemoteException
    {
        m_registry.clear();
    }
}
