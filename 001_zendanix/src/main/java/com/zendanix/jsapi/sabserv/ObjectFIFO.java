package com.zendanix.jsapi.sabserv;

import java.util.LinkedList;

/**
 * <p>A bounded first-in first-out queue of objects shared between threads. add() waits while the
 * queue is full and remove() waits while it is empty.</p>
 */
public class ObjectFIFO {

	private final LinkedList queue = new LinkedList();
	private final int capacity;

	/**
	 * Constructor
	 * 
	 * @param capacity The number of objects the queue holds at most (at least 1)
	 */
	public ObjectFIFO(int capacity) {
		this.capacity = Math.max(1, capacity);
	}

	/**
	 * @return true if the queue holds no object
	 */
	public synchronized boolean isEmpty() {
		return queue.isEmpty();
	}

	/**
	 * Adds an object at the tail, waiting while the queue is full.
	 * 
	 * @param obj The object to add
	 * @exception InterruptedException If the waiting thread is interrupted
	 */
	public synchronized void add(Object obj) throws InterruptedException {
		while (queue.size() >= capacity) {
			wait();
		}
		queue.addLast(obj);
		notifyAll();
	}

	/**
	 * Removes the object at the head, waiting while the queue is empty.
	 * 
	 * @return The oldest object in the queue
	 * @exception InterruptedException If the waiting thread is interrupted
	 */
	public synchronized Object remove() throws InterruptedException {
		while (queue.isEmpty()) {
			wait();
		}
		Object obj = queue.removeFirst();
		notifyAll();
		return obj;
	}
}
