package com.zendanix.jsapi.hssp;

import com.zendanix.jsapi.AbstractSession;
import com.zendanix.jsapi.LineIaTa;
import com.zendanix.jsapi.Log;
import com.zendanix.jsapi.Message;
import com.zendanix.jsapi.SABREEvent;
import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.SABREListener;
import com.zendanix.jsapi.SABREManager;
import com.zendanix.jsapi.TimeOutException;
import com.zendanix.jsapi.hssp.options.BBOption;
import com.zendanix.jsapi.hssp.options.EndToEndPerformanceOption;
import com.zendanix.jsapi.hssp.options.LoadBalancingOption;
import com.zendanix.jsapi.hssp.options.Option;
import com.zendanix.jsapi.hssp.options.OptionList;
import com.zendanix.jsapi.hssp.options.SequenceHandleOption;
import com.zendanix.jsapi.hssp.registry.HSSPSessionRegistry;
import com.zendanix.jsapi.plugin.jping.JPing;
import com.zendanix.jsapi.printer.PrinterAtomicPrintFromLNIATAFilter;
import com.zendanix.jsapi.printer.PrinterAtomicPrintFromPrinterNameFilter;
import com.zendanix.jsapi.printer.PrinterAtomicPrintSpacingFromLNIATAFilter;
import com.zendanix.jsapi.printer.PrinterAtomicPrintSpacingFromPrinterNameFilter;
import com.zendanix.jsapi.printer.PrinterDesignationFilter;
import com.zendanix.jsapi.printer.PrinterDesignationFromPrinterNameFilter;
import com.zendanix.jsapi.printer.PrinterEndFilter;
import com.zendanix.jsapi.printer.PrinterMessageFilter;
import com.zendanix.jsapi.printer.PrinterSpacingFilter;
import com.zendanix.jsapi.printer.SignOutFilter;
import com.zendanix.jsapi.util.BBRGGenerator;
import com.zendanix.jsapi.util.ByteBuffer;
import com.zendanix.jsapi.util.Flag;
import com.zendanix.jsapi.util.JCSAPIUtilities;
import com.zendanix.jsapi.util.Masker;
import com.zendanix.jsapi.util.URLFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * A session over one or more host connections (the default host, change-change hosts and print
 * hosts), each with its own ConnectionContext keyed by ConnectionKey. Sends share sendSyncObject
 * so they go out in call order. Responses are queued in m_payloadList and announced to
 * SABREListeners.
 */
public class HSSPSession extends AbstractSession
{
	// Error codes.
	static final int NO_ERROR_ERRCODE = 0;
	static final int UMSG_URL_ERRCODE = 1;
	static final int PRINT_URL_ERRCODE = 2;
	static final int KEEPALIVE_ERRCODE = 3;
	static final int SESSION_ERROR_ERRCODE = 4;
	static final int STAGING_INDICATOR_ERRCODE = 5;
	static final int NOFEP_KEEPALIVE_ERRCODE = 6;

	/**
	 * Pairs a payload with the sequence number it arrived with, so receives for a specific number
	 * can pick it out of m_payloadList.
	 */
	private class PayloadWithSequenceNumber {
		private ByteBuffer payload;
		private byte seqNum;

		// Constructor
		PayloadWithSequenceNumber(ByteBuffer payload, byte seqNum) {
			this.payload = payload;
			this.seqNum = seqNum;
		}

		ByteBuffer getPayload() {
			return payload;
		}

		byte getSeqNum() {
			return seqNum;
		}
	}

	/**
	 * Maps ConnectionKey to ConnectionContext. close() counts closed contexts against its size.
	 */
	private Hashtable m_contextCache = new Hashtable();		// Connection contexts cache. 
	private Properties m_settings;							// Application session properties (the result of parsing the URL).
	private Vector m_listeners = new Vector();
	/**
	 * Queue in arrival order. getMessage() removes entries; clearReferences() and
	 * clearResponseMessageQueue() empty it.
	 */
	private Vector m_payloadList = new Vector();			// List of payloads to send to the calling application.
	/**
	 * Holds one response only; a later held response replaces it.
	 */
	private PayloadWithSequenceNumber m_changeChangeResponse;	// Holds response message for a change-change command from the Host.
	private int m_sessionID;
	private boolean m_fOpen = false;
	private boolean m_fIsClosing = false;
	private ConnectionKey m_defaultConnKey;  				// A connection key to the default host.
	private ConnectionKey m_currentConnKey;  				// A current connection key pointing to a host.
	private String m_defaultPaidHostName;  					// A paidhost name associated with the default host.
	private String m_appName;
	private String m_clientAppName = null;
	private String m_clientAppVersion = null;

	private HostClusterTable m_hostClstrTbl = null;			// Host to cluster table
	/**
	 * Keyed by cluster name, so hosts in one cluster share a token.
	 */
	private Hashtable m_connectionTokenMap = new Hashtable();	// A table of connection tokens - one for each cluster
	/**
	 * connectToHost() moves a reconnected host to the end, and getSessionURL() derives activehost
	 * from this order.
	 */
	private Vector m_connectionInfoVec = new Vector();		// Vector of ConnectionInfo objects associated with the session.

	// Application Flags.
	private boolean m_accumulateMsg = true;
	private boolean m_throwSABREExceptions = true;
	private boolean m_bKeepAliveEnabled = false;		// True if the session sends keep alive messages.
	private boolean m_bAsynchronous = true;				// True if session is running in asynchronous mode
	private SABREException m_lastSABREException = null;
	private int m_poolType;
	private Object m_printerLock = new Object();		// used for one-client-at-a-time printing.
	private boolean m_bPrinting = false;        		// True while printing is taking place.
	private String m_currentLineIaTa = new String("000000");
	/**
	 * True until connect() completes; the send methods call connect() while it is set.
	 */
	private boolean m_bFirstPacket = true;		
							
	private boolean m_reviveSession = true;
	private boolean m_expandedUrl = false;
	private boolean m_isLBHexString = false;
	private String  m_key = null;
	private boolean m_crossJVersionResponsePending = false;
	private boolean m_crossJURLResponsePending = false;
	private boolean m_crossJPingResponsePending = false;
	private JPing m_jPing = null;							// plug-in responsible for #JPING responses.
	private int m_LastActiveHost = 0;
	private boolean m_clearResponseMessageQueue = true;
	private boolean m_removeSABREListeners = true;
	private boolean m_reviveIgnoreLockID = true;	// SessionManager behaviour.
	private boolean m_clearReferencesOnCloseConnection = false;
	private boolean m_bbrgResponsePending = false;
	/**
	 * Set when a send registers a new connection user; that same send consumes and clears it.
	 */
	private boolean m_resendBBRG = false;
	private boolean m_embeddedEOMs = true;

	// Sequence number generator object
	private SequenceNumberGenerator m_seqNumGenerator = new SequenceNumberGenerator();

	// synchronization object used to synchronize the send() and sendRaw() methods
	private Object sendSyncObject = new Object();

	// The printer filter chain; built on the first send when a print-service URL is configured.
	private PrinterMessageFilter m_printerFilters = null;

	// stores the payload(s) to be sent to the host(s) on connect 
	private ByteBuffer m_payloadToSendOnConnect = null;
	
	// Holds the ChangeChange response message read event until the change-change message has been sent to host
	private boolean m_holdChangeChangeMessageReadyEvent = false;

	// Stores a boolean indicating whether the connection user count for the connections to
	// be updated in the send() or sendRaw() methods.
	private boolean m_updateConnectionUserCount = true;

	// Constructor.
	HSSPSession(Properties settings, int sessionID) throws SABREException
	{
		// Settings are consumed with remove() as they are read. Only keys read with getProperty(),
		// such as the payloads, lbhexstring and the host keys, remain in m_settings for connecting
		// and for URLs.
		m_sessionID = sessionID;

		// Application name (application).
		m_appName = (String) settings.remove("appname");
		String clientAppName = (String) settings.remove("application");
		if (clientAppName == null || (clientAppName = clientAppName.trim()).equals("")) {
			if (m_appName != null && !(m_appName = m_appName.trim()).equals("")) {
				// Without an application setting, the client app name is the trimmed appname up to
				// the first '/': "APP/2" gives "APP". m_appName is trimmed only in this branch. An
				// explicit application value is trimmed and upper-cased instead.
				int index = m_appName.indexOf("/");
				String formattedAppName = m_appName;

				if (index != -1)
					formattedAppName = m_appName.substring(0, index);

				m_clientAppName = formattedAppName;
			}
		} else {
			m_clientAppName = clientAppName.toUpperCase();
		}

		// Application version (applicationversion)
		String clientAppVersion = (String) settings.remove("applicationversion");
		if (clientAppVersion != null && !(clientAppVersion = clientAppVersion.trim()).equals(""))
			m_clientAppVersion = clientAppVersion;

		// Revive session flag.
		Object revSessObj = settings.remove("revivesession");
		// Only "true", in any case, parses as true; any other text gives false.
		if (revSessObj != null)
			m_reviveSession = (new Boolean(revSessObj.toString())).booleanValue();

		// Was expanded URL requested?
		Object expandedUrlObj = settings.remove("expandedurl");
		if (expandedUrlObj != null) 
			m_expandedUrl = (new Boolean(expandedUrlObj.toString())).booleanValue();

		// Get last active host flag
		Object activeHostObj = settings.remove("activehost");
		// activehost must be numeric text, or NumberFormatException leaves the constructor.
		if (activeHostObj != null) 
			m_LastActiveHost = (new Integer(activeHostObj.toString())).intValue();

		// Figure out the subsubprotocol for this URL. Or loosely referred to as the
		// application type (interactive, noninteractive or printer etc).
		String subsubProtocol = settings.getProperty("subsubprotocol");
		// m_poolType is set before the flag parsers below, because the accumulatemsg and keepalive
		// defaults call getPoolType().
		m_poolType = HSSPDriver.getPoolTypeFromSubSubProtocol(subsubProtocol);

		// Create a cluster table
		m_hostClstrTbl = new HostClusterTable(HSSPDriver.stripLDAPProperties(settings));

		// Accumulate flag (accumulatemsg).
		// Defaults to false for printer sessions.
		final Object oIsAccumulateMsg = settings.remove("accumulatemsg");
		m_accumulateMsg = canMessagesBeAccumulated(oIsAccumulateMsg);

		// Throw SABREException flag (throwsabreexceptions).
		Object oThrowSABREExceptions = settings.remove("throwsabreexceptions");
		m_throwSABREExceptions = canThrowSABREExceptions(oThrowSABREExceptions);

		// Asynchronous flag (async flag)
		// This will be default true unless specified otherwise
		Object oAsync = settings.remove("async");
		m_bAsynchronous = isAsynchronous(oAsync);

		// KeepAlive flag (keepalive)
		// Defaults to enabled for printer sessions only
		Object oKeepAliveEnabled = settings.remove("keepalive");
		m_bKeepAliveEnabled = isKeepAliveEnabled(oKeepAliveEnabled);

		// LBHexString (lbhexstring)
		String lbHexString = settings.getProperty("lbhexstring");
		// lbhexstring is only tested for presence and stays in the settings.
		if( null != lbHexString )
			m_isLBHexString = true;

		// Key
		m_key = JCSAPIUtilities.validateAndReformatKey((String) settings.remove("key"));
		
		// Clear response message queue flag.
		Object clearMessageQueue = settings.remove("clearresponsemessagequeue");
		// These four values are cast to Boolean directly, so they must already be Boolean objects.
		// A String value throws ClassCastException, unlike the flags parsed above.
		if (clearMessageQueue != null)
			m_clearResponseMessageQueue = ((Boolean) clearMessageQueue).booleanValue();
		
		// Remove SABREListeners on close connection flag
		Object removeSabreListeners = settings.remove("removesabrelisteners");
		if (removeSabreListeners != null)
			m_removeSABREListeners = ((Boolean) removeSabreListeners).booleanValue();

		// reviveignorelockid
		Object reviveIgnoreLockID = settings.remove("reviveignorelockid");
		if (reviveIgnoreLockID != null)
			m_reviveIgnoreLockID = ((Boolean) reviveIgnoreLockID).booleanValue();
		
		Object clearReferencesOnCloseConnection = settings.remove("clearreferencesoncloseconnection");
		if (clearReferencesOnCloseConnection != null)
			m_clearReferencesOnCloseConnection = ((Boolean) clearReferencesOnCloseConnection).booleanValue();

		// Was embeddedeoms flag requested?
		Object embeddedEOMsObj = settings.remove("embeddedeoms");
		if (embeddedEOMsObj != null) 
			m_embeddedEOMs = (new Boolean(embeddedEOMsObj.toString())).booleanValue();

		// Save the properties for the lifetime of the session.
		m_settings = settings;
		
		// extract the payload to send on connect from m_settings
		setPayloadToSendOnConnect(extractPayload(m_settings));
	}

	/*
		Returns the session ID as an integer.
	*/
	public int getSessionID()
	{
		return m_sessionID;
	}

	/**
		This is an exposed method of the API not an internal helper function
	*/
	public synchronized void connect() throws SABREException
	{
		// BEGIN Log messages
		try {
			if (Log.isInfoEnabled())
				Log.info(getLineIaTa().toString() + " HSSPSession::connect()");
		} catch (SABREException se) {}
		// END Log messages
		
		// If the session is already open, do not try to reconnect to the host.
		if (!isClosed() && !isClosing()) {

			// Send the payload(s) to the host.
			if (m_payloadToSendOnConnect != null && m_payloadToSendOnConnect.length() > 0) {
				// When the session is already open, connect() only flushes a payload stored by the
				// constructor or refreshUrl() and returns. A copy is sent and the field is cleared
				// first, so neither sendRaw() nor a later addPayload() can send it again.
				ByteBuffer payloadToSendOnConnect = (ByteBuffer)m_payloadToSendOnConnect.clone();
				m_payloadToSendOnConnect = null;
				sendRaw(payloadToSendOnConnect);
			}

			// Log the error message saying the session is already connected.
			try {
				Log.warn(getLineIaTa() + " " + HSSPDriver.getResourceString("SESS_CONNECTED")); // already connected
			} catch (SABREException se) {}

			// return.
			return;
		}

		// Extract the change-change host properties from the settings.
		final Properties[] ccHostProps = stripChangeChangeHostProps(m_settings);

		// Connect to the default host, sending the payload on connect if any.
		m_bFirstPacket = true;
		// stripChangeChangeHostProps() above removed the cc keys and cc_count from m_settings.
		// Only the default host's properties reach connectToHost(), and a later connect() finds no
		// change-change hosts left to revive.
		setLastSABREException(null);
		setIsClosing(false);

		try {
			connectToHost(true, true, m_settings, m_payloadToSendOnConnect, false);
		} catch (SABREException sabree) {
			handleConnectExceptions(sabree);
		} finally {
			// Cleared whether or not the connect succeeded, so a stored payload is attempted at
			// most once.
			m_payloadToSendOnConnect = null;
		}

		// Reached only when connectToHost() succeeded or its exception was swallowed. If the
		// exception is rethrown, the flag stays true and the next send call runs connect() again.
		m_bFirstPacket = false;

		// Each change-change host is connected after the default one. For non-printer sessions
		// each becomes current in turn.
		connectToAllChangeChangeHosts(ccHostProps);

		//If Last ActiveHost == 0, means there was no change change host
		if(m_LastActiveHost == 0 && ccHostProps != null && ccHostProps.length > 0)
			m_currentConnKey = m_defaultConnKey;
		
		// When activehost was 0, the check above points the current key back at the default host.
		// Otherwise it stays on the last change-change host that connectToHost() made current.
		setOpen();

		// Registration of connection for keep alive.
		if (m_bKeepAliveEnabled)
			registerForKeepAlive();

		// Add this session to session manager (immaterial of session revive flag). 
		SessionManager.addSession(this, m_reviveSession, m_reviveIgnoreLockID);

		// BEGIN Log messages
		try {
			if (Log.isInfoEnabled())
				Log.info(getLineIaTa().toString() + " HSSPSession::connect() return");
		} catch (SABREException se) {}
		// END Log messages

	}

	/**
	 * sets the payload on connect
	 * @param payload
	 */
	private void setPayloadToSendOnConnect(ByteBuffer payload) {
		
		m_payloadToSendOnConnect = payload;		
	}

	/** 
	 * 
	 * @param urlProps
	 */
	protected void refreshUrl(Properties urlProps) {
		ByteBuffer urlPayload = extractPayload(urlProps);
		setPayloadToSendOnConnect(urlPayload);
	}

