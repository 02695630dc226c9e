/*
 * Forwards six session-registry operations over Java RMI through the inherited RemoteRef: clear,
 * put, and two overloads each of remove and take, keyed by address plus either a port or
 * Properties. A static initializer checks once whether RemoteRef offers the reflective
 * invoke(Remote, Method, Object[], long). If it does, each call passes a cached Method and an
 * argument array. Otherwise each call opens a RemoteCall by operation index, writes its own
 * arguments, invokes, reads any String result and releases the call. The protocol flag and Method
 * fields are static, shared by all instances, and fixed once the class has loaded.
 */
package com.zendanix.jsapi.hssp.registry;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.util.Properties;

/**
 * Implements both the registry interface and Remote, so an instance can be handed out wherever
 * either type is expected, and every call goes through ref.
 */
public final class RMISessionRegistry_Stub extends RemoteStub implements IRemoteSessionRegistry, Remote {
  /**
   * Each entry's position is the operation number later passed to newCall, so clear is 0 and the
   * Properties form of takeSessionURL is 5; reordering entries would dispatch calls to the wrong
   * remote method under the older protocol.
   */
  private static final Operation[] operations = { new Operation("void clear()"), new Operation(
      "void putSessionURL(com.zendanix.jsapi.hssp.registry.JVM, java.net.InetAddress, int, java.lang.String)"),
      new Operation("java.lang.String removeSessionURL(java.net.InetAddress, int)"),
      new Operation("java.lang.String removeSessionURL(java.net.InetAddress, java.util.Properties)"),
      new Operation("java.lang.String takeSessionURL(java.net.InetAddress, int)"),
      new Operation("java.lang.String takeSessionURL(java.net.InetAddress, java.util.Properties)")
  };
  private static final long interfaceHash = 3142523609561584308L;
  /**
   * Pins the serialized form of the stub, which RemoteStub makes serializable.
   */
  private static final long serialVersionUID = 2L;
  /**
   * Read by every method to choose the protocol; it ends up false both when invoke is absent and
   * when any Method lookup in the static block fails.
   */
  private static boolean useNewInvoke;
  /**
   * Cached reflective handles used only when useNewInvoke is true; they are looked up on
   * ISessionRegistry, so that interface must declare methods with exactly these signatures.
   */
  private static Method $method_clear_0;
  private static Method $method_putSessionURL_1;
  private static Method $method_removeSessionURL_2;
  private static Method $method_removeSessionURL_3;
  private static Method $method_takeSessionURL_4;
  private static Method $method_takeSessionURL_5;

  /**
   * Class cache for the static initializer: each field is loaded on first need there and reused by
   * the later lookups.
   */
  static Class sessionRegistryClass;
  static Class objectArrayClass;
  static Class remoteRefClass;
  static Class propertiesClass;
  static Class remoteClass;
  static Class methodClass;
  static Class jvmClass;
  static Class inetAddressClass;
  static Class stringClass;

