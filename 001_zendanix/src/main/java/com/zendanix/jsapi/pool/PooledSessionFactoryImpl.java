package com.zendanix.jsapi.pool;

import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.SessionFactory;

import java.io.Serializable;

/**
 * A <code>PooledSessionFactory</code> that creates <code>PooledSession</code> based on an underlying
 * <code>SessionFactory</code> and <code>SessionPool</code>.
 */
public class PooledSessionFactoryImpl implements PooledSessionFactory, Serializable
{
  /**
   * Neither field is transient, so serializing this factory needs a serializable SessionFactory
   * and SessionPool.
   */
  private SessionFactory sessionFactory;
  private SessionPool sessionPool;

  /**
   * Fixed so that serialized forms stay compatible.
   */
  static final long serialVersionUID = -8214319291337835156L;

  /**
   * Create a new <code>PooledSessionFactoryImpl</code> using the <code>SessionFactory</code> and
   * SessionPool given.
   *
   * @param sessionFactory SessionFactory instance to use to create Session instances
   * @param sessionPool    SessionPool instance the created pooled sessions belong to
   */
  public PooledSessionFactoryImpl(final SessionFactory sessionFactory, final SessionPool sessionPool)
  {
    this.sessionFactory = sessionFactory;
    this.sessionPool = sessionPool;
  }

  public PooledSession getPooledSession() throws SABREException
  {
    // Opens a new underlying session on every call. A SABREException from the factory propagates,
    // and no pooled session is made.
    return new PooledSessionImpl(sessionFactory.getSession(), sessionPool);
  }

}