	/**
	 * 
	 * @param settings
	 * @return ByteBuffer
	 */
	public ByteBuffer extractPayload(Properties settings) {
		// Payload
		String stringPayload = settings.getProperty("payload");
		ByteBuffer stringPayloadBB = null;
		// Each of the three payload settings is translated on its own. The first non-null result
		// in the order string, EBCDIC, ASCII is returned, or null when none is set.
		if (stringPayload != null && stringPayload.length() > 0) {
			Message stringPayloadMsg = new Message(stringPayload.toString());
			stringPayloadBB = HSSPDriver.translateMessageToPayload(stringPayloadMsg, null, 0, false);

			// log payload
			try {
				if (Log.isDebugEnabled()) {
					// getLineIaTa() reads m_settings while the session is closed, which is why the
					// constructor assigns m_settings before calling this method.
					Log.debug(getLineIaTa() + " String Payload:\r\n" + stringPayloadBB.toHexMaskedDumpString("Cp037"));
				}
			} catch (SABREException e) {}
		}
		// EBCDIC Payload
		String ebcdicPayload = settings.getProperty("ebcdicpayload");
		ByteBuffer ebcdicPayloadBB = null;
		byte[] bArr = null;
		if (ebcdicPayload != null && ebcdicPayload.length() > 0) {
			int bbSize;
			// The hex text needs an even length and only hex digits, or substring() or parseInt()
			// throws. If its last byte pair is none of the four end bytes, one extra byte is reserved
			// for the EOMC added below: "F1F2" gives 3 bytes, the last set to 0x4E.
			if (ebcdicPayload.toUpperCase().endsWith("4E")
				|| ebcdicPayload.toUpperCase().endsWith("6D")
				|| ebcdicPayload.toUpperCase().endsWith("5F")
				|| ebcdicPayload.toUpperCase().endsWith("7E")) {
				bbSize = ebcdicPayload.length() / 2;
				bArr = new byte[bbSize];
				for (int i = 0, j = 0; i < bbSize; i++, j = j + 2) {
					bArr[i] = (byte) Integer.parseInt(ebcdicPayload.substring(j, j + 2), 16);
				}

			} else {
				bbSize = (ebcdicPayload.length() / 2) + 1;
				bArr = new byte[bbSize];
				for (int i = 0, j = 0; i < bbSize - 1; i++, j = j + 2) {
					bArr[i] = (byte) Integer.parseInt(ebcdicPayload.substring(j, j + 2), 16);
				}
			}

			// Terminate with an EOMC byte if no end of message byte is present.
			if (bArr[bbSize - 1] != Message.EBCDIC_EOMC
				&& bArr[bbSize - 1] != Message.EBCDIC_EOMI
				&& bArr[bbSize - 1] != Message.EBCDIC_EOMU
				&& bArr[bbSize - 1] != Message.EBCDIC_EOMPB) {
				bArr[bbSize - 1] = Message.EBCDIC_EOMC;
			}

			ebcdicPayloadBB = new ByteBuffer(bArr);

			// log payload
			try {
				if (Log.isDebugEnabled()) {
					Log.debug(getLineIaTa() + " EBCDIC Payload:\r\n" + ebcdicPayloadBB.toHexMaskedDumpString("Cp037"));
				}
			} catch (SABREException e) {}
			
		}

		// ASCII Payload
		String asciiPayload = settings.getProperty("asciipayload");
		ByteBuffer asciiPayloadBB = null;
		if (asciiPayload != null && asciiPayload.length() > 0) {
			StringBuffer asciiHexStr = new StringBuffer();
			for (int i = 0; i < asciiPayload.length(); i = i + 2) {
				// Every two hex digits become one char before translation: "4142" gives two
				// characters with codes 0x41 and 0x42.
				asciiHexStr.append((char) Integer.parseInt(asciiPayload.substring(i, i + 2), 16));
			}

			// log payload
			Message asciiMsg = new Message(asciiHexStr.toString());
			asciiPayloadBB = HSSPDriver.translateMessageToPayload(asciiMsg, null, 0, false);
			try {
				if (Log.isDebugEnabled()) {
					Log.debug(getLineIaTa() + " ASCII Payload:\r\n" + asciiPayloadBB.toHexMaskedDumpString("Cp037"));
				}
			} catch (SABREException e) {}
		}

		// Pick the payload to send by priority: string, EBCDIC, then ASCII.
		ByteBuffer payloadBB = null;
		if (stringPayloadBB != null) {
			payloadBB = stringPayloadBB;
		} else if (ebcdicPayloadBB != null) {
			payloadBB = ebcdicPayloadBB;
		} else if (asciiPayloadBB != null) {
			payloadBB = asciiPayloadBB;
		}
		return payloadBB;
	}

	public synchronized void close() throws SABREException
	{
		// BEGIN Log messages
		if (Log.isInfoEnabled()) {
			try	{
				Log.info(getLineIaTa().toString() + " HSSPSession::close()");
			} catch (SABREException se) {}
		}
		// END Log messages

		if (isClosed()) {
			try	{
				Log.warn(getLineIaTa() + " " + HSSPDriver.getResourceString("SESS_CLOSED")); // already closed
			} catch (SABREException e) {}

			// BEGIN Log messages
			if (Log.isInfoEnabled()) {
				try {
					Log.info(getLineIaTa().toString() + " HSSPSession::close() return");
				} catch (SABREException se) {}
			}
			// END Log messages

			return;
		}

		setIsClosing(true);
		if (Log.isInfoEnabled()) {
			try	{
				Log.info(getLineIaTa() + " " + HSSPDriver.getResourceString("CLOSING_SESSION"));
			} catch (SABREException e) {}
		}

		// Remove this session from the keep alive registry. 
		HSSPDriver.deregisterForKeepAlive(this);

		// Close all connections.
		Enumeration cKeys = m_contextCache.keys();
		// closedHostCount counts contexts found closed after the close attempt. The session is
		// torn down only when that count equals the number of cached contexts. Otherwise it stays
		// open with isClosing() true, which also keeps fireErrorOccurred() from notifying
		// listeners.
		int closedHostCount = 0;
		while (cKeys.hasMoreElements()) {
			// m_currentConnKey is moved to each key in turn so getLineIaTa() in the log lines
			// refers to the host being closed. Afterwards it is left on the last key enumerated.
			m_currentConnKey = (ConnectionKey)cKeys.nextElement();
			ConnectionContext context = getConnectionContext(m_currentConnKey);
			// A key without a context is skipped and not counted as closed, so the session cannot
			// reach the fully closed state in this call.
			if (null == context)
			{
				// BEGIN Log messages
				if (Log.isInfoEnabled())
					Log.info("HSSPSession::close() connection context does not exist for " + m_currentConnKey);
				// END Log messages
				continue;
			}

			// Close the connection context. 
			if (!context.isClosed()) {
				try	{
					context.close();
				} catch (Exception e) {
					try	{
						Log.warn(getLineIaTa() + " " + HSSPDriver.getResourceString("CLOSING_CONN_CTX_ERROR", new Object[] {context})); // error closing connection
					} catch (SABREException se) {}
				}
			}

			// Update session registry, so that the updated state is known. 
			if (context.isClosed()) {
				updateSessionRegistry();
				// Log message
				if (Log.isInfoEnabled()) {
					try	{
						Log.info(getLineIaTa() + " " + HSSPDriver.getResourceString("CONTEXT_CLOSED", new Object[] {m_currentConnKey})); // connection closed
					} catch (SABREException e) {}
				}
				closedHostCount ++;
			}

			try {
				String lineIaTaStr = "000000";
				try {
					lineIaTaStr = getLineIaTa().toString();
				} catch (Exception e) {}

				// The connection user is released only if the connection is still available; an
				// IOException means it is already gone.
				if( ConnectionManager.isConnectionAvailable(m_currentConnKey,m_sessionID) )
						ConnectionManager.removeConnectionUser(m_currentConnKey,m_sessionID,lineIaTaStr);

			} catch (IOException ioe) {
				// ignore as the connection is not available now.
			}
		}

		// Delete the appname.txt file if this session is pooled terminal subsubprotocol.
		if ((m_contextCache.size() == closedHostCount) && m_appName != null && isPooledTerminalSession()) {
			// The client app name file is deleted only for a pooled terminal session that has an
			// appname, and only when every context closed.
			SABREManager.deleteClientAppNameFile(m_appName);
		}

		if ((m_contextCache.size() == closedHostCount)) {
			// Delete the session registry record.
			if (m_reviveSession)
				HSSPSessionRegistry.removeSessionURL(m_sessionID);

			// Send the session disconnected message.
			fireSessionDisconnected();

			// Close all contexts and related resources. Must be the last step in this method.
			setClosed();
			// The disconnect event above is fired while listeners are still attached. setClosed()
			// also resets isClosing(), and clearReferences() then drops contexts, listeners and
			// the session manager entry.
			clearReferences();

			// Log message
			if (Log.isInfoEnabled()) {
				try	{
					Log.info(getLineIaTa() + " " + HSSPDriver.getResourceString("SESS_CLOSED")); // session closed
				} catch (SABREException e) {}
			}
		}

		// BEGIN Log messages
		try	{
			if (Log.isInfoEnabled())
				Log.info(getLineIaTa().toString() + " HSSPSession::close() return");
		} catch (SABREException se) {
		}
		// END Log messages

	}

	/**
	 * Uses the clearreferencesoncloseconnection setting, which defaults to false.
	 */
	public void closeConnection() throws SABREException
	{
		// BEGIN Log messages
		try {
			if (Log.isInfoEnabled())
				Log.info(getLineIaTa().toString() + " HSSPSession::closeConnection()");
		} catch (SABREException se) {}
		// END Log messages

		closeConnection(m_clearReferencesOnCloseConnection);

		// BEGIN Log messages
		try {
			if (Log.isInfoEnabled())
				Log.info(getLineIaTa().toString() + " HSSPSession::closeConnection() return");
		} catch (SABREException se) {}
		// END Log messages
	}

	/**
	 * Acts on ConnectionManager as a whole, not only on this session's connections.
	 */
	public static void closeConnections()
	{
		ConnectionManager.closeConnections();
	}

	/**
	 * Releases this session's use of every connection without closing the contexts or marking the
	 * session closed. isClosed() stays false, and the caches are kept unless clearReferences is
	 * true. Unlike close(), users are removed without first checking availability, and
	 * IOExceptions are ignored.
	 */
	public synchronized void closeConnection(boolean clearReferences) throws SABREException
	{
		// BEGIN Log messages
		try {
			if (Log.isInfoEnabled())
				Log.info(getLineIaTa().toString() + " HSSPSession::closeConnection(boolean " + "clearReferences = \"" + clearReferences + "\")");
		} catch (SABREException se) {}
		// END Log messages

		if (isClosed())
		{
			try	{
				Log.warn(getLineIaTa() + " " + HSSPDriver.getResourceString("SESS_CLOSED")); // already closed
			} catch (SABREException e) {}
			return;
		}

		if(Log.isInfoEnabled()) {
			try	{
				Log.info(getLineIaTa() + " " + HSSPDriver.getResourceString("SESS_DISCONNECTING")); // disconnecting
			} catch (SABREException e) {}
		}

		// Remove this session from the keep alive registry. 
		HSSPDriver.deregisterForKeepAlive(this);

		// Close all connections.
		Enumeration cKeys = m_contextCache.keys();
		while (cKeys.hasMoreElements())
		{
			ConnectionKey cKey = (ConnectionKey) cKeys.nextElement();
			try {
				
				String lineIaTaStr = "000000";
				try {
					lineIaTaStr = getLineIaTa().toString();
				} catch (Exception e) {}

			ConnectionManager.removeConnectionUser(cKey, m_sessionID, lineIaTaStr);

			} catch (IOException ioe) {
				// ignore as the connection is not available now.
			}
		}

		if (clearReferences)
			clearReferences();

		// Log message
		if(Log.isInfoEnabled()) {
			try	{
				Log.info(getLineIaTa() + " " + HSSPDriver.getResourceString("SESS_DISCONNECTED")); // disconnected
				// BEGIN Log messages
				Log.info(getLineIaTa().toString() + " HSSPSession::closeConnection(boolean) return");
				// END Log messages
			} catch (SABREException e) {}
		}
	}

	public synchronized void addSABREListener(SABREListener l) 
	{
		// BEGIN Log messages
		try {
			if (Log.isInfoEnabled())
				Log.info(getLineIaTa().toString() + " HSSPSession::addSABREListener(SABREListener l = \"" + (l != null ? l.toString() : null) + "\")");
		} catch (SABREException se) {}
		// END Log messages

		//If the listener does not exist then add else return
		if (!m_listeners.contains(l)) {
			m_listeners.addElement(l);
			// Log the addition of listener.
			if (Log.isDebugEnabled()) {
				try	{
					Log.debug("SABRE Listener added for: " + getLineIaTa());
				} catch (SABREException e) {}
			}

			// Going from no listeners to one fires internal broadcast 10030. For printer sessions
			// it also releases every reserved print host.
			if (m_listeners.size() == 1) {
				fireInternalBroadcastMessage(10030);
				if (isPrinterSession()) 
					relaseAllPrintHosts(null);
			}
		}

		// BEGIN Log messages
		try { 
			if (Log.isInfoEnabled())
				Log.info(getLineIaTa().toString() + " HSSPSession::addSABREListener(SABREListener) return");
		} catch (SABREException e) {}
		// END Log messages
	}

	/**
	 * Never returns null. An open session uses the current context, or 000000 without one. A
	 * closed fixed terminal or printer session uses the saved lniata. A closed pooled session uses
	 * the saved lniata only when the saved state is non-zero.
	 */
	public LineIaTa getLineIaTa() throws SABREException
	{
		LineIaTa lineIaTa = null;
		if (!isClosed())
		{
			ConnectionContext context = getConnectionContext(m_currentConnKey);
			if (null != context)
				lineIaTa = getConnectionContext(m_currentConnKey).getLineIaTa();
		}
		else if (isFixedTerminalSession() || isPrinterSession())
		{
			lineIaTa = (LineIaTa) m_settings.get("lniata");
		}
		else
		{
			if (m_settings.containsKey("lniata") && m_settings.containsKey("state"))
			{
				int state = ((Integer) m_settings.get("state")).intValue();
				if (state != 0)
					lineIaTa = (LineIaTa) m_settings.get("lniata");
			}
		}
		if (lineIaTa == null)
			lineIaTa = new LineIaTa("000000");
		return lineIaTa;
	}

	public boolean isClosing()
	{
		return m_fIsClosing;
	}

	public void doNotHoldChangeChangeMessageEvent() {
		this.m_holdChangeChangeMessageReadyEvent = false;
	}
	
	private void setIsClosing(boolean isClosing)
	{
		m_fIsClosing = isClosing;
	}

	public boolean isClosed()
	{
		return !m_fOpen;
	}

	public boolean isMessageQueueEmpty()
	{
		return m_payloadList.size() == 0;
	}

	public boolean isMessageAvail() throws SABREException
	{
		boolean rval = false;
		try
		{
			if (isClosed())
				throw new SABREException(HSSPDriver.getResourceString("SESS_CLOSED")); // session closed

			// Check for any incoming data to process.
			ConnectionContext context = getConnectionContext(m_currentConnKey);
			if (null != context)
			{
				// One non-blocking service pass dispatches data already received, and the result
				// reflects only what that pass queued. With throwsabreexceptions off, an error is
				// recorded and false is returned.
				context.service(-1, false);
				rval = (m_payloadList.size() > 0);
			}
		}
		catch (SABREException sabree)
		{
			// Remember the exception and, if allowed, notify the listeners and rethrow it.
			setLastSABREException(sabree);
			if (canThrowSABREExceptions())
			{
				fireErrorOccurred(sabree.getMessage());
				throw sabree;
			}
		}
		return rval;
	}

	public Message receive() throws SABREException
	{
		// BEGIN Log messages
		if (Log.isInfoEnabled()) {
			try	{
				Log.info(getLineIaTa().toString() + " HSSPSession::receive() Message");
			} catch (SABREException se) {}
		}
		// END Log messages

		HSSPMessage rval = receiveImpl(-1, true, (byte)0x0);

		// BEGIN Log messages
		try	{
			if (Log.isInfoEnabled()) {
				Log.enhancedInfo(getLineIaTa().toString() + " HSSPSession::receive() return Message = \"{0}\"", rval.toMaskedResponseString()); 
			}
			if (Log.isDebugEnabled()) {
				Log.debug(getLineIaTa().toString() + " HSSPSession::receive() return Message - bytes:\r\n" + rval.toHexMaskedResponseDumpString());
			}
		} catch (SABREException se) {}
		// END Log messages

		return rval;
	}

	/**
	 * Waits for the payload with exactly this sequence number; payloads with other numbers stay
	 * queued for other receives.
	 */
	public HSSPMessage receive(long timeout, byte seqnum) throws SABREException
	{
		if (Log.isInfoEnabled()) {
			try	{
				Log.info(getLineIaTa().toString() + " HSSPSession::receive(long timeout = " + timeout + " , byte seqnum = 0x" + Integer.toHexString(seqnum & 0xFF) + ") Message");
			} catch (SABREException se) {}
		}

		HSSPMessage rval = receiveImpl(timeout, false, seqnum);

		// BEGIN Log messages
		try	{
			if (Log.isInfoEnabled()) {
				Log.enhancedInfo(getLineIaTa().toString() + " HSSPSession::receive(long timeout, byte seqnum) return Message = \"{0}\"", rval.toMaskedResponseString()); 
			}
			if (Log.isDebugEnabled()) {
				Log.debug(getLineIaTa().toString() + " HSSPSession::receive(long, byte) return Message - bytes:\r\n" + rval.toHexMaskedResponseDumpString());
			}
		} catch (SABREException se) {}
		// END Log messages

		return rval;
	}

	public Message receive(long timeout) throws SABREException
	{
		// BEGIN Log messages
		if (Log.isInfoEnabled()) {
			try	{
				Log.info(getLineIaTa().toString() + " HSSPSession::receive(long timeout = " + timeout +") Message");
			} catch (SABREException se) {}
		}
		// END Log messages

		HSSPMessage rval = receiveImpl(timeout, true, (byte)0x0);

		// BEGIN Log messages
		try	{
			if (Log.isInfoEnabled()) {
				Log.enhancedInfo(getLineIaTa().toString() + " HSSPSession::receive(long timeout) return Message = \"{0}\"", rval.toMaskedResponseString()); 
			}
			if (Log.isDebugEnabled()) {
				Log.debug(getLineIaTa().toString() + " HSSPSession::receive(long) return Message - bytes:\r\n" + rval.toHexMaskedResponseDumpString()); 
			}
		} catch (SABREException se) {}
		// END Log messages

		return rval;
	}

	public void receive(Message message) throws SABREException
	{
		// BEGIN Log messages
		if (Log.isInfoEnabled()) {
			try {
				Log.info(getLineIaTa().toString() + " HSSPSession::receive(Message)");
			} catch (SABREException se) {}
		}
		// END Log messages

		// get the messages
		HSSPMessage tempMessage = receiveImpl(-1, true, (byte)0x0);
		message.setC1(tempMessage.getC1());
		message.setC2(tempMessage.getC2());
		String messageValue = tempMessage.getText();
		int messageValueLength = messageValue.length();
		// The last character is dropped when it is one of the four end-of-message characters, so
		// the received text must not be empty.
		char lastChar = tempMessage.charAt(messageValueLength-1);

		// set the message
		if (lastChar == Message.ASCII_EOMC_CHAR ||
			lastChar == Message.ASCII_EOMI_CHAR ||
			lastChar == Message.ASCII_EOMU_CHAR ||
			lastChar == Message.ASCII_EOMPB_CHAR) {
			message.setText(messageValue.substring(0, messageValueLength-1));
		} else {
			message.setText(messageValue);
		}

		// BEGIN Log messages
		try {
			if (Log.isInfoEnabled()) {
				Log.enhancedInfo(getLineIaTa().toString() + " HSSPSession::receive(Message message = \"{0}\") return", message.toMaskedResponseString());
			}
			if (Log.isDebugEnabled()) {
				Log.debug(getLineIaTa().toString() + " HSSPSession::receive(Message) return - bytes:\r\n" + message.toHexMaskedResponseDumpString());
			}
		} catch (SABREException se) {}
		// END Log messages
	}

	public void receive(ByteBuffer buffer) throws SABREException
	{
		// BEGIN Log messages
		if (Log.isInfoEnabled()) {
			try {
				Log.info(getLineIaTa().toString() + " HSSPSession::receive(ByteBuffer)");
			} catch (SABREException se) {}
		}
		// END Log messages

		// clear the buffer
		buffer.setLength(0);

		// Get the messages
		PayloadWithSequenceNumber payloadWithSeqNum = getMessage(-1, true, true, (byte)0x0);

		// Add the payload
		buffer.append(payloadWithSeqNum.getPayload());

		// BEGIN Log messages
		if (Log.isInfoEnabled()) {
			try {
				Log.info(getLineIaTa().toString() + " HSSPSession::receive(ByteBuffer buffer = " + buffer.toHexMaskedString() + ") return");
			} catch (SABREException se) {}
		}

		if (Log.isDebugEnabled()) {
			Log.debug("Hexadecimal Dump String: \r\n" + buffer.toHexMaskedDumpString("Cp037"));
		}
		// END Log messages
	}

