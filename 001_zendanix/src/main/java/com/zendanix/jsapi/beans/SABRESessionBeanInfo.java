/*
 * Supplies JavaBeans introspection metadata for the session bean: a descriptor that pairs it with
 * its customizer, one property-change event set, the open and close methods, fourteen properties
 * and four icon variants. Each getter builds its descriptors afresh on every call. The classes
 * they need are looked up by name through classForName and cached in the static fields, so any
 * getter may run first. A missing method is logged and makes that getter return null, while a
 * missing class escapes as an error instead.
 */
package com.zendanix.jsapi.beans;

import com.zendanix.jsapi.Log;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.EventSetDescriptor;
import java.beans.IntrospectionException;
import java.beans.MethodDescriptor;
import java.beans.ParameterDescriptor;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * Overrides only the SimpleBeanInfo getters that this bean describes explicitly; the rest keep the
 * superclass behaviour.
 */
public class SABRESessionBeanInfo extends SimpleBeanInfo {

    // Class references resolved by name on first use
    static Class sessionClass;
    /**
     * Only getBeanDescriptor uses this field, to name the customizer class tied to the bean.
     */
    static Class sessionCustomizerClass;
    static Class propertyChangeListenerClass;
    static Class stringClass;
    static Class propertiesClass;
    static Class messageClass;
    static Class lineIaTaClass;

    public SABRESessionBeanInfo() {
    }

    public BeanDescriptor getBeanDescriptor() {
        // A missing bean or customizer class is not caught here, so the NoClassDefFoundError from
        // classForName leaves this method.
        BeanDescriptor aDescriptor = new BeanDescriptor((sessionClass == null) ? (sessionClass = classForName("com.zendanix.jsapi.beans.SABRESession")) : sessionClass,
                                                        (sessionCustomizerClass == null) ? (sessionCustomizerClass = classForName("com.zendanix.jsapi.beans.SABRESessionCustomizer")) : sessionCustomizerClass);
        aDescriptor.setDisplayName("SABRESession");
        aDescriptor.setShortDescription("SABRESession Bean");
        aDescriptor.setValue("hidden-state", Boolean.TRUE);
        return aDescriptor;
    }

    public int getDefaultPropertyIndex() {
      // Indexes the array built in getPropertyDescriptors: counting from config at 0, position 13
      // is URL, so reordering or resizing that array silently moves or breaks the default
      // property.
      return 13;
    }

    public EventSetDescriptor[] getEventSetDescriptors() {
        EventSetDescriptor[] rval = null;
        try {
            EventSetDescriptor propertyChangeEventSetDesc = null;
            EventSetDescriptor[] aDescriptorList = null;
            // The empty array registers the event set without listing any individual listener
            // methods.
            MethodDescriptor[] nullMethodDescList = new MethodDescriptor[0];
            Class[] paramTypeList = new Class[] { (propertyChangeListenerClass == null) ? (propertyChangeListenerClass = classForName("java.beans.PropertyChangeListener")) : propertyChangeListenerClass };
            // Both methods are matched exactly by a single PropertyChangeListener parameter; if
            // the session class lacks either one, getMethod throws NoSuchMethodException, which is
            // logged below, and null is returned.
            propertyChangeEventSetDesc = new EventSetDescriptor("propertyChange", (propertyChangeListenerClass == null) ? (propertyChangeListenerClass = classForName("java.beans.PropertyChangeListener")) : propertyChangeListenerClass, nullMethodDescList, ((sessionClass == null) ? (sessionClass = classForName("com.zendanix.jsapi.beans.SABRESession")) : sessionClass).getMethod("addPropertyChangeListener", paramTypeList), ((sessionClass == null) ? (sessionClass = classForName("com.zendanix.jsapi.beans.SABRESession")) : sessionClass).getMethod("removePropertyChangeListener", paramTypeList));
            aDescriptorList = new EventSetDescriptor[] { propertyChangeEventSetDesc };
            rval = aDescriptorList;
        } catch( IntrospectionException ie ) {
           Log.error( "An exception occurred.", ie );
        } catch( NoSuchMethodException nsme ) {
           Log.error( "An exception occurred.", nsme );
        }
        // Null tells the Introspector to discover event sets by reflection, so a failed lookup
        // degrades to default discovery rather than an exception.
        return rval;
    }

