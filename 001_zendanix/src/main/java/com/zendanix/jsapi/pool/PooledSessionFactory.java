package com.zendanix.jsapi.pool;

import com.zendanix.jsapi.SABREException;

/**
 * An <code>PooledSessionFactory</code> is used to create <code>PooledSession</code>s.
 */
public interface PooledSessionFactory
{
  /**
   * Create a <code>PooledSession</code> and return it.
   *
   * @return the <code>PooledSession</code>
   * @throws SABREException if a problem occurs.
   */
  PooledSession getPooledSession() throws SABREException;
}
