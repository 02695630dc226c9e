/*
 * Stands between a borrower and a raw session: each operation stamps the last-used time, delegates
 * to the raw session, and reports any SABREException to the owning PooledSessionImpl before
 * rethrowing it. Listeners a borrower adds are recorded so that close can take them off the raw
 * session before it notifies the pool listeners. Only closeSession, called from
 * PooledSessionImpl.close, closes the raw session. The creation time and a creation stack trace
 * are kept for callers that inspect the pool.
 */
package com.zendanix.jsapi.pool;

import com.zendanix.jsapi.AbstractSession;
import com.zendanix.jsapi.LineIaTa;
import com.zendanix.jsapi.Message;
import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.SABREListener;
import com.zendanix.jsapi.Session;
import com.zendanix.jsapi.util.ByteBuffer;

/**
 * SessionWrapper is a wrapper for the Session to be pooled, while recording times of events.
 */

class SessionWrapper extends AbstractSession
{
  /**
   * The raw session every call delegates to; it is set once in the constructor and returned by
   * getSession.
   */
  private Session session;
  /**
   * Owner that receives close and error notifications; it is set once in the constructor.
   */
  private PooledSessionImpl pooledSession;
  /**
   * Wall-clock milliseconds at construction.
   */
  private long createTimeMillis;
  /**
   * Holds the constructing thread's stack, so callers can see where this session was created.
   */
  private Throwable createThrowable;
  /**
   * Stays 0 until the first call that stamps it.
   */
  private long lastUsedTimeMillis;
  // Listeners the current borrower added, taken off the raw session when it is given back.
  private final java.util.List listeners = java.util.Collections.synchronizedList(new java.util.ArrayList());


  SessionWrapper(final Session session, final PooledSessionImpl pooledSession)
  {
    this.session = session;
    this.pooledSession = pooledSession;
    this.createTimeMillis = System.currentTimeMillis();
    // Creating a Throwable records the current stack without throwing it.
    createThrowable = new Throwable();
    createThrowable.fillInStackTrace();
  }


  /**
   * @see Session#addSABREListener(SABREListener)
   */
  public void addSABREListener(final SABREListener listener)
  {
    // The listener goes onto the raw session first and is recorded afterward, so that close can
    // remove it later.
    updateLastUsedTimeMillis();
    session.addSABREListener(listener);
    listeners.add(listener);
  }

  /**
   * @see Session#close()
   */
  public void close() throws SABREException
  {
    // Does not close the underlying session; it takes the borrower's listeners off it and
    // notifies the pool listeners. PooledSession.close, via closeSession, does the real close.
    while (!listeners.isEmpty())
      session.removeSABREListener((SABREListener)listeners.remove(0));
    // Pool listeners are notified only after the borrower's listeners are off the raw session and
    // the record is empty.
    pooledSession.notifyClose();
  }


  /**
   * @see Session#closeConnection()
   */
  public void closeConnection() throws SABREException
  {
    // Routes through close, so this also leaves the raw connection open and only signals the pool.
    close();
  }


  /**
   * @see Session#close()
   */
  void closeSession() throws SABREException
  {
    // Stamps the time before closing; pool listeners are not notified here.
    updateLastUsedTimeMillis();
    session.close();
  }


  /**
   * @see Session#connect()
   */
  public void connect() throws SABREException
  {
    // Same pattern as each delegating method below: stamp the time, delegate, and on
    // SABREException notify the pool, then rethrow the same exception. Other exceptions pass
    // through without notice.
    try
    {
      updateLastUsedTimeMillis();
      session.connect();
    }
    catch (final SABREException se)
    {
      // Notification runs before the rethrow, so listeners see the error even if the caller
      // swallows it.
      pooledSession.notifyError(se);
      throw se;
    }
  }


  /**
   * @see Session#getLineIaTa()
   */
  public LineIaTa getLineIaTa() throws SABREException
  {
    try
    {
      updateLastUsedTimeMillis();
      return session.getLineIaTa();
    }
    catch (final SABREException se)
    {
      pooledSession.notifyError(se);
      throw se;
    }
  }


  /**
   * Package-private access to the unwrapped session, which bypasses time stamping and error
   * reporting.
   */
  Session getSession()
  {
    return session;
  }


  /**
   * @see Session#isClosed()
   */
  public boolean isClosed() throws SABREException
  {
    try
    {
      updateLastUsedTimeMillis();
      return session.isClosed();
    }
    catch (final SABREException se)
    {
      pooledSession.notifyError(se);
      throw se;
    }
  }



  /**
   * @see Session#isMessageAvail()
   */
  public boolean isMessageAvail() throws SABREException
  {
    try
    {
      updateLastUsedTimeMillis();
      return session.isMessageAvail();
    }
    catch (final SABREException se)
    {
      pooledSession.notifyError(se);
      throw se;
    }
  }


  /**
   * @see Session#receive()
   */
  public Message receive() throws SABREException
  {
    try
    {
      updateLastUsedTimeMillis();
      return session.receive();
    }
    catch (final SABREException se)
    {
      pooledSession.notifyError(se);
      throw se;
    }
  }


  /**
   * @see Session#receive(long)
   */
  public Message receive(final long timeout) throws SABREException
  {
    try
    {
      updateLastUsedTimeMillis();
      return session.receive(timeout);
    }
    catch (final SABREException se)
    {
      pooledSession.notifyError(se);
      throw se;
    }
  }


