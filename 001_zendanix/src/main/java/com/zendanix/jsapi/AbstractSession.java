package com.zendanix.jsapi;

/**
 * The AbstractSession class provides a base class for Session derivatives.
 * @see com.zendanix.jsapi.Session
 * @see com.zendanix.jsapi.SABREListener
 */
public
abstract
class AbstractSession implements Session
  {
  /** Adds a listener to receive SABREEvent's. If this session is inherently once only,
   * then this method will be no-op. */
  public abstract void addSABREListener( SABREListener listener );

  /** Closes this Session to further operations permanently. */
  public abstract void close() throws SABREException;

  /** Closes the specified Session's connection to TORG permanently such that no further
   * communications with TORG are possible on this Session. This is useful when using
   * low- level communications and an unexpected response is not understood. */
  public abstract void closeConnection() throws SABREException;


  /** Closes the Session's connection by delegating to closeConnection(); the flag is ignored. */
  public void closeConnection( boolean suppressReset ) throws SABREException
  {
      // The flag is never passed on. A subclass that needs to act on suppressReset must override
      // this method.
      this.closeConnection();
  }
  /** Establishes a network connection to TORG. */
  public abstract void connect() throws SABREException;

  /** Returns the LineIaTa associated with the Session. */
  public abstract LineIaTa getLineIaTa() throws SABREException;

  /** Returns true if the Session connection is closed, false otherwise. */
  public abstract boolean isClosed() throws SABREException;

  /** Returns true if a reply is available, false otherwise. */
  public abstract boolean isMessageAvail() throws SABREException;

  /** Returns the reply from reading the TORG media. */
  public abstract Message receive() throws SABREException;

  /** Returns the reply from reading the TORG media within the specified timeout. */
  public abstract Message receive( long wait ) throws SABREException;

  /** Returns the reply from reading the TORG media immediately. */
  public abstract Message receiveNoWait() throws SABREException;

  /** Unmarshalls the specified Objectinto its PDR(s). */
  public abstract void receive( Message reply ) throws SABREException;
  /**
   * This is the raw-buffer counterpart of receive(Message). Each subclass supplies its own
   * unmarshalling.
   */
  public abstract void receive( com.zendanix.jsapi.util.ByteBuffer b ) throws SABREException;

  /** Returns the next answer off the TORG network connection. The data will not be validated in any manner. */
  public abstract com.zendanix.jsapi.util.ByteBuffer receiveRaw() throws SABREException;

  /** Returns the next answer off the TORG network connection within the specified timeout. The data will not be validated in any manner. */
  public abstract com.zendanix.jsapi.util.ByteBuffer receiveRaw( long wait ) throws SABREException;

  /** Returns all of the available data off the specified Session's intermediary media. This may
   * include multiple chunks, of which the caller must parse themselves. */
  public abstract void receiveAll( com.zendanix.jsapi.util.ByteBuffer reply ) throws SABREException;

  /** Removes a listener from the event queue. If this session is inherently once only,
   * then this method will be no-op. */
  public abstract void removeSABREListener( SABREListener listener );


  /** Marshalls the specified Message to the media. */
  public abstract void send( Message req ) throws SABREException;

  /**
   * This is the raw-buffer counterpart of send(Message). Unlike sendRaw, it is declared apart, so
   * a subclass may process the buffer before writing.
   */
  public abstract void send( com.zendanix.jsapi.util.ByteBuffer b ) throws SABREException;

  /** Writes the specified buffer to the TORG network connection without any modification. */
  public abstract void sendRaw( com.zendanix.jsapi.util.ByteBuffer data ) throws SABREException;


  /** Returns the URL under which this Session can be shared. */
  public abstract String getSharedSessionURL() throws SABREException;


  /** Attempt to lock the session.
   * @return true if the lock was obtained.
   * @throws SABREException if an error occurs while attempting
   */
  public abstract boolean lock() throws SABREException;

  /**
   * This method is used to unlock the session.
   * @exception SABREException if an error occurs while attempting to unlock.
   */
  public abstract void unlock() throws SABREException;
  
  /**
   * @deprecated call unlock() (lower case l) instead.
   */
  public abstract void unLock() throws SABREException;
  }  // end of AbstractSession.
