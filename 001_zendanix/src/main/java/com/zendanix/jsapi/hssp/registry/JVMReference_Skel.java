/*
 * Server-side dispatcher that unpacks remote isAlive calls for a JVMReference, invokes the method
 * and writes its boolean result back.
 */
package com.zendanix.jsapi.hssp.registry;

public final class JVMReference_Skel
    implements java.rmi.server.Skeleton
{
    private static final java.rmi.server.Operation[] operations = 
    {
        new java.rmi.server.Operation("boolean isAlive()")
    };
    private static final long interfaceHash = 1387974642744477619L;
    public java.rmi.server.Operation[] getOperations()
    {
        // Returns a copy so callers cannot alter the shared static array.
        return (java.rmi.server.Operation[]) operations.clone();
    }
    public void dispatch(java.rmi.Remote remote, java.rmi.server.RemoteCall remoteCall, int opnum, long hash)
        throws Exception
    {
        // A negative opnum means the caller named the method by hash, and the only hash accepted
        // maps to operation 0. Otherwise the interface hash must match.
        if(opnum < 0)
        {
            if(hash != -7806089699036536482L)
                throw new java.rmi.UnmarshalException("invalid method hash");
            opnum = 0;
        } else
        if(hash != 1387974642744477619L)
            throw new java.rmi.server.SkeletonMismatchException("interface hash mismatch");
        JVMReference reference = (JVMReference)remote;
        switch(opnum)
        {
        case 0:
            // isAlive takes no arguments, so the input stream is released at once.
            remoteCall.releaseInputStream();
            boolean alive = reference.isAlive();
            try
            {
                java.io.ObjectOutput output = remoteCall.getResultStream(true);
                output.writeBoolean(alive);
            }
            catch(java.io.IOException e)
            {
                throw new java.rmi.MarshalException("error marshalling return", e);
            }
            break;

        default:
            throw new java.rmi.UnmarshalException("invalid method number");
        }
    }
}
