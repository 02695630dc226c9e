package com.zendanix.jsapi.beans;

import com.zendanix.jsapi.LineIaTa;
import com.zendanix.jsapi.Message;

/**
 * The properties and operations of a SABRE session bean.
 */
public interface SessionBean
{

	/**
	 * Every member is declared public abstract, which an interface method is anyway. Implementers
	 * supply all of them.
	 */
	public abstract void close();

	public abstract void open();

	/**
	 * @return  String.
	 */
	public abstract String getLastError();

	/**
	 * @return  String.
	 */
	public abstract String getLastInternalBroadcast();

	/**
	 * @return  com.zendanix.jsapi.LineIaTa
	 */
	public abstract LineIaTa getLineIaTaInUse();

	/**
	 * @return boolean
	 */
	public abstract boolean isLocked();

	/**
	 * Determines whether or not the session is currently open.
	 * @return Boolean indicating whether the session is open.
	 */
	public abstract boolean isOpen();

	/**
	 * @param  pcl   java.beans.PropertyChangeListener
	 */
	public abstract void removePropertyChangeListener
    (java.beans.PropertyChangeListener pcl);

	/**
	 * @param  boolLock   boolean
	 */
	public abstract void setLocked(boolean boolLock);

	/**
	 * @param  value   String
	 */
	public abstract void setDriver(String value);

	/**
	 * Gets the name of the driver used to open the session.
	 * @return String The name of the driver used to open the session.
	 */
	public abstract String getDriver();


	/**
	 * The fallback URL for the shared session driver.
	 */
	public abstract String getFallbackURL();

	/**
	 * @param  value   String
	 */
	public abstract void setFallbackURL(String value);

	/**
	 * @param  value   String
	 */
	public abstract void setFALLBACKURL(String value);

	/**
	 * The LniaTa for the shared session driver.
	 * @param  value LineIaTa.
	 */
	public abstract void setLineIaTa(LineIaTa value);

	/**
	 * @param  boolLock  boolean
	 */
	public abstract void setLock(boolean boolLock);

	/**
	 * @param  value   boolean
	 */
	public abstract void setOpen(boolean value);


	/**
	 * Declared beside getURL and getFallbackURL, with no stated relation to either.
	 */
	public abstract String getSharedSessionURL();

	/**
	 * @param  URL   java.lang.String
	 */
	public abstract void setURL(String URL);

	public abstract String getURL();


	/**
	 * @param  value   String
	 */
	public abstract void setSABREClass(String value);

	public abstract String getSABREClass();


  /**
   * This is a separate getter from getLineIaTaInUse; nothing here ties their values together.
   */
  public abstract LineIaTa getLineIaTa();

  /**
   * @param  props java.util.Properties.
   */
  public abstract void setConfig(java.util.Properties props);

  /**
   * @return  java.util.Properties
   */
  public abstract java.util.Properties getConfig();

	/**
	 * @return  Message
	 */
	public abstract Message getIncomingMessage();

	/**
	 * @param  message   Message
	 */
	public abstract void setOutgoingMessage(Message message);

	/**
	 * @param  listener  java.beans.PropertyChangeListener
	 */
	public abstract void addPropertyChangeListener
    (java.beans.PropertyChangeListener listener);

}
