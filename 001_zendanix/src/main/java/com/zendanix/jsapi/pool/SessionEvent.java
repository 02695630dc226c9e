package com.zendanix.jsapi.pool;

import com.zendanix.jsapi.SABREException;

import java.util.EventObject;

/**
 * A SessionEvent is delivered to a SessionEventListener upon session close or error.
 *
 */
public class SessionEvent extends EventObject
{
  private SABREException exception;


  /**
   * Create a new instance.
   *
   * @param pooledSession a <code>PooledSession</code> source of the event
   */
  public SessionEvent(final PooledSession pooledSession)
  {
    // The pooled session is the source returned by getSource.
    super(pooledSession);
  }


  /**
   * Create a new instance.
   *
   * @param pooledSession a <code>PooledSession</code> source of the event
   * @param exception     the SABREException which occurred or null
   */
  public SessionEvent(final PooledSession pooledSession, final SABREException exception)
  {
    // Close events use the one-argument constructor, so their exception is null.
    this(pooledSession);
    this.exception = exception;
  }


  /**
   * Get the <code>SABREException</code> which occurred. May be null.
   *
   * @return the <code>SABREException</code> which occurred or null
   */
  public SABREException getSABREException()
  {
    return exception;
  }

}