  /**
   * @see Session#receiveNoWait()
   */
  public Message receiveNoWait() throws SABREException
  {
    try
    {
      updateLastUsedTimeMillis();
      return session.receiveNoWait();
    }
    catch (final SABREException se)
    {
      pooledSession.notifyError(se);
      throw se;
    }
  }


  /**
   * @see Session#receive(Message)
   */
  public void receive(final Message sabreMessage) throws SABREException
  {
    try
    {
      updateLastUsedTimeMillis();
      session.receive(sabreMessage);
    }
    catch (final SABREException se)
    {
      pooledSession.notifyError(se);
      throw se;
    }
  }


  /**
   * @see Session#receive(ByteBuffer)
   */
  public void receive(final ByteBuffer buffer) throws SABREException
  {
    try
    {
      // Unlike the other calls, the time is stamped only after a successful receive, so a failing
      // call leaves the last-used time unchanged.
      session.receive(buffer);
      updateLastUsedTimeMillis();
    }
    catch (final SABREException se)
    {
      pooledSession.notifyError(se);
      throw se;
    }
  }


  /**
   * @see Session#receiveRaw()
   */
  public ByteBuffer receiveRaw() throws SABREException
  {
    try
    {
      updateLastUsedTimeMillis();
      return session.receiveRaw();
    }
    catch (final SABREException se)
    {
      pooledSession.notifyError(se);
      throw se;
    }
  }

  /**
   * @see Session#receiveRaw(long)
   */
  public ByteBuffer receiveRaw(final long timeout) throws SABREException
  {
    try
    {
      updateLastUsedTimeMillis();
      return session.receiveRaw(timeout);
    }
    catch (final SABREException se)
    {
      pooledSession.notifyError(se);
      throw se;
    }
  }

  /**
   * @see Session#receiveAll(ByteBuffer)
   */
  public void receiveAll(final ByteBuffer buffer) throws SABREException
  {
    try
    {
      updateLastUsedTimeMillis();
      session.receiveAll(buffer);
    }
    catch (final SABREException se)
    {
      pooledSession.notifyError(se);
      throw se;
    }
  }

  /**
   * @see Session#removeSABREListener(SABREListener)
   */
  public void removeSABREListener(final SABREListener listener)
  {
    // No time stamp here; the listener is removed from the raw session even if it was never
    // recorded.
    session.removeSABREListener(listener);
    // Removes only the first equal entry, so a listener added twice stays recorded once until
    // close clears the rest.
    listeners.remove(listener);
  }


  /**
   * @see Session#send(Message)
   */
  public void send(final Message sabreMessage) throws SABREException
  {
    try
    {
      updateLastUsedTimeMillis();
      session.send(sabreMessage);
    }
    catch (final SABREException se)
    {
      pooledSession.notifyError(se);
      throw se;
    }
  }


  /**
   * @see Session#send(ByteBuffer)
   */
  public void send(final ByteBuffer buffer) throws SABREException
  {
    try
    {
      updateLastUsedTimeMillis();
      session.send(buffer);
    }
    catch (final SABREException se)
    {
      pooledSession.notifyError(se);
      throw se;
    }
  }


  /**
   * @see Session#sendRaw(ByteBuffer)
   */
  public void sendRaw(final ByteBuffer buffer) throws SABREException
  {
    try
    {
      updateLastUsedTimeMillis();
      session.sendRaw(buffer);
    }
    catch (final SABREException se)
    {
      pooledSession.notifyError(se);
      throw se;
    }
  }


  /**
   * @see Session#getSharedSessionURL()
   */
  public String getSharedSessionURL() throws SABREException
  {
    try
    {
      updateLastUsedTimeMillis();
      return session.getSharedSessionURL();
    }
    catch (final SABREException se)
    {
      pooledSession.notifyError(se);
      throw se;
    }
  }


  /**
   * @see Session#lock()
   */
  public boolean lock() throws SABREException
  {
    try
    {
      updateLastUsedTimeMillis();
      return session.lock();
    }
    catch (final SABREException se)
    {
      pooledSession.notifyError(se);
      throw se;
    }
  }



  /**
   * @see Session#unlock()
   */
  public void unlock() throws SABREException
  {
    try
    {
      updateLastUsedTimeMillis();
      session.unlock();
    }
    catch (final SABREException se)
    {
      pooledSession.notifyError(se);
      throw se;
    }
  }


  /**
   * @see Session#unLock()
   */
  public void unLock() throws SABREException
  {
    try
    {
      updateLastUsedTimeMillis();
      session.unLock();
    }
    catch (final SABREException se)
    {
      pooledSession.notifyError(se);
      throw se;
    }
  }


  /**
   * Returns the session's create time.
   *
   * @return the <code>Session</code>'s create time.
   * @see System#currentTimeMillis()
   */
  public long getCreateTimeMillis()
  {
    return createTimeMillis;
  }


  /**
   * Built in the constructor and never thrown; its stack trace marks the creation point.
   */
  public Throwable getCreateThrowable()
  {
    return createThrowable;
  }


  /**
   * Returns the last time this <code>Session</code> was used.
   *
   * @return the last time this <code>Session</code> was used, or <code>0</code>
   *         if it has not been used yet.
   */
  public long getLastUsedTimeMillis()
  {
    return lastUsedTimeMillis;
  }

  /**
   * Sets the last used time to now.
   */
  private void updateLastUsedTimeMillis()
  {
    // Most delegating methods call this before delegating, so the value marks the start of the
    // last call rather than its end.
    lastUsedTimeMillis = System.currentTimeMillis();
  }
}
