/*
 * Wraps one CSAPIProxy connection as a session: the package-private constructor reads connection
 * settings, connects to the host and then registers an inner ProxyHandler that relays each proxy
 * event to listeners added here and to SABREManager. Sends are serialized on a private lock
 * object, while receive, lock, unlock and monitor synchronize on the session itself, so sending
 * and receiving do not block each other. Most operations first check isClosed, which becomes true
 * once close() detaches and drops the proxy, and then throw SESS_CLOSED. Nearly every method logs
 * entry and exit lines prefixed with getLineIaTa(), which itself throws on a closed session.
 */
package com.zendanix.jsapi.sabserv;

import com.zendanix.jsapi.AbstractSession;
import com.zendanix.jsapi.LineIaTa;
import com.zendanix.jsapi.Log;
import com.zendanix.jsapi.Message;
import com.zendanix.jsapi.SABREEvent;
import com.zendanix.jsapi.SABREEventMulticaster;
import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.SABREListener;
import com.zendanix.jsapi.SABREManager;
import com.zendanix.jsapi.util.ByteBuffer;
import com.zendanix.jsapi.util.Flag;
import com.zendanix.jsapi.util.URLFormat;

import java.util.Properties;

/**
 * One instance owns one CSAPIProxy for its whole life; it cannot be reopened, because close()
 * nulls the proxy and only the constructor assigns it.
 */