	public ByteBuffer receiveRaw() throws SABREException
	{
		// BEGIN Log messages
		if (Log.isInfoEnabled()) {
			try {
				Log.info(getLineIaTa().toString() + " HSSPSession::receiveRaw() ByteBuffer");
			} catch (SABREException se) {}
		}
		// END Log messages

		// Receive message.
		ByteBuffer byteBuffer = receiveRaw(-1);

		// BEGIN Log messages
		if (Log.isInfoEnabled()) {
			try {
				Log.info(getLineIaTa().toString() + " HSSPSession::receiveRaw() return ByteBuffer buffer = " + byteBuffer.toHexMaskedString());
			} catch (SABREException se) {}
		}
		if (Log.isDebugEnabled()) {
			Log.debug("Hexadecimal Dump String: \r\n" + byteBuffer.toHexMaskedDumpString("Cp037"));
		}
		// END Log messages

		return byteBuffer;
	}

	public ByteBuffer receiveRaw(long timeout, byte seqnum) throws SABREException
	{
		// BEGIN Log messages
		if (Log.isInfoEnabled()) {
			try {
				Log.info(getLineIaTa().toString() + " HSSPSession::receiveRaw(long timeout = " + timeout + " , byte seqnum = 0x" + Integer.toHexString(seqnum & 0xFF) + ") ByteBuffer");
			} catch (SABREException se) {}
		}
		// END Log messages

		// get the messages
		PayloadWithSequenceNumber payloadWithSeqNum = getMessage(timeout, true, false, seqnum);

		// get the payload
		ByteBuffer byteBuffer = payloadWithSeqNum.getPayload();

		// BEGIN Log messages
		if (Log.isInfoEnabled()) {
			try {
				Log.info(getLineIaTa().toString() + " HSSPSession::receiveRaw(long, byte) return ByteBuffer buffer = " + byteBuffer.toHexMaskedString());
			} catch (SABREException se) {}
		}
		if (Log.isDebugEnabled()) {
			Log.debug("Hexadecimal Dump String: \r\n" + byteBuffer.toHexMaskedDumpString("Cp037"));
		}
		// END Log messages

		return byteBuffer;
	}

	public ByteBuffer receiveRaw(long timeout) throws SABREException
	{
		// BEGIN Log messages
		if (Log.isInfoEnabled()) {
			try {
				Log.info(getLineIaTa().toString() + " HSSPSession::receiveRaw(long timeout = \"" + timeout + "\") ByteBuffer");
			} catch (SABREException se) {}
		}
		// END Log messages

		// get the messages
		PayloadWithSequenceNumber payloadWithSeqNum = getMessage(timeout, true, true, (byte)0x0);

		// get the payload
		ByteBuffer byteBuffer = payloadWithSeqNum.getPayload();

		// BEGIN Log messages
		if (Log.isInfoEnabled()) {
			try {
				Log.info(getLineIaTa().toString() + " HSSPSession::receiveRaw(long) return ByteBuffer buffer = " + byteBuffer.toHexMaskedString());
			} catch (SABREException se) {}
		}
		if (Log.isDebugEnabled()) {
			Log.debug("Hexadecimal Dump String: \r\n" + byteBuffer.toHexMaskedDumpString("Cp037"));
		}
		// END Log messages

		return byteBuffer;
	}

	public void receiveAll(ByteBuffer buffer) throws SABREException
	{
		// BEGIN Log messages
		if (Log.isInfoEnabled()) {
			try {
				Log.info(getLineIaTa().toString() + " HSSPSession::receiveAll(ByteBuffer)");
			} catch (SABREException se) {}
		}
		// END Log messages

		// Get the messages
		PayloadWithSequenceNumber payloadWithSeqNum = getMessage(-1, true, true, (byte)0x0);

		buffer.setLength(0);

		// Add the line ID and terminal address.
		LineIaTa lineIaTa = getLineIaTa();
		if (lineIaTa != null) {
			// The line/terminal value is written as three big-endian bytes ahead of the payload:
			// 0x123456 gives 12 34 56, and higher bits are dropped. getLineIaTa() never returns
			// null, so these bytes are always written.
			int ta = lineIaTa.getValue();
			buffer.append((byte)((ta >> 16) & 0xFF));
			buffer.append((byte)((ta >> 8) & 0xFF));
			buffer.append((byte)(ta & 0xFF));
		}

		// Add the payload
		buffer.append(payloadWithSeqNum.getPayload());

		// BEGIN Log messages
		if (Log.isInfoEnabled()) {
			try	{
				Log.info(getLineIaTa().toString() + " HSSPSession::receiveAll(ByteBuffer buffer = " + buffer.toHexMaskedString() + ") return");
			} catch (SABREException se) {}
		}

		if (Log.isDebugEnabled()) {
			Log.debug("Hexadecimal Dump String: \r\n" + buffer.toHexMaskedDumpString("Cp037"));
		}
		// END Log messages
	}

	public void removeSABREListener(SABREListener l) 
	{
		// BEGIN Log messages
		try {
			if (Log.isInfoEnabled())
				Log.info(getLineIaTa().toString() + " HSSPSession::removeSABREListener(SABREListener l = \"" + (l != null ? l.toString() : null) + "\")");
		} catch (SABREException e) {}
		// END Log messages

		m_listeners.removeElement(l);

		// Log the removal for a listener.
		if (Log.isDebugEnabled()) {
			try	{
				Log.debug("SABRE Listener removed for: " + getLineIaTa()); 
			} catch (SABREException e) {}
		}

		// BEGIN Log messages
		try	{
			if (Log.isInfoEnabled()) {
				Log.info(getLineIaTa().toString() + " HSSPSession::removeSABREListener(SABREListener) return");
			}
		} catch (SABREException e) {}
		// END Log messages
	}

	public void send(Message message) throws SABREException 
	{
		// synchronize the sending of messages using the same object . Strictly ordered.
		synchronized(sendSyncObject) {

			// BEGIN Log messages
			try {
				if (Log.isInfoEnabled()) {
					Log.enhancedInfo(getLineIaTa().toString() + " HSSPSession::send(Message message = \"{0}\"", message.toMaskedRequestString());
				}
				if (Log.isDebugEnabled()) {
					Log.debug(getLineIaTa().toString() + " HSSPSession::send(Message) bytes:\r\n" + message.toHexMaskedRequestDumpString()); 
				}
			} catch (SABREException se) {}
			// END Log messages

			// Clear the exception.
			setLastSABREException(null);

			try {
				// previousConnKey is taken before connect() or a change-change can move
				// m_currentConnKey; resendBBRG() compares against it.
				ConnectionKey previousConnKey = m_currentConnKey;

				// Connect to the host on which the session was created.
				if (isFirstPacket())
					connect();

				if (isClosed())
					throw new SABREException(HSSPDriver.getResourceString("SESS_CLOSED")); // session closed

				ChangeChangeIdentifier ccIdentifier = new ChangeChangeIdentifier(message);

				// Add the connection user (session id) to the 
				// Connection object available in the Connection Manager
				updateConnectionUserCount(ccIdentifier);

				ConnectionContext context = getConnectionContext(m_currentConnKey);
				if (null == context) {
					SABREException se = new SABREException(m_currentConnKey + " is not connected. Please reconnect.");
					Log.error("HSSPSession::send(Message):" , se);
					throw se;
				}

				if (m_resendBBRG) {
					resendBBRG(context, previousConnKey, ccIdentifier);
				}

				SessionHeader header = context.getSessionHeader();
				ConnectionInfo connInfo = context.getConnectionInfo();

				// Set the load balancing and end to end option
				setOptions(header, connInfo, message);

				// Convert the message to a payload.
				ByteBuffer payload = HSSPDriver.translateMessageToPayload(message, null, header.getCodeSet(), false);

				if (null != (payload = filterPrinterRequest(payload)) && !preProcessMessageToHost(context, payload)) { 	// if a printer filter has not answered it and this message is not a session specific command.

					// Send message.
					context.sendToHost(payload); 
				}

				// Reached only without an exception. It turns connection user registration back on
				// after a failed send had turned it off.
				m_updateConnectionUserCount = true;
			} catch (SABREException se) {

				// finds the sequence number of the message if the message is an instance of HSSPMessage
				byte seqNum = message instanceof HSSPMessage ? ((HSSPMessage)message).getSequenceNumber() : (byte)0x0;

				// Handle the exception
				handleSendExceptions(se, seqNum);
			}

			// BEGIN Log messages
			try {
				if (Log.isInfoEnabled()) {
					Log.info(getLineIaTa().toString() + " HSSPSession::send(Message) return");
				}
			} catch (SABREException se) {}
			// END Log messages

		}
	}

	private void resendBBRG(ConnectionContext context, ConnectionKey previousConnKey, ChangeChangeIdentifier ccIdentifier) throws SABREException {
		try {
			if (shouldSendBBRG(context.getConnectionInfo(), previousConnKey, ccIdentifier)) {
				// For a change-change, the BBRG has to follow the host's reply, so only the hold
				// flag is set; addPayload() sends the BBRG when the change-change response
				// arrives. For other messages the BBRG is sent and its response awaited before the
				// message itself goes out.
				if (ccIdentifier.isChangeChange()) {

					/**
					 * Hold message events until the BBRG response has been received
					 */
					m_holdChangeChangeMessageReadyEvent = true;
				} else {
					resendBBRG(context);
				}
			}
		} finally {
			// The request flag is cleared even when the check or the send throws. A failed BBRG is
			// retried only if a later send registers a new connection user again.
			m_resendBBRG = false;
		}
	}

	public void send(ByteBuffer buffer) throws SABREException
	{	
		// synchronize the sending of messages using the same object . Strictly ordered.
		synchronized(sendSyncObject) {

			// BEGIN Log messages
			if (Log.isInfoEnabled()) {
				try {
					Log.info(getLineIaTa().toString() + " HSSPSession::send(ByteBuffer buffer = " + buffer.toHexMaskedString() +")");
				} catch (SABREException se) {}
			}
			if (Log.isDebugEnabled()) { 
				Log.debug("Hexadecimal Dump String to send: \r\n" + buffer.toHexMaskedDumpString("Cp037"));
			}
			// END Log messages

			// Clear the exception.
			setLastSABREException(null);
			try {
				ConnectionKey previousConnKey = m_currentConnKey;

				// Connect to the host on which the session was created.
				if (isFirstPacket())
					connect();

				if (isClosed())
					throw new SABREException(HSSPDriver.getResourceString("SESS_CLOSED")); // session closed

				ChangeChangeIdentifier ccIdentifier = new ChangeChangeIdentifier(buffer);

				// Add the connection user (session id) to the 
				// Connection object available in the Connection Manager
				updateConnectionUserCount(ccIdentifier);

				// The change-change check above runs before the EOMC is appended. The buffer
				// returned here is the one sent.
				buffer = checkForEOMAndAddEOMCIfEOMNotPresent(buffer);

				ConnectionContext context = getConnectionContext(m_currentConnKey);
				if (null == context) {
					SABREException se = new SABREException(m_currentConnKey + " is not connected. Please reconnect.");
					Log.error("HSSPSession::send(ByteBuffer):" , se);
					throw se;
				}

				SessionHeader header = context.getSessionHeader();
				ConnectionInfo connInfo = context.getConnectionInfo();

				if (m_resendBBRG) {
					resendBBRG(context, previousConnKey, ccIdentifier);
				}

				// Set the load balancing and end to end option
				setOptions(header, connInfo);

				if (null != (buffer = filterPrinterRequest(buffer)) && !preProcessMessageToHost(context, buffer)) { 	// if a printer filter has not answered it and this message is not a session specific command.

					// Send message.
					context.sendToHost(buffer); 
				}

				m_updateConnectionUserCount = true;
			} catch (SABREException se) {
				// Handle the exception and send a error response
				handleSendExceptions(se);
			}

			// BEGIN Log messages
			if (Log.isInfoEnabled()) {
				try	{
					Log.info(getLineIaTa().toString() + " HSSPSession::send(ByteBuffer) return");
				} catch (SABREException se) {}
			}
			// END Log messages

		}
	}

	public void sendRaw(ByteBuffer buffer) throws SABREException
	{
		// synchronize the sending of messages using the same object . Strictly ordered.
		synchronized(sendSyncObject) {

			// BEGIN Log messages
			if (Log.isInfoEnabled()) {
				try {
					Log.info(getLineIaTa().toString() + " HSSPSession::sendRaw(ByteBuffer buffer = " + buffer.toHexMaskedString() + ")");
				} catch (SABREException se) {}
			}
			if (Log.isDebugEnabled()) {
				Log.debug("Hexadecimal Dump String to send: \r\n" + buffer.toHexMaskedDumpString("Cp037"));
			}
			// END Log messages

			// Clear the exception.
			setLastSABREException(null);

			try {
				ConnectionKey previousConnKey = m_currentConnKey;

				// Connect to the host on which the session was created.
				if (isFirstPacket())
					connect();

				if (isClosed())
					throw new SABREException(HSSPDriver.getResourceString("SESS_CLOSED")); // session closed

				ChangeChangeIdentifier ccIdentifier = new ChangeChangeIdentifier(buffer);

				// Add the connection user (session id) to the 
				// Connection object available in the Connection Manager
				updateConnectionUserCount(ccIdentifier);

				buffer = checkForEOMAndAddEOMCIfEOMNotPresent(buffer);

				ConnectionContext context = getConnectionContext(m_currentConnKey);
				if (null == context) {
					SABREException se = new SABREException(m_currentConnKey + " is not connected. Please reconnect.");
					Log.error("HSSPSession::sendRaw(ByteBuffer):", se);
					throw se;
				}

				SessionHeader header = context.getSessionHeader();
				ConnectionInfo connInfo = context.getConnectionInfo();

				if (m_resendBBRG) {
					resendBBRG(context, previousConnKey, ccIdentifier);
				}

				// Set the load balancing and end to end option
				setOptions(header, connInfo);

				if (null != (buffer = filterPrinterRequest(buffer)) && !preProcessMessageToHost(context, buffer)) { 	// if a printer filter has not answered it and this message is not a session specific command.

					// Send message.
					context.sendToHost(buffer); 
				}

				m_updateConnectionUserCount = true;
			}
			catch (SABREException se) 
			{
				// Handle the exception and send a error response
				handleSendExceptions(se);
			}

			// BEGIN Log messages
			if (Log.isInfoEnabled()) {
				try {
					Log.info(getLineIaTa().toString() + " HSSPSession::sendRaw(ByteBuffer) return");
				} catch (SABREException se) {}
			}
			// END Log messages

		}
	}
	
	/**
	 * returns all of the options to be set in the received message
	 * @param header
	 * @return Properties
	 */
	private Properties getOptions(SessionHeader header) {

		// Options 2 and 12 of the header add their properties when present. receiveImpl() merges
		// them after sequencenumber, so a clashing key from an option replaces it.
		Properties optionsProps = new Properties();

		// OptionList
		OptionList optList = header.getOptions();

		// Load Balancing Option
		LoadBalancingOption loadBalancingOption = (LoadBalancingOption) optList.getOption(LoadBalancingOption.OPTION_TYPE);
		if( null != loadBalancingOption ) {
			optionsProps.putAll(loadBalancingOption.asProperties());
		}

		// Blackbeard Option
		BBOption blackBeardOption = (BBOption) optList.getOption(BBOption.OPTION_TYPE);
		if( null != blackBeardOption ) {
			optionsProps.putAll(blackBeardOption.asProperties()); 
		}

		return optionsProps;
	}

	/**
	 * sets all of the options to be set in the session header
	 * @param header
	 */
	private void setOptions(SessionHeader header, ConnectionInfo connInfo)
	{
		// OptionList
		OptionList optList = header.getOptions();

		// E2EPerformance Option
		if( connInfo.getEnd2EndOption() ) {
			// Option 8 is read as the end-to-end performance option and created when absent. The
			// time is the low 32 bits of the millisecond clock, so it wraps about every 49.7 days
			// and can be negative as an int.
			Option option = optList.getOption(EndToEndPerformanceOption.OPTION_TYPE);
			if( null == option ) {
				option = new EndToEndPerformanceOption();
				optList.addOption( option );
			}
			((EndToEndPerformanceOption)option).setClnOutTime((int) (System.currentTimeMillis() & 0xFFFFFFFFL));
		}
	}

	/**
	 * sets the local options into the session header and the connection info from the specified message. 
	 * @param header
	 * @param connInfo
	 * @param message
	 */
	private void setOptions(SessionHeader header, ConnectionInfo connInfo, Message message) throws SABREException
	{
		// A plain Message gets only the end-to-end time. For an HSSPMessage with properties,
		// options 3, 2 and 12 are created or updated from those properties, and connInfo is then
		// refreshed from the header.
		setOptions(header, connInfo);

		// If the message passed is a HSSPMessage then try and see if the load balancing option needs to be created/updated.
		if (message instanceof HSSPMessage) {

			if (((HSSPMessage)message).getProperties().size() > 0) {

				// OptionList
				OptionList optList = header.getOptions();

				HSSPMessage hsspMessage = (HSSPMessage)message;

				// Sequence Handle Option
				if (SequenceHandleOption.isOption(hsspMessage.getProperties())) {
					SequenceHandleOption sequenceHandleOption = (SequenceHandleOption) optList.getOption(SequenceHandleOption.OPTION_TYPE);
					if (sequenceHandleOption == null) {
						sequenceHandleOption = new SequenceHandleOption();
						optList.addOption(sequenceHandleOption);
					}
					sequenceHandleOption.setOption(hsspMessage.getProperties());
				}
				
				// Load Balancing Option
				if (LoadBalancingOption.isOption(hsspMessage.getProperties())) {
					LoadBalancingOption loadBalancingOption = (LoadBalancingOption) optList.getOption(LoadBalancingOption.OPTION_TYPE);
					if (loadBalancingOption == null) {
						loadBalancingOption = new LoadBalancingOption();
						optList.addOption(loadBalancingOption);
					}
					loadBalancingOption.setOption(hsspMessage.getProperties());
				}
					// BlackBeard
					if (BBOption.isOption(hsspMessage.getProperties())) {
						BBOption blackBeardOption = (BBOption) optList.getOption(BBOption.OPTION_TYPE);
						if (blackBeardOption == null) {
							blackBeardOption = new BBOption();
							optList.addOption(blackBeardOption);
						}
						blackBeardOption.setOption(hsspMessage.getProperties());
					}
					
					connInfo.updateConnectionInfo(header);
				}
			}
	}

