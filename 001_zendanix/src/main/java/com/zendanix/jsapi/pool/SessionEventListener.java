package com.zendanix.jsapi.pool;

import java.util.EventListener;

/**
 * A session event listener receives notification of JSAPI <code>Session</code> related events.
 *
 */
public interface SessionEventListener extends EventListener
{
  /**
   * Signals that a session was closed.
   *
   * @param event the SessionEvent
   */
  void sessionClosed(SessionEvent event);

  /**
   * Signals that a SABREException occurred.
   *
   * @param event the SessionEvent
   */
  void sessionErrorOccurred(SessionEvent event);
}
