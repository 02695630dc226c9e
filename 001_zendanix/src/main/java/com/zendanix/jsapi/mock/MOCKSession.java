/*
 * Mock session that keeps the properties parsed by MOCKDriver and only acts in connect, which logs
 * success or throws depending on the failonconnect setting. Every send, receive, lock and listener
 * method either does nothing or returns null, false or a fixed value.
 */
package com.zendanix.jsapi.mock;

import com.zendanix.jsapi.AbstractSession;
import com.zendanix.jsapi.LineIaTa;
import com.zendanix.jsapi.Log;
import com.zendanix.jsapi.Message;
import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.SABREListener;
import com.zendanix.jsapi.util.ByteBuffer;

import java.text.MessageFormat;
import java.util.Properties;

/**
 * This class mocks a JSAPI session.
 */
public class MOCKSession extends AbstractSession {

	private static boolean FAIL_ON_CONNECT = false;

	public MOCKSession(Properties props) {
		super();
		settings = props;
		// Boolean.valueOf is true only for "true" in any case, so any other value present means
		// false; when the key is absent, the static default of false applies.
		failOnConnect = (settings.containsKey("failonconnect")
			? Boolean.valueOf(settings.getProperty("failonconnect")).booleanValue()
			: FAIL_ON_CONNECT
		);
	}

	public void addSABREListener(SABREListener listener) { 
	}

	public void close() throws SABREException {
	}

	public void closeConnection() throws SABREException {
	}

	public void connect() throws SABREException {
		// The whole settings object is formatted into the text, so the log line or exception
		// message lists every parsed URL and override property.
		if (!failOnConnect)
			Log.info(MessageFormat.format(
					MOCKDriver.resource.getString("SESS_CREATE_SUCCESS"),
					new Object[] {settings}
			));
		else
			throw new SABREException(MessageFormat.format(
				MOCKDriver.resource.getString("SESS_CREATE_FAILED"),
				new Object[] {settings}
			));
	}

	public LineIaTa getLineIaTa() throws SABREException {
		return new LineIaTa("000000");
	}

	/**
	 * Stays false even after close, because close keeps no state.
	 */
	public boolean isClosed() throws SABREException {
		return false;
	}

	public boolean isMessageAvail() throws SABREException {
		return false;
	}

	public Message receive() throws SABREException {
		return null;
	}

	/**
	 * Returns null at once; the timeout is never waited on.
	 */
	public Message receive(long timeout) throws SABREException {
		return null;
	}

	public Message receiveNoWait() throws SABREException {
		return null;
	}

	public void receive(Message sabreMessage) throws SABREException {
	}

	public void receive(ByteBuffer buffer) throws SABREException {
	}

	public ByteBuffer receiveRaw() throws SABREException {
		return null;
	}

	public ByteBuffer receiveRaw(long timeout) throws SABREException {
		return null;
	}

	public void receiveAll(ByteBuffer buffer) throws SABREException {
	}

	public void removeSABREListener(SABREListener listener) {
	}

	public void send(Message sabreMessage) throws SABREException {
	}

	public void send(ByteBuffer buffer) throws SABREException {
	}

	public void sendRaw(ByteBuffer buffer) throws SABREException {
	}

	public String getSharedSessionURL() throws SABREException {
		return null;
	}

	public boolean lock() throws SABREException {
		return false;
	}

	public void unLock() throws SABREException {
	}

	public void unlock() throws SABREException {
	}

	private Properties settings;
	private boolean failOnConnect;

}