	/**
	 * A BBRG is due only when the connection has a non-zero bbmode and its host/port is not on the
	 * BBRG black list. Printer sessions also need BBRG enabled for printers and a connection to
	 * the default host. Other sessions need BBRG enabled for CRTs and one of these: the current
	 * context is missing or in state 0, the request is not a change-change, or it is a
	 * change-change to a PAID other than previousConnKey's with change-change BBRG enabled. The
	 * state test uses the context of m_currentConnKey, not the one behind connInfo.
	 */
	private boolean shouldSendBBRG(ConnectionInfo connInfo, ConnectionKey previousConnKey, ChangeChangeIdentifier changeChangeIdentifier) {
		// bbmode
		short bbmode = (connInfo != null ? connInfo.getBBMode() : (short)-1);
		String previousPAID = m_hostClstrTbl.getPaidHostName(previousConnKey.getHostDNSName());
		ConnectionContext context = getConnectionContext(m_currentConnKey);
		
		return ((bbmode != 0) && (!HSSPDriver.isHostInBlackListForBBRG(connInfo.getHostDNSName(), connInfo.getPort())))
		&& ((isPrinterSession() && !HSSPDriver.isBBRGDisabledForPTRs() && m_defaultConnKey.getHostDNSName().equalsIgnoreCase(connInfo.getHostDNSName())) 
				|| (!isPrinterSession() && !HSSPDriver.isBBRGDisabledForCRTs()
						// send BBRG for a context in state 0, a non change-change request, or a change-change to a different host
						&& (((null == context ? true : (0 == context.getSessionHeader().getState())) 
								|| (!changeChangeIdentifier.isChangeChange()))
								|| (changeChangeIdentifier.isChangeChange() && !HSSPDriver.isBBRGDisabledForChangeChangeCRTs() 
										&& !previousPAID.equalsIgnoreCase(changeChangeIdentifier.getChangeChangePAID())))));
}

	/**
	 * @param ccIdentifier
	 * @throws SABREException
	 */
	private void updateConnectionUserCount(ChangeChangeIdentifier ccIdentifier) throws SABREException {
		try {
			// A connection user is added here only for a normal message or for a change-change
			// that isChangeChangeTPF() accepts, and only if this session is not yet registered on
			// the current key. Other change-change requests register through connectToHost(). A
			// newly registered user schedules a BBRG through m_resendBBRG, which the same send
			// call consumes.
			if (m_updateConnectionUserCount && (!ccIdentifier.isChangeChange() || ccIdentifier.isChangeChangeTPF())
					&& !ConnectionManager.containsConnectionUser(m_currentConnKey, getSessionID())) {
				ConnectionManager.addConnectionUser(m_currentConnKey, getSessionID(), getLineIaTa().toString());
				ConnectionContext context = getConnectionContext(m_currentConnKey);
				if (null != context) {
					ConnectionInfo connInfo = getConnectionContext(m_currentConnKey).getConnectionInfo();
					if (shouldSendBBRG(connInfo,  m_currentConnKey, ccIdentifier)) {
						setResendBBRG(true);
					}
				}
			}
		} catch (IOException e) {
			// this exception is not thrown again because this could
			// be the case when the host has not been connected yet.
			Log.warn(HSSPDriver.getResourceString("CONNECTION_ERROR"), e);
		} 
	}

	/**
	 * Checks if an end of message is already present, if not add EOMC
	 * @param buffer
	 * @return byte buffer
	 */
	private ByteBuffer checkForEOMAndAddEOMCIfEOMNotPresent(ByteBuffer buffer) {
			// A non-empty buffer not ending in one of the four end bytes gets 0x4E appended, so F1
			// F2 becomes F1 F2 4E. A null buffer becomes a single 0x4E. An empty, non-null buffer
			// is returned unchanged.
			boolean addEOMC = false;
			if (buffer != null && buffer.length() > 0) 
			{
				byte lastByte = buffer.getByteAt(buffer.length() - 1);
			
				if ((lastByte != Message.EBCDIC_EOMC)
					&& (lastByte != Message.EBCDIC_EOMI)
					&& (lastByte != Message.EBCDIC_EOMU)
					&& (lastByte != Message.EBCDIC_EOMPB)) {
					addEOMC = true;
				}
			}
			else if (buffer == null) {
				buffer = new ByteBuffer(1);
				addEOMC = true;
			}
	
			if (addEOMC)
				buffer.append((byte) 0x4E);
			return buffer;
	}

	public Message receiveNoWait() throws SABREException
	{
		// BEGIN Log messages
		if (Log.isInfoEnabled()) {
			try	{
				Log.info(getLineIaTa().toString() + " HSSPSession::receiveNoWait() Message");
			} catch (SABREException se) {}
		}
		// END Log messages

		HSSPMessage rval = null;

		// Non-blocking: one service pass, and null when nothing is queued. The message carries
		// only sequencenumber, without the header options that receiveImpl() adds.
		PayloadWithSequenceNumber response = getMessage(0, false, true, (byte)0x0);
		if (response != null)
		{
			ConnectionContext context = getConnectionContext(m_currentConnKey);
			if (null == context)
			{
				SABREException se = new SABREException("No connection context for " + m_currentConnKey);
				Log.error("HSSPSession::receiveNoWait():", se);
				throw se;
			}
			SessionHeader header = context.getSessionHeader();

			// Options
			Properties optionsProps = new Properties();
			optionsProps.put("sequencenumber", new Byte(response.getSeqNum()));

			rval = new HSSPMessage(optionsProps);
			HSSPDriver.translatePayloadToMessage(response.getPayload(), rval, header.isC1C2Suppressed(), header.getCodeSet());

			// BEGIN Log messages
			if (Log.isInfoEnabled()) {
				try {
					Log.enhancedInfo(getLineIaTa().toString() + " HSSPSession::receiveNoWait() return Message = \"{0}\"", rval.toMaskedResponseString());
				} catch (SABREException se) {}
			}
			// END Log messages

		}
		return rval;
	}

	public boolean lock() throws SABREException
	{
		try	{
			if (Log.isInfoEnabled())
				Log.info(getLineIaTa().toString() + " HSSPSession::lock()");
		} catch (SABREException e) {}
		
		if (isClosed())
			throw new SABREException(HSSPDriver.getResourceString("SESS_CLOSED")); // session closed
		
		try	{
			if (Log.isInfoEnabled())
				Log.info(getLineIaTa().toString() + " HSSPSession::lock() return true");
		} catch (SABREException e) {}
			
		return true;
	}

	public void unlock() throws SABREException
	{
		try	{
			if (Log.isInfoEnabled())
				Log.info(getLineIaTa().toString() + " HSSPSession::unlock()");
		} catch (SABREException e) {}
		
		if (isClosed())
			throw new SABREException(HSSPDriver.getResourceString("SESS_CLOSED")); // session closed

		try	{
			if (Log.isInfoEnabled())
				Log.info(getLineIaTa().toString() + " HSSPSession::unlock() return");
		} catch (SABREException e) {}
	}
	
	/**
	 * Unlocks the current session
	 * @exception SABREException
	 */
	public void unLock() throws SABREException {
		unlock();
	}	

