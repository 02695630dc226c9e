package com.zendanix.jsapi.pool;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A <code>SessionEventListener</code> that forwards each event to two listeners.
 */
public class SessionEventMulticaster implements SessionEventListener
{
  /**
   * Both are non-null, because addInternal builds a node only when neither side is null.
   */
  private SessionEventListener first;
  private SessionEventListener second;


  private SessionEventMulticaster(final SessionEventListener first, final SessionEventListener second)
  {
    this.first = first;
    this.second = second;
  }


  /**
   * Adds a listener.
   *
   * @param first  the original <code>SessionEventListener</code> which may be null
   * @param second the listener to add
   * @return the listener with the added listener
   */
  public static SessionEventListener add(final SessionEventListener first, final SessionEventListener second)
  {
    // The same listener may be added twice; it is then notified twice, and each remove takes out
    // one copy.
    return addInternal(first, second);
  }

  /**
   * Adding to null returns the new listener itself; adding null returns the existing one
   * unchanged.
   */
  private static SessionEventListener addInternal(final SessionEventListener first, final SessionEventListener second)
  {
    if (first == null)
    {
      return second;
    }
    if (second == null)
    {
      return first;
    }
    return new SessionEventMulticaster(first, second);
  }


  public void sessionClosed(final SessionEvent event)
  {
    // First before second, so earlier-added listeners hear first. An exception from first means
    // second is not called.
    first.sessionClosed(event);
    second.sessionClosed(event);
  }


  public void sessionErrorOccurred(final SessionEvent event)
  {
    first.sessionErrorOccurred(event);
    second.sessionErrorOccurred(event);
  }


  /**
   * Compares by identity. When oldListener is a direct child, the other child replaces this node.
   */
  private SessionEventListener remove(final SessionEventListener oldListener)
  {
    if (oldListener == first)
    {
      return second;
    }
    if (oldListener == second)
    {
      return first;
    }
    // Otherwise the search descends into both subtrees.
    final SessionEventListener firstRemoved = removeInternal(first, oldListener);
    final SessionEventListener secondRemoved = removeInternal(second, oldListener);
    // Returns this when nothing was removed, so no new node is built.
    if (firstRemoved == first && secondRemoved == second)
    {
      return this;
    }
    else
    {
      // addInternal collapses a null side, so a node never keeps a null child.
      return addInternal(firstRemoved, secondRemoved);
    }
  }


  /**
   * Remove an <code>SessionEventListener</code>.
   *
   * @param listener    the original <code>SessionEventListener</code> in which the listener will be removed, which may be <code>null</code>.
   * @param oldListener the listener to remove.
   * @return the listener with the removed listener
   */
  public static SessionEventListener remove(final SessionEventListener listener, final SessionEventListener oldListener)
  {
    return removeInternal(listener, oldListener);
  }

  private static SessionEventListener removeInternal(final SessionEventListener listener, final SessionEventListener oldListener)
  {
    // Removing the listener itself, or removing from null, yields null.
    if (listener == oldListener || listener == null)
    {
      return null;
    }
    if (listener instanceof SessionEventMulticaster)
    {
      return ((SessionEventMulticaster) listener).remove(oldListener);
    }
    else
    {
      return listener;
    }
  }


  /**
   * Save the <code>SessionEventMulticaster</code> to a stream
   *
   * @param output   a stream to save the listener chain to.
   * @param key      indicates the identity that is must be applied at reconstitution time.  Can be null.
   * @param listener The listener chain to serialize; normally this is the private instance variable.
   */
  public static void save(final ObjectOutputStream output, final String key, final SessionEventListener listener) throws IOException
  {
    // Null writes nothing. Listeners that are not Serializable are skipped without error.
    if (listener == null)
    {
      return;
    }
    else if (listener instanceof SessionEventMulticaster)
    {
      ((SessionEventMulticaster) listener).saveInternal(output, key);
    }
    else if (listener instanceof Serializable)
    {
      // Each saved listener is written as a key then listener pair.
      output.writeObject(key);
      output.writeObject(listener);
    }
  }


  private void saveInternal(final ObjectOutputStream output, final String key) throws IOException
  {
    // Leaves are written in first-to-second order, matching the notification order.
    if (first instanceof SessionEventMulticaster)
    {
      ((SessionEventMulticaster) first).saveInternal(output, key);
    }
    else if (first instanceof Serializable)
    {
      output.writeObject(key);
      output.writeObject(first);
    }

    if (second instanceof SessionEventMulticaster)
    {
      ((SessionEventMulticaster) second).saveInternal(output, key);
    }
    else if (second instanceof Serializable)
    {
      output.writeObject(key);
      output.writeObject(second);
    }
  }

}
