/*
 * Server-side dispatcher for remote calls to an RMISessionRegistry. dispatch resolves the
 * operation number and reads the arguments from the call's input stream in declaration order. It
 * then releases the input, invokes the matching registry method and writes any return value to the
 * result stream. The operations array lists the six methods in the order of switch cases 0 to 5.
 * Read failures become UnmarshalException and write failures become MarshalException.
 */
package com.zendanix.jsapi.hssp.registry;

public final class RMISessionRegistry_Skel
    implements java.rmi.server.Skeleton
{
    /**
     * An entry's index is its operation number in dispatch; reordering entries would route calls
     * to the wrong case.
     */
    private static final java.rmi.server.Operation[] operations = 
    {
        new java.rmi.server.Operation("void clear()"),
        new java.rmi.server.Operation("void putSessionURL(com.zendanix.jsapi.hssp.registry.JVM, java.net.InetAddress, int, java.lang.String)"),
        new java.rmi.server.Operation("java.lang.String removeSessionURL(java.net.InetAddress, int)"),
        new java.rmi.server.Operation("java.lang.String removeSessionURL(java.net.InetAddress, java.util.Properties)"),
        new java.rmi.server.Operation("java.lang.String takeSessionURL(java.net.InetAddress, int)"),
        new java.rmi.server.Operation("java.lang.String takeSessionURL(java.net.InetAddress, java.util.Properties)")
    };
    private static final long interfaceHash = 3142523609561584308L;
    public java.rmi.server.Operation[] getOperations()
    {
        // A copy, so callers cannot change the shared array.
        return (java.rmi.server.Operation[]) operations.clone();
    }
    public void dispatch(java.rmi.Remote remote, java.rmi.server.RemoteCall remoteCall, int opnum, long hash)
        throws Exception
    {
        // A negative opnum means the caller identified the method by its hash. Each of the six
        // accepted hashes maps to one case, and any other hash is rejected before the registry is
        // touched. A non-negative opnum must come with the interface hash or the call is refused
        // as a mismatch.
        if(opnum < 0)
        {
            if(hash == -7475254351993695499L)
                opnum = 0;
            else
            if(hash == -3574768711174036865L)
                opnum = 1;
            else
            if(hash == 8015000814662493412L)
                opnum = 2;
            else
            if(hash == 4255644900936989664L)
                opnum = 3;
            else
            if(hash == -5396510023988277588L)
                opnum = 4;
            else
            if(hash == -1484509729813750937L)
                opnum = 5;
            else
                throw new java.rmi.UnmarshalException("invalid method hash");
        } else
        if(hash != 3142523609561584308L)
            throw new java.rmi.server.SkeletonMismatchException("interface hash mismatch");
        // A remote object of any other type fails here with ClassCastException.
        RMISessionRegistry registry = (RMISessionRegistry)remote;
        // Declared once for all cases; each case assigns only the locals it uses.
        java.io.ObjectOutput output;
        java.io.ObjectInput input;
        java.lang.String result;
        com.zendanix.jsapi.hssp.registry.JVM jvm;
        java.net.InetAddress putAddress;
        int putSessionID;
        java.lang.String url;
        java.net.InetAddress removeIdAddress;
        int removeSessionID;
        java.util.Properties removeProps;
        java.net.InetAddress removePropsAddress;
        int takeSessionID;
        java.util.Properties takeProps;
        java.net.InetAddress takeAddress;
        switch(opnum)
        {
        case 0:
            // clear takes no arguments, so the input is released before the call.
            remoteCall.releaseInputStream();
            registry.clear();
            try
            {
                // Opening the result stream with true signals a normal return; for a void method
                // nothing further is written.
                output = remoteCall.getResultStream(true);
            }
            catch(java.io.IOException e)
            {
                throw new java.rmi.MarshalException("error marshalling return", e);
            }
            break;

        case 1:
            try
            {
                // Arguments are read in the order putSessionURL declares them, which must match
                // the order the caller wrote them; the int uses readInt and the rest use
                // readObject.
                input = remoteCall.getInputStream();
                // JVM's server object field is transient, so only its stub arrives, and isAlive on
                // it calls back to the JVM that exported it.
                jvm = (com.zendanix.jsapi.hssp.registry.JVM)input.readObject();
                putAddress = (java.net.InetAddress)input.readObject();
                putSessionID = input.readInt();
                url = (java.lang.String)input.readObject();
            }
            catch(java.io.IOException e)
            {
                // Both IOException and ClassNotFoundException are wrapped as UnmarshalException,
                // and the registry method is then never called.
                throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
            }
            catch(java.lang.ClassNotFoundException e)
            {
                throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
            }
            finally
            {
                // Released in finally so the input is freed whether or not unmarshalling
                // succeeded.
                remoteCall.releaseInputStream();
            }
            // An exception from the registry method leaves dispatch before any result stream is
            // opened.
            registry.putSessionURL(jvm, putAddress, putSessionID, url);
            try
            {
                output = remoteCall.getResultStream(true);
            }
            catch(java.io.IOException e)
            {
                throw new java.rmi.MarshalException("error marshalling return", e);
            }
            break;

        case 2:
            try
            {
                input = remoteCall.getInputStream();
                removeIdAddress = (java.net.InetAddress)input.readObject();
                removeSessionID = input.readInt();
            }
            catch(java.io.IOException e)
            {
                throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
            }
            catch(java.lang.ClassNotFoundException e)
            {
                throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
            }
            finally
            {
                remoteCall.releaseInputStream();
            }
            // The result may be null; writeObject sends it as is.
            result = registry.removeSessionURL(removeIdAddress, removeSessionID);
            try
            {
                output = remoteCall.getResultStream(true);
                output.writeObject(result);
            }
            catch(java.io.IOException e)
            {
                throw new java.rmi.MarshalException("error marshalling return", e);
            }
            break;

        case 3:
            try
            {
                input = remoteCall.getInputStream();
                // Address first, then the Properties key, matching the
                // removeSessionURL(InetAddress, Properties) signature.
                removePropsAddress = (java.net.InetAddress)input.readObject();
                removeProps = (java.util.Properties)input.readObject();
            }
            catch(java.io.IOException e)
            {
                throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
            }
            catch(java.lang.ClassNotFoundException e)
            {
                throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
            }
            finally
            {
                remoteCall.releaseInputStream();
            }
            result = registry.removeSessionURL(removePropsAddress, removeProps);
            try
            {
                output = remoteCall.getResultStream(true);
                output.writeObject(result);
            }
            catch(java.io.IOException e)
            {
                throw new java.rmi.MarshalException("error marshalling return", e);
            }
            break;

        case 4:
            try
            {
                input = remoteCall.getInputStream();
                // takeAddress serves both take variants, since only one case runs per call.
                takeAddress = (java.net.InetAddress)input.readObject();
                takeSessionID = input.readInt();
            }
            catch(java.io.IOException e)
            {
                throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
            }
            catch(java.lang.ClassNotFoundException e)
            {
                throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
            }
            finally
            {
                remoteCall.releaseInputStream();
            }
            result = registry.takeSessionURL(takeAddress, takeSessionID);
            try
            {
                output = remoteCall.getResultStream(true);
                output.writeObject(result);
            }
            catch(java.io.IOException e)
            {
                throw new java.rmi.MarshalException("error marshalling return", e);
            }
            break;

        case 5:
            try
            {
                input = remoteCall.getInputStream();
                takeAddress = (java.net.InetAddress)input.readObject();
                takeProps = (java.util.Properties)input.readObject();
            }
            catch(java.io.IOException e)
            {
                throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
            }
            catch(java.lang.ClassNotFoundException e)
            {
                throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
            }
            finally
            {
                remoteCall.releaseInputStream();
            }
            // Same read, invoke and write sequence as case 4, with a Properties key instead of an
            // int.
            result = registry.takeSessionURL(takeAddress, takeProps);
            try
            {
                output = remoteCall.getResultStream(true);
                output.writeObject(result);
            }
            catch(java.io.IOException e)
            {
                throw new java.rmi.MarshalException("error marshalling return", e);
            }
            break;

        default:
            // Reached only with a non-negative opnum above 5, since the hash mapping yields only 0
            // to 5.
            throw new java.rmi.UnmarshalException("invalid method number");
        }
    }
}
