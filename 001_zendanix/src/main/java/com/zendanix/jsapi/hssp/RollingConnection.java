/*
 * Keeps one live Connection for a key and replaces it on a fixed schedule. A Timer fires at the
 * roll interval, opens a fresh Connection with the same key, swaps it in as the active one, and
 * schedules the old one to close after a quiesce delay on its own Timer. Every protocol call
 * (send, service, user bookkeeping) goes to whichever connection is active at that moment.
 * rollLock and the closed flag stop a roll from overlapping close(), and the list of pending
 * quiesce tasks lets close() shut down old connections that are still waiting out their delay.
 */
package com.zendanix.jsapi.hssp;

import com.zendanix.jsapi.Log;
import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.TimeOutException;
import com.zendanix.jsapi.util.ByteBuffer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RollingConnection extends Connection {

	/**
	 * Volatile so that delegating calls on other threads see the swap made on the roll timer's
	 * thread without taking rollLock.
	 */
	private volatile Connection activeConnection;

	/**
	 * Holds the pending QuiescedConnectionTimerTask objects; the list itself is the monitor for
	 * add, remove and the loop in close().
	 */
	private volatile List quiescedConnectionTimerTasks = new ArrayList();

	private Timer activeConnectionTimer = new Timer();

	private TimerTask activeConnectionTimerTask;

	private final Object rollLock = new Object();

	/**
	 * Guarded by rollLock; once it is set, the roll task returns without building a connection.
	 */
	private boolean closed;

	/**
	 * Each old connection gets its own Timer, so cancelling that Timer after the close ends the
	 * thread created for it.
	 */
	private class QuiescedConnectionTimerTask extends TimerTask {

		private Connection quiescedConnection;

		private Timer quiescedConnectionTimer;

		public QuiescedConnectionTimerTask(Timer quiescedConnectionTimer, Connection quiescedConnection) {

			this.quiescedConnectionTimer = quiescedConnectionTimer;

			this.quiescedConnection = quiescedConnection;
		}

		public void run() {

			Log.debug("Running QuiescedConnectionTimerTask");

			// Drops itself from the pending list before closing, so close() on the outer object no
			// longer reaches this task.
			removeQuiescedConnectionTimerTask(this);

			close();
		}

		void close() {

			Log.debug("Closing the quiesced connection and terminating the timer");

			quiescedConnection.close();

			quiescedConnectionTimer.cancel();
		}
	}

	RollingConnection(final ConnectionKey connKey) throws IOException {

		// Instantiate a new connection
		activeConnection = new com.zendanix.jsapi.hssp.Connection(connKey);

		Log.info("Rolling Connection - New active connection instantiated within constructor: " + activeConnection);

		// Runs on activeConnectionTimer: the first roll comes one roll interval after
		// construction, then one more each interval.
		activeConnectionTimerTask = new TimerTask() {

			public void run() {

				Connection quiescedConnection = null;

				Log.info("Rolling the connection");

				synchronized (rollLock) {

				if (closed) {
					return;
				}

				// The swap to newConnection is the last step, so if either exception is thrown,
				// activeConnection keeps its current value.
				try {

					// Rename the service thread in a way that will help with debugging
					activeConnection.renameServiceThread("Quiesced");

					// The current active connection
					quiescedConnection = activeConnection;

					// Instantiate the replacement before the current one is scheduled for closing
					Connection newConnection = new com.zendanix.jsapi.hssp.Connection(connKey);

					// Set a timer to close the connection that is being rolled
					Timer quiescedConnectionTimer = new Timer();

					TimerTask quiescedConnectiontimerTask = new QuiescedConnectionTimerTask(quiescedConnectionTimer,
							quiescedConnection);

					// The old connection stays open for the quiesce delay after the swap; for
					// example, a roll at 60 s with a 10 s delay closes it at about 70 s.
					quiescedConnectionTimer.schedule(quiescedConnectiontimerTask, HSSPDriver
							.getRollingConnectionTimeToQuiesce());

					addQuiescedConnectionTimerTask(quiescedConnectiontimerTask);

					Log.info("Adding current active connection to the quiesced list: " + quiescedConnection);

					// Then make the new one active
					activeConnection = newConnection;

					Log.info("New active connection instantiated within timer: " + activeConnection);

				} catch (SABREException e) {

					Log.warn("The active connection [" + activeConnection + "] has been closed and cannot be rolled", e);

				} catch (IOException e) {

					// Could not instantiate a Connection - keep going with the existing one

					Log.error("Could not instantiate a new active connection", e);
				}
				}
			}
		};

		// Start the timer that will roll this connection
		activeConnectionTimer.scheduleAtFixedRate(activeConnectionTimerTask, HSSPDriver
				.getRollingConnectionTimeToRoll(), HSSPDriver.getRollingConnectionTimeToRoll());
	}

	void enableKeepAlive() {
		activeConnection.enableKeepAlive();
	}

	int getConnectionUserCount() {
		return activeConnection.getConnectionUserCount();
	}

	void addConnectionUser(int userID, String lineIaTaStr) {
		activeConnection.addConnectionUser(userID, lineIaTaStr);
	}

	void removeConnectionUser(int userID, String lineIaTaStr) {
		activeConnection.removeConnectionUser(userID, lineIaTaStr);
	}

	boolean containsConnectionUser(int userID) {
		return activeConnection.containsConnectionUser(userID);
	}

	void waitForClose() {
		activeConnection.waitForClose();
	}

	/**
	 * Setting closed under rollLock waits for any roll that is already running, and makes later
	 * runs return at once. Connections still waiting out their delay are closed now rather than
	 * when their timers fire.
	 */
	void close() {

		Log.debug("Closing the active Rolling Connection, its quiesced connections and timers");

		synchronized (rollLock) {

			closed = true;

			// Stop the timer that rolls this active connection
			activeConnectionTimerTask.cancel();

			activeConnectionTimer.cancel();
		}

		// Close the current (active) connection
		activeConnection.close();

		synchronized (quiescedConnectionTimerTasks) {

			// Close the "Quiesced" Connections
			Iterator iterator = quiescedConnectionTimerTasks.iterator();

			while (iterator.hasNext()) {

				QuiescedConnectionTimerTask timerTask = (QuiescedConnectionTimerTask) iterator.next();

				// Cancelling first keeps the task's scheduled run from firing after this explicit
				// close.
				timerTask.cancel();

				timerTask.close();
			}

			quiescedConnectionTimerTasks.clear();
		}
	}

	void send(SessionHeader sessHdr, ByteBuffer appPayload) throws IOException {
		activeConnection.send(sessHdr, appPayload);
	}

	void service(boolean fBlock, long timeout) throws IOException, TimeOutException {
		activeConnection.service(fBlock, timeout);
	}

	/**
	 * Reads activeConnection once at the moment of the call, so a later roll does not redirect a
	 * run that is already under way.
	 */
	public void run() {
		activeConnection.run();
	}

	public String toString() {
		return activeConnection.toString();
	}

	boolean addQuiescedConnectionTimerTask(TimerTask task) {

		Log.debug("Adding timer task to the list: " + task);

		boolean retVal;

		synchronized (quiescedConnectionTimerTasks) {
			retVal = quiescedConnectionTimerTasks.add(task);
		}

		Log.debug("Timer task was added to the list: " + retVal);

		return retVal;
	}

	/**
	 * Returns false when the task is not in the list, for example after close() has cleared it.
	 */
	boolean removeQuiescedConnectionTimerTask(TimerTask task) {

		Log.debug("Removing timer task from the list: " + task);

		boolean retVal;

		synchronized (quiescedConnectionTimerTasks) {
			retVal = quiescedConnectionTimerTasks.remove(task);
		}

		Log.debug("Timer task was removed from the list: " + retVal);

		return retVal;
	}
}