  // Uses the method-based RemoteRef.invoke when available, otherwise falls back to the operation-based call protocol.
  static {
    try {
      Class refClass = remoteRefClass != null ? remoteRefClass : (remoteRefClass = loadClass("java.rmi.server.RemoteRef"));
      Class[] invokeParams = new Class[4];
      invokeParams[0] = remoteClass != null ? remoteClass : (remoteClass = loadClass("java.rmi.Remote"));
      invokeParams[1] = methodClass != null ? methodClass : (methodClass = loadClass("java.lang.reflect.Method"));
      invokeParams[2] = objectArrayClass != null ? objectArrayClass : (objectArrayClass = loadClass("[Ljava.lang.Object;"));
      invokeParams[3] = Long.TYPE;
      refClass.getMethod("invoke", invokeParams);
      // The flag is set before the Method lookups, but a NoSuchMethodException from any of them
      // still reaches the catch below and resets it to false, so a partly filled set of Method
      // fields is never used.
      useNewInvoke = true;
      $method_clear_0 = (sessionRegistryClass != null ? sessionRegistryClass : (sessionRegistryClass = loadClass("com.zendanix.jsapi.hssp.registry.ISessionRegistry"))).getMethod(
          "clear", new Class[0]);
      $method_putSessionURL_1 = (sessionRegistryClass != null ? sessionRegistryClass : (sessionRegistryClass = loadClass("com.zendanix.jsapi.hssp.registry.ISessionRegistry"))).getMethod(
          "putSessionURL", new Class[] {
          jvmClass != null ? jvmClass : (jvmClass = loadClass("com.zendanix.jsapi.hssp.registry.JVM")),
          inetAddressClass != null ? inetAddressClass : (inetAddressClass = loadClass("java.net.InetAddress")),
          Integer.TYPE, stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))
      });
      $method_removeSessionURL_2 = (sessionRegistryClass != null ? sessionRegistryClass
                                       : (sessionRegistryClass = loadClass("com.zendanix.jsapi.hssp.registry.ISessionRegistry"))).getMethod(
          "removeSessionURL", new Class[] {
          inetAddressClass != null ? inetAddressClass : (inetAddressClass = loadClass("java.net.InetAddress")), Integer.TYPE
      });
      $method_removeSessionURL_3 = (sessionRegistryClass != null ? sessionRegistryClass
                                       : (sessionRegistryClass = loadClass("com.zendanix.jsapi.hssp.registry.ISessionRegistry"))).getMethod(
          "removeSessionURL", new Class[] {
          inetAddressClass != null ? inetAddressClass : (inetAddressClass = loadClass("java.net.InetAddress")),
          propertiesClass != null ? propertiesClass : (propertiesClass = loadClass("java.util.Properties"))
      });
      $method_takeSessionURL_4 = (sessionRegistryClass != null ? sessionRegistryClass
                                     : (sessionRegistryClass = loadClass("com.zendanix.jsapi.hssp.registry.ISessionRegistry"))).getMethod(
          "takeSessionURL", new Class[] {
          inetAddressClass != null ? inetAddressClass : (inetAddressClass = loadClass("java.net.InetAddress")), Integer.TYPE
      });
      $method_takeSessionURL_5 = (sessionRegistryClass != null ? sessionRegistryClass
                                     : (sessionRegistryClass = loadClass("com.zendanix.jsapi.hssp.registry.ISessionRegistry"))).getMethod(
          "takeSessionURL", new Class[] {
          inetAddressClass != null ? inetAddressClass : (inetAddressClass = loadClass("java.net.InetAddress")),
          propertiesClass != null ? propertiesClass : (propertiesClass = loadClass("java.util.Properties"))
      });
    } catch (NoSuchMethodException e) {
      useNewInvoke = false;
    }
  }

  /**
   * Leaves the inherited ref null; every remote method dereferences ref, so an instance built this
   * way is usable only after ref is filled in, as RemoteObject does during deserialization.
   */
  public RMISessionRegistry_Stub() {
  }

  public RMISessionRegistry_Stub(RemoteRef ref) {
    super(ref);
  }

  /**
   * Converts ClassNotFoundException into NoClassDefFoundError. Because that is an Error and not a
   * NoSuchMethodException, a missing class during static initialization aborts class loading
   * instead of falling back to the older protocol.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  public void clear() throws RemoteException {
    try {
      if (useNewInvoke) {
        // A null argument array means no arguments; the long is the per-method hash that
        // identifies the target method to the remote side.
        ref.invoke(this, $method_clear_0, null, -7475254351993695499L);
      } else {
        // Opens a call for operation 0 using the interface hash, which must match the receiving
        // side; nothing is written because clear takes no arguments.
        RemoteCall call = ref.newCall(this, operations, 0, 3142523609561584308L);
        ref.invoke(call);
        ref.done(call);
      }
    } catch (RuntimeException e) {
      // Catch order matters: RuntimeException and RemoteException pass through as they are, and
      // only the remaining checked exceptions reach the wrapper below.
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      // UnexpectedException is itself a RemoteException, so each method still throws only what its
      // signature declares.
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void putSessionURL(JVM jvm, InetAddress address, int port, String url) throws RemoteException {
    try {
      if (useNewInvoke) {
        // Port is boxed to Integer for the reflective path; the array order jvm, address, port,
        // url must match the Method's parameter list.
        ref.invoke(this, $method_putSessionURL_1, new Object[] { jvm, address, new Integer(port), url }, -3574768711174036865L);
      } else {
        RemoteCall call = ref.newCall(this, operations, 1, 3142523609561584308L);

        try {
          // The values are written in the order the receiving side reads them; port goes out as a
          // primitive int through writeInt, not as an object.
          ObjectOutput out = call.getOutputStream();
          out.writeObject(jvm);
          out.writeObject(address);
          out.writeInt(port);
          out.writeObject(url);
        } catch (IOException e) {
          // MarshalException is a RemoteException, so a write failure passes through the outer
          // catch unchanged.
          throw new MarshalException("error marshalling arguments", e);
        }

        ref.invoke(call);
        ref.done(call);
      }
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public String removeSessionURL(InetAddress address, int port) throws RemoteException {
    try {
      if (useNewInvoke) {
        // The reflective invoke returns the unmarshalled result as Object, which is cast to String
        // here; a null result stays null.
        return (String) ref.invoke(this, $method_removeSessionURL_2, new Object[] { address, new Integer(port) }, 8015000814662493412L);
      } else {
        RemoteCall call = ref.newCall(this, operations, 2, 3142523609561584308L);

        try {
          ObjectOutput out = call.getOutputStream();
          out.writeObject(address);
          out.writeInt(port);
        } catch (IOException e) {
          throw new MarshalException("error marshalling arguments", e);
        }

        // invoke sends the call and waits, and the result can only be read from the input stream
        // after it returns.
        ref.invoke(call);

        String result;
        // done sits in finally so the call is released whether reading succeeds or fails;
        // IOException and ClassNotFoundException both surface as UnmarshalException.
        try {
          ObjectInput in = call.getInputStream();
          result = (String) in.readObject();
        } catch (IOException e) {
          throw new UnmarshalException("error unmarshalling return", e);
        } catch (ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling return", e);
        } finally {
          ref.done(call);
        }

        return result;
      }
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public String removeSessionURL(InetAddress address, Properties properties) throws RemoteException {
    try {
      if (useNewInvoke) {
        // Follows the same flow as the port overload, but the second argument is the whole
        // Properties object, written with writeObject, and the operation number is 3.
        return (String) ref.invoke(this, $method_removeSessionURL_3, new Object[] { address, properties }, 4255644900936989664L);
      } else {
        RemoteCall call = ref.newCall(this, operations, 3, 3142523609561584308L);

        try {
          ObjectOutput out = call.getOutputStream();
          out.writeObject(address);
          out.writeObject(properties);
        } catch (IOException e) {
          throw new MarshalException("error marshalling arguments", e);
        }

        ref.invoke(call);

        String result;
        try {
          ObjectInput in = call.getInputStream();
          result = (String) in.readObject();
        } catch (IOException e) {
          throw new UnmarshalException("error unmarshalling return", e);
        } catch (ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling return", e);
        } finally {
          ref.done(call);
        }

        return result;
      }
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public String takeSessionURL(InetAddress address, int port) throws RemoteException {
    try {
      if (useNewInvoke) {
        // On the wire this mirrors removeSessionURL except for operation 4 and its own method
        // hash; what sets take apart from remove is decided on the remote side.
        return (String) ref.invoke(this, $method_takeSessionURL_4, new Object[] { address, new Integer(port) }, -5396510023988277588L);
      } else {
        RemoteCall call = ref.newCall(this, operations, 4, 3142523609561584308L);

        try {
          ObjectOutput out = call.getOutputStream();
          out.writeObject(address);
          out.writeInt(port);
        } catch (IOException e) {
          throw new MarshalException("error marshalling arguments", e);
        }

        ref.invoke(call);

        String result;
        try {
          ObjectInput in = call.getInputStream();
          // A return object that is not a String throws ClassCastException, a RuntimeException,
          // which the outer catch rethrows unchanged instead of wrapping.
          result = (String) in.readObject();
        } catch (IOException e) {
          throw new UnmarshalException("error unmarshalling return", e);
        } catch (ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling return", e);
        } finally {
          ref.done(call);
        }

        return result;
      }
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public String takeSessionURL(InetAddress address, Properties properties) throws RemoteException {
    try {
      if (useNewInvoke) {
        // Properties overload of take, sent as operation 5; apart from that number and its hash,
        // it follows the same steps as the other result-returning methods.
        return (String) ref.invoke(this, $method_takeSessionURL_5, new Object[] { address, properties }, -1484509729813750937L);
      } else {
        RemoteCall call = ref.newCall(this, operations, 5, 3142523609561584308L);

        try {
          ObjectOutput out = call.getOutputStream();
          out.writeObject(address);
          out.writeObject(properties);
        } catch (IOException e) {
          throw new MarshalException("error marshalling arguments", e);
        }

        ref.invoke(call);

        String result;
        try {
          ObjectInput in = call.getInputStream();
          result = (String) in.readObject();
        } catch (IOException e) {
          throw new UnmarshalException("error unmarshalling return", e);
        } catch (ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling return", e);
        } finally {
          ref.done(call);
        }

        return result;
      }
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }
}
