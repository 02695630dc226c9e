package com.zendanix.jsapi.sabserv;

import com.zendanix.jsapi.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * <p>Base of the JSabServ workers. Each worker runs its own thread, which puts the worker into
 * the idle queue whenever it is free and then waits for a connection from processRequest().
 * For each connection it calls processInputStream(), then cleanup(), and closes the socket.</p>
 */
public abstract class Worker {

	/**
	 * The connection's input; the first byte has already been read by JSabServ.
	 */
	DataInputStream in = null;
	/**
	 * The connection's output.
	 */
	DataOutputStream out = null;

	/**
	 * Hands one connection at a time from JSabServ to this worker's thread.
	 */
	private final ObjectFIFO handoff = new ObjectFIFO(1);
	private ObjectFIFO idleWorkers = null;
	private Thread internalThread = null;

	public Worker() {
	}

	/**
	 * Starts this worker's thread.
	 * 
	 * @param priority The thread priority
	 * @param idle The queue this worker puts itself into whenever it is free
	 */
	void addWorker(int priority, ObjectFIFO idle) {
		idleWorkers = idle;
		internalThread = new Thread(new Runnable() {
			public void run() {
				runWork();
			}
		}, getClass().getName());
		internalThread.setPriority(priority);
		internalThread.setDaemon(true);
		internalThread.start();
	}

	/**
	 * Hands a connection to this worker, which must have been taken out of the idle queue.
	 * 
	 * @param socket The client connection
	 * @param firstByte The first byte, already read from the socket
	 * @exception InterruptedException If the calling thread is interrupted while waiting
	 */
	void processRequest(Socket socket, int firstByte) throws InterruptedException {
		handoff.add(socket);
	}

	/**
	 * @return true once this worker's thread has been asked to stop
	 */
	boolean isStopRequested() {
		return internalThread == null || internalThread.isInterrupted();
	}

	/**
	 * Serves the connection on in and out until it ends.
	 */
	abstract void processInputStream() throws IOException;

	/**
	 * Releases what processInputStream() held for the connection.
	 */
	abstract void cleanup();

	private void runWork() {
		while (!isStopRequested()) {
			Socket socket = null;
			try {
				idleWorkers.add(this);
				socket = (Socket) handoff.remove();
				in = new DataInputStream(socket.getInputStream());
				out = new DataOutputStream(socket.getOutputStream());
				processInputStream();
			} catch (InterruptedException ie) {
				internalThread.interrupt();
			} catch (IOException ioe) {
				if (Log.isDebugEnabled()) Log.debug("Worker::runWork(): connection ended: " + ioe);
			} catch (RuntimeException re) {
				Log.error("Worker::runWork(): request failed", re);
			} finally {
				if (socket != null) {
					try {
						cleanup();
					} catch (RuntimeException re) {
						Log.error("Worker::runWork(): cleanup failed", re);
					}
					try {
						socket.close();
					} catch (IOException x) {
					}
					in = null;
					out = null;
				}
			}
		}
	}
}