    public Image getIcon(int iconKind) {
        Image image = null;
        // Any iconKind other than the four BeanInfo constants falls through and yields null,
        // meaning no icon.
        switch( iconKind ) {
            case BeanInfo.ICON_COLOR_16x16 :
                // The leading slash makes loadImage resolve the path from the classpath root
                // rather than this class's package; a missing resource also yields null.
                image = loadImage( "/images/sabre16c.gif" );
                break;
            case BeanInfo.ICON_COLOR_32x32 :
                image = loadImage( "/images/sabre32c.gif" );
                break;
            case BeanInfo.ICON_MONO_16x16 :
                image = loadImage( "/images/sabre16bw.gif" );
                break;
            case BeanInfo.ICON_MONO_32x32 :
                image = loadImage( "/images/sabre32bw.gif" );
                break;
        }
        return( image );
    }

    public MethodDescriptor[] getMethodDescriptors() {
        MethodDescriptor[] rval = null;
        try {
            MethodDescriptor closeMethodDesc = null;
            MethodDescriptor openMethodDesc = null;
            MethodDescriptor[] aDescriptorList = null;
            // Both open and close are looked up as taking no arguments, so an overload with
            // parameters is not matched.
            Class[] nullParamTypeList = new Class[0];
            ParameterDescriptor[] nullParamDescList = new ParameterDescriptor[0];
            closeMethodDesc = new MethodDescriptor(((sessionClass == null) ? (sessionClass = classForName("com.zendanix.jsapi.beans.SABRESession")) : sessionClass).getMethod("close", nullParamTypeList), nullParamDescList);
            openMethodDesc = new MethodDescriptor(((sessionClass == null) ? (sessionClass = classForName("com.zendanix.jsapi.beans.SABRESession")) : sessionClass).getMethod("open", nullParamTypeList), nullParamDescList);
            // If either method is missing, the catch below discards the whole array, and null
            // makes the Introspector fall back to reflection.
            aDescriptorList = new MethodDescriptor[] { closeMethodDesc, openMethodDesc };
            rval = aDescriptorList;
        } catch( NoSuchMethodException nsme ) {
           Log.error( "An exception occurred.", nsme );
        }
        return rval;
    }