	public String getSharedSessionURL()
	{
		// BEGIN Log messages
		try	{
			if (Log.isInfoEnabled())
				Log.info(getLineIaTa().toString() + " HSSPSession::getSharedSessionURL()");
		} catch (SABREException se) {}
		// END Log messages

		Properties props = null;

		if (!isClosed()) {
			// is session revive enabled?
			if (m_reviveSession && !m_expandedUrl) {
				// An open, revivable session without expanded URL shares only the default host's
				// properties. Otherwise the current session URL, closed hosts included, is parsed
				// back into properties. A closed session builds from a copy of m_settings.
				props = new Properties();
				ConnectionContext context = getConnectionContext(m_defaultConnKey);

				if (null != context) {
					ConnectionInfo connInfo = context.getConnectionInfo();
					// Add Host Properties
					connInfo.buildHostProperties("", props, false);
				} else {
					Log.warn("HSSPSession::getSharedSessionURL() an expected connection context does not exist for " + m_defaultConnKey);
					props = (Properties)m_settings.clone();
				}
			} else {
				String url = getSessionURL(true);
				if (url == null) {
					try {
						if (Log.isInfoEnabled())
							Log.info(getLineIaTa().toString() + " HSSPSession::getSharedSessionURL() return url = null" + " (reason HSSPSession::getSessionURL(true) returned null)");
					} catch (SABREException se) {}
					return null;
				}
	
				// Parse the url into something meaningful
				try {
					URLFormat urlf = new URLFormat();
					props = (Properties) urlf.parseObject(url);
				} catch (ParseException e) {
					try {
						Log.warn(getLineIaTa().toString() + " HSSPSession::getSharedSessionURL() return url = null" + " (reason ParseException)");
					} catch (SABREException se) {}
					e.printStackTrace();
					// if this call gives an exception we can't do much now.
					return null;
				}
			}

		} else {
			props = (Properties)m_settings.clone();
		}

	// Change-change host count
	int cc_count;
	try {
		cc_count = Integer.parseInt(props.getProperty("cc_count", "0"));
	} catch (Exception e){
		cc_count = 0;
	}

	StringBuffer url = new StringBuffer();

	// add protocol
	String protocol = props.getProperty("protocol", "");
	if (protocol.length() > 0)
		url.append(protocol);

	// add subprotocol
	String subprotocol = props.getProperty("subprotocol", "");
	if (subprotocol.length() > 0)
		url.append(":" + subprotocol);

	// add subsubprotocol
	String subsubprotocol = props.getProperty("subsubprotocol", "");
	if (subsubprotocol.length() > 0)
		url.append(":" + subsubprotocol);

	String hostname = props.getProperty("hostname", "");
	if (hostname.length() > 0)
		url.append("://" + hostname);

	// The port is written only when it differs from the pool type's default port; otherwise the
	// URL goes straight from the host name to "/".
	int port = getPort(props.get("port"));
	if (port != getPort(null))
		// port differs from the default port of the pool type
		url.append(":" + port + "/");
	else
		url.append("/");

	// index 0 is the default host, followed by each change-change host
	for (int i = 0; i <= cc_count; i++) {
		// Index 0 is written without prefix and index i as cci_, for example cc2_profile=...;.
		// cc_count and activehost follow after all hosts.
		String prefix = (i == 0? "": "cc" + Integer.toString(i) + "_");

		// process change-change hostnames
		if (i > 0) {
			String ccHostname = props.getProperty(prefix + "hostname");
			if (ccHostname.length() > 0)
				url.append(prefix + "hostname=" + ccHostname + ";");
		}

		// add profile
		String profile = props.getProperty(prefix + "profile", "");
		if (profile.length() > 0)
			url.append(prefix + "profile=" + profile + ";");

		// add profilekey
		String profilekey = props.getProperty(prefix + "profilekey", "");
		if (profilekey.length() > 0)
			url.append(prefix + "profilekey=" + profilekey + ";");

		// add citycode
		String citycode = props.getProperty(prefix + "citycode", "");
		if (citycode.length() > 0)
			url.append(prefix + "citycode=" + citycode + ";");

		// add partition
		String partition = props.getProperty(prefix + "partition", "");
		if (partition.length() > 0)
			url.append(prefix + "partition=" + partition + ";");

		// add lniata
		Object lniata = props.get(prefix + "lniata");
		if (null != lniata) 
			url.append(prefix + "lniata=" + lniata + ";");

		// add lockid
		Object lockid = props.get(prefix + "lockid");
		if (null != lockid)
			url.append(prefix + "lockid=" + lockid + ";");

		// add state
		Object state = props.get(prefix + "state");
		if (null!= state) 
			url.append(prefix + "state=" + state + ";");
		
		
		//BEGIN BLACKBEARD - Add BB url parameters if blackbeard is active
		
		// add BBmode
		String bbMode = props.getProperty(prefix + "bbmode", "");
		if (bbMode.length() > 0)
			url.append(prefix + "bbmode=" + bbMode + ";");
		
		// add BBindex
		String bbIndex = props.getProperty(prefix + "bbindex", "");
		if (bbIndex.length() > 0)
			url.append(prefix + "bbindex=" + bbIndex + ";");
		
		// add BBcorrelateid
		String bbCorrelateID = props.getProperty(prefix + "bbcorrelateid", "");
		if (bbCorrelateID.length() > 0)
			url.append(prefix + "bbcorrelateid=" + bbCorrelateID + ";");
		
		// add BBanchor
		String bbAnchor = props.getProperty(prefix + "bbanchor", "");
		if (bbAnchor.length() > 0)
			url.append(prefix + "bbanchor=" + bbAnchor + ";");
		
		//END BLACKBEARD
		
		// add load balancing options (if expanded URL)
		if (!m_reviveSession || m_expandedUrl) {

			// add cell directory number for load balancing support on automated servers
			Object lbcsd = props.get(prefix + "lbcsd");
			if (null != lbcsd) 
				url.append(prefix + "lbcsd=" + lbcsd + ";");

			if( m_isLBHexString ) {
				try {
					// lbeventnum is narrowed to a byte, so 300 becomes 44. A missing or
					// non-numeric lbeventnum throws NumberFormatException, which is printed and
					// leaves lbhexstring out for that host.
					LoadBalancingOption lbopt = new LoadBalancingOption(props.getProperty(prefix + "lbhost", ""), 0, 0, (byte)new Integer(props.getProperty(prefix + "lbeventnum", "")).intValue());
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					lbopt.writeOn(bos);

					String lbHexString = ( new ByteBuffer(bos.toByteArray()) ).toHexMaskedStringStripped();
					// add hostname for load balancing support on automated servers
					url.append(prefix + "lbhexstring=" + lbHexString + ";");
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (SABREException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				// Pull down the fullhostname for load balancing support on automated servers
				Object lbhost = props.get(prefix + "lbhost");
				if (null != lbhost) 
					url.append(prefix + "lbhost=" + lbhost + ";");

				// Pull down the eventnum for load balancing support on automated servers
				Object lbeventnum = props.get(prefix + "lbeventnum");
				if (null != lbeventnum) 
					url.append(prefix + "lbeventnum=" + lbeventnum + ";");
			}

			// add flag indicating if last element in change-change chain
			Object lblast = props.get(prefix + "lblast");
			if (null != lblast) 
				url.append(prefix + "lblast=" + lblast + ";");
		}
	}

	if (cc_count > 0) {
		url.append("cc_count=" + Integer.toString(cc_count) + ";");
		// Recording last active Host for the shared session
		String activehost = props.getProperty("activehost", "");
		if (activehost.length() > 0)
			url.append("activehost=" + activehost);
	}
	// Every item ends with ';' and only the final one is trimmed.
	if (url.charAt(url.length()-1) == ';')
		url.deleteCharAt(url.length()-1);
		try {
			if (Log.isInfoEnabled())
				Log.info(getLineIaTa().toString() + " HSSPSession::getSharedSessionURL() return url = " + url);
		} catch (SABREException se) {}
		return url.toString();
	}

	/**
	 * Set from the dispatching context. connectToHost() waits on it when revive is on.
	 */
	Flag updateSessionRegistryDone = new Flag(false);

	void dispatch(ConnectionKey cKey, SessionHeader header, ByteBuffer payLoad)
	{
		ConnectionContext context = getConnectionContext(cKey);
		if (null != context) {
			if (null != context.getConnectionInfo()) {
				// The printer filters see replies of the current host with their header in place.
				if (null != m_printerFilters && isThisTheCurrentHost(cKey) && header.getState() != 2) {
					context.setSessionHeader(header);
					payLoad = m_printerFilters.processResponse(this, cKey.getHostDNSName(), payLoad);
				}
				context.dispatch(header, payLoad);
				// The context's registry flag is copied after every dispatch; connectToHost()
				// waits on it.
				updateSessionRegistryDone.setFlag(context.isUpdateSessionRegistryDone());
			} else {
				// available when the session is closed for a connection
				try {
					Log.warn(getLineIaTa() + " HSSPSession::dispatch(ConnectionKey cKey = \"" + cKey + "\", SessionHeader header = \"" + header + "\") An unexpected message has been discarded"); // unexpected message discared
				} catch (SABREException e) {}
			}
		} else {
			// available when the session is closed for a connection
			Log.warn(" HSSPSession::dispatch(ConnectionKey cKey = \"" + cKey + "\", SessionHeader header = \"" + header + "\") The connection context has been closed. An unexpected message has been discarded"); // unexpected message discared
		}
	}

	void dispatchException(SABREException sabree)
	{
		ConnectionContext context = getConnectionContext(m_currentConnKey);
		if (null != context) {
			context.dispatchException(sabree);
		} else {
			Log.error("dispatchException(SABREException) cannot dispatch because connection context does not exist for " + m_currentConnKey , sabree);
		}
	}

	// Add a payload to the session and send notification to the listeners
	void addPayload(ByteBuffer payload, byte seqNum) throws SABREException
	{
		// Discard the BBRG response.
		if (m_bbrgResponsePending) {
			// While a BBRG response is pending, the next payload from the host is taken as that
			// response and dropped instead of queued. Its arrival also triggers sending the
			// payload stored for connect() and releasing a held change-change response.
			if (Log.isDebugEnabled()) {
				try {
					Log.debug(getLineIaTa() + " " + HSSPDriver.getResourceString("BBRG_RESPONSE_DROPPED")); // discard bbrg response
				} catch (SABREException se) {}
			}

			// Send the payload(s) to the host.
			if (m_payloadToSendOnConnect != null && m_payloadToSendOnConnect.length() > 0) {
				//send payload to host and reset instance variable indicating that too.
				try {
					// The on-connect payload goes to the current host and is cleared in finally,
					// so it is sent at most once even when the send fails.
					ConnectionContext context = getConnectionContext(m_currentConnKey);
					if (null == context)
					{
						SABREException se = new SABREException("Unable to send payload on connect because the connection context could not be found for " + m_currentConnKey);
						Log.error("addPayload()", se);
						throw se;
					}
					context.sendToHost(m_payloadToSendOnConnect);
				} finally {
					m_payloadToSendOnConnect = null;
				}
			}

			// The saved URL is written to the client app name file before listeners see the held
			// response. That response is queued with its own sequence number, but the messageReady
			// event carries seqNum of the BBRG response that released it.
			if (m_holdChangeChangeMessageReadyEvent) {
				m_holdChangeChangeMessageReadyEvent = false;
				if (m_appName != null)
					SABREManager.putURLIntoClientAppNameFile(m_appName, null, getSharedSessionURL());

				// Send the onhold payload now.
				fireMessageReady(m_changeChangeResponse, seqNum);
			}

			m_bbrgResponsePending = false;
			return;
		}

		// #JPING plug-in functionality.
		if (m_crossJPingResponsePending) {
			// Each pending cross command inserts its text at the front of the payload. A reply
			// answering all three therefore reads: URL text, version text, ping time, then the
			// host's reply.
			m_jPing.stop();
			m_crossJPingResponsePending = false;
			preAppendMessageToPayload(payload, m_jPing.getRoundTripMessage());
		}

		// #JVERSION && #JURL functionality
		if (m_crossJVersionResponsePending) {
			m_crossJVersionResponsePending = false;
			preAppendMessageToPayload(payload, SABREManager.getVersionString());
		}
		if (m_crossJURLResponsePending) {
			m_crossJURLResponsePending = false;
			preAppendMessageToPayload(payload, "URL="+getSharedSessionURL());
		}

		PayloadWithSequenceNumber payloadWithSeqNum = new PayloadWithSequenceNumber(payload, seqNum);

		if (!m_holdChangeChangeMessageReadyEvent) {
			fireMessageReady(payloadWithSeqNum, seqNum);
		} else {
			// Holding message ready events
			if (Log.isDebugEnabled()) {
				try {
					Log.debug(getLineIaTa() + " " + HSSPDriver.getResourceString("PUT_PAYLOAD_ON_HOLD")); // holding message
				} catch (SABREException se) {}
			}

			// Only one response is held, so a second one arriving while holding replaces the
			// first. The BBRG goes to the current host, and its response (the first branch above)
			// releases the held payload.
			m_changeChangeResponse = payloadWithSeqNum;
			ConnectionContext context = getConnectionContext(m_currentConnKey);
			sendBBRG(context);
		}
	}

	/**
	 * The inserted text is translated with code set 0, whatever the current host uses.
	 */
	private ByteBuffer preAppendMessageToPayload(ByteBuffer payload, String message) {
		Message messageToAppend = new Message(message);
		ByteBuffer payloadToAppend = HSSPDriver.translateMessageToPayload(messageToAppend, null, 0, false);

		// C1C2 determination based on the current host.
		ConnectionContext context = getConnectionContext(m_currentConnKey);
		boolean suppressC1C2 = false;
		if (null != context) 
			suppressC1C2 = context.getSessionHeader().isC1C2Suppressed();
		else 
			if(Log.isInfoEnabled()) Log.info("preAppendMessageToPayload() No connection context found. Inserting C1C2 by default."); // inserts c1c2
		if (suppressC1C2 == false) {
			// Unless C1C2 is suppressed, the first two bytes of the host payload are moved ahead
			// of the inserted text so they stay first. Example: payload c1 c2 R1 R2 and text bytes
			// T1 T2 EOM become c1 c2 T1 T2 0x15 R1 R2. With suppression, payload R1 R2 becomes T1
			// T2 0x15 R1 R2. Without suppression the payload must hold at least two bytes.
			payloadToAppend.insert(0, payload.getByteAt(0));
			payloadToAppend.insert(1, payload.getByteAt(1));
			payload.delete(0, 2);
		}

		// Delete the EOMC byte.
		int len = payloadToAppend.length() - 1;
		payloadToAppend.deleteByteAt(len);
		// insert an EBCDIC new line character at the end.
		payloadToAppend.insert(payloadToAppend.length(), (byte)0x15);
		// insert the message at the beginning of the original payload.
		return payload.insert(0, payloadToAppend.toByteArray());
	}

	/**
	 * This method is exposed to the user of the JSAPI.
	 * @return
	 */
	public boolean canMessagesBeAccumulated() 
	{ 
		return m_accumulateMsg; 
	}

	/**
	 * This method returns an integer that represents the session pool type.
	 */
	public int getPoolType() 
	{ 
		return m_poolType; 
	}

	// Convenience method.
	public boolean isPrinterSession() 
	{ 
		return (getPoolType() == HSSPDriver.LMT_CLIENT); 
	}

	public boolean isFixedTerminalSession() 
	{ 
		return (getPoolType() == HSSPDriver.UII_CLIENT); 
	}

	public boolean isPooledTerminalSession()
	{
		return (getPoolType() == HSSPDriver.UII_HOST || getPoolType() == HSSPDriver.UII_AGENCY); 
	}

	/**
	 * This method is exposed to the user of the JSAPI.
	 * @return
	 */
	public boolean canThrowSABREExceptions()
	{
		return m_throwSABREExceptions;
	}

	/**
	 * This method is exposed to the user of the JSAPI.
	 * @return
	 */
	public boolean isAsynchronous()
	{
		return m_bAsynchronous;
	}

	/**
	 * This method is exposed to the user of the JSAPI.
	 * @return
	 */
	public boolean isKeepAliveEnabled()
	{
		return m_bKeepAliveEnabled;
	}

	/**
	 * This method is exposed to the user of the JSAPI.
	 * @return
	 */
	public boolean isClearResponseMessageQueueEnabled()
	{
		return m_clearResponseMessageQueue;
	}

	public boolean isRemoveSABREListenersEnabled()
	{
		return m_removeSABREListeners;
	}

	public boolean isReviveIgnoreLockIDEnabled()
	{
		return m_reviveIgnoreLockID;
	}

	/**
	 * @param connKey
	 * @return true if the connection key specified is the same connection key stored in m_currentConnKey.
	 */
	boolean isThisTheCurrentHost(ConnectionKey connKey)
	{
		return (connKey != null && m_currentConnKey != null && m_currentConnKey.equals(connKey));
	}

	/** 
	 * @param lnIaTa
	 * @return returns true if the lnIaTa doesn't match the stored value, else false.
	 */
	boolean isLineIaTaChanged(LineIaTa lnIaTa)
	{
		// A null value compares as 000000, and the comparison ignores case.
		boolean bChanged = false;
		String newLineIaTa = "000000";
		if (lnIaTa != null)
			newLineIaTa = lnIaTa.toString();
		if (!m_currentLineIaTa.equalsIgnoreCase(newLineIaTa))
			bChanged = true;
		return bChanged;
	}

	boolean isFirstPacket()
	{
		return m_bFirstPacket;
	}

	void registerForKeepAlive()
	{
		// Keep alive applies only to asynchronous sessions. For a synchronous session nothing is
		// registered and m_bKeepAliveEnabled keeps its value.
		if (isAsynchronous()) {
			m_bKeepAliveEnabled = true;
			for (int i=0; i<m_connectionInfoVec.size(); i++) {
				ConnectionInfo connInfo = (ConnectionInfo) m_connectionInfoVec.get(i);
				connInfo.setKeepAliveEnabled();
			}
			HSSPDriver.registerForKeepAlive(this);
		}
	}

	void sendKeepAlive()
	{
		if (!isClosed()) {
			Enumeration cKeys = m_contextCache.keys();
			while (cKeys.hasMoreElements()) {
				ConnectionKey cKey = (ConnectionKey) cKeys.nextElement();
				ConnectionContext context = getConnectionContext(cKey);
				if (null != context) {
					// If the session header is in state 2, reset it to maintain before sending the keep alive.
					if (context.getSessionHeader().getState() == 2) 
					{
						try {
							// A failure to reset a state-2 header is ignored, and the keep alive
							// is still sent.
							context.setSessionHeaderToMaintain(); }
						catch( SABREException se ) { }
					}
					context.sendKeepAlive();
				} else {
					Log.error("sendKeepAlive() Could not find the connection context for a known connection key: " + cKey);
				}
			}
		}
	}

	void addPrintHost(String hostDNSName)
	{
		// Only one client at a time is allowed to print from a host. So we synchronize that.
		synchronized(m_printerLock) {

			// Connect to the additional host(s).
			Properties hostProps = new Properties();
			boolean isDefaultHost = buildHostPropertiesForChangeChange(hostDNSName, hostProps);

			try	{
				ByteBuffer bb = new ByteBuffer(5);
				bb.insert(0, (byte) 0xC3);
				bb.insert(1, (byte) 0x6F);
				bb.insert(2, (byte) 0xF2);
				bb.insert(3, (byte) 0xF0);
				bb.insert(4, (byte) 0x4E);
				// The print host is connected with a fixed five-byte payload and is not made
				// current, so the current host does not change. A failure is logged and not
				// thrown.
				connectToHost(isDefaultHost, false, hostProps, bb, false);
			} catch (SABREException sabree)
			{
				// Just log the error in case we're unable to connect to a host.
				try	{
					Log.warn(getLineIaTa() + " " + HSSPDriver.getResourceString("UNABLE_TO_CONNECT_PRINT_HOST", new Object[] {hostDNSName}), sabree); // unable to connect to print host

				} catch (SABREException e) {}
			}
		}
	}

	boolean lockToPrint(ConnectionKey connKey)
	{
		// Only one client at a time is allowed to print from a host. So we synchronize that.
		synchronized(m_printerLock) {
			boolean locked;

			// The lock is refused only while printing from another host, so the printing host
			// itself can lock again. A granted lock makes connKey the current host.
			locked = isPrinting() && !isThisTheCurrentHost(connKey);
			if (!locked) {
				if (!isPrinting() && Log.isInfoEnabled()) {
					try {
						Log.info(getLineIaTa() + " " + HSSPDriver.getResourceString("LOCK_PRINT_HOST", new Object[] {connKey.getHostDNSName()})); // locking current display host.
					} catch (SABREException e) {}
				}
				m_currentConnKey = connKey;
				m_bPrinting = true;
			}

			return !locked;
		}
	}

	void unlockFromPrint(ConnectionKey connKey)
	{
		// Only one client at a time is allowed to print from a host. So we synchronize that.
		synchronized(m_printerLock) {
			boolean locked;

			// This test makes sure that the current host is the one from which the client is unlocking from.
			locked = isPrinting() && isThisTheCurrentHost(connKey);
			if (locked) {
				if (Log.isInfoEnabled()) {
					try {
						Log.info(getLineIaTa() + " " + HSSPDriver.getResourceString("UNLOCK_PRINT_HOST", new Object[] {connKey.getHostDNSName()})); // unlocking current display host
					} catch (SABREException e) {}
				}
				// Nothing happens unless printing is on and connKey is the current host. The
				// default host then becomes current, and print reservations on all other hosts are
				// released.
				m_currentConnKey = m_defaultConnKey;
				m_bPrinting = false;
				relaseAllPrintHosts(connKey);
			}
		}
	}

	private void relaseAllPrintHosts(ConnectionKey sourceConnKey)
	{
		// If the session is a printer session then release all the printer hosts which have been reserved. 
		if (isPrinterSession()) {
			Enumeration cKeys = m_contextCache.keys();
			while (cKeys.hasMoreElements()) {
				ConnectionKey cKey = (ConnectionKey)cKeys.nextElement();
				// A null source releases every cached host; otherwise all hosts but the source are
				// released.
				if (null == sourceConnKey || !sourceConnKey.equals(cKey)) {
					ConnectionContext context = getConnectionContext(cKey);
					if (null != context) {
						context.releasePrintHost();
					} else {
						Log.error("relaseAllPrintHosts(ConnectionKey) Could not find the connection context for a known connection key: " + cKey);
					}
				}
			}
		}
	}

	void setResendBBRG(boolean value) {
		m_resendBBRG = value;
	}
	
	private void resendBBRG (ConnectionContext context) throws SABREException {
		Message bbrgMessage = BBRGGenerator.getMessage(m_clientAppName, m_clientAppVersion, m_key);
		ByteBuffer bbrgPayload = HSSPDriver.translateMessageToPayload(bbrgMessage, null, context.getCodeSet(), false);
		m_bbrgResponsePending = true;
		try {
			context.sendToHost(bbrgPayload);
		} catch (SABREException e) {
			m_bbrgResponsePending = false;
			throw e;
		}
		// Blocks until the BBRG response is dispatched. addPayload() drops it because
		// m_bbrgResponsePending was set before the send, and only then is the shared URL written
		// to the client app name file.
		context.service(-1, true);
		if (m_appName != null)
			SABREManager.putURLIntoClientAppNameFile(m_appName, null, getSharedSessionURL());
	}

	public boolean isEmbeddedEOMsFlagSet() {
		return m_embeddedEOMs;
	}

	/*
		Save the current session URL in the session registry.
	*/
	void updateSessionRegistry()
	{
		if (m_reviveSession) {
			String url = getSessionURL(true);
			if (url != null) {
				// BEGIN Log messages
				if(Log.isDebugEnabled()) {
					try	{
						Log.debug(getLineIaTa() + " " + HSSPDriver.getResourceString("SAVING_RID_N_STATE")); // saving rid and sessionstate
					} catch (SABREException e) {}
				}
				// END Log messages
				try	{
					HSSPSessionRegistry.putSessionURL(m_sessionID, url);
				} catch (SABREException se) {
					if(Log.isDebugEnabled()) {
						try	{
							Log.error(getLineIaTa() + " " + se.getMessage(), se); // error saving rid and session state
						} catch (SABREException e) {}
					}
				}
			}
		}
	}

	/*
		Queues the payload and notifies the listeners that a message is ready.
	*/
	private void fireMessageReady(PayloadWithSequenceNumber payload, byte seqNum) 
	{
		if (Log.isDebugEnabled()) {
			try	{
				Log.debug(getLineIaTa() + " " + HSSPDriver.getResourceString("ADD_PAYLOAD_TO_QUEUE")); // adding payload
			} catch (SABREException e) {}
		}
		// The payload is queued before listeners are notified, so a listener can receive it from
		// inside messageReady().
		m_payloadList.addElement(payload);
		fireMessageReady(seqNum);
	}

	// Calls messageReady() on each listener of the session and then
	// fires the event over SABREManager.
	void fireMessageReady(byte seqnum) 
	{  
		//BEGIN Log messages
		if(Log.isInfoEnabled()) {
			try	{
				Log.info(getLineIaTa() + " HSSPSession::fireMessageReady(byte seqnum = 0x" + Integer.toHexString(seqnum&0xff)  + ")" );
			} catch (Exception e) {}
		}
		//END Log messages
		
		// Fire callback to indicate that a message is ready.
		// Use a snapshot of the listener list so that listeners can be added
		// or removed during dispatching.
		Vector listenersCopy = (Vector)m_listeners.clone();
		for (int i = 0; i < listenersCopy.size(); ++i)
		{
			SABREListener l = (SABREListener)listenersCopy.elementAt(i);
			try	{ 
				//BEGIN Log messages
				if(Log.isInfoEnabled())
				{
					try	{
						Log.info(getLineIaTa() + " l.messageReady() called" );
					} catch (Exception e) {}
				}
				//END Log messages
				l.messageReady(new HSSPSABREEvent(this, 1000, seqnum)); 
				//BEGIN Log messages
				if(Log.isInfoEnabled())
				{
					try	{
						Log.info(getLineIaTa() + " l.messageReady(byte seqnum) return" );
					} catch (Exception e) {}
				}
				//END Log messages
			} catch (Exception e) { 
				try	{
					Log.warn(getLineIaTa() + " Exception in \"messageReady\" callback", e);
				} catch (Exception e2) {
					Log.warn("Exception in \"messageReady\" callback", e);
				}
			}
		}
		SABREManager.fireSABREEvent(this, SABREEvent.MESSAGE_READY, "");

		//BEGIN Log messages
		if(Log.isInfoEnabled())
		{
			try	{
				Log.info(getLineIaTa() + " HSSPSession::fireMessageReady() return");
			} catch (Exception e) {}
		}
		//END Log messages
		
	}

	void fireErrorOccurred(String errorMessage)
	{
		// Use the sequence number of the current sequence handle option, if any.
		ConnectionContext ctx = getConnectionContext(m_currentConnKey);
		SequenceHandleOption seqHandleOpt = null;
		if (null != ctx) 
			seqHandleOpt = (SequenceHandleOption)ctx.getSessionHeader().getOptions().getOption(SequenceHandleOption.OPTION_TYPE);
		// The error event carries the sequence number of option 3 in the current header, or 0
		// without that option or without a context.
		byte seqNum = seqHandleOpt != null ? seqHandleOpt.getSequenceNumber() : (byte)0x0;
		fireErrorOccurred(errorMessage, seqNum);
	}

	// Fire callback to indicate that an error has occurred.
	void fireErrorOccurred(String errorMessage, byte seqNum)
	{
		//BEGIN Log messages
		try	{
			Log.warn(getLineIaTa() + " HSSPSession::fireErrorOccurred( String errorMessage = \"" + errorMessage + "\")");
		} catch (Exception e) {}
		//END Log messages

		if (!isClosing()) {

			// Use a snapshot of the listener list so that listeners can be added
			// or removed during dispatching.
			Vector listenersCopy = (Vector)m_listeners.clone();
			// Listeners and SABREManager are not notified while the session is closing; only the
			// log lines are written.
			for (int i = 0; i < listenersCopy.size(); ++i)
			{
				SABREListener l = (SABREListener)listenersCopy.elementAt(i);
				try	{ 
					//BEGIN Log messages
					try	{
						Log.warn(getLineIaTa() + " l.errorOccurred() called with message \"" + errorMessage + "\"");
					} catch (Exception e) {}
					//END Log messages
					l.errorOccurred(new HSSPSABREEvent(this, 1001, errorMessage, seqNum)); 
					//BEGIN Log messages
					try	{
						Log.warn(getLineIaTa() + " l.errorOccurred() return");
					} catch (Exception e) {}
					//END Log messages
				} catch (Exception e) { 
					try	{
						Log.warn(getLineIaTa() + " Exception in \"errorOccurred\" callback", e);
					} catch (Exception e2) {
						Log.warn("Exception in \"errorOccurred\" callback", e);
					}
				}
			}
			SABREManager.fireSABREEvent(this, SABREEvent.ERROR_OCCURRED, errorMessage);
		}
		//BEGIN Log messages
		try	{
			Log.warn(getLineIaTa() + " HSSPSession::fireErrorOccurred( String ) return");
		} catch (Exception e) {}
		//END Log messages
	}

	void fireSessionDisconnected()
	{
		//BEGIN Log messages
		if (Log.isInfoEnabled()) {
			try	{
				Log.info(getLineIaTa() + " HSSPSession::fireSessionDisconnected()");
			} catch (Exception e) {}
		}
		//END Log messages

		// Use a snapshot of the listener list so that listeners can be added
		// or removed during dispatching.
		Vector listenersCopy = (Vector)m_listeners.clone();
		for (int i = 0; i < listenersCopy.size(); ++i)
		{
			SABREListener l = (SABREListener)listenersCopy.elementAt(i);
			try	{
				//BEGIN Log messages
				if(Log.isInfoEnabled())
				{
					try	{
						Log.info(getLineIaTa() + " l.sessionDisconnected() called");
					} catch (Exception e) {}
				}
				//END Log messages

				l.sessionDisconnected(new SABREEvent(this, SABREEvent.SESSION_DISCONNECTED));

				//BEGIN Log messages
				if(Log.isInfoEnabled())
				{
					try	{
						Log.info(getLineIaTa() + " l.sessionDisconnected() return");
					} catch (Exception e) {}
				}
				//END Log messages
			}
			catch (Exception e) 
			{
				try	{
					Log.warn(getLineIaTa() + " Exception in \"sessionDisconnected\" callback", e);
				} catch (Exception e2) {
					Log.warn("Exception in \"sessionDisconnected\" callback", e);
				}
			}
		}
		SABREManager.fireSABREEvent(this, SABREEvent.SESSION_DISCONNECTED, "");

		//BEGIN Log messages
		if(Log.isInfoEnabled())
		{
			try	{
				Log.info(getLineIaTa() + " HSSPSession::fireSessionDisconnected() return");
			} catch (Exception e) {}
		}
		//END Log messages

	}

	void fireInternalBroadcastMessage(int subEventID)
	{
		//BEGIN Log messages
		if(Log.isInfoEnabled())
		{
			try	{
				Log.info(getLineIaTa() + " HSSPSession::fireInternalBroadcastMessage()");
			} catch (Exception e) {}
		}
		//END Log messages

		// Use a snapshot of the listener list so that listeners can be added
		// or removed during dispatching.
		Vector listenersCopy = (Vector)m_listeners.clone();
		for (int i = 0; i < listenersCopy.size(); ++i)
		{
			SABREListener l = (SABREListener)listenersCopy.elementAt(i);
			try	{
				//BEGIN Log messages
				if(Log.isInfoEnabled())
				{
					try	{
						Log.info(getLineIaTa() + " l.internalBroadcast() called");
					} catch (Exception e) {}
				}
				//END Log messages

				l.internalBroadcast(new SABREEvent(this, SABREEvent.INTERNAL_BROADCAST, subEventID));

				//BEGIN Log messages
				if(Log.isInfoEnabled())
				{
					try	{
						Log.info(getLineIaTa() + " l.internalBroadcast() return");
					} catch (Exception e) {}
				}
				//END Log messages
			}
			catch (Exception e) 
			{
				try	{
					Log.warn(getLineIaTa() + " Exception in \"internalBroadcast\" callback", e);
				} catch (Exception e2) {
					Log.warn("Exception in \"internalBroadcast\" callback", e);
				}
			}
		}
		String subidString = new Integer(subEventID).toString();
		SABREManager.fireSABREEvent(this, SABREEvent.INTERNAL_BROADCAST, subidString);

		//BEGIN Log messages
		if(Log.isInfoEnabled())
		{
			try	{
				Log.info(getLineIaTa() + " HSSPSession::fireInternalBroadcastMessage() return");
			} catch (Exception e) {}
		}
		//END Log messages

	}

	// Returns an async flag representing whether the session is sync/async
	private boolean isAsynchronous(Object oAsync)
	{
		// By default, the session will always be asynchronous
		Boolean async = Boolean.TRUE;
		// Defaults to true. A value that is neither Boolean nor String also leaves it true.
		if (oAsync != null) 
		{
			if (oAsync instanceof Boolean) {
				async = (Boolean) oAsync;
			} else if (oAsync instanceof String) {
				async = Boolean.valueOf((String) oAsync);
			}
		}
		return async.booleanValue();
	}

	// return a string equivalent
	private String getAsyncFlagAsString()
	{
		return (new Boolean(isAsynchronous())).toString();
	}

	// Returns a canThrowSABREExceptions flag representing whether the session should throw SABRE exceptions
	private boolean canThrowSABREExceptions(Object oThrowSABREExceptions)
	{
		// By default, the session throws SABRE exceptions
		Boolean isThrowSabExcptns = Boolean.TRUE;
		if (oThrowSABREExceptions != null) 
		{
			if (oThrowSABREExceptions instanceof Boolean) {
				isThrowSabExcptns = (Boolean) oThrowSABREExceptions;
			} else if (oThrowSABREExceptions instanceof String) {
				isThrowSabExcptns = Boolean.valueOf((String) oThrowSABREExceptions);
			}
		}
		return isThrowSabExcptns.booleanValue();
	}

	// return a string equivalent
	private String getThrowSABREExceptionsFlagAsString()
	{
		return (new Boolean(canThrowSABREExceptions())).toString();
	}

	// Returns a keep alive flag representing whether the session has keep alive enabled
	private boolean isKeepAliveEnabled(Object oKeepAliveEnabled)
	{
		// By default, keep alive is disabled
		Boolean bKeepAliveEnabled = Boolean.FALSE;
		// An explicit value wins, and a String other than "true" (any case) means false. Without a
		// value, keepalive is on for pool type 3 and off otherwise.
		if (oKeepAliveEnabled != null) 
		{
			if (oKeepAliveEnabled instanceof Boolean) {
				bKeepAliveEnabled = (Boolean) oKeepAliveEnabled;
			} else if (oKeepAliveEnabled instanceof String) {
				bKeepAliveEnabled = Boolean.valueOf((String) oKeepAliveEnabled);
			}
		} else {
			// default is chosen based on the pool type
			switch (getPoolType()) {
				case HSSPDriver.LMT_CLIENT:
					bKeepAliveEnabled = Boolean.TRUE;
					break;
				default:
					bKeepAliveEnabled = Boolean.FALSE;
					break;
			}
		}
		return bKeepAliveEnabled.booleanValue();
	}

	// return a string equivalent
	private String getKeepAliveFlagAsString()
	{
		return (new Boolean(isKeepAliveEnabled())).toString();
	}

	// Returns a accumulate messages flag representing whether messages can be accumulated
	private boolean canMessagesBeAccumulated(Object oIsAccumulateMsg)
	{
		// By default, the messages can be accumulated
		Boolean isAccumulateMsg = Boolean.TRUE;
		// Without a value, messages accumulate for every pool type except 3.
		if (oIsAccumulateMsg != null) 
		{
			if (oIsAccumulateMsg instanceof Boolean) {
				isAccumulateMsg = (Boolean) oIsAccumulateMsg;
			} else if (oIsAccumulateMsg instanceof String) {
				isAccumulateMsg = Boolean.valueOf((String) oIsAccumulateMsg);
			}
		} else {
			// default is chosen based on the pool type
			switch (getPoolType()) {
				case HSSPDriver.LMT_CLIENT:
					isAccumulateMsg = Boolean.FALSE;
					break;
				default:
					isAccumulateMsg = Boolean.TRUE;
					break;
			}
		}
		return isAccumulateMsg.booleanValue();
	}

	// return a string equivalent
	private String getAccumulateMsgFlagAsString()
	{
		return (new Boolean(canMessagesBeAccumulated())).toString();
	}

	// Returns a port for URL representation. 
	private int getPort(Object oPort)
	{
		// Starts from the pool type's default port. A String that is not a number, or a value of
		// another type, keeps the default.
		int port = HSSPDriver.getPortFromPoolType(m_poolType);

		if (oPort != null) {
			if (oPort instanceof String) {
				try {
					port = new Integer((String)oPort).intValue();
				} catch (NumberFormatException ignore) {}
			} else if (oPort instanceof Integer) {
				port = ((Integer)oPort).intValue();
			}
		}

		return port;
	}

	// Connect to all the hosts specified as parameters in Properties array cchostProps.
	private void connectToAllChangeChangeHosts(Properties[] ccHostProps)
	{
		// Null or empty means there are no change-change hosts; the default host is used alone.
		if (ccHostProps == null || ccHostProps.length == 0) {
			if (Log.isDebugEnabled()) {
				try	{
					Log.debug(getLineIaTa() + " " + HSSPDriver.getResourceString("NO_PREVIOUS_HOSTS")); // no previous hosts to revive
				} catch (SABREException e) {}
			}
			return;
		}

		if (Log.isInfoEnabled()) {
			try	{
				Log.info(getLineIaTa() + " " + HSSPDriver.getResourceString("REVIVING_PREVIOUS_CONNECTIONS")); // reviving previously connected hosts in session.
			} catch (SABREException e) {}
		}

		// Printer pools should not set the current host to the change-change ones.
		boolean bSetAsCurrHost = !isPrinterSession();

		for (int i=0; i<ccHostProps.length; i++) {
		
			try	{
				// Each host is connected without a payload. A failure is only logged, so the
				// remaining hosts are still tried. For printer sessions the current host is not
				// moved.
				connectToHost(false, bSetAsCurrHost, ccHostProps[i], null, false);
			} catch (SABREException sabree) {
				// Log the failure and go on with the next host.
				try	{
					Log.warn(getLineIaTa() + " Unable to connect to the host:" + ccHostProps[i].getProperty("hostname"));
				} catch (SABREException e) {}
			}
		}
	}

	/**
	 * Conditionally sends a BBRG for the given connection
	 * @param connInfo connection info for the connection in question
	 * @param context connection context for the connection in question
	 * @return true will be returned if a BBRG is sent to the host; false otherwise
	 */
	private boolean sendBBRGConditionally(ConnectionInfo connInfo, ConnectionContext context, ChangeChangeIdentifier changeChangeIdentifier) {
		// A true result tells connectToHost() that a BBRG went out in place of its payload.
		boolean retVal = false;

		if (shouldSendBBRG(connInfo, m_currentConnKey, changeChangeIdentifier)) {
			retVal = sendBBRG(context);
		}

		return retVal;
	}

	/**
	 * Sends the BBRG to the host
	 * @param context connection context of the connection
	 * @return true will be returned if successful; false otherwise
	 */
	private boolean sendBBRG(ConnectionContext context) {
		boolean retVal = false;

		Message bbrgMessage = BBRGGenerator.getMessage(m_clientAppName, m_clientAppVersion, m_key);
		ByteBuffer payloadToSend = HSSPDriver.translateMessageToPayload(bbrgMessage, null, context.getCodeSet(), false);
		// The pending flag is set before the send, so the reply is treated as the BBRG response
		// whenever it is dispatched. A send failure is logged and reported as false; the exception
		// does not reach the caller.
		m_bbrgResponsePending = true;

		try {
			context.sendToHost(payloadToSend);
			retVal = true;
		} catch (SABREException ex) {
			m_bbrgResponsePending = false;
			Log.error("Failed to send BBRG", ex);
		}

		return retVal;
	}

	// Connect to a Host and store handle information for subsequent communication with this host
	private void connectToHost(boolean isDefaultHost, boolean bSetAsCurrentHost, Properties hostProps, ByteBuffer payload, boolean bSubstituteDisplayMforChangeChange) throws SABREException
	{
		//BEGIN Log messages
		try	{
			if (Log.isInfoEnabled()) {
				Log.info(getLineIaTa() + " " + HSSPDriver.getResourceString("HOST_CONNECT_REQUEST", new Object[] {new Boolean(isDefaultHost), Masker.mask(hostProps, new String[] {"payload", "asciipayload", "ebcdicpayload"}), (payload != null ? payload.toHexMaskedString() : null)})); //Entering connectToHost(bIsDefaultHost, props, payload) :
			}
		} catch (SABREException e) {}
		//END Log messages

		String hostDNSName = hostProps.getProperty("hostname");

		// Resolve the PAID host name and its cluster from the host cluster table.
		String paidHostName = m_hostClstrTbl.getPaidHostName(hostDNSName);
		// The cluster name found here keys m_connectionTokenMap below, so all hosts of one cluster
		// end up with the same token.
		String clusterName = m_hostClstrTbl.getClusterName(paidHostName);

		//BEGIN Log messages
		try	{
			if (Log.isInfoEnabled()) {
				Log.info(getLineIaTa() + " " + HSSPDriver.getResourceString("PAID_HOST_INFO", new Object[] {paidHostName, hostDNSName, clusterName })); // paidhostname
			}
		} catch (SABREException e) {}
		//END Log messages

		if (isDefaultHost) 
			m_defaultPaidHostName = paidHostName;

		// Connects this session to one host: finds or creates the context for the host/port key,
		// attaches connection info and a cluster token, registers this session as a user of a new
		// connection, and restores saved state from the settings. It then sends the payload, or a
		// BBRG first, and for the current host blocks until the reply is dispatched. A null
		// payload means a plain connect or revive, and its failures go through
		// handleConnectExceptions(). Failures of a call with a payload are rethrown to the caller.
		ConnectionKey connKey = null;
		boolean bNewConnection = false;
		boolean bConnUserRegistered = false;
		
		try {

			int port = getPort(hostProps.get("port"));
			connKey = ConnectionKeyManager.getConnectionKey(hostDNSName, port, m_bAsynchronous);
			ConnectionContext context = getOrCreateConnectionContext(connKey);
			
			// A context reused after close() may still carry its closing flag, so the flag is
			// reset before the context is used again.
			context.setIsClosing(false);
			
			//BEGIN Log messages
			if (Log.isInfoEnabled()) {
				try	{
					Log.info(getLineIaTa() + " " + HSSPDriver.getResourceString("CONNECTION_CTX", new Object[] {String.valueOf(context)})); // connection ctx info
				// END Log messages
				} catch (SABREException e) {}
			}
			
			ConnectionInfo connInfo = context.getConnectionInfo();
			if (connInfo == null) {
				bNewConnection = true;
				// All hosts in one cluster share one ConnectionToken. The lniata, lockid and state
				// come from the hostProps of the first host connected in that cluster and are
				// reused for its other hosts.
				ConnectionToken connToken = getConnectionToken(clusterName);
				if (connToken == null) {
					connToken = new ConnectionToken(hostProps.get("lniata"), hostProps.getProperty("lockid"), hostProps.get("state"), clusterName);
					// Fixed terminal and printer sessions need a lock id. When the settings gave
					// none (0), one is generated here and then shared through the token.
					if ((isFixedTerminalSession() || isPrinterSession()) && connToken.getLockID() == 0) 
						connToken.setLockID(SessionManager.generateLockID());
					m_connectionTokenMap.put(clusterName, connToken);
				}
				connInfo = new ConnectionInfo(m_sessionID, isDefaultHost, connKey, connToken, hostProps);
				context.initialize(connInfo);
				
			} else {
				// An existing connection info is moved to the end of m_connectionInfoVec.
				// getSessionURL() walks the vector in order and takes activehost from the last
				// entry, so this order records which host was connected most recently.
				m_connectionInfoVec.remove(connInfo);
			}
			
			if (isKeepAliveEnabled()) 
				connInfo.setKeepAliveEnabled();
			
			m_connectionInfoVec.add(connInfo);
			
			//BEGIN Log
			if (Log.isInfoEnabled()) {
				try	{
					Log.info(getLineIaTa() + " " + HSSPDriver.getResourceString("CONNECTION_INFO", new Object[] {connInfo.toString()})); // connection info
				} catch (SABREException e) {}
			}
			//END Log
			
			ConnectionKey previousConnKey = m_currentConnKey;
			// previousConnKey is taken just before this switch. The change-change BBRG decision
			// below then compares the target with the host the session was on before the command.
			if (bSetAsCurrentHost)
				m_currentConnKey = connKey;
			if (isDefaultHost)
				m_defaultConnKey = connKey;
			
			// Only a newly created connection info registers this session as a connection user.
			// bConnUserRegistered lets the catch block undo that if the rest of the connect fails.
			// An IOException here is reported as a socket creation error.
			if( bNewConnection ) {
				
				try {
					String lineIaTaStr = "000000";
					try {
						lineIaTaStr = getLineIaTa().toString();
					} catch (Exception e) {}
					ConnectionManager.addConnectionUser(connKey, m_sessionID,lineIaTaStr);
					bConnUserRegistered = true;
					
				} catch (IOException ioe) {
					throw new SABREException(HSSPDriver.getResourceString(SABREManager.isDetailedErrorOccurredTextEnabled() ? "ERROR_SOCKET_CREATE_DETAILED_MESSAGE" : "ERROR_SOCKET_CREATE", new Object[] {hostDNSName, ioe})); // socket creation error
				}
			}
			
			// The registry entry is written before anything is sent, so it is already updated if
			// the send below fails.
			if (m_reviveSession) {
				// BEGIN Remember the session
				String currentURL = getSessionURL(true);
				// Save this URL in the session registry/state file.
				if (currentURL != null)
					HSSPSessionRegistry.putSessionURL(m_sessionID, currentURL);
				// END Remember the session
			}

			SessionHeader header = context.getSessionHeader();
			
			// check for state
			int headerState = header.getState();
			// A header still in state 0 takes over the state, line/terminal address and lock id
			// saved in the settings, but only when the saved state differs from 0. A header
			// already past state 0 keeps its own values.
			if (headerState == 0 && m_settings.containsKey("state")) {
				
				// Take over the state, line/terminal address and lock id from the
				// settings when they differ from the session header state.
				
				int settingsState = ((Integer) m_settings.get("state")).intValue();
				if (headerState != settingsState) {
					header.setState(settingsState);
					ResourceID resourceID = header.getResourceID();
					if (m_settings.containsKey("lniata")) {
						LineIaTa lineIaTa = ((LineIaTa)m_settings.get("lniata"));
						resourceID.setLineIaTa(lineIaTa);
					}
					if (m_settings.containsKey("lockid")) {
						String lockID = m_settings.getProperty("lockid");
						// The lock id is hex text. It is parsed as a long and narrowed to int so
						// the full 32-bit range fits: "1A2B" gives 6699 and "FFFFFFFF" gives -1.
						// Text that is not hex throws NumberFormatException.
						long lockid = Long.parseLong(lockID, 16);
						resourceID.setLockID((int)lockid);
					}
					header.setResourceID(resourceID);
					// With restored state, no payload in the settings and connect-on-maintain off,
					// the method returns here. Nothing is sent, the context is not flagged to be
					// connected, and the payload-list clearing and registry wait at the end are
					// skipped.
					if (!m_settings.containsKey("payload")) {
						if (!HSSPDriver.isConnectOnMaintain())
							return;	
					}
				}
			}
			// Flag this context to be connected to the next time data comes.
			context.setFlagToBeConnected();
			
			ChangeChangeIdentifier changeChangeIdentifier = new ChangeChangeIdentifier(payload);
			
			// For a normal payload a BBRG may go first, and then this payload is not sent here.
			// connect() passes m_payloadToSendOnConnect, and addPayload() sends that field once
			// the BBRG response arrives. That is why the blocking service below also runs while
			// m_bbrgResponsePending is set.
			if (!changeChangeIdentifier.isChangeChange()) {
				// check if BBRG should be sent first
				if (!sendBBRGConditionally(connInfo, context, changeChangeIdentifier)) {
					context.sendToHost(payload);
				}
			} else {
				// substitute the payload with an display M if exists
				ByteBuffer ccPayload = payload;
				// With substitution on, *M is sent in place of the change-change command, and the
				// context is told so through setDisplayMChangeChangePending().
				if (bSubstituteDisplayMforChangeChange) {
					Message message = new Message("*M");
					ccPayload = HSSPDriver.translateMessageToPayload(message, null, context.getCodeSet(), false);
					context.setDisplayMChangeChangePending(true);
				}
				// A BBRG due for a change-change is not sent now. Responses are held instead:
				// addPayload() stores the change-change response, sends the BBRG, and releases the
				// held response when the BBRG response arrives.
				if (shouldSendBBRG(connInfo, previousConnKey, changeChangeIdentifier)) {
					/**
					* Hold message events until the BBRG response has been received
					*/
					m_holdChangeChangeMessageReadyEvent = true;
				}
				context.sendToHost(ccPayload);
			}
			
			//Do a blocking call if printer session or BBRG has been sent to the host.
			if (bSetAsCurrentHost && (isPrinterSession() || m_bbrgResponsePending || payload == null)) {
				// Blocks for the host's answer when this host became current and one of these
				// holds: the session is a printer session, a BBRG is pending, or there is no
				// payload.
				try {
					
					context.service(-1, true);
				} catch (SABREException e) {
					// On failure both BBRG flags are dropped. Otherwise the next response would be
					// discarded as a BBRG response, or held with no BBRG to release it.
					m_bbrgResponsePending = false;
					m_holdChangeChangeMessageReadyEvent = false;
					throw e;
				} finally {
					context.setUpToDate(false);
				}
			} else {
				context.checkDispatchException();
			}
			
			// BEGIN Log messages
			if (Log.isInfoEnabled()) {
				try	{
					Log.info(getLineIaTa() + " " + HSSPDriver.getResourceString("HOST_CONNECT_COMPLETE", new Object[] {hostDNSName})); // host connect complete
				} catch (SABREException e) {}
			}
			// END Log messages
			
		} catch (SABREException sabree) {
			// Undoes the connection user registration made above for a new connection. The context
			// and connection info stay cached.
			try {
				//release connection user if it was registered
				if( bConnUserRegistered ) {
					String lineIaTaStr = "000000";
					try {
						lineIaTaStr = getLineIaTa().toString();
					} catch (Exception e) {}
					ConnectionManager.removeConnectionUser(connKey, m_sessionID, lineIaTaStr);
				}
			} catch (IOException ioe) {
				// ignore as the connection is not available now.
			}

			// A connect without payload (initial connect or revive) goes through the common
			// handler. That handler swallows the exception when throwsabreexceptions is false. A
			// failed change-change or print-host connect is rethrown to its caller.
			if (payload == null) 
				// Entire host exception handling cycle should take place. This will handle re-connect on pre-connected hosts as well.
				handleConnectExceptions(sabree);
			else 
				throw sabree;
			}

		// clear the payload list if no payload was sent.
		if ((payload == null) || (payload.length() == 0))
			m_payloadList.clear();

		// Just above, the payload list is cleared when no payload went out, so replies gathered by
		// the blocking service during a plain connect or revive are not handed to the application.
		// With revive on, this then waits, bounded by 1000, for dispatch() to report that the
		// context updated the session registry.
		if (m_reviveSession)
			updateSessionRegistryDone.waitOnFlag(true, 1000);
	}

	private class ChangeChangeIdentifier
	{
		// Change-Change data elements
		private boolean isChangeChangeRequest = false;
		private String changeChangePAID = "";
		
		public ChangeChangeIdentifier (Message message) {
			// A change-change has more than three characters and starts with two change
			// characters. The PAID is everything between those and the last character: for a text
			// of length 6 it is characters 2 to 4.
			this.isChangeChangeRequest = message != null && 
					message.getText().length() > 3  && 
					message.charAt(0) == Message.ASCII_CHANGE && 
					message.charAt(1) == Message.ASCII_CHANGE;

			if (this.isChangeChangeRequest) {
				String messageText = message.getText();
				this.changeChangePAID = messageText.substring(2, messageText.length() - 1);
				}	
		}
		
		public ChangeChangeIdentifier (ByteBuffer payload) {
			// Same rule on the raw payload: the first two bytes are compared with 0x7C, and the
			// PAID is decoded with Cp037 and loses the last character.
			this.isChangeChangeRequest = payload != null && 
					payload.length() > 3 && 
					payload.byteAt(0) == (byte)0x7C && 
					payload.byteAt(1) == (byte)0x7C;

			if (this.isChangeChangeRequest) {
				try {
					String payloadText = payload.toString("Cp037");
					this.changeChangePAID = payloadText.substring(2, payloadText.length() - 1);
				} catch (UnsupportedEncodingException ex) {
					// If Cp037 is unavailable, the request stays flagged as a change-change but
					// with an empty PAID.
					this.changeChangePAID = "";
				}
			}	
	}
		
		public boolean isChangeChange() {
			return this.isChangeChangeRequest;
		}
		
		/**
		 * True for a change-change whose target (HOME meaning the default PAID) is neither found
		 * in the cluster table nor address-like.
		 */
		public boolean isChangeChangeTPF() {
			return this.isChangeChangeRequest && !isLDAPHost();
		}
		
		public String getChangeChangePAID() {
			return (isChangeChange()) ? this.changeChangePAID : "";
		}
		
                private boolean isLDAPHost() {
                    String paidHostName = this.changeChangePAID;

                    if ("HOME".equals(this.changeChangePAID))
                        paidHostName = HSSPSession.this.m_defaultPaidHostName;

                    return ((null != HSSPSession.this.m_hostClstrTbl.getHostDNSName(paidHostName))
                            || isValidAddress(paidHostName));
                }
        }
        
	private HSSPMessage receiveImpl(long timeout, boolean fAnySeqnum, byte seqnum) throws SABREException
	{
		ConnectionContext context = getConnectionContext(m_currentConnKey);
		if (null == context)
		{
			SABREException se = new SABREException("receiveImpl(): connection context is missing for " + m_currentConnKey);
			// BEGIN Log messages
			Log.error("", se);
			// END Log messages
			throw se;
		}
		SessionHeader header = context.getSessionHeader();

		PayloadWithSequenceNumber response = getMessage(timeout, true, fAnySeqnum, seqnum);

		// Options
		Properties optionsProps = new Properties();
		optionsProps.put("sequencenumber", new Byte(response.getSeqNum()));
		optionsProps.putAll(getOptions(header));

		HSSPMessage message = new HSSPMessage(optionsProps);
		HSSPDriver.translatePayloadToMessage(response.getPayload(), message, header.isC1C2Suppressed(), header.getCodeSet());

		return message;
	}

	private synchronized PayloadWithSequenceNumber getMessage(boolean fAnySeqnum, byte seqnum)
	{
		// Find the appropriate payload element and return it.
		for (int i = 0; i < m_payloadList.size(); i++) {
			PayloadWithSequenceNumber rval = (PayloadWithSequenceNumber)m_payloadList.get(i);
			// Payloads are taken in arrival order. With fAnySeqnum false, the first one carrying
			// seqnum is removed and the rest stay queued.
			if (fAnySeqnum || (rval.getSeqNum() == seqnum)) {
				// Remove the payload from the vector and return it.
				m_payloadList.removeElementAt(i);
				return rval;
			}
		}
		return null;
	}

	private synchronized PayloadWithSequenceNumber getMessage(long timeout, boolean fBlock, boolean fAnySeqnum, byte seqnum) throws SABREException 
	{
		PayloadWithSequenceNumber rval = null;
		try
		{
			if (isClosed()) {
				throw new SABREException(HSSPDriver.getResourceString("SESS_CLOSED"));	// session closed
			}

			long now = 0;
			long endTime = 0;
			if (fBlock) 
			{
				// A timeout of -1 means the configured connect timeout. A blocking call with
				// timeout 0 has no deadline and loops until a matching payload arrives.
				if (timeout == -1)
					timeout = SABREManager.getConnectTimeout();
				if (timeout > 0)
				{
					now = System.currentTimeMillis();
					endTime = now + timeout;
				}
			}

			ConnectionContext context = getConnectionContext(m_currentConnKey);

			// First attempt to get a message out of the already available payload list.
			rval = getMessage(fAnySeqnum, seqnum);

			if (rval == null)
			{
				if (null == context) 
				{
					SABREException se = new SABREException("there is no connection context for " + m_currentConnKey);
					// BEGIN Log messages
					Log.error("getMessage(long timeout, boolean fBlock, boolean fAnySeqnum, byte seqnum)", se);
					// END Log messages
					throw se;
				}

				do 
				{
					long delay = 0;
					if (fBlock && (timeout > 0))
					{
						// Each service call waits for what is left of the deadline minus 1, but at
						// least 1. With timeout 5000 the first wait is 4999; once 4998 have
						// passed, the next wait is 1. A non-blocking call services once with delay
						// 0.
						delay = (endTime - now - 1);
						if (delay < 1)
							delay = 1;
					}
					// dispatches all the received packets
					context.service(delay, fBlock);
					rval = getMessage(fAnySeqnum, seqnum);
					if (fBlock && (rval == null))
						now = System.currentTimeMillis();
				} while ((rval == null) && fBlock && ((timeout == 0) || (now < endTime)));
			}

			// Clears the up-to-date flag once a payload was obtained and
			// the payload list is empty.
			if (rval != null) {
				// The context is marked not up to date once this call has taken the last queued
				// payload.
				if (context != null && m_payloadList.size() == 0)
					context.setUpToDate(false);
			} else if (fBlock) {

				// This TimeOutException is caught by the handler below like any other
				// SABREException. It is rethrown when throwsabreexceptions is set; otherwise the
				// caller gets an error payload instead of null.
				throw new TimeOutException();
			}

			// Update the session registry.
			SessionManager.updateSession(this, m_reviveSession, m_reviveIgnoreLockID);
			
		} catch (SABREException sabree) {
			// The error payload is tagged with the requested sequence number, so a caller waiting
			// on that number still receives it.
			ByteBuffer payload = handleReceiveExceptions(sabree, seqnum);
			rval = new PayloadWithSequenceNumber(payload, seqnum);
			
		}

		return rval;
	}
    
    private boolean isValidAddress(String hostName) {
        boolean retVal = false;

        // check if hostName contains a dot or is "localhost"
        if (null != hostName && ((hostName.indexOf('.') >= 0)
                || "localhost".equalsIgnoreCase(hostName))) {
            retVal = true;
        }

        return retVal;
    }

	/**
	* Pre-processes the message to be sent to the host. A change-change command
	* connects to the requested host and sends the message there.
	* @param context
	* @param payload
	* @return true if the message has already been sent, false otherwise
	*/
	private boolean preProcessMessageToHost(ConnectionContext context, ByteBuffer payload) throws SABREException {

		// Returns true when this method has already sent the payload, which happens for every
		// change-change whose target resolves to a host; the caller must not send it again. A
		// change-change whose target is neither in the cluster table nor address-like returns
		// false and goes out unchanged on the current host.
		ChangeChangeIdentifier changeChangeIdentifier = new ChangeChangeIdentifier(payload);

		if (changeChangeIdentifier.isChangeChange()) {
			// Extract the host name and attempt to connect to it. Any attempt to
			// connect to a host that is already connected is handled by connectToHost().

			String paidHostName = extractHostNameFromChangeChange(payload, context.getCodeSet());
                        // HOME is rewritten into a change-change to the default host's PAID name,
                        // and that rebuilt payload is what connectToHost() sends.
                        if ( paidHostName.equalsIgnoreCase("HOME") ) {
                                paidHostName = m_defaultPaidHostName;
                                Message message = new Message();
                                message.append(Message.ASCII_CHANGE);
                                message.append(Message.ASCII_CHANGE);
                                message.append(paidHostName);
                                message.append(Message.ASCII_EOMC_CHAR);
                                payload = HSSPDriver.translateMessageToPayload(message, null, context.getCodeSet(), false);
                        }

			boolean bSubstituteDisplayMforChangeChange = false;

			String hostDNSName = null;

			hostDNSName = m_hostClstrTbl.getHostDNSName(paidHostName);
            // A name missing from the cluster table is accepted only if it is address-like. It is
            // then used directly as the DNS name, and the command is replaced by *M when sent.
            if (hostDNSName == null) {

                // verify if it is a valid hostname or in the *\IPAddress format
                // if not, return the preprocessmessage with a false response.
                if (!isValidAddress(paidHostName)) {

                    // return the send message process back to send(String/ByteBuffer)
                    // so that the message can be sent without buffering the payload.
                    return false;

                } else {
                    // Substitute a display M to the hidden segment.
                    hostDNSName = paidHostName;
                    bSubstituteDisplayMforChangeChange = true;
                }

            } else {

                // NATIVE, when resolved through the cluster table, also gets the *M substitution.
                if (paidHostName.equalsIgnoreCase("NATIVE")) {
                    // Substitute a display M to the hidden segment.
                    bSubstituteDisplayMforChangeChange = true;
                }

            }

			Properties hostProps = new Properties();
			boolean isDefaultHost = buildHostPropertiesForChangeChange(hostDNSName, hostProps);

			// The target becomes the current host. previousConnKey in the send methods still names
			// the host the session came from.
			connectToHost(isDefaultHost, true, hostProps, payload, bSubstituteDisplayMforChangeChange);

			// Add this session to session manager (immaterial of session revive flag). 
			SessionManager.addSession(this, m_reviveSession, m_reviveIgnoreLockID);

			// message has been sent over the connection
			return true;
		}
		// A cross command is recognised only when the whole payload equals the configured command
		// and the session is not a printer session. The flag makes addPayload() prepend the answer
		// to the host's next reply. The command itself is still sent by the caller, since this
		// path returns false.
		if (!isPrinterSession() && !SABREManager.isDisableCrossJVersion() && 
				SABREManager.getCrossJVersionCommand().equals(payload)){
			m_crossJVersionResponsePending = true;
		}
		if(!isPrinterSession() && !SABREManager.isDisableCrossJURL() && 
				SABREManager.getCrossJURLCommand().equals(payload)){
			m_crossJURLResponsePending = true;
		}
		if(!isPrinterSession() && !SABREManager.isDisableCrossJPing() &&
				SABREManager.getCrossJPingCommand().equals(payload)){
			m_crossJPingResponsePending = true;
			try {
				// Load the JPing plug-in according to the JVM version.
				Properties plugIns = new Properties();
				// Keys are the version ranges handed to JCSAPIUtilities.loadPlugInAccordingJVM();
				// values are the plug-in class names.
				plugIns.put("1.0,1.4", "com.zendanix.jsapi.plugin.jping.JPingInMilliseconds");
				plugIns.put("1.5,+", "com.zendanix.jsapi.plugin.jping.JPingInNanoseconds");
				
				m_jPing = (JPing) JCSAPIUtilities.loadPlugInAccordingJVM(plugIns);
				m_jPing.start();
			} catch (Exception e){
				Log.debug("Trying to load the basic JPingInMilliseconds plug-in because an Exception has occurred", e); // Exception message goes to debug only
				try {
					// Fall back to the millisecond JPing plug-in
					m_jPing= (JPing) JCSAPIUtilities.loadPlugIn("com.zendanix.jsapi.plugin.jping.JPingInMilliseconds");
					// start the timer
					m_jPing.start();
				} catch (Exception e2){ 
					// With no timer loaded the flag is cleared, so addPayload() never calls
					// m_jPing for this request.
					m_crossJPingResponsePending = false;
					Log.warn("The basic plug-in JPingInMilliseconds couldn't be loaded either. #JPING feature is being turned off for this request", e2);
				}
			}
		}
		// this is not a change-change command. Send the message using the current session header.
		return false;
	}

	private boolean buildHostPropertiesForChangeChange(String hostDNSName, Properties hostProps) {
		boolean isDefaultHost = false;
		if (Log.isInfoEnabled()) {
			try	{
				Log.info(getLineIaTa() + " " + HSSPDriver.getResourceString("CHANGE_CHANGE_REQUEST", new Object[] {hostDNSName})); 
			} catch (SABREException e) {}
		}

		// check if the connection exists
		ConnectionInfo connInfo = getConnectionInfo(hostDNSName);
		// A host connected before reuses its own properties and keeps its default-host flag.
		if (connInfo != null) {
			// only host properties are needed
			connInfo.buildHostProperties("", hostProps, false);
			isDefaultHost = connInfo.isDefaultHost();
		} else {
			// A host never connected gets the default host's properties, including its user name
			// and lock id, with only hostname replaced, and is never marked as the default host.
			// Without a default context, hostProps stays empty.
			ConnectionContext defaultContext = getConnectionContext(m_defaultConnKey);
			if (null != defaultContext) {
				connInfo = defaultContext.getConnectionInfo();
				// add connection properties from the default host
				// Add the user name/lockid from the default host to the temporary host
				connInfo.buildHostProperties("", hostProps, true);
				// reset the host name
				hostProps.remove("hostname");
				hostProps.put("hostname", hostDNSName);
				isDefaultHost = false;
			} else {
				Log.warn("buildHostPropertiesForChangeChange() there is no connection context for " + m_defaultConnKey);
			}
		}
		return isDefaultHost;
	}

	// Extracts the HostName from a change-change command embedded within a message.
	private String extractHostNameFromChangeChange(ByteBuffer payload, int codeSet)
	{
		final Message ccMsg = HSSPDriver.translatePayloadToMessage(payload, null, true, codeSet);

		StringBuffer rval = new StringBuffer();
		boolean fDone = false;
		// Returns the characters from index 2 up to, but not including, the last one. For a
		// translated message of length 7 that is indexes 2 to 5.
		for (int p = 2; (!fDone) && (p < ccMsg.length() - 1); p++) 
		{
			char c = ccMsg.charAt(p);
			rval.append(c);
		}
		return rval.toString();
	}

	/**
	 * Retrieve the URL for the current session state.
	 * @param bDonotCareForSessionState if true, closed hosts are included in the URL as well.
	 * @return String representing the current state, or null if there are no host properties.
	 */
	private String getSessionURL(boolean bDonotCareForSessionState)
	{
		// Builds the revive URL from m_connectionInfoVec. The default host's properties go in
		// unprefixed and every other host as cc1_, cc2_ ... in vector order, followed by cc_count,
		// activehost and the four flags. With bDonotCareForSessionState false, closed non-default
		// hosts are left out, and a closed default host is left out when it is the only entry.
		String url = null;
		Properties sessionProps = new Properties();
		int ccHostCount = 0;
		boolean bDefHostClosed = false;
		int hostCount = m_connectionInfoVec.size();

		//BEGIN Recording last active host for the shared session.
		int lastActiveHostFlag = 0;
		for (int i=0; i<hostCount; i++) {
			ConnectionInfo connInfo = (ConnectionInfo) m_connectionInfoVec.get(i);
			if (connInfo != null) {
				if ((connInfo.isDefaultHost())){
					bDefHostClosed = connInfo.isClosed();
					// a closed default host is left out when it is the only host
					if (hostCount != 1 || bDonotCareForSessionState || (hostCount == 1 && !bDefHostClosed))
						connInfo.buildHostProperties("", sessionProps, false);
					lastActiveHostFlag = 0;
				} else if (!connInfo.isClosed() || bDonotCareForSessionState) {
					// Numbering follows inclusion, not vector position. For hosts [default, B
					// closed, C] with closed hosts excluded, C becomes cc1_.
					ccHostCount ++;
					connInfo.buildHostProperties("cc" + ccHostCount + "_", sessionProps, false);
					// activehost ends as the number of the last included non-default host. It is 0
					// when the default host is the last entry in the vector.
					lastActiveHostFlag = ccHostCount;
				}
			}
		}

		if (ccHostCount > 0) 
			sessionProps.put("cc_count", new Integer(ccHostCount));
		sessionProps.put("activehost", new Integer(lastActiveHostFlag));

		//END Recording last active host for the shared session.

		if (sessionProps.size() != 0) {
			// Add boolean flags to the session properties
			sessionProps.put("async",  getAsyncFlagAsString());
			sessionProps.put("keepalive", getKeepAliveFlagAsString());
			sessionProps.put("accumulatemsg", getAccumulateMsgFlagAsString());
			sessionProps.put("throwsabreexceptions",  getThrowSABREExceptionsFlagAsString());
		
			// Package into a URL string.
			URLFormat urlf = new URLFormat();
			url = urlf.format(sessionProps);
		}

		return url;
	}

	/**
	 * Retrieve the connection info for a host, if available.
	 * @param hostDNSName String
	 * @return ConnectionInfo
	 */
	private ConnectionInfo getConnectionInfo(String hostDNSName)
	{

		// check if the host has been connected for the session before
		ConnectionInfo connInfo = null;
		int hostCount = m_connectionInfoVec.size();
		boolean bFound = false;
		// Host names match ignoring case. The first match is returned, or null when none matches.
		for (int i=0; i<hostCount && !bFound; i++) {
			connInfo = (ConnectionInfo) m_connectionInfoVec.get(i);
			if (connInfo != null) {
				String localHostDNSName = connInfo.getHostDNSName();
				if (localHostDNSName != null && hostDNSName != null && localHostDNSName.equalsIgnoreCase(hostDNSName))
					bFound = true;
			}
			if (!bFound)
				connInfo = null;
		}
		return connInfo;
	}

	private ConnectionToken getConnectionToken(String clusterName)
	{
		return (ConnectionToken) m_connectionTokenMap.get(clusterName);
	}

	/**
		This method strips off any change-change hosts found in the url.
		Any other properties are left untouched in the argument 'longURLProps'.
	*/
	private Properties[] stripChangeChangeHostProps( Properties longURLProps )
	{
		// Moves every ccN_ key, for N from 1 to cc_count, out of longURLProps into its own
		// Properties without the prefix, and removes cc_count as well. longURLProps is changed in
		// place; in connect() it is m_settings. A missing, zero or negative cc_count returns null,
		// and a non-numeric one throws NumberFormatException.
		Properties [] ccHostsProps = null;
		Integer cc_countObj = null;
		int defaultPoolType = 0;
		String protocol = (String) longURLProps.get("protocol");
		String subProtocol = (String) longURLProps.get("subprotocol");
		String subSubProtocol = (String) longURLProps.get("subsubprotocol");

		// subsubprotocol exists for default url.
		if( null != subSubProtocol )
			defaultPoolType = HSSPDriver.getPoolTypeFromSubSubProtocol(subSubProtocol);

		String countStr = (String) longURLProps.remove("cc_count");
		if( countStr == null )
			cc_countObj = new Integer(0);
		else
			cc_countObj = Integer.valueOf(countStr);

		int cc_count = cc_countObj.intValue();
		Vector ccHostsPropsVec = new Vector();
		for (int i = 1; i <= cc_count; i++) 
		{
			Properties cchostProp = new Properties();
			String ccid = "cc" + i + "_";

			// protocol
			longURLProps.remove(ccid + "protocol");
			// Protocol parts are copied from the default URL. Per-host protocol keys are removed
			// and ignored.
			if (protocol != null)
				cchostProp.put("protocol", protocol);

			// subprotocol
			longURLProps.remove(ccid + "subprotocol");
			if (subProtocol != null)
				cchostProp.put("subprotocol", subProtocol);

			// subsubprotocol
			longURLProps.remove(ccid + "subsubprotocol");
			if (subSubProtocol != null)
				cchostProp.put("subsubprotocol", subSubProtocol);

			// hostname
			String hostName = (String) longURLProps.remove(ccid + "hostname");
			if (hostName != null)
				cchostProp.put("hostname", hostName);

			// port
			Object port = longURLProps.remove(ccid + "port");
			if (port != null)
				cchostProp.put("port", port);

			// Both default url and change change url may have the lniata and lockid properties.
			Object ccLnIaTa = longURLProps.remove(ccid + "lniata");
			Object ccLockID = longURLProps.remove(ccid + "lockid");
			switch (defaultPoolType)
			{
				// Pool types 1 and 3, the values isFixedTerminalSession() and isPrinterSession()
				// test, give every change-change host the default URL's lniata and lockid. The cc
				// values are used only when the default lacks them. Other pool types take only the
				// per-host values. The default values are read with get(), so they stay in the
				// settings.
				case 1:
				case 3:
					Object lnIaTa = longURLProps.get("lniata");
					if (lnIaTa != null)
						cchostProp.put("lniata", lnIaTa);
					else if (ccLnIaTa != null)
						cchostProp.put("lniata", ccLnIaTa);
					Object lockID = longURLProps.get("lockid");
					if (lockID != null)
						cchostProp.put("lockid", lockID);
					else if (ccLockID != null)
						cchostProp.put("lockid", ccLockID);
					break;
				default:
					// lniata and lockid 
					if (ccLnIaTa != null)
						cchostProp.put("lniata", ccLnIaTa);
					if (ccLockID != null)
						cchostProp.put("lockid", ccLockID);
					break;
			}

			// state
			Object state = longURLProps.remove(ccid + "state");
			if (state != null)
				cchostProp.put("state", state);

			// segment override
			Object segOvrd = longURLProps.remove(ccid + "segoverride");
			if (segOvrd != null)
				cchostProp.put("segoverride", segOvrd);

			// end2end option
			Object e2eOpt = longURLProps.remove(ccid + "endtoendopt");
			if (e2eOpt != null)
				cchostProp.put("endtoendopt", e2eOpt);

			// profile
			String profileName = (String)longURLProps.remove(ccid + "profile");
			if (profileName != null)
				cchostProp.put("profile", profileName);

			// profilekey
			String profileKey = (String)longURLProps.remove(ccid + "profilekey");
			if (profileKey != null)
				cchostProp.put("profilekey", profileKey);

			// citycode
			String cityCode = (String)longURLProps.remove(ccid + "citycode");
			if (cityCode != null)
				cchostProp.put("citycode", cityCode);

			// partition
			String partition = (String)longURLProps.remove(ccid + "partition");
			if (partition != null)
				cchostProp.put("partition", partition);

			// Load balancing hostname
			Object lbHost = longURLProps.remove(ccid + "lbhost");
			if (lbHost != null)
				cchostProp.put("lbhost", lbHost);

			// Load balancing eventnumber
			Object lbEventNum = longURLProps.remove(ccid + "lbeventnum");
			if (lbEventNum != null)
				cchostProp.put("lbeventnum", lbEventNum);

			// Load balancing CSD
			Object lbCSD = longURLProps.remove(ccid + "lbcsd");
			if (lbCSD != null)
				cchostProp.put("lbcsd", lbCSD);

			// Load balancing Last
			Object lbLast = longURLProps.remove(ccid + "lblast");
			if (lbLast != null)
				cchostProp.put("lblast", lbLast);

			// debug
			Object debugObj = longURLProps.remove(ccid + "debug");
			if( debugObj != null )
				cchostProp.put("debug", debugObj );

			//BEGIN BLACKBEARD - Add BB url parameters if blackbeard is active
			// BBIndex
			Object bbIndexObj = longURLProps.remove(ccid + "bbindex");
			if( bbIndexObj != null )
				cchostProp.put("bbindex", bbIndexObj );
			
			// BBmode
			Object bbModeObj = longURLProps.remove(ccid + "bbmode");
			if( bbModeObj != null )
				cchostProp.put("bbmode", bbModeObj );
			
			// BBcorrelateid
			Object bbCorrelateIDObj = longURLProps.remove(ccid + "bbcorrelateid");
			if( bbCorrelateIDObj != null )
				cchostProp.put("bbcorrelateid", bbCorrelateIDObj );
			
			// BBanchor
			Object bbAnchorObj = longURLProps.remove(ccid + "bbanchor");
			if( bbAnchorObj != null )
				cchostProp.put("bbanchor", bbAnchorObj );
			//END BLACKBEARD
			
			ccHostsPropsVec.addElement(cchostProp);
		}

		int size = ccHostsPropsVec.size();
		if (size != 0){
			ccHostsProps = new Properties[size];
			ccHostsPropsVec.copyInto(ccHostsProps);
		}

		return ccHostsProps;
	}

	private ConnectionContext getConnectionContext(ConnectionKey key)
	{
		return (ConnectionContext) m_contextCache.get(key);
	}

	/**
	 * @return the context of the current connection key
	 */
	ConnectionContext getConnectionContext()
	{
		return getConnectionContext(m_currentConnKey);
	}

	/**
	 * Passes a request through the printer filters, built on first use when a print-service URL
	 * is configured; a filter that answers the request itself dispatches its reply.
	 * @return the request to send, or null when a filter has already answered it
	 */
	private ByteBuffer filterPrinterRequest(ByteBuffer payload)
	{
		if (null == m_printerFilters && null != SABREManager.getPtrInterceptionURL() && !isPrinterSession()) {
			PrinterMessageFilter.init(new HSSPDriverPrinterMessage());
			PrinterMessageFilter chain = new SignOutFilter();
			chain.addFilter(new PrinterEndFilter());
			chain.addFilter(new PrinterDesignationFromPrinterNameFilter());
			chain.addFilter(new PrinterDesignationFilter());
			chain.addFilter(new PrinterSpacingFilter());
			chain.addFilter(new PrinterAtomicPrintSpacingFromLNIATAFilter());
			chain.addFilter(new PrinterAtomicPrintSpacingFromPrinterNameFilter());
			chain.addFilter(new PrinterAtomicPrintFromLNIATAFilter());
			chain.addFilter(new PrinterAtomicPrintFromPrinterNameFilter());
			chain.addFilter(new HSSPPrinterMultiplePrintFilter());
			chain.addFilter(new HSSPPrinterPrintFilter());
			m_printerFilters = chain;
		}
		return (null == m_printerFilters) ? payload : m_printerFilters.processRequest(this, m_currentConnKey.getHostDNSName(), payload);
	}

	/**
	 * Creates and caches a context on the first use of a key. Contexts are dropped only by
	 * clearReferences().
	 */
	private ConnectionContext getOrCreateConnectionContext(ConnectionKey key)
	{
		ConnectionContext rval = getConnectionContext(key);
		if (rval == null)
		{
			rval = new ConnectionContext(this);
			m_contextCache.put(key, rval);
		}
		return rval;
	}

	/**
	 * Closing ends with isClosing() false, so fireErrorOccurred() notifies listeners again after a
	 * later connect.
	 */
	private void setClosed()
	{
		setIsClosing(false);
		m_fOpen = false;
	}

	private void setOpen()
	{
		m_fOpen = true;
	}

	private boolean isPrinting()
	{
		return m_bPrinting;
	}

	private void setLastSABREException(SABREException sabree)
	{
		m_lastSABREException = sabree;
	}

	public SABREException getLastSABREException()
	{
		return m_lastSABREException;
	}

	private void handleConnectExceptions(SABREException sabree) throws SABREException
	{
		//BEGIN Log messages
		try	{
			Log.error(getLineIaTa() + " " + HSSPDriver.getResourceString("ERROR_SESSION_CREATE"), sabree); // unable to create a session
		} catch (SABREException e) {}
		//END Log messages
		
		setLastSABREException(sabree);
		// The exception is always recorded. It is rethrown only when throwsabreexceptions is set;
		// otherwise the caller carries on.
		if (canThrowSABREExceptions())
		{
			throw sabree;
		}
	}

	private void handleSendExceptions(SABREException sabree) throws SABREException
	{
		handleSendExceptions(sabree, (byte)0x0);
	}
	
	private void handleSendExceptions(SABREException sabree, byte seqNum) throws SABREException
	{
		String errMessageStr = HSSPDriver.getResourceString("HOST_UNREACHABLE_ERROR_MSG"); //error sending message to host
		String exceptionStr = errMessageStr + " - " + m_currentConnKey.getHostDNSName();

		// Don't update in case of error
		m_updateConnectionUserCount = false;

		// Remember the exception, then fire an errorOccurred() message.
		setLastSABREException(sabree);

		// The event fires before the rethrow, so listeners see the error in both modes. With
		// throwsabreexceptions off, the error text is also queued as a payload the application can
		// receive. Registration of connection users stays off until a later send succeeds.
		fireErrorOccurred(exceptionStr, seqNum);

		// Let the exception be thrown back to the caller.
		if (canThrowSABREExceptions())
		{
			throw sabree;
		}	

		// Add the error the payload list to be retrieved by the calling application.
		// Have to use a dummy message format for this.
		ByteBuffer buffer = null;
		Message errorMessage = new Message(errMessageStr);
		reformatErrorMessage(errorMessage);
		buffer = HSSPDriver.translateMessageToPayload(errorMessage, null, 0, true);

		this.doNotHoldChangeChangeMessageEvent(); // this prevents sending of bbrg and an additional event from being sent to the listeners
		// add the payload into the list
		addPayload(buffer, seqNum);
	}

	/**
	 * Helper method used to handle receive exceptions no matter what the cause.
	 * @param sabree
	 * @throws SABREException
	 */
	private ByteBuffer handleReceiveExceptions(SABREException sabree, byte seqNum)
	throws SABREException 
	{
		ByteBuffer buffer = null;

		String errMessageStr = HSSPDriver.getResourceString("HOST_UNREACHABLE_ERROR_MSG"); //error sending message to host
		// A timeout gets its own message text; every other failure reports the host as
		// unreachable.
		if (sabree instanceof TimeOutException) {
			errMessageStr = HSSPDriver.getResourceString("HOST_RCV_TIMEDOUT_ERROR_MSG"); //error receiving message from host
		}

		String exceptionStr = errMessageStr + " - " + m_currentConnKey.getHostDNSName();

		// Remember the exception, then fire an errorOccurred() message.
		setLastSABREException(sabree);

		fireErrorOccurred(exceptionStr, seqNum);

		// Let the exception be thrown back to the caller.
		if (canThrowSABREExceptions())
		{
			throw sabree;
		}	

		// Return the error as a payload to be retrieved by the calling application.
		// Have to use a dummy message format for this.
		Message errorMessage = new Message(errMessageStr);
		reformatErrorMessage(errorMessage);
		buffer = HSSPDriver.translateMessageToPayload(errorMessage, null, 0, true);

		return buffer;
	}


	/** 
	 * Reformat the error message. Drop the last character (and a trailing period)
	 * and put a cross lorraine character at the start and end.
	 */
	private void reformatErrorMessage(Message msg)
	{
		// Example: "Host error." becomes marker, "Host error", marker. The last character is
		// always dropped, and the one before it is also dropped when it is a period. A
		// one-character text leaves just the two markers.
		StringBuffer sb = new StringBuffer();
		int p = 0;

		sb.append(Message.ASCII_CROSS_LORRAINE);

		// Remove the last character.
		for ( ; p < (msg.length() - 2); p++) 
			sb.append(msg.charAt(p));

		if ( (p < (msg.length() - 1)) && (msg.charAt(p) != '.') )
			sb.append(msg.charAt(p));

		sb.append(Message.ASCII_CROSS_LORRAINE);

		msg.setText(sb.toString());
	}

	/**
	 * Contexts and tables are cleared before the listeners are removed, and removeSABREListeners()
	 * sends each listener a 1001 event. The session manager entry goes last.
	 */
	private void clearReferences()
	{
		m_hostClstrTbl.clear();
		m_payloadList.clear();
		m_connectionInfoVec.clear();
		m_connectionTokenMap.clear();
		m_contextCache.clear();
		removeSABREListeners();
		SessionManager.removeSession(this); 
	}

	/** 
	 * Clear the response message queue 
	 */
	public void clearResponseMessageQueue() 
	{
		m_payloadList.clear();
	}

	public boolean hasSABREListeners()
	{
		return (m_listeners.size() > 0);
	}

	/**
	 * Each listener gets an errorOccurred event (id 1001) naming itself before the list is
	 * cleared. Unlike fireErrorOccurred(), this also happens while closing, and an exception from
	 * a listener is not caught.
	 */
	public void removeSABREListeners()
	{
		for (int i = 0; i < m_listeners.size(); i++) {
			SABREListener l = (SABREListener) m_listeners.get(i);
			l.errorOccurred(new SABREEvent(this, SABREEvent.ERROR_OCCURRED, HSSPDriver.getResourceString("SABRE_LISTENER_REMOVED", new Object[] {l.toString()}))); //sabre listener removed
			try	{
				Log.warn(getLineIaTa().toString() + " " + HSSPDriver.getResourceString("SABRE_LISTENER_REMOVED", new Object[] {l.toString()})); //sabre listener removed
			} catch (SABREException e) {}
		}
		m_listeners.clear();
	}

	/**
	* Retrieves the LB Event Num as a String from the connectionContext for this session
	* @return String
	*/
	public String getLBEventNumAsString() {	
		String retVal = "";

		// retrieve the LB Event Num
		final ConnectionContext context = getConnectionContext(m_currentConnKey);
		if( null != context) {
			final ConnectionInfo connInfo = context.getConnectionInfo();
			retVal = connInfo.getLBEventNumAsString();
		}

		return retVal;
	}

	/**
	* Retrieves the LB Host from the connectionContext for this session
	* @return String
	*/
	public String getLBHost() {
		String retVal = "";

		// retrieve the LB Host
		final ConnectionContext context = getConnectionContext(m_currentConnKey);
		if( null != context) {
			final ConnectionInfo connInfo = context.getConnectionInfo();
			retVal = connInfo.getLBHost();
		}

		return retVal;
	}

	public SequenceNumberGenerator getSequenceNumberGenerator()
	{
		return m_seqNumGenerator;
	}

	public void clearBBRGPending() {
		this.m_bbrgResponsePending = false;
	}
}
