/*
 * Remote object whose isAlive always answers true, so a caller learns liveness from whether the
 * call succeeds; equality rests on a fresh java.rmi.server.UID.
 */
package com.zendanix.jsapi.hssp.registry;

public class JVMReference implements IJVMReference
{
    private java.rmi.server.UID uid;
    public JVMReference()
    {
         uid = new java.rmi.server.UID();
    }
    public boolean isAlive()
    {
        return true;
    }
    public boolean equals(Object o)
    {
        boolean rval = false;
        if (o instanceof JVMReference)
        {
            rval = uid.equals(((JVMReference)o).uid);
        }
        return rval;
    }
    /**
     * Equal UIDs give equal hashes, keeping hashCode consistent with equals.
     */
    public int hashCode()
    {
        // mix the UID hash with a fixed bit pattern
        return uid.hashCode() ^ 0xaa55aa55;
    }
    public String toString()
    {
        return getClass().getName()+"["+
        "uid="+uid+
        "]";
    }
}