    public PropertyDescriptor[] getPropertyDescriptors() {
      PropertyDescriptor[] rval = null;
      try {
          PropertyDescriptor configPropDesc = null;
          PropertyDescriptor driverPropDesc = null;
          PropertyDescriptor fallbackURLPropDesc = null;
          PropertyDescriptor incomingMessagePropDesc = null;
          PropertyDescriptor lastErrorPropDesc = null;
          PropertyDescriptor lastInternalBroadcastPropDesc = null;
          PropertyDescriptor lineIaTaInUsePropDesc = null;
          PropertyDescriptor lineIaTaPropDesc = null;
          PropertyDescriptor lockedPropDesc = null;
          PropertyDescriptor openPropDesc = null;
          PropertyDescriptor outgoingMessagePropDesc = null;
          PropertyDescriptor sharedSessionURLPropDesc = null;
          PropertyDescriptor SABREClassPropDesc = null;
          PropertyDescriptor URLPropDesc = null;
          PropertyDescriptor[] aDescriptorList = null;
          Class[] nullParamTypeList = new Class[0];
          // getMethod matches parameter types exactly, so each setter below must take precisely
          // the type listed here, for example the primitive boolean rather than Boolean.
          Class[] stringParamTypeList = new Class[] { (stringClass == null) ? (stringClass = classForName("java.lang.String")) : stringClass };
          Class[] lineIaTaParamTypeList = new Class[] { (lineIaTaClass == null) ? (lineIaTaClass = classForName("com.zendanix.jsapi.LineIaTa")) : lineIaTaClass };
          Class[] booleanParamTypeList = new Class[] { boolean.class };
          Class[] propertiesParamTypeList = new Class[] { (propertiesClass == null) ? (propertiesClass = classForName("java.util.Properties")) : propertiesClass };
          Class[] messageParamTypeList = new Class[] { (messageClass == null) ? (messageClass = classForName("com.zendanix.jsapi.Message")) : messageClass };
          // The constructor that takes Method objects checks that the getter return type and the
          // setter parameter type agree, and throws IntrospectionException if they do not.
          configPropDesc = new PropertyDescriptor("config", ((sessionClass == null) ? (sessionClass = classForName("com.zendanix.jsapi.beans.SABRESession")) : sessionClass).getMethod("getConfig", nullParamTypeList), ((sessionClass == null) ? (sessionClass = classForName("com.zendanix.jsapi.beans.SABRESession")) : sessionClass).getMethod("setConfig", propertiesParamTypeList));
          configPropDesc.setBound(true);
          driverPropDesc = new PropertyDescriptor("driver", ((sessionClass == null) ? (sessionClass = classForName("com.zendanix.jsapi.beans.SABRESession")) : sessionClass).getMethod("getDriver", nullParamTypeList), ((sessionClass == null) ? (sessionClass = classForName("com.zendanix.jsapi.beans.SABRESession")) : sessionClass).getMethod("setDriver", stringParamTypeList));
          driverPropDesc.setBound(true);
          fallbackURLPropDesc = new PropertyDescriptor("fallbackURL", ((sessionClass == null) ? (sessionClass = classForName("com.zendanix.jsapi.beans.SABRESession")) : sessionClass).getMethod("getFallbackURL", nullParamTypeList), ((sessionClass == null) ? (sessionClass = classForName("com.zendanix.jsapi.beans.SABRESession")) : sessionClass).getMethod("setFallbackURL", stringParamTypeList));
          fallbackURLPropDesc.setBound(true);
          // A null write method makes the property read-only; incomingMessage, lastError,
          // lastInternalBroadcast and lineIaTaInUse are all read-only yet still flagged as bound.
          incomingMessagePropDesc = new PropertyDescriptor("incomingMessage", ((sessionClass == null) ? (sessionClass = classForName("com.zendanix.jsapi.beans.SABRESession")) : sessionClass).getMethod("getIncomingMessage", nullParamTypeList), null);
          incomingMessagePropDesc.setBound(true);
          lastErrorPropDesc = new PropertyDescriptor("lastError", ((sessionClass == null) ? (sessionClass = classForName("com.zendanix.jsapi.beans.SABRESession")) : sessionClass).getMethod("getLastError", nullParamTypeList), null);
          lastErrorPropDesc.setBound(true);
          lastInternalBroadcastPropDesc = new PropertyDescriptor("lastInternalBroadcast", ((sessionClass == null) ? (sessionClass = classForName("com.zendanix.jsapi.beans.SABRESession")) : sessionClass).getMethod("getLastInternalBroadcast", nullParamTypeList), null);
          lastInternalBroadcastPropDesc.setBound(true);
          lineIaTaInUsePropDesc = new PropertyDescriptor("lineIaTaInUse", ((sessionClass == null) ? (sessionClass = classForName("com.zendanix.jsapi.beans.SABRESession")) : sessionClass).getMethod("getLineIaTaInUse", nullParamTypeList), null);
          lineIaTaInUsePropDesc.setBound(true);
          lineIaTaPropDesc = new PropertyDescriptor("lineIaTa", ((sessionClass == null) ? (sessionClass = classForName("com.zendanix.jsapi.beans.SABRESession")) : sessionClass).getMethod("getLineIaTa", nullParamTypeList), ((sessionClass == null) ? (sessionClass = classForName("com.zendanix.jsapi.beans.SABRESession")) : sessionClass).getMethod("setLineIaTa", lineIaTaParamTypeList));
          lineIaTaPropDesc.setBound(true);
          // The setter name does not follow the setLocked pattern, so the Method objects must be
          // given explicitly; a name-based lookup would not find setLock.
          lockedPropDesc = new PropertyDescriptor("locked", ((sessionClass == null) ? (sessionClass = classForName("com.zendanix.jsapi.beans.SABRESession")) : sessionClass).getMethod("isLocked", nullParamTypeList), ((sessionClass == null) ? (sessionClass = classForName("com.zendanix.jsapi.beans.SABRESession")) : sessionClass).getMethod("setLock", booleanParamTypeList));
          lockedPropDesc.setBound(true);
          openPropDesc = new PropertyDescriptor("open", ((sessionClass == null) ? (sessionClass = classForName("com.zendanix.jsapi.beans.SABRESession")) : sessionClass).getMethod("isOpen", nullParamTypeList), ((sessionClass == null) ? (sessionClass = classForName("com.zendanix.jsapi.beans.SABRESession")) : sessionClass).getMethod("setOpen", booleanParamTypeList));
          openPropDesc.setBound(true);
          // A null read method makes this property write-only, and it is not flagged as bound.
          outgoingMessagePropDesc = new PropertyDescriptor("outgoingMessage", null, ((sessionClass == null) ? (sessionClass = classForName("com.zendanix.jsapi.beans.SABRESession")) : sessionClass).getMethod("setOutgoingMessage", messageParamTypeList));
          // Read-only, and unlike its neighbours it is not flagged as bound.
          sharedSessionURLPropDesc = new PropertyDescriptor("sharedSessionURL", ((sessionClass == null) ? (sessionClass = classForName("com.zendanix.jsapi.beans.SABRESession")) : sessionClass).getMethod("getSharedSessionURL", nullParamTypeList), null);
          SABREClassPropDesc = new PropertyDescriptor("SABREClass", ((sessionClass == null) ? (sessionClass = classForName("com.zendanix.jsapi.beans.SABRESession")) : sessionClass).getMethod("getSABREClass", nullParamTypeList), ((sessionClass == null) ? (sessionClass = classForName("com.zendanix.jsapi.beans.SABRESession")) : sessionClass).getMethod("setSABREClass", stringParamTypeList));
          SABREClassPropDesc.setBound(true);
          URLPropDesc = new PropertyDescriptor("URL", ((sessionClass == null) ? (sessionClass = classForName("com.zendanix.jsapi.beans.SABRESession")) : sessionClass).getMethod("getURL", nullParamTypeList), ((sessionClass == null) ? (sessionClass = classForName("com.zendanix.jsapi.beans.SABRESession")) : sessionClass).getMethod("setURL", stringParamTypeList));
          URLPropDesc.setBound(true);
          // The order here fixes the indices, and getDefaultPropertyIndex depends on URL staying
          // at position 13.
          aDescriptorList = new PropertyDescriptor[] { configPropDesc, driverPropDesc, fallbackURLPropDesc, incomingMessagePropDesc, lastErrorPropDesc, lastInternalBroadcastPropDesc, lineIaTaInUsePropDesc, lineIaTaPropDesc, lockedPropDesc, openPropDesc, outgoingMessagePropDesc, sharedSessionURLPropDesc, SABREClassPropDesc, URLPropDesc };
          rval = aDescriptorList;
      } catch( IntrospectionException ie ) {
         Log.error( "An exception occurred.", ie );
      } catch( NoSuchMethodException nsme ) {
         Log.error( "An exception occurred.", nsme );
      }
      // One missing getter or setter, or one type mismatch, discards every descriptor, and null
      // tells the Introspector to discover all properties by reflection.
      return rval;
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked error, which lets the lookups sit
     * inside the inline null-check expressions above. The error is not caught by the getters'
     * catch blocks, so it propagates to the caller.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
