package com.zendanix.jsapi.hssp.registry;

import java.rmi.server.UnicastRemoteObject;

/**
 * Represents a JVM whose liveliness can be checked through an exported remote reference.
 */
public class JVM
    implements java.io.Serializable
{
    static final long serialVersionUID = -6127928845833284613L;
    private IJVMReference jvmStub;
    private transient IJVMReference jvmServerObject;
    /**
     * Constructs a new JVM object and exports its server object.
     */
    public JVM()
        throws java.rmi.RemoteException
    {
        // create a server object and associate it with this JVM
        jvmServerObject = new JVMReference();
        // export this server object (get a "stub")
        jvmStub = (IJVMReference)UnicastRemoteObject.exportObject(jvmServerObject);
   }
    /**
     * Determines whether the JVM underlying this reference is active.
     * @return          True iff the this JVM is active.
     */
    public boolean isAlive()
    {
        boolean rval = false;
        try
        {
            rval = jvmStub.isAlive();
        }
        catch (java.rmi.RemoteException e)
        {
        }
        return rval;
    }
    /**
     * Returns a string representation of this object.
     * @return          A string representation of this object.
     */
    public String toString()
    {
        return "JVM["+
        "jvmStub="+jvmStub+","+
        "jvmServerObject="+jvmServerObject+
        "]";
    }
}
