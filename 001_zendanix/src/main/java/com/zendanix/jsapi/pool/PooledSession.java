package com.zendanix.jsapi.pool;

import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.Session;

/**
 * A session object that can be added to a SessionPool.
 */


public interface PooledSession
{
  /**
   * Get the pool for which this <code>PooledSession</code> belongs.
   *
   * @return pool for which this <code>PooledSession</code> belongs.
   */
  SessionPool getSessionPool();


  /**
   * Get the <code>Session</code> timestamp when this pooled session created.
   *
   * @return the <code>Session</code> create time.
   * @see java.lang.System#currentTimeMillis
   */
  long getCreateTimeMillis();


  /**
   * Get the <code>Throwable</code> recorded when this pooled session was created.
   *
   * @return the <code>Throwable</code> holding the creation stack trace.
   */

  Throwable getCreateThrowable();


  /**
   * Get the last time this <code>Session</code> was used.
   *
   * @return when this <code>Session</code> was last used.
   */
  long getLastUsedTimeMillis();


  /**
   * Add an <code>SessionEventListener</code> to this pooled session.
   *
   * @param listener the listener to be added
   */
  void addSessionEventListener(SessionEventListener listener);


  /**
   * Closes the underlying session.
   */
  void close() throws SABREException;


  /**
   * In PooledSessionImpl this returns a wrapper. Closing that wrapper only notifies listeners,
   * while close() on the pooled session closes the underlying session. Calls on the wrapper record
   * last-used time and report errors to listeners.
   */
  Session getSession() throws SABREException;


  /**
   * Remove an <code>SessionEventListener</code> from this <code>PooledSession</code>.
   *
   * @param listener the listener to remove
   */
  void removeSessionEventListener(SessionEventListener listener);
}
