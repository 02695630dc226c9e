/*
 * Chains listeners into a binary tree so that one SABREListener reference can stand for any number
 * of them. The add and remove methods return the new head without changing any existing node, so
 * callers must store the returned reference. Each event method calls first and then second, giving
 * depth-first delivery in the order the listeners were added. save walks the same tree to write
 * out the serializable leaves.
 */
package com.zendanix.jsapi;

public class SABREEventMulticaster implements SABREListener {

	protected SABREListener first;

	protected SABREListener second;

	protected SABREEventMulticaster(SABREListener first, SABREListener second) {
		this.first = first;
		this.second = second;
	}

	public static SABREListener add(SABREListener first, SABREListener second) {
		return addInternal(first, second);
	}

	/**
	 * A null side is dropped instead of wrapped, so adding to an empty chain returns the listener
	 * itself and a node built here never holds null.
	 */
	protected static SABREListener addInternal(SABREListener first, SABREListener second) {
		if (first == null)
			return second;
		if (second == null)
			return first;
		else
			return new SABREEventMulticaster(first, second);
	}

	/**
	 * @param event
	 * @see com.zendanix.jsapi.SABREListener#errorOccurred(com.zendanix.jsapi.SABREEvent)
	 */
	public void errorOccurred(SABREEvent event) {
		first.errorOccurred(event);
		second.errorOccurred(event);
	}

	/**
	 * @param event
	 * @see com.zendanix.jsapi.SABREListener#messageReady(com.zendanix.jsapi.SABREEvent)
	 */
	public void messageReady(SABREEvent event) {
		first.messageReady(event);
		second.messageReady(event);
	}

	protected SABREListener remove(SABREListener oldListener) {
		if (oldListener == first)
			return second;
		if (oldListener == second)
			return first;
		SABREListener firstRemaining = removeInternal(first, oldListener);
		SABREListener secondRemaining = removeInternal(second, oldListener);
		// When nothing below matched, this node is reused; otherwise a new pair is built, e.g.
		// removing b from ((a,b),c) turns the inner pair into a and yields (a,c).
		if (firstRemaining == first && secondRemaining == second)
			return this;
		else
			return addInternal(firstRemaining, secondRemaining);
	}

	public static SABREListener remove(SABREListener listener, SABREListener oldListener) {
		return removeInternal(listener, oldListener);
	}

	protected static SABREListener removeInternal(SABREListener listener, SABREListener oldListener) {

		// A null chain stays null, and a chain that is exactly the removed listener becomes empty.
		if (listener == oldListener || listener == null)
			return null;
		else if (listener instanceof SABREEventMulticaster) {
			return ((SABREEventMulticaster) listener).remove(oldListener);
		}
		else
			return listener;

	}

	public static void save(java.io.ObjectOutputStream stream, String key, SABREListener listener)
			throws java.io.IOException {
		if (listener == null)
			return;
		else if (listener instanceof SABREEventMulticaster) {
			((SABREEventMulticaster) listener).saveInternal(stream, key);
		}
		else if (listener instanceof java.io.Serializable) {
			stream.writeObject(key);
			stream.writeObject(listener);
		}
	}

	/**
	 * Each serializable leaf is written as the key followed by the listener, first subtree before
	 * second; leaves that are not Serializable are skipped without output.
	 */
	protected void saveInternal(java.io.ObjectOutputStream stream, String key) throws java.io.IOException {
		if (first instanceof SABREEventMulticaster) {
			((SABREEventMulticaster) first).saveInternal(stream, key);
		}
		else if (first instanceof java.io.Serializable) {
			stream.writeObject(key);
			stream.writeObject(first);
		}
		if (second instanceof SABREEventMulticaster) {
			((SABREEventMulticaster) second).saveInternal(stream, key);
		}
		else if (second instanceof java.io.Serializable) {
			stream.writeObject(key);
			stream.writeObject(second);
		}
	}

	/**
	 * @param event
	 * @see com.zendanix.jsapi.SABREListener#sessionDisconnected(com.zendanix.jsapi.SABREEvent)
	 */
	public void sessionDisconnected(SABREEvent event) {
		first.sessionDisconnected(event);
		second.sessionDisconnected(event);
	}

    /**
     * @param event
     * @see com.zendanix.jsapi.SABREListener#internalBroadcast(com.zendanix.jsapi.SABREEvent)
     */
    public void internalBroadcast(SABREEvent event) {
        first.internalBroadcast(event);
        second.internalBroadcast(event);     
    }

}
