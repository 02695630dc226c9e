/*
 * Ties one raw session to its pool. The constructor wraps the session in a SessionWrapper, which
 * stamps use times and reports closes and errors back here; those reports go to the listeners
 * registered on this object. Borrowers get the wrapper from getSession, and its close only signals
 * the pool, while close on this object closes the raw session.
 */
package com.zendanix.jsapi.pool;

import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.Session;

/**
 * {@link PooledSession}'s default implementation
 */
public class PooledSessionImpl implements PooledSession
{
  private SessionWrapper wrappedSession;
  private SessionPool pool;
  private SessionEventListener listener;

  /**
   * Create a new <code>PooledSessionImpl</code> to wrap the given <code>Session</code>.
   *
   * @param session the raw, underlying session
   * @param pool    the pool this session belongs to
   */
  public PooledSessionImpl(final Session session, final SessionPool pool)
  {
    this.wrappedSession = new SessionWrapper(session, this);
    this.pool = pool;
  }

  public SessionPool getSessionPool()
  {
    return pool;
  }

  public long getCreateTimeMillis()
  {
    return wrappedSession.getCreateTimeMillis();
  }


  public Throwable getCreateThrowable()
  {
    return wrappedSession.getCreateThrowable();
  }


  public long getLastUsedTimeMillis()
  {
    return wrappedSession.getLastUsedTimeMillis();
  }


  public void addSessionEventListener(final SessionEventListener listener)
  {
    // Listeners form a multicaster chain; null means none are registered.
    this.listener = SessionEventMulticaster.add(this.listener, listener);
  }


  public void close() throws SABREException
  {
    wrappedSession.closeSession();
  }


  public Session getSession() throws SABREException
  {
    return wrappedSession;
  }


  public void removeSessionEventListener(final SessionEventListener listener)
  {
    this.listener = SessionEventMulticaster.remove(this.listener, listener);
  }


  /**
   * Called by SessionWrapper when a borrower closes it; each event carries this object as its
   * source.
   */
  void notifyClose()
  {
    if (listener != null)
    {
      listener.sessionClosed(new SessionEvent(this));
    }

  }

  void notifyError(final SABREException se)
  {
    if (listener != null)
    {
      listener.sessionErrorOccurred(new SessionEvent(this, se));
    }
  }
}