public class SABSERVSession
		extends AbstractSession
{

	/**
	 * Null before the constructor assigns it and again after close(); isClosed treats null as
	 * closed.
	 */
	private CSAPIProxy csapiProxy;
	/**
	 * Copied from the proxy once, right after a successful connect; the value stays after close,
	 * but getLineIaTa refuses to return it then.
	 */
	private LineIaTa lineIaTa;
	/**
	 * Head of a SABREEventMulticaster chain built by addSABREListener and removeSABREListener;
	 * null while no listener is registered, which every relay method checks.
	 */
	private SABREListener sabreListener;
	/**
	 * A single handler instance is kept so that close() can remove exactly the object the
	 * constructor added to the proxy.
	 */
	private SABREListener proxyHandler = new ProxyHandler();
	/**
	 * Settings object given to the constructor, kept only for getSharedSessionURL.
	 */
	private Properties m_settings;

	// Serializes the send methods.
	private Object sendSyncObject = new Object();

	/* Relays the proxy's events to this session's listeners, logging them
	   with the local IATA. */
	class ProxyHandler
			implements SABREListener
	{

		/**
		 * Set to true at the end of sessionDisconnected, once both notifications have returned;
		 * callers reach it through getSessionDisconnectedFlag.
		 */
		private Flag sessionDisconnectedFlag = new Flag(false, true);

		public Flag getSessionDisconnectedFlag()
		{
			return sessionDisconnectedFlag;
		}

		public void messageReady(SABREEvent evt)
		{
			// getLineIaTa throws SABREException once the session is closed, so each log block that
			// calls it catches that exception and a late event still gets relayed; the "000000"
			// fallback only covers a null IATA on an open session.
			try {
				if (Log.isInfoEnabled()) {
					Log.info(
					 new StringBuffer().append((getLineIaTa() != null) ? getLineIaTa().toString() : "000000")
					 .append(" SABSERVSession::ProxyHandler::messageReady(")
					 .append("SABREEvent evt=\"")
					 .append(evt)
					 .append("\")")
					 .toString());
				}
			} catch (SABREException se)
			{
				// don't throw anything
			}

			// Null means no listener has been added, and only the SABREManager event below is
			// fired.
			if (sabreListener != null) {
				try {
					if (Log.isInfoEnabled()) {
						try {
							Log.info(
							 new StringBuffer()
							  .append(getLineIaTa())
							  .append(" sabreListener.messageReady() called")
							  .toString());
						} catch (Exception e) {
						}
					}
					// The event is rebuilt with this session as its source, keeping the proxy's ID
					// and error, so listeners see the session rather than the proxy.
					sabreListener.messageReady(
					 new SABREEvent(SABSERVSession.this, evt.getID(), evt.getError()));

					if (Log.isInfoEnabled()) {
						try {
							Log.info(
							 new StringBuffer()
							  .append(getLineIaTa())
							  .append(" sabreListener.messageReady() return")
							  .toString());
						} catch (Exception e) {
						}
					}
				} catch (Exception e)
				{
					// The surrounding catch takes any exception from a listener and only logs it
					// as a warning, so the SABREManager event below still fires; the inner catch
					// handles getLineIaTa throwing on a closed session.
					try {
						Log.warn(
						 new StringBuffer()
						  .append(getLineIaTa())
						  .append(" Exception in \"messageReady\" callback")
						  .toString(),
						 e);
					} catch (SABREException e1) {
						// no local IATA, but still log the failure
						Log.warn("Exception in \"messageReady\" callback", e);
					}
				}
			}
			// Fired after the session's own listeners, with an empty string as the error text.
			SABREManager.fireSABREEvent(SABSERVSession.this,
			 SABREEvent.MESSAGE_READY, "");

			try {
				if (Log.isInfoEnabled()) {
					Log.info(
					 new StringBuffer()
					  .append((getLineIaTa() != null) ? getLineIaTa().toString() : "000000")
					  .append(" SABSERVSession::ProxyHandler::messageReady(")
					  .append("SABREEvent evt=")
					  .append(") returns")
					  .toString());
				}
			} catch (SABREException se)
			{
				// don't throw anything
			}
		}

		public void sessionDisconnected(SABREEvent evt)
		{
			try {
				if (Log.isInfoEnabled()) {
					Log.info(
					 new StringBuffer().append((getLineIaTa() != null) ? getLineIaTa().toString() : "000000")
					  .append(" SABSERVSession::ProxyHandler::")
					  .append("sessionDisconnected(SABREEvent evt=\"")
					  .append(evt)
					  .append("\")")
					  .toString());
				}
			} catch (SABREException se)
			{
				// don't throw anything
			}

			// Unlike messageReady, no catch surrounds this call: an exception from a listener
			// leaves the method and skips both the SABREManager event and the flag update below.
			if (sabreListener != null) {
				sabreListener.sessionDisconnected(
				 new SABREEvent(SABSERVSession.this, evt.getID(), evt.getError()));
			}
			SABREManager.fireSABREEvent(SABSERVSession.this,
			 SABREEvent.SESSION_DISCONNECTED, "");

			// Reached only after both notifications return normally.
			sessionDisconnectedFlag.setFlag(true);
			try {
				if (Log.isInfoEnabled()) {
					Log.info(
					 new StringBuffer().append((getLineIaTa() != null) ? getLineIaTa().toString() : "000000")
					  .append(" SABSERVSession::ProxyHandler::")
					  .append("sessionDisconnected(SABREEvent evt) returns")
					  .toString());
				}
			} catch (SABREException se)
			{
				// don't throw anything
			}
		}

		public void internalBroadcast(SABREEvent evt)
		{
			try {
				if (Log.isInfoEnabled()) {
					Log.info(
					 new StringBuffer().append((getLineIaTa() != null) ? getLineIaTa().toString() : "000000")
					 .append(" SABSERVSession::ProxyHandler::internalBroadcast")
					 .append("(SABREEvent evt=\"")
					 .append(evt)
					 .append("\")")
					 .toString());
				}
			} catch (SABREException se)
			{
			}

			// As in sessionDisconnected, a listener exception here propagates and the SABREManager
			// event is not fired.
			if (sabreListener != null) {
				sabreListener.internalBroadcast(
				 new SABREEvent(SABSERVSession.this, evt.getID(), evt.getError()));
			}
			SABREManager.fireSABREEvent(SABSERVSession.this,
			 SABREEvent.INTERNAL_BROADCAST, "");

			try {
			if (Log.isInfoEnabled()) {
				Log.info(
				 new StringBuffer().append((getLineIaTa() != null) ? getLineIaTa().toString() : "000000")
				 .append(" SABSERVSession::ProxyHandler::internalBroadcast")
				 .append("(SABREEvent evt) returns")
				 .toString());
			}
			} catch (SABREException se)
			{
			}
		}

		public void errorOccurred(SABREEvent evt)
		{
			try {
				if (Log.isInfoEnabled()) {
					Log.info(
					 new StringBuffer().append((getLineIaTa() != null) ? getLineIaTa().toString() : "000000")
					  .append(" SABSERVSession::ProxyHandler::errorOccurred(")
					  .append("SABREEvent evt=\"")
					  .append(evt)
					  .append("\")")
					  .toString());
				}
			} catch (SABREException se)
			{
				// don't throw anything
			}

			if (sabreListener != null) {
				sabreListener.errorOccurred(
				 new SABREEvent(SABSERVSession.this, evt.getID(), evt.getError()));
			}
			// Only this relay passes the proxy's error text on to SABREManager; the other three
			// pass an empty string.
			SABREManager.fireSABREEvent(SABSERVSession.this,
			 SABREEvent.ERROR_OCCURRED, evt.getError());

			try {
				if (Log.isInfoEnabled()) {
					Log.info(
					 new StringBuffer().append((getLineIaTa() != null) ? getLineIaTa().toString() : "000000")
					  .append(" SABSERVSession::ProxyHandler::errorOccurred(")
					  .append("SABREEvent evt) returns")
					  .toString());
				}
			} catch (SABREException se)
			{
			}

		}

	}

	/**
	 * Connects during construction, so a returned session is already open; if connectToHost
	 * returns false a SABREException is thrown and the handler is never registered, although
	 * csapiProxy has already been created.
	 */
	SABSERVSession(Properties settings, Properties jSabServSettings)
			throws SABREException
	{
		Integer port;
		Boolean fShare;
		Integer cmdTimeOut;
		Boolean useLegacySabServ;

		String hostName = settings.getProperty("hostname");
		// port, shared, cmdtimeout and uselegacysabserv are read with get and cast, so they must
		// be stored as Integer or Boolean objects; a String value throws ClassCastException.
		// Absent values default to port -1, shared true, a timeout of 60000 ms and legacy true;
		// cmdtimeout is in seconds.
		port = (Integer) settings.get("port");
		// -1 is passed unchanged to CSAPIProxy when no port is set.
		int portNum = (port != null) ? port.intValue() : -1;
		String appName = settings.getProperty("application");
		String sessionName = settings.getProperty("session");
		fShare = (Boolean) settings.get("shared");
		boolean share = (fShare != null) ? fShare.booleanValue() : true;
		cmdTimeOut = (Integer) settings.get("cmdtimeout");
		// Example: a cmdtimeout of 45 gives 45 * 1000 = 45000 ms, and no cmdtimeout gives 60000
		// ms.
		int timeOut = (cmdTimeOut != null) ? cmdTimeOut.intValue() * 1000 : 60000;
		String requiredProvider = settings.getProperty("requiredprovider");
		useLegacySabServ = (Boolean) settings.get("uselegacysabserv");
		boolean useLegacySabServFlag = (useLegacySabServ != null) ? useLegacySabServ.booleanValue() : true;
		String key = settings.getProperty("key");

		// csapiProxy is still null at this point, so isClosed is true and getLineIaTa throws; the
		// catch then drops this whole entry line. Were it printed, the key would show as
		// asterisks, or as null when absent.
		try {
			if (Log.isInfoEnabled()) {
				Log.info(
				 new StringBuffer()
				  .append((getLineIaTa() != null) ? getLineIaTa().toString() : "000000")
				  .append(" SABSERVSession::SABSERVSession(")
				  .append("String hostName=\"")
				  .append(hostName)
				  .append("\"")
				  .append(", int port=\"")
				  .append(port)
				  .append("\"")
				  .append(", String appName=\"")
				  .append(appName)
				  .append("\"")
				  .append(", iString sessionName=\"")
				  .append(sessionName)
				  .append("\"")
				  .append(", boolean fShared=\"")
				  .append(share)
				  .append("\"")
				  .append(", int commandTimeOut=\"")
				  .append(timeOut)
				  .append("\"")
				  .append(", String requiredProvider=\"")
				  .append(requiredProvider)
				  .append("\"")
				  .append(", boolean useLegacySabServ=\"")
				  .append(useLegacySabServFlag)
				  .append("\"")
				  .append(", String key=\"")
				  .append((key != null) ? "********" : null)
				  .append("\"")
				  .append(")")
				  .toString());
			}
		} catch (SABREException se)
		{
			// don't throw exception
		}

		// The proxy is built before the application name is changed below, so the key only reaches
		// the server through the connectToHost call.
		csapiProxy = new CSAPIProxy(hostName, portNum, timeOut, useLegacySabServFlag, jSabServSettings);

		// The non-legacy server expects the key appended to the application name.
		if (useLegacySabServFlag == false) {
			// Example: application "APP" with key "k1" becomes "APP:k1"; a null, empty or
			// all-blank key leaves the name unchanged, and the debug line prints only the base
			// name with a masked key.
			if ((key != null) && (key.trim().length() > 0)) {
				String baseAppName = appName;
				appName = appName + ":" + key;
				if (Log.isDebugEnabled())
					Log.debug("The application name has been reformatted to: " + baseAppName + ":********");
			}
		}

		// share is boxed because connectToHost takes a Boolean.
		if (!csapiProxy.connectToHost(appName, sessionName, new Boolean(share), requiredProvider))
			throw new SABREException("Unable to establish connection with SABSERV");

		// Read once here and never refreshed for the life of the session.
		lineIaTa = csapiProxy.getLniata();
		// The original settings are kept, not the key-appended application name, which lives only
		// in the local variable.
		m_settings = settings;
		// Registered only after a successful connect, so a failed constructor leaves no handler
		// attached to the proxy.
		csapiProxy.addSABREListener(proxyHandler);
		try {
			if (Log.isInfoEnabled()) {
				Log.info(
				 new StringBuffer()
				  .append((getLineIaTa() != null) ? getLineIaTa().toString() : "000000")
				  .append(" SABSERVSession::SABSERVSession(String hostName,")
				  .append(" int port, String appName, String sessionName,boolean fShared,")
				  .append(" int commandTimeOut, String requiredProvider) returns")
				  .toString());
			}
		} catch (SABREException se)
		{
			// don't throw anything
		}

	}

	public void addSABREListener(SABREListener l)
	{

		try {
			if (Log.isInfoEnabled()) {
				Log.info(
				 new StringBuffer().append((getLineIaTa() != null) ? getLineIaTa().toString() : "000000")
				  .append(" SABSERVSession::addSABREListener(SABREListener l")
				  .append("\"")
				  .append(l)
				  .append("\")")
				  .toString());
			}
		} catch (SABREException se)
		{
			// don't throw anything
		}

		// SABREEventMulticaster.add returns the new chain head, which replaces the field; with no
		// earlier listener it starts from null.
		sabreListener = SABREEventMulticaster.add(sabreListener, l);

		try {
			if (Log.isInfoEnabled()) {
				Log.info(
				 new StringBuffer().append((getLineIaTa() != null) ? getLineIaTa().toString() : "000000")
				  .append(" SABSERVSession::addSABREListener(SABREListener l) returns")
				  .toString());
			}
		} catch (SABREException se)
		{
			// don't throw anything
		}
	}

	/**
	 * Detaches the handler, disconnects the proxy and drops it, then always waits one second, even
	 * when the session was already closed.
	 */
	public void close()
			throws SABREException
	{
		try {
			if (Log.isInfoEnabled()) {
				Log.info(
				 new StringBuffer().append((getLineIaTa() != null) ? getLineIaTa().toString() : "000000")
				  .append(" SABSERVSession::close()")
				  .toString());
			}
		} catch (SABREException se)
		{
			// don't throw anything
		}

		if (csapiProxy != null) {
			// The handler is removed before disconnect, so this session's listeners no longer get
			// the proxy's events from that point on.
			csapiProxy.removeSABREListener(proxyHandler);
			csapiProxy.disconnect();
			// Nulling the field makes isClosed true; a second close skips this block and only
			// sleeps and logs.
			csapiProxy = null;
		}

		// An interruption just ends the pause early; close still completes and returns normally.
		try {
			// pause briefly after disconnecting
			Thread.sleep(1000);
		} catch (InterruptedException e)
		{
		}

		if (Log.isInfoEnabled()) {
			// A literal prefix is used because getLineIaTa would now throw SESS_CLOSED.
			Log.info("000000 SABSERVSession::close() returns");
		}
	}

	/**
	 * Only logs; the proxy stays connected and all teardown is done by close(). With info logging
	 * on, a closed session already throws SESS_CLOSED from the first getLineIaTa call.
	 */
	public void closeConnection() throws SABREException
	{
		if (Log.isInfoEnabled()) {
			Log.info(
			 new StringBuffer().append((getLineIaTa() != null) ? getLineIaTa().toString() : "000000")
			  .append(" SABSERVSession::closeConnection()")
			  .toString());
		}

		if (Log.isInfoEnabled()) {
			Log.info(
			 new StringBuffer().append((getLineIaTa() != null) ? getLineIaTa().toString() : "000000")
			  .append(" SABSERVSession::closeConnection() returns")
			  .toString());
		}
	}

	/**
	 * The connection is made by the constructor, so this method does nothing.
	 */
	public synchronized void connect()
			throws SABREException
	{
	}

	public LineIaTa getLineIaTa()
			throws SABREException
	{
		// Refuses even though lineIaTa still holds a value after close.
		if (isClosed()) {
			throw new SABREException(SABSERVDriver.resource.getString("SESS_CLOSED"));
		}
		return lineIaTa;
	}

	public boolean isClosed()
			throws SABREException
	{
		// True before the proxy exists, after close(), or when the proxy itself reports closed.
		return (csapiProxy == null || csapiProxy.isClosed());
	}

	public boolean isMessageAvail()
			throws SABREException
	{
		if (isClosed()) {
			throw new SABREException(
			 SABSERVDriver.resource.getString("SESS_CLOSED"));
		}
		return csapiProxy.isMessageAvail();
	}

	public Message receive()
			throws SABREException
	{
		// Passes a timeout of 0 to receive(long), which hands it unchanged to the proxy.
		return receive(0);
	}

	public synchronized Message receive(long timeout)
			throws SABREException
	{
		// This entry log is outside any try, so with info logging on, a closed session throws
		// SESS_CLOSED here, before the explicit check below; the same holds for the other
		// unguarded entry logs in this class.
		if (Log.isInfoEnabled()) {
			Log.info(
			 new StringBuffer().append((getLineIaTa() != null) ? getLineIaTa().toString() : "000000")
			  .append(" SABSERVSession::receive(long timeout=\"")
			  .append(timeout)
			  .append("\")")
			  .toString());
		}

		if (isClosed()) {
			throw new SABREException(
			 SABSERVDriver.resource.getString("SESS_CLOSED"));
		}

		// A fresh Message is filled in within the timeout.
		Message rval = new Message();
		// The proxy fills rval in place; the session's monitor is held for the whole wait, so
		// other synchronized calls such as lock and monitor wait until it returns.
		csapiProxy.receive(rval, timeout);

		try {
			if (Log.isInfoEnabled()) {
				// Masked forms of the response are logged, with the hex dump only at debug level.
				Log.info(
				 new StringBuffer().append(getLineIaTa().toString())
				 .append(" SABSERVSession::receive() return Message = \" ")
				 .append(rval.toMaskedResponseString())
				 .append(" \"")
				 .toString());

				if (Log.isDebugEnabled()) {
					Log.debug(
					 new StringBuffer().append(getLineIaTa().toString())
					 .append(" SABSERVSession::receive() return Message - bytes:\r\n")
					 .append(rval.toHexMaskedResponseDumpString())
					 .toString());
				}
			}
		} catch (SABREException e)
		{
		}

		return rval;
	}

	/**
	 * Returns null instead of waiting when the proxy reports no message.
	 */
	public synchronized Message receiveNoWait()
			throws SABREException
	{

		if (Log.isInfoEnabled()) {
			Log.info(
			 new StringBuffer().append((getLineIaTa() != null) ? getLineIaTa().toString() : "000000")
			  .append(" SABSERVSession::receiveNoWait()")
			  .toString());
		}

		Message rval = null;

		// isMessageAvail throws if the session is closed. The check and the receive both run under
		// this session's monitor, which receive(long) takes again reentrantly. Returns null
		// when nothing is waiting.
		if (isMessageAvail()) {
			rval = receive();
		}

		try {
			if (Log.isInfoEnabled()) {
				// A null result is logged as the text "null"; the hex dump is skipped for it.
				Log.info(new StringBuffer()
				 .append(getLineIaTa().toString())
				 .append(" SABSERVSession::receiveNoWait() return Message = \" ")
				 .append((rval != null) ? rval.toMaskedResponseString() : null)
				 .append(" \"")
				 .toString());

				if (Log.isDebugEnabled() && rval != null) {
					Log.debug(new StringBuffer()
					 .append(getLineIaTa().toString())
					 .append(" SABSERVSession::receiveNoWait() return Message - bytes:\r\n")
					 .append(rval.toHexMaskedResponseDumpString())
					 .toString());
				}
			}
		} catch (SABREException se)
		{
		}

		return (rval);
	}

	public synchronized void receive(Message message)
			throws SABREException
	{
		if (Log.isInfoEnabled()) {
			Log.info(
			 new StringBuffer().append((getLineIaTa() != null) ? getLineIaTa().toString() : "000000")
			  .append(" SABSERVSession::receive(Message message=\"")
			  .append(message.toMaskedResponseString())
			  .append("\")")
			  .toString());
		}

		if (isClosed()) {
			throw new SABREException(
			 SABSERVDriver.resource.getString("SESS_CLOSED"));
		}

		// Cleared first so that content from an earlier use of the same Message cannot mix with
		// the new response.
		message.clear();
		// Like receive(), this passes a timeout of 0 to the proxy.
		csapiProxy.receive(message, 0);

		try {
			if (Log.isInfoEnabled()) {
				Log.info(
				 new StringBuffer().append((getLineIaTa() != null) ? getLineIaTa().toString() : "000000")
				 .append(" SABSERVSession::receive(Message message) returns")
				 .toString());
			}
		} catch (SABREException se)
		{
			// don't throw anything
		}
	}

	/**
	 * Same as receiveRaw(long) with a timeout of 0.
	 */
	public ByteBuffer receiveRaw()
			throws SABREException
	{
		return receiveRaw(0);
	}

	/**
	 * Unlike the other receive methods this one is not synchronized on the session; it returns the
	 * buffer the proxy produces rather than filling one from the caller.
	 */
	public ByteBuffer receiveRaw(long timeout)
			throws SABREException
	{
		if (Log.isInfoEnabled()) {
			Log.info(
			 new StringBuffer().append((getLineIaTa() != null) ? getLineIaTa().toString() : "000000")
			  .append(" SABSERVSession::receiveRaw(long timeout=\"")
			  .append(timeout)
			  .append("\")")
			  .toString());
		}

		if (isClosed()) {
			throw new SABREException(
			 SABSERVDriver.resource.getString("SESS_CLOSED"));
		}

		ByteBuffer rval = csapiProxy.receive(timeout);

		try {
			if (Log.isInfoEnabled()) {
				// Cp037 is the Java charset name the buffer dump uses to render the bytes as text.
				Log.info(
				 new StringBuffer().append(getLineIaTa().toString())
				  .append(" SABSERVSession::receiveRaw ")
				  .append("return ByteBuffer = \"\r\n")
				  .append(rval.toHexMaskedDumpString("Cp037"))
				  .append("\"")
				  .toString());
			}
		} catch (SABREException se)
		{
		}

		return rval;
	}

	public synchronized void receive(ByteBuffer buffer)
			throws SABREException
	{
		if (Log.isInfoEnabled()) {
			Log.info(
			 new StringBuffer().append((getLineIaTa() != null) ? getLineIaTa().toString() : "000000")
			  .append(" SABSERVSession::receive(ByteBuffer buffer=\r\n")
			  .append(buffer.toHexMaskedDumpString("Cp037"))
			  .toString());
		}

		if (isClosed()) {
			throw new SABREException(
			 SABSERVDriver.resource.getString("SESS_CLOSED"));
		}

		// The proxy fills the caller's buffer in place; the exit log dumps it again so that before
		// and after can be compared.
		csapiProxy.receive(buffer);

		try {
			if (Log.isInfoEnabled()) {
				Log.info(
				 new StringBuffer().append((getLineIaTa() != null) ? getLineIaTa().toString() : "000000")
				  .append(" SABSERVSession::receive(ByteBuffer buffer = \"\r\n")
				  .append(buffer.toHexMaskedDumpString("Cp037"))
				  .append("\") return")
				  .toString());
			}
		} catch (SABREException se)
		{
		}
	}

	/**
	 * Adds its own closed check and logging around receive(ByteBuffer), which takes the session
	 * monitor, so the proxy call itself runs synchronized.
	 */
	public void receiveAll(ByteBuffer buffer) throws SABREException
	{
		if (Log.isInfoEnabled()) {
			Log.info(
			 new StringBuffer().append((getLineIaTa() != null) ? getLineIaTa().toString() : "000000")
			  .append(" SABSERVSession::receiveAll(ByteBuffer buffer=\r\n")
			  .append(buffer.toHexMaskedDumpString("Cp037"))
			  .toString());
		}

		if (isClosed())
			throw new SABREException(SABSERVDriver.resource.getString("SESS_CLOSED"));

		receive(buffer);

		try {
			if (Log.isInfoEnabled()) {
				Log.info(
				 new StringBuffer().append((getLineIaTa() != null) ? getLineIaTa().toString() : "000000")
				.append(" SABSERVSession::receiveAll(ByteBuffer buffer = \"\r\n")
				.append(buffer.toHexMaskedDumpString("Cp037"))
				.append("\" return")
				.toString());
			}
		} catch (SABREException se)
		{
		}
	}

	public void removeSABREListener(SABREListener l)
	{
		try {
			if (Log.isInfoEnabled()) {
				Log.info(
				 new StringBuffer().append((getLineIaTa() != null) ? getLineIaTa().toString() : "000000")
					.append(" SABSERVSession::removeSABREListener(SABREListener l=\"")
					.append(l)
					.append("\")")
					.toString());
			}
		} catch (SABREException se)
		{
			// don't throw anything
		}

		// SABREEventMulticaster.remove returns the reduced chain; removing the last listener sets
		// the field back to null, so relays then skip the listener call.
		sabreListener = SABREEventMulticaster.remove(sabreListener, l);

		try {
			if (Log.isInfoEnabled()) {
				Log.info(
				 new StringBuffer().append((getLineIaTa() != null) ? getLineIaTa().toString() : "000000")
				  .append(" SABSERVSession::removeSABREListener(SABREListener) return")
				  .toString());
			}
		} catch (SABREException e)
		{
		}
	}

	/**
	 * Locks sendSyncObject rather than the session, so a send does not wait behind a thread
	 * blocked in a synchronized receive, and two sends never interleave.
	 */
	public void send(Message sabreMessage)
			throws SABREException
	{
		// Serialize sends.
		synchronized (sendSyncObject) {
			try {
				if (Log.isInfoEnabled()) {
					Log.info(
					 new StringBuffer().append((getLineIaTa() != null) ? getLineIaTa().toString() : "000000")
						.append(" SABSERVSession::send(Message message = \"")
						.append(sabreMessage.toMaskedRequestString())
						.append("\")")
						.toString());
					if (Log.isDebugEnabled()) {
						Log.debug(
						 new StringBuffer().append((getLineIaTa() != null) ? getLineIaTa().toString() : "000000")
							.append(" SABSERVSession::send(Message) bytes:\r\n")
							.append(sabreMessage.toHexMaskedRequestDumpString())
							.toString());
					}
				}
			} catch (SABREException se)
			{
			}

			// Checked inside the lock, so a close in another thread before this point makes the
			// send fail with SESS_CLOSED.
			if (isClosed()) {
				throw new SABREException(SABSERVDriver.resource.getString("SESS_CLOSED"));
			}

			// Sends the Message as a whole; sendRaw and send(ByteBuffer) use the proxy's
			// ByteBuffer overload.
			csapiProxy.send(sabreMessage);

			try {
				if (Log.isInfoEnabled()) {
					Log.info(
					 new StringBuffer().append((getLineIaTa() != null) ? getLineIaTa().toString() : "000000")
						.append(" SABSERVSession::send(Message) return")
						.toString());
				}
			} catch (SABREException se)
			{
			}
		}
	}

	/* Sends the buffer to the proxy as is. */
	public void sendRaw(ByteBuffer buffer)
			throws SABREException
	{
		// Serialize sends.
		synchronized (sendSyncObject) {
			// Unguarded entry log: with info logging on, a closed session throws SESS_CLOSED here.
			if (Log.isInfoEnabled()) {
				Log.info(
				 new StringBuffer().append((getLineIaTa() != null) ? getLineIaTa().toString() : "000000")
					.append(" SABSERVSession::sendRaw(ByteBuffer buffer=\r\n")
					.append(buffer.toHexMaskedDumpString("Cp037"))
					.toString());
			}

			if (isClosed()) {
				throw new SABREException(SABSERVDriver.resource.getString("SESS_CLOSED"));
			}

			// The buffer is passed unchanged to the proxy.
			csapiProxy.send(buffer);

			try {
				if (Log.isInfoEnabled()) {
					Log.info(
					 new StringBuffer().append((getLineIaTa() != null) ? getLineIaTa().toString() : "000000")
						.append(" SABSERVSession::sendRaw(ByteBuffer) return")
						.toString());
				}
			} catch (SABREException se)
			{
			}
		}
	}

	/* Delegates to sendRaw(ByteBuffer). */
	public void send(ByteBuffer buffer)
			throws SABREException
	{
		// Serialize sends.
		synchronized (sendSyncObject) {
			if (Log.isInfoEnabled()) {
				Log.info(
				 new StringBuffer().append((getLineIaTa() != null) ? getLineIaTa().toString() : "000000")
					.append(" SABSERVSession::send(ByteBuffer buffer=\r\n")
					.append(buffer.toHexMaskedDumpString("Cp037"))
					.toString());
			}
			// sendRaw takes sendSyncObject again; Java monitors are reentrant, so this thread does
			// not block on its own lock. Entry and exit are logged by both methods.
			this.sendRaw(buffer);
			try {
				if (Log.isInfoEnabled()) {
					Log.info(
					 new StringBuffer().append((getLineIaTa() != null) ? getLineIaTa().toString() : "000000")
						.append(" SABSERVSession::send(ByteBuffer) return")
						.toString());
				}
			} catch (SABREException se)
			{
			}
		}
	}

	/**
	 * Builds the URL from the constructor's settings with URLFormat. It has no closed check of its
	 * own, so with info logging off it still returns a URL after close; with logging on, the
	 * format runs twice.
	 */
	public synchronized String getSharedSessionURL() throws SABREException
	{

		if (Log.isInfoEnabled()) {
			Log.info(
			 new StringBuffer().append((getLineIaTa() != null) ? getLineIaTa().toString() : "000000")
			  .append(" SABSERVSession::getSharedSessionURL()")
			  .toString());
		}
		URLFormat urlf = new URLFormat();

		try {
			if (Log.isInfoEnabled()) {
				Log.info(
				 new StringBuffer().append((getLineIaTa() != null) ? getLineIaTa().toString() : "000000")
					.append(" SABSERVSession::getSharedSessionURL() return url = ")
					.append(urlf.format(m_settings))
					.toString());
			}
		} catch (SABREException se)
		{
		} // don't throw anything

		return (urlf.format(m_settings));
	}

	public synchronized boolean lock()
			throws SABREException
	{
		// Stays false only if the closed check throws; otherwise it takes whatever the proxy
		// reports.
		boolean isLocked = false;

		if (Log.isInfoEnabled()) {
			Log.info(
			 new StringBuffer().append((getLineIaTa() != null) ? getLineIaTa().toString() : "000000")
			  .append(" SABSERVSession::lock()")
			  .toString());
		}

		if (isClosed()) {
			throw new SABREException(SABSERVDriver.resource.getString("SESS_CLOSED"));
		}

		// The proxy decides whether the lock was obtained; the result is returned as is.
		isLocked = csapiProxy.lock();

		try {
			if (Log.isInfoEnabled()) {
				Log.info(
				 new StringBuffer().append(getLineIaTa().toString())
				 .append(" HSSPSession::lock() return ")
				 .append(isLocked)
				 .toString());
			}
		} catch (SABREException e)
		{
		}

		return (isLocked);
	}

	public synchronized void unlock()
			throws SABREException
	{
		if (Log.isInfoEnabled()) {
			Log.info(
			 new StringBuffer().append((getLineIaTa() != null) ? getLineIaTa().toString() : "000000")
			  .append(" SABSERVSession::unlock()")
			  .toString());
		}

		if (isClosed()) {
			throw new SABREException(SABSERVDriver.resource.getString("SESS_CLOSED"));
		}

		// Releases the proxy lock taken by lock(); it runs under the session monitor like lock, so
		// the two never overlap.
		csapiProxy.unLock();

		if (Log.isInfoEnabled()) {
			Log.info(
			 new StringBuffer().append(getLineIaTa().toString())
				.append(" SABSERVSession::unlock() return")
				.toString());
		}
	}

	/**
	 * Alternate spelling that delegates to unlock(); the monitor is already held and is taken
	 * again reentrantly.
	 */
	public synchronized void unLock()
			throws SABREException
	{
		unlock();
	}

	public synchronized void monitor(boolean flag)
			throws SABREException
	{
		if (Log.isInfoEnabled()) {
			Log.info(
			 new StringBuffer().append((getLineIaTa() != null) ? getLineIaTa().toString() : "000000")
			  .append(" SABSERVSession::monitor(boolean flag=\"")
			  .append(flag)
			  .append("\")")
			  .toString());
		}

		if (isClosed()) {
			throw new SABREException(SABSERVDriver.resource.getString("SESS_CLOSED"));
		}

		// The flag is passed unchanged to the proxy's monitorConnection.
		csapiProxy.monitorConnection(flag);

		if (Log.isInfoEnabled()) {
			Log.info(
			 new StringBuffer().append(getLineIaTa().toString())
				.append(" SABSERVSession::monitor(boolean")
				.append(" flag) return")
				.toString());
		}
	}
}
