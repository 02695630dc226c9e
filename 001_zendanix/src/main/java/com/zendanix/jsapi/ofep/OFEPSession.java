package com.zendanix.jsapi.ofep;

import com.zendanix.jsapi.AbstractSession;
import com.zendanix.jsapi.LineIaTa;
import com.zendanix.jsapi.Log;
import com.zendanix.jsapi.Message;
import com.zendanix.jsapi.SABREEvent;
import com.zendanix.jsapi.SABREEventMulticaster;
import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.SABREListener;
import com.zendanix.jsapi.SABREManager;
import com.zendanix.jsapi.TimeOutException;
import com.zendanix.jsapi.util.ByteBuffer;
import com.zendanix.jsapi.util.Queue;
import com.zendanix.jsapi.util.URLFormat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.Properties;

public class OFEPSession
	extends AbstractSession
	implements Runnable
{
	private boolean		isTestAlive = true;
	private boolean		isCurrentlyAlive = true;
	private final long	keepAliveTimeout			= 2 * 60;

	private Socket		ofepSocket;
	private DataInputStream		is;
	private DataOutputStream		os;
	private OFEPPacket	ofepResponse 				= new OFEPPacket();
	private ByteBuffer	inMsgBuffer 				= new ByteBuffer();
	private Queue		recvQueue 					= new Queue();
	private LineIaTa	lineIaTa;
	private String		hostname;
	private String		fallbackHostname;						// Fallback hostname when primary not available
	private String		ofepHostname;
	private SABREListener	sabreListener;
	private Thread		reader;
	private Thread		keepAlive;
	private int			port;
	private int			lbPort;
	private int			token;
	private boolean		isClosing;
	private boolean		autoReconnect;
	private boolean		fAsynchronous;							// Asynch vs. polled I/O flag
	private String		pool;
	private SABREException	dispatchException;
	private String m_appName;
	
	private Properties	m_settings;								// Complete settings this session was created under

	private Object		sendSyncObject		= new Object();		// Object to synchronize send operation on.


	OFEPSession(
		Properties				settings							// Hashtable object containing required properties
		)
			throws SABREException
	{
		//
		// Obtain and set connection information.
		//
		hostname = settings.getProperty("hostname");
		fallbackHostname = settings.getProperty("fallbacklb");
		Boolean fAuto = ((Boolean)settings.get("autoreconnect"));
		autoReconnect = fAuto != null ? fAuto.booleanValue() : false;


		lineIaTa = (LineIaTa)settings.get("lniata");
		pool = settings.getProperty("pool");

		//
		// Use asynch I/O unless told otherwise.
		//
		Boolean async = ((Boolean)settings.get("async"));
		// False selects polled reading in service() instead of reader and keep-alive threads.
		fAsynchronous = async != null ? async.booleanValue() : true;

		//
		// Load balancer port.
		//
		Integer loadBalPort = (Integer)settings.get("port");
		// The port entry is required; a missing one fails on unboxing.
		lbPort = loadBalPort.intValue();

		//
		// Dump settings to log
		//
		if (Log.isDebugEnabled())
		{
			try
			{
				Log.debug(getLineIaTa().toString()
					+ " settings: "
					+ settings);
			}
			catch(SABREException noLineIaTa)
			{
			}
		}

		//
		// Determine if connection should
		// occur immediately.
		//
		Boolean fDeferConnect = (Boolean)settings.get("deferconnect");
		boolean deferConnect = fDeferConnect != null ? fDeferConnect.booleanValue() : false;

		//
		// Remember the app's name
		//

		m_appName = settings.getProperty("appname", null);
		// Kept by reference; connect later replaces its lniata entry.
		m_settings = settings;

		if(!deferConnect)
			connect();
	}


	public synchronized void addSABREListener(
		SABREListener		l										// SABREListener to add
		)
	{
		try
		{
			if (Log.isInfoEnabled())
			{
				Log.info(getLineIaTa().toString()
					+ " OFEPSession::addSABREListener(SABREListener l = \""
					+ (l != null ? l.toString() : null)
					+ "\"");
			}
		}
		catch(SABREException noLineIaTa)
		{
		}

		sabreListener = SABREEventMulticaster.add(sabreListener, l);

		try
		{
			if (Log.isInfoEnabled())
			{
				Log.info(getLineIaTa().toString()
					+ " OFEPSession::addSABREListener(SABREListener l) return");
			}
		}
		catch(SABREException noLineIaTa)
		{
		}
	}


	/**
	 *  Shuts down the current reader thread
	 */
	private void stopReader()
	{
		if (reader != null)
		{
			Thread temp = reader;
			// Cleared before the interrupt so the reader's loop condition fails. The interrupt
			// alone does not unblock a socket read.
			reader = null;
			temp.interrupt();
		}
	}


	private void closeSocket()
	{
		if (ofepSocket != null)
		{
			try
			{
				ofepSocket.close();
			}
			catch (IOException ex) {}
			ofepSocket = null;
		}
	}


	private void stopKeepAlive()
	{
		if (keepAlive != null)
		{
			// Clearing the field makes the keep-alive loop condition fail, and the interrupt ends
			// its sleep.
			Thread temp = keepAlive;
			keepAlive = null;
			temp.interrupt();
		}

	}

	// ----- Session Management Methods -----


	/**
	 * Establishes a connection to a back-end session.
	 * This connection will be closed explicitly by
	 * calling close, or implicitly when the object
	 * is garbage collected by the JVM.
	 */

	public void connect()
		throws SABREException
	{
		try
		{
			if (Log.isInfoEnabled())
			{
				Log.info(getLineIaTa().toString()
					+ " OFEPSession::connect()");
			}
		}
		catch(SABREException noLineIaTa)
		{
		}

		if (isClosed()) {
			SABREException sabreException = null;
			boolean lbRespOK = false;
			String[] lbHosts = {hostname, fallbackHostname};

			int lbnum = 0;

			LBClientPacket	lbRequest	= null;

			// A pool takes precedence over the line iata in the balancer request.
			if (pool != null)
				lbRequest = new LBClientPacket(pool, true);
			else
			{
				if (lineIaTa == null)
					throw new SABREException(OFEPDriver.resource.getString("USE_CLASS_OR_LNIATA"));
				lbRequest = new LBClientPacket(lineIaTa, true);
			}

			// Tries hostname first, then fallbacklb only if it is set. Only the first failure's
			// exception is kept, and it is thrown when no balancer answers outside standby mode.
			do
			{
				//
				// Contact the load balancer
				//
				Socket lbSocket = null;
				try
				{
					if (Log.isInfoEnabled())
					{
						try
						{
							Log.info(getLineIaTa().toString()
								+ " Contacting load balancer '"
								+ lbHosts[lbnum]
								+ "' on port "
								+ lbPort
								+ ".");
						}
						catch(SABREException noLineIaTa)
						{
						}
					}
					Object args[] = { lbHosts[lbnum], Integer.toString(lbPort) };
					OFEPDriver.fireOFEPEvent(this, OFEPEvent.LOAD_BALANCER_CONTACTED, MessageFormat.format(OFEPDriver.resource.getString("LB_CONTACT"), args));
					SABREManager.fireSABREEvent(this, SABREEvent.INTERNAL_BROADCAST, MessageFormat.format(OFEPDriver.resource.getString("LB_CONTACT"), args));
					lbSocket = new Socket(lbHosts[lbnum], lbPort);
					DataInputStream isLB = new DataInputStream(new BufferedInputStream(lbSocket.getInputStream()));
					DataOutputStream osLB = new DataOutputStream(new BufferedOutputStream(lbSocket.getOutputStream()));

					//
					// Use a 15 second read timeout.
					//
					lbSocket.setSoTimeout(15 * 1000);

					if (Log.isDebugEnabled())
					{
						try
						{
							Log.debug(getLineIaTa().toString()
								+ " Sending load balancer request: "
								+ lbRequest);
						}
						catch(SABREException noLineIaTa)
						{
						}
					}
					lbRequest.send(osLB);

					LBServerPacket lbResponse = new LBServerPacket();
					lbResponse.receive(isLB);

					if (Log.isDebugEnabled())
					{
						try
						{
							Log.debug(getLineIaTa().toString()
								+ " Received load balancer response: "
								+ lbResponse);
						}
						catch(SABREException noLineIaTa)
						{
						}
					}

					// A balancer in standby mode counts as a failure, and its data becomes the
					// error text.
					if (!lbResponse.getStandbyMode())
					{
						//
						// Load balancer is up - collect the
						// OFEP socket information.
						//

						ofepHostname = lbResponse.getHostName();
						port = lbResponse.getPort();
						lineIaTa = lbResponse.getLineIaTa();
						// The line iata assigned by the load balancer replaces the requested one,
						// also in m_settings. That is the caller's Properties object, so
						// getSharedSessionURL reports the assigned value.
						m_settings.remove("lniata");
						m_settings.put("lniata", lineIaTa);
						token = lbResponse.getToken();

						lbRespOK = true;
					}
					else
					{
						//
						// Load balancer is not up. Save the exception
						// to throw later on if both load balancers fail.
						//
						if (sabreException == null)
							sabreException = new SABREException(lbResponse.getData());
					}
				}
				catch(SABREException lbError)
				{
					// An error reply other than standby: the fallback is still tried.
					if (sabreException == null)
						sabreException = lbError;
				}
				catch(UnknownHostException uhe)
				{
					try
					{
						Log.error(getLineIaTa().toString()
							+ " Cannot contact load balancer.", uhe);
					}
					catch(SABREException noLineIaTa)
					{
					}
					if (sabreException == null)
					{
						Object arg[] = { lbHosts[lbnum] };
						sabreException = new SABREException(MessageFormat.format(OFEPDriver.resource.getString("UNK_HOST_LB"), arg), uhe);
					}
				}
				catch(IOException ioe)
				{
					try
					{
						Log.error(getLineIaTa().toString()
							+ " Cannot contact load balancer.", ioe);
					}
					catch(SABREException noLineIaTa)
					{
					}
					if (sabreException == null)
					{
						Object arg[] = { ioe.toString() };
						sabreException = new SABREException(MessageFormat.format(OFEPDriver.resource.getString("LB_CONN_FAIL_EXCEPT"), arg), ioe);
					}
				}
				finally
				{
					if (lbSocket != null)
					{
						try
						{
							lbSocket.close();
						}
						catch (IOException ioe) {}
					}
				}

				//
				// Increase the index into the load balancer sessions
				// to follow to the fallback session
				//

				++lbnum;

				//
				// Continue the loop until one of the load balancers has been handled
				//
			} while((lbRespOK == false) && (lbnum < lbHosts.length) && (lbHosts[lbnum] != null));

			//
			// If both load balancers are not available record the problem.
			//
			if ((lbRespOK == false) && (sabreException != null))
				throw sabreException;

			//
			// Contact OFEP.
			//
			try
			{
				if (Log.isDebugEnabled())
				{
					try
					{
						Log.debug(getLineIaTa().toString()
							+ " Contacting OFEP '"
							+ ofepHostname
							+ "' on port "
							+ port
							+ ".");
					}
					catch(SABREException noLineIaTa)
					{
					}
				}
				Object args[] = { ofepHostname, Integer.toString(port) };
				OFEPDriver.fireOFEPEvent(this, OFEPEvent.OFEP_CONTACTED, MessageFormat.format(OFEPDriver.resource.getString("OFEP_CONTACT"), args));
				SABREManager.fireSABREEvent(this, SABREEvent.INTERNAL_BROADCAST, MessageFormat.format(OFEPDriver.resource.getString("OFEP_CONTACT"), args));
				ofepSocket = new Socket(ofepHostname, port);

				is = new DataInputStream(ofepSocket.getInputStream());
				os = new DataOutputStream(ofepSocket.getOutputStream());

				// The handshake is sent and its reply read on this thread before the reader
				// starts, so the reader never consumes the reply. The reply must be type 1; type 4
				// carries an OFEP error text.
				OFEPPacket ofepReq = new OFEPPacket(OFEPPacket.CONFIG, token);
				ofepReq.append("KEEPALIVE=YES".getBytes());
				ofepReq.writeOn(os);
				os.flush();

				if (Log.isDebugEnabled())
				{
					debugLog("{TX -> OFEP}", ofepReq);
				}

				OFEPPacket ofepResp = new OFEPPacket();
				ofepResp.readOn(is);

				if (Log.isDebugEnabled())
				{
					debugLog("{RX <- OFEP}", ofepResp);
				}

				if(ofepResp.getType() != OFEPPacket.CONFIG)
				{
					if (ofepResp.getType() == OFEPPacket.ERROR)
					{
						Object arg[] = { ofepResp.toString() };
						throw new SABREException(MessageFormat.format(OFEPDriver.resource.getString("OFEP_ERROR"), arg));
					}
					else
						throw new SABREException(MessageFormat.format(OFEPDriver.resource.getString("WRONG_PACKET_TYPE"), new Integer(ofepResp.getType())));
				}
			}
			catch(UnknownHostException uhe)
			{
				Object arg[] = { ofepHostname };
				throw new SABREException(MessageFormat.format(OFEPDriver.resource.getString("UNKNOWN_HOST"), arg), uhe);
			}
			catch(IOException ioe)
			{
				closeSocket();
				throw new SABREException(OFEPDriver.resource.getString("OFEP_CONNECT_FAIL"), ioe);
			}
			catch(SABREException se)
			{
				closeSocket();
				throw se;
			}

			Object arg[] = { lineIaTa.toString() };
			OFEPDriver.fireOFEPEvent(this, OFEPEvent.SESSION_ESTABLISHED, MessageFormat.format(OFEPDriver.resource.getString("SESS_ESTABLISH"), arg));
			SABREManager.fireSABREEvent(this, SABREEvent.INTERNAL_BROADCAST, MessageFormat.format(OFEPDriver.resource.getString("SESS_ESTABLISH"), arg));

			isClosing = false;
			if (fAsynchronous)
			{
				reader = new Thread(this, "OFEPSession");
				reader.setDaemon(true);
				reader.start();

				// The keep-alive thread outlives reconnects and is created only when none is
				// running.
				if (keepAlive == null)
				{
					keepAlive = new Thread(this, "OFEPKeepAlive");
					keepAlive.setDaemon(true);
					keepAlive.start();
				}
			}
		}

		try
		{
			if (Log.isInfoEnabled())
			{
				Log.info(getLineIaTa().toString()
					+ " OFEPSession::connect() return");
			}
		}
		catch(SABREException noLineIaTa)
		{
		}
	}


	/**
	 * Closes a connection to a back-end session.
	 */

	public synchronized void close()
		throws SABREException
	{
		try
		{
			if (Log.isInfoEnabled())
			{
				Log.info(getLineIaTa().toString()
					+ " OFEPSession::close()");
			}
		}
		catch(SABREException noLineIaTa)
		{
		}

		if (!isClosed()) {
			Exception exception = null;
			try {
				// Set before the close packet so the reader's finally block skips its error,
				// socket close and disconnect handling.
				isClosing = true;
				OFEPPacket ofepReq = new OFEPPacket(OFEPPacket.DISCONNECT, token);
				ofepReq.writeOn(os);
				os.flush();

				if (Log.isDebugEnabled())
				{
					debugLog("{TX -> OFEP}", ofepReq);
				}

				// Clearing reader before the interrupt makes the reader's loop condition fail.
				// Closing the socket then ends its blocked read.
				Thread t = reader;
				reader = null;
				if (t != null)
					t.interrupt();

				ofepSocket.close();
				ofepSocket = null;

				if (fAsynchronous)
				{
					try
					{
						// wait releases this monitor while waiting, and runReader's notifyAll ends
						// it early.
						wait(5L * 1000);		// Give the thread five seconds to shutdown
					}
					catch(InterruptedException ie)
					{
					}
				}

				// Delete the client application name file

				if (m_appName != null)
					SABREManager.deleteClientAppNameFile(m_appName);

			} catch (IOException ex) {
				exception = ex;
			} finally {
				// Runs on success and on I/O failure, so threads are stopped and disconnect events
				// fire even when the close packet could not be sent.
				stopReader();
	            stopKeepAlive();
				closeSocket();
				synchronized (recvQueue) { recvQueue.notifyAll(); }

				fireDisconnect();
				OFEPDriver.fireOFEPEvent(this, OFEPEvent.SESSION_DISCONNECTED, OFEPDriver.resource.getString("SESS_DISC_CLOSE"));
				SABREManager.fireSABREEvent(this, SABREEvent.INTERNAL_BROADCAST, OFEPDriver.resource.getString("SESS_DISC_CLOSE"));

				if (exception != null)
				{
					Object arg[] = { exception.toString() };
					throw new SABREException(MessageFormat.format(OFEPDriver.resource.getString("NESTED_EXCEPT"), arg), exception);
				}
			}
		}

		try
		{
			if (Log.isInfoEnabled())
			{
				Log.info(getLineIaTa().toString()
					+ " OFEPSession::close() return");
			}
		}
		catch(SABREException noLineIaTa)
		{
		}
	}


	/**
	 * Currently does nothing besides logging.
	 */

	public void closeConnection()
		throws SABREException
	{
		try
		{
			if (Log.isInfoEnabled())
			{
				Log.info(getLineIaTa().toString()
					+ " OFEPSession::closeConnection()");
			}

			if (Log.isInfoEnabled())
			{
				Log.info(getLineIaTa().toString()
					+ " OFEPSession::closeConnection() "
					+ "returns");
			}
		}
		catch(SABREException noLineIaTa)
		{
		}
	}


	/**
	 * Closes a still-open session when collected, ignoring close errors.
	 */
	protected synchronized void finalize()
			throws Throwable
	{
		try {
			close();
		} catch (SABREException ex) {
		}
		super.finalize();
	}


	/**
	 * Returns the line iata of this session,
	 * defaulting to 000000 if none is set.
	 */

	public LineIaTa getLineIaTa()
		throws SABREException
	{
		// The default is only returned, not stored, so the null check in connect still fires.
		return (lineIaTa != null) ? lineIaTa : new LineIaTa("000000");
	}


	/**
	 * Returns true if the Session's connection
	 * has been closed.
	 */

	public boolean isClosed()
	{
		// A null socket is the only closed state; every close path nulls it.
		return ofepSocket == null;
	}


	/**
	 * Returns true if a message is available
	 * in the Session's incoming message queue.
	 */

	public synchronized boolean isMessageAvail()
			throws SABREException
	{
		checkOpen();
		// With fNoWait, async mode only checks the queue. Polled mode also reads the available
		// bytes and sleeps 5 ms if they complete no message.
		service(-1L, true);
		return !recvQueue.isEmpty();
	}


	// ----- Receive Methods -----

	/**
	 * Receives a message from the back-end
	 * application.
	 */

	public Message receive()
		throws SABREException
	{
		try
		{
			if (Log.isInfoEnabled())
			{
				Log.info(getLineIaTa().toString()
					+ " OFEPSession::receive() "
					+"Message");
			}
		}
		catch(SABREException noLineIaTa)
		{
		}

		Message rval = new Message();
		receive(rval, -1L);

		try
		{
			if (Log.isInfoEnabled())
			{
				Log.info(getLineIaTa().toString()
					+ " OFEPSession::receive() return "
					+ "Message = \""
					+ rval.toString()
					+ "\"");
			}
		}
		catch(SABREException noLineIaTa)
		{
		}

		return rval;
	}


	/**
	 * Receives a message from the back-end
	 * application.
	 * If no message is received within the specified
	 * timeout, a TimeOutException will be thrown.
	 */

	public Message receive(
		long				timeout								// Maximum time to wait
		)
			throws SABREException
	{
		try
		{
			if (Log.isInfoEnabled())
			{
				Log.info(getLineIaTa().toString()
					+ " OFEPSession::receive("
					+ "long timeout = \""
					+ timeout
					+ "\") Message");
			}
		}
		catch(SABREException noLineIaTa)
		{
		}

		Message rval = new Message();
		receive(rval, timeout);

		try
		{
			if (Log.isInfoEnabled())
			{
				Log.info(getLineIaTa().toString()
					+ " OFEPSession::receive(long timeout) return "
					+ "Message = \""
					+ rval.toString()
					+ "\"");
			}
		}
		catch(SABREException noLineIaTa)
		{
		}

		return rval;
	}


	/**
	 * Receives a message from the back-end
	 * application, if one is available. Returns
	 * null if no message is available.
	 */

	public synchronized Message receiveNoWait()
			throws SABREException
	{
		try
		{
			if (Log.isInfoEnabled())
			{
				Log.info(getLineIaTa().toString()
					+ " OFEPSession::receiveNoWait() "
					+ "Message");
			}
		}
		catch(SABREException noLineIaTa)
		{
		}

		Message rval = null;
		// receive() does not hold this monitor, so another thread's receive can take the message
		// between the check and the receive; this receive then waits up to the connect timeout.
		if (isMessageAvail())
			rval = receive();

		try
		{
			if (Log.isInfoEnabled())
			{
				Log.info(getLineIaTa().toString()
					+ " OFEPSession::receiveNoWait() return "
					+ "Message = \""
					+ (rval != null ? rval.toString() : null)
					+ "\"");
			}
		}
		catch(SABREException noLineIaTa)
		{
		}

		return rval;
	}


	/**
	 * Receives a message from the back-end
	 * application using an existing Message
	 * object.
	 */

	public void receive(
		Message				message								// Message object to fill
		)
			throws SABREException
	{
		try
		{
			if (Log.isInfoEnabled())
			{
				Log.info(getLineIaTa().toString()
					+ " OFEPSession::receive(Message)");
			}
		}
		catch(SABREException noLineIaTa)
		{
		}

		receive(message, -1L);

		try
		{
			if (Log.isInfoEnabled())
			{
				Log.info(getLineIaTa().toString()
					+ " OFEPSession::receive("
					+ "Message message = \""
					+ message.toString()
					+ "\") return");
			}
		}
		catch(SABREException noLineIaTa)
		{
		}
	}


	/**
	 * Receives a message from the back-end
	 * application using an existing Message
	 * object.
	 * If no message is received within the specified
	 * timeout, a TimeOutException will be thrown.
	 */

	public void receive(
		Message				message,							// Message object to fill
		long				timeout								// Maximum time to wait
		)
			throws SABREException
	{
		try
		{
			if (Log.isInfoEnabled())
			{
				Log.info(getLineIaTa().toString()
					+ " OFEPSession::receive("
					+ "Message, long timeout = \""
					+ timeout
					+ "\")");
			}
		}
		catch(SABREException noLineIaTa)
		{
		}

		checkOpen();
		ByteBuffer		buffer = getMessage(timeout, false);
		message.clear();

		int respLen = buffer.length();
		// Queued messages begin with a line iata header of LineIaTa.length() bytes, which is
		// skipped here. C1 and C2 are read without a length check, so a message needs at least two
		// bytes past the header.
		int start = LineIaTa.length();
		int state = 0;

		//
		// Extract first two characters - the C1/C2
		//
		char c;
		char ebcdicControlChar = (char)(buffer.byteAt(start++) & 0xff);
		// The two bytes after the line iata header are C1 and C2. An 'l' byte bypasses the table
		// and becomes 0x85.
		char asciiControlChar = (ebcdicControlChar == 'l') ? (char)0x85 : (char)((int)OFEPDriver.sabre2ascii[ebcdicControlChar] & 0xff);
		message.setC1(asciiControlChar);

		ebcdicControlChar = (char)(buffer.byteAt(start++) & 0xff);
		asciiControlChar = (ebcdicControlChar == 'l') ? (char)0x85 : (char)((int)OFEPDriver.sabre2ascii[ebcdicControlChar] & 0xff);
		message.setC2(asciiControlChar);

		for(int j = start; j < respLen; j++)
		{
			c = (char)(buffer.byteAt(j) & 0xff);
			switch(state) {
				case 0:
					switch(c)
					{
						case ']':
							/* Compression escape */
							state = 1;
							break;

						default:
							// In the plain state only the table's low byte is used, and a zero
							// result drops the character.
							c = (char)((int)OFEPDriver.sabre2ascii[c] & 0xff);
							if (c != 0)						// Skip characters that translate to null.
								message.append(c);
					}
					break;

				case 1:
					// After a ']' escape the table's high byte holds the escaped character. 0
					// means the pair produces nothing, and a space starts the space-run form
					// handled in state 2.
					c = (char)(((int)OFEPDriver.sabre2ascii[c] >> 8) & 0xff);

					switch(c)
					{
						case 0:					/* No escaped character */
							state = 0;
							break;

						case ' ':				/* ']<space>' -> 4 to 29 spaces */
							state = 2;
							break;

						default:
							message.append(c);
							state = 0;
					}
					break;

				case 2:
					// The byte after ']<space>' is a count letter: 'A' gives 4 spaces and each
					// later letter one more, so 'C' gives 6 and 'Z' gives 29. Any other byte ends
					// the escape with no output.
					c = (char)((int)OFEPDriver.sabre2ascii[c] & 0xff);
					if ((c >= 'A') && (c <= 'Z'))
					{
						int n = (c - 'A') + 4;
						while(n > 0)
						{
							message.append(' ');
							--n;
						}
					}
					state = 0;
			}
		}

		try
		{
			if (Log.isInfoEnabled())
			{
				Log.info(getLineIaTa().toString()
					+ " OFEPSession::receive("
					+ "Message message = \""
					+ message.toString()
					+ "\", long timeout) return");
			}
		}
		catch(SABREException noLineIaTa)
		{
		}
	}


	/**
	 * Receives a message from the back-end
	 * application. All actual characters are returned,
	 * including EOM control characters and end-of-screen
	 * padding.
	 */

	public ByteBuffer receiveRaw()
		throws SABREException
	{
		try
		{
			if (Log.isInfoEnabled())
			{
				Log.info(getLineIaTa().toString()
					+ " OFEPSession::receiveRaw() "
					+ "ByteBuffer");
			}
		}
		catch(SABREException noLineIaTa)
		{
		}

		ByteBuffer buffer = receiveRaw(-1L);

		try
		{
			if (Log.isInfoEnabled())
			{
				Log.info(getLineIaTa().toString()
					+ " OFEPSession::receiveRaw() return "
					+ "ByteBuffer = \"\r\n"
					+ buffer.toHexDumpString("Cp037")
					+ "\"");
			}
		}
		catch(SABREException noLineIaTa)
		{
		}

		return buffer;
	}


	/**
	 * Receives a message from the back-end
	 * application. All actual characters are returned,
	 * including EOM control characters and end-of-screen
	 * padding.
	 */

	public ByteBuffer receiveRaw(
		long				timeout
		)
			throws SABREException
	{
		try
		{
			if (Log.isInfoEnabled())
			{
				Log.info(getLineIaTa().toString()
					+ " OFEPSession::receiveRaw("
					+ "long timeout = \""
					+ timeout
					+ "\") ByteBuffer");
			}
		}
		catch(SABREException noLineIaTa)
		{
		}

		checkOpen();
		ByteBuffer rval = getMessage(timeout, false);
		// Strips the line iata header; the rest is returned untranslated.
		rval.delete(0, LineIaTa.length());

		try
		{
			if (Log.isInfoEnabled())
			{
				Log.info(getLineIaTa().toString()
					+ " OFEPSession::receiveRaw(long timeout) return "
					+ "ByteBuffer = \"\r\n"
					+ rval.toHexDumpString("Cp037")
					+ "\"");
			}
		}
		catch(SABREException noLineIaTa)
		{
		}

		return rval;
	}


	/*
	 * Receives a message from the back-end
	 * application. All actual characters are returned,
	 * including EOM control characters and end-of-screen
	 * padding.
	 */
	public void receive(ByteBuffer buffer) throws SABREException
	{
		try
		{
			if (Log.isInfoEnabled())
			{
				Log.info(getLineIaTa().toString()
					+ " OFEPSession::receive(ByteBuffer)");
			}
		}
		catch(SABREException noLineIaTa)
		{
		}

		ByteBuffer msg = receiveRaw();
		buffer.setLength(0);
		buffer.append(msg);

		try
		{
			if (Log.isInfoEnabled())
			{
				Log.info(getLineIaTa().toString()
					+ " OFEPSession::receive(ByteBuffer buffer = \"\r\n"
					+ buffer.toHexDumpString("Cp037")
					+ "\") return");
			}
		}
		catch(SABREException noLineIaTa)
		{
		}
	}


	/**
	 * Receives the next message from the back-end
	 * application, waiting without a time limit,
	 * including the line iata header.
	 */

	public void receiveAll(ByteBuffer buffer) throws SABREException
	{
		try
		{
			if (Log.isInfoEnabled())
			{
				Log.info(getLineIaTa().toString()
					+ " OFEPSession::receiveAll(ByteBuffer)");
			}
		}
		catch(SABREException noLineIaTa)
		{
		}

		checkOpen();
		// Timeout 0 waits without a limit. Unlike receiveRaw, the line iata header is kept.
		ByteBuffer msg = getMessage(0L, false);
		buffer.setLength(0);
		buffer.append(msg);

		try
		{
			if (Log.isInfoEnabled())
			{
				Log.info(getLineIaTa().toString()
					+ " OFEPSession::receiveAll(ByteBuffer buffer = \"\r\n"
					+ buffer.toHexDumpString("Cp037")
					+ "\") return");
			}
		}
		catch(SABREException noLineIaTa)
		{
		}
	}


	/**
	 * Checks to see if the connection to
	 * OFEP has been established.
	 */

	private void checkOpen()
		throws SABREException
	{
		if (isClosed()) {
			// A session dropped by the keep-alive check is reported differently from one closed
			// otherwise.
			if (!isCurrentlyAlive) {
				throw new SABREException(OFEPDriver.resource.getString("SESS_DISC_NOT_ALIVE"));
			} else {
				throw new SABREException(OFEPDriver.resource.getString("SESS_CLOSED"));
			}
		}
	}


	public synchronized void removeSABREListener(
		SABREListener		l										// SABREListener to remove
		)
	{
		try
		{
			if (Log.isInfoEnabled())
			{
				Log.info(getLineIaTa().toString()
					+ " OFEPSession::removeSABREListener(SABREListener l = \""
					+ (l != null ? l.toString() : null)
					+ "\")");
			}
		}
		catch(SABREException noLineIaTa)
		{
		}

		sabreListener = SABREEventMulticaster.remove(sabreListener, l);

		try
		{
			if (Log.isInfoEnabled())
			{
				Log.info(getLineIaTa().toString()
					+ " OFEPSession::removeSABREListener(SABREListener l) return");
			}
		}
		catch(SABREException noLineIaTa)
		{
		}
	}

	public void run()
	{
		// The reader and keep-alive threads share this Runnable and are told apart by thread
		// identity.
		if (Thread.currentThread() == keepAlive)
		{
			runKeepAlive();
		}
		else
		{
			runReader();
		}
	}


	private void runKeepAlive()
	{
		while(Thread.currentThread() == keepAlive)
		{
			// Cleared before each 120 second sleep. dispatch sets it for every received packet, so
			// it is still false only if nothing arrived during the whole interval.
			isTestAlive = false;
			try {
				Thread.sleep(120 * 1000);
				if (isTestAlive)
				{
					continue;						// Traffic was seen since the last check, keep waiting
				}

				// Set before the reader is stopped and the socket closed, so the reader's finally
				// block does not fire its own error and disconnect events.
				isClosing = true;
				// Makes checkOpen report SESS_DISC_NOT_ALIVE instead of SESS_CLOSED.
				isCurrentlyAlive = false;
				if (reader != null)
				{
					fireError(OFEPDriver.resource.getString("SESS_CLOSED"));
					stopReader();						// Stop the reader to prevent unwanted disconnect fires.
				}
				if (ofepSocket != null)
				{
					try {
						ofepSocket.close();
						ofepSocket = null;
					} catch (IOException ex) {
						//
						// Do nothing!
						//
					}
				}

				if (autoReconnect)
				{
					int attempts = 0;
					while(true)
					{
						try
						{
							// connect runs on this thread while keepAlive still names it, so a new
							// reader is started but no second keep-alive thread.
							connect();
							isTestAlive = true;
							// Cleared only after a successful reconnect, so failures of the new
							// reader are reported again.
							isClosing = false;
							fireError(OFEPDriver.resource.getString("SESS_REOPENED"));
							break;
						}
						catch(SABREException ex2)
						{
							//
							// Progressively wait for a longer time to try
							// again. Wait at first for ten seconds. After
							// the twelfth retry, wait a minute.
							//
							long delay = (++attempts > 12) ? 60L * 1000 : 10L * 1000;
							Thread.sleep(delay);
						}
					}
				}
				else
				{
					keepAlive = null;
					fireDisconnect();

					OFEPDriver.fireOFEPEvent(this, OFEPEvent.SESSION_NOT_KEPT_ALIVE, OFEPDriver.resource.getString("SESS_DISC_NOT_ALIVE"));
					SABREManager.fireSABREEvent(this, SABREEvent.INTERNAL_BROADCAST, OFEPDriver.resource.getString("SESS_DISC_NOT_ALIVE"));

					break;		// Exit the keepAlive loop to terminate thread
				}
			} catch (InterruptedException ex1) {
				break;				// Exit the keepAlive loop to terminate thread
			}
		}
	}


	private void runReader()
	{
		Exception exception = null;
		try
		{
			// The loop ends once stopReader, close or dispatch clears reader. A blocked socket
			// read is not interruptible, so the thread leaves only after the next byte, end of
			// stream or the socket being closed.
			while (Thread.currentThread() == reader)
			{
				Thread.yield();
				int c = is.read();
				if (c == -1)
					break;

				ofepResponse.write((byte)c);
				if (ofepResponse.isWriteComplete())
				{
					dispatch(ofepResponse);
					ofepResponse.initWrite();
				}
			}
		}
		catch(SABREException se)
		{
			exception = se;
			if (se != null)
			{
				try
				{
					Log.error(getLineIaTa().toString()
						+ OFEPDriver.resource.getString("READ_FAIL_ERROR"), se);
				}
				catch(SABREException noLineIaTa)
				{
				}
			}
			setDispatchException(se);
		}
		catch(IOException ioe)
		{
			exception = ioe;
		}
		catch(RuntimeException re)
		{
			exception = re;
			try
			{
				Log.error(getLineIaTa().toString()
					+ OFEPDriver.resource.getString("READ_FAIL_RUNTIME"), re);
			}
			catch(SABREException noLineIaTa)
			{
			}
			setDispatchException(new SABREException(OFEPDriver.resource.getString("READ_FAIL_RUNTIME"), re));
		}
		finally
		{
			reader = null;
			// isClosing is set by close() and by the keep-alive thread, and both report the
			// disconnect themselves, as dispatch does for a DISCONNECT packet, which nulls the socket.
			if (!isClosing && ofepSocket != null)
			{
				fireError(OFEPDriver.resource.getString("SESS_CLOSED"));
				try
				{
					ofepSocket.close();
					ofepSocket = null;
				}
				catch (IOException ex)
				{
					//
					// Do nothing!
					//
				}
				if(autoReconnect == false)
				{
					fireDisconnect();
					if (exception != null)
					{
						Object arg[] = { exception.getMessage() };
						OFEPDriver.fireOFEPEvent(this, OFEPEvent.SESSION_DISCONNECTED, MessageFormat.format(OFEPDriver.resource.getString("SESS_DISC_EXCEPT"), arg));
						SABREManager.fireSABREEvent(this, SABREEvent.INTERNAL_BROADCAST, MessageFormat.format(OFEPDriver.resource.getString("SESS_DISC_EXCEPT"), arg));
					}
				}
			}
            if(keepAlive != null  && autoReconnect == false)
	    	stopKeepAlive();

			// Forces the keep-alive thread's next check to treat the session as dead. This is how
			// a reconnect follows a reader failure when autoReconnect is set.
			isTestAlive = false;
			synchronized(this)
			{
				// Wakes close(), which waits up to five seconds on this monitor for the reader to
				// end.
				notifyAll();
			}
		}
	}


	/**
	 * Sends a message to the back-end application.
	 */

	public void send(Message message) throws SABREException
	{
		// Serialises writers so packets from different threads are not interleaved on os.
		synchronized (sendSyncObject)
		{
			try
			{
				if (Log.isInfoEnabled())
				{
					Log.info(getLineIaTa().toString()
						+ " OFEPSession::send(Message message = \""
						+ message.toString()
						+ "\"");
				}
			}
			catch(SABREException noLineIaTa)
			{
			}

			checkOpen();

			byte ta[] = new byte[LineIaTa.length()];
			getLineIaTa().getBytes(ta, 0);

			OFEPPacket ofepReq = new OFEPPacket(OFEPPacket.DATAEND, token);

			ofepReq.append(ta);

			// A trailing EOM control char is written with its own EBCDIC encoding.
			boolean bXlateLastEOMChar;

			// The last character is read before any check, so the message must not be empty. When
			// it is one of the four EOM characters it is left out of the loop and written below as
			// its own byte; otherwise msgLen is raised back to the full length.
			int msgLen = message.length() - 1;		// Exclude the last char from the loop
			char lastChar = message.charAt(msgLen);

			bXlateLastEOMChar = true;

			if ((lastChar != Message.ASCII_EOMC_CHAR) && (lastChar != Message.ASCII_EOMI_CHAR) && (lastChar != Message.ASCII_EOMU_CHAR) && (lastChar != Message.ASCII_EOMPB_CHAR))
			{
				bXlateLastEOMChar = false;			// No trailing EOM char - translate the whole message in the loop.
				msgLen++;
			}

			for (int i = 0; i < msgLen; i++)
			{
				// Bit 0x8000 in an ascii2sabre entry marks a character that must be preceded by
				// the ']' escape byte. The low byte is the value written, and 0 means the
				// character is dropped, mirroring the decoding in receive(Message, long).
				if ((OFEPDriver.ascii2sabre[(int)message.charAt(i) & 0xff] & 0x8000) != 0)
					ofepReq.append((byte)']');

				byte c = (byte)((int)OFEPDriver.ascii2sabre[(int)message.charAt(i) & 0xff] & 0xff);
				if (c != 0)
					ofepReq.append(c);
			}

			if (bXlateLastEOMChar)				// Write the trailing EOM char (C/I/U/PB).
			{
				if (lastChar == Message.ASCII_EOMC_CHAR)
				{
					ofepReq.append((byte)'N');
				}
				else if (lastChar == Message.ASCII_EOMI_CHAR)
				{
					ofepReq.append((byte)'m');
				}
				else if (lastChar == Message.ASCII_EOMU_CHAR)
				{
					ofepReq.append((byte)'_');
				}
				else if (lastChar == Message.ASCII_EOMPB_CHAR)
				{
					ofepReq.append((byte)'~');
				}
				else
				{
					try
					{
						Log.warn(getLineIaTa().toString() + " OFEP->No EOM in the message to host:" + message);
					}
					catch(SABREException noLineIaTa)
					{
					}
				}
			}

			OFEPDriver.fireOFEPEvent(this, OFEPEvent.SENT_DATA_TO_OFEP, ofepReq.toString());
			SABREManager.fireSABREEvent(this, SABREEvent.INTERNAL_BROADCAST, ofepReq.toString());

			try
			{
				ofepReq.writeOn(os);
				os.flush();
			}
			catch(IOException ioe)
			{
				throw new SABREException(OFEPDriver.resource.getString("SEND_FAIL"), ioe);
			}

			if (Log.isDebugEnabled())
			{
				debugLog("{TX -> OFEP}", ofepReq);
			}

			try
			{
				if (Log.isInfoEnabled())
				{
					Log.info(getLineIaTa().toString()
						+ " OFEPSession::send(Message) return");
				}
			}
			catch(SABREException noLineIaTa)
			{
			}
		}
	}


	public void sendRaw(ByteBuffer buffer)
		throws SABREException
	{
		// send(ByteBuffer) already holds sendSyncObject and re-enters it here.
		synchronized (sendSyncObject)
		{
			try
			{
				if (Log.isInfoEnabled())
				{
					Log.info(getLineIaTa().toString()
						+ " OFEPSession::sendRaw(ByteBuffer buffer = \"\r\n"
						+ buffer.toHexDumpString("Cp037")
						+ "\"");
				}
			}
			catch(SABREException noLineIaTa)
			{
			}

			checkOpen();

			byte ta[] = new byte[LineIaTa.length()];
			getLineIaTa().getBytes(ta, 0);
			OFEPPacket ofepReq = new OFEPPacket(OFEPPacket.DATAEND, token);
			ofepReq.append(ta);
			ofepReq.append(buffer);
			try
			{
				ofepReq.writeOn(os);
				os.flush();
			}
			catch(IOException ioe)
			{
				throw new SABREException(OFEPDriver.resource.getString("SEND_FAIL"), ioe);
			}

			if (Log.isDebugEnabled())
			{
				debugLog("{TX -> OFEP}", ofepReq);
			}

			try
			{
				if (Log.isInfoEnabled())
				{
					Log.info(getLineIaTa().toString()
						+ " OFEPSession::sendRaw(ByteBuffer) return");
				}
			}
			catch(SABREException noLineIaTa)
			{
			}
		}
	}


	/**
	 * Sends a message to the back-end application.
	 */

	public void send(ByteBuffer buffer)
		throws SABREException
	{
		synchronized (sendSyncObject)
		{
			try
			{
				if (Log.isInfoEnabled())
				{
					Log.info(getLineIaTa().toString()
						+ " OFEPSession::send("
						+ "ByteBuffer buffer= \"\r\n"
						+ buffer.toHexDumpString("Cp037")
						+ "\")");
				}
			}
			catch(SABREException noLineIaTa)
			{
			}

			sendRaw(buffer);

			try
			{
				if (Log.isInfoEnabled())
				{
					Log.info(getLineIaTa().toString()
						+ " OFEPSession::send(ByteBuffer) return");
				}
			}
			catch(SABREException noLineIaTa)
			{
			}
		}
	}


	/**
	 * Currently unimplemented.
	 */

	public boolean lock()
			throws SABREException
	{
		try
		{
			if (Log.isInfoEnabled())
			{
				Log.info(getLineIaTa().toString()
					+ " OFEPSession::lock()");
			}
		}
		catch(SABREException noLineIaTa)
		{
		}

		if ( isClosed() )
			throw new SABREException(OFEPDriver.resource.getString("SESS_CLOSED"));

		try
		{
			if (Log.isInfoEnabled())
			{
				Log.info(getLineIaTa().toString()
					+ " OFEPSession::lock() return true");
			}
		}
		catch(SABREException noLineIaTa)
		{
		}

		return true;
	}


	/**
	 * Currently unimplemented.
	 */

	public void unlock()
			throws SABREException
	{
		try
		{
			if (Log.isInfoEnabled())
			{
				Log.info(getLineIaTa().toString()
					+ " OFEPSession::unlock()");
			}
		}
		catch(SABREException noLineIaTa)
		{
		}

		if ( isClosed() )
			throw new SABREException(OFEPDriver.resource.getString("SESS_CLOSED"));

		try
		{
			if (Log.isInfoEnabled())
			{
				Log.info(getLineIaTa().toString()
					+ " OFEPSession::unlock() return");
			}
		}
		catch(SABREException noLineIaTa)
		{
		}
	}

	/**
	 * Currently unimplemented.
	 */

	public void unLock()
			throws SABREException
	{
		try
		{
			if (Log.isInfoEnabled())
			{
				Log.info(getLineIaTa().toString()
					+ " OFEPSession::unLock()");
			}
		}
		catch(SABREException noLineIaTa)
		{
		}

		unlock();

		try
		{
			if (Log.isInfoEnabled())
			{
				Log.info(getLineIaTa().toString()
					+ " OFEPSession::unLock() return");
			}
		}
		catch(SABREException noLineIaTa)
		{
		}
	}

	/**
	 * Retrieves the URL for a shared session
	 */

	public String getSharedSessionURL() throws SABREException
	{
		URLFormat	urlf = new URLFormat();

		return (urlf.format(m_settings));
	}



	/**
	 * Checks for an incoming message from the back-end application.
	 */

	private ByteBuffer getMessage(
		long				timeout,							// Maximum time to wait
		boolean				fNoWait								// Do not wait if no message is ready.
		)
			throws SABREException
	{
		long now = 0;
		long endTime = 0;
		if (!fNoWait)
		{
			// -1 selects the manager's connect timeout and 0 waits until a message arrives. A
			// positive value is in milliseconds and ends in TimeOutException.
			if(timeout == -1L)
			{
				timeout = SABREManager.getConnectTimeout();
			}

			if(timeout > 0L)
			{
				now = System.currentTimeMillis();
				endTime = now + timeout;
			}
		}

		if(recvQueue.isEmpty())
		{
			//
			// Repeat the service request until the queue has an entry
			// or the timeout or no wait condition has occurred. The
			// endTime is established earlier. If timeout is zero
			// loop indefinitely.
			//
			do
			{
				long		delay		= 0;			// Default to zero delay

				if (!fNoWait && timeout > 0L)
				{
					// One millisecond less than the time left, but at least 1 ms, because service
					// treats 0 as no limit. With a 5000 ms timeout the first delay is 4999.
					delay = endTime - now - 1L;			// Use the endTime to calculate the remaining wait time.
					if (delay < 1)				// enforce minimum delay
						delay = 1L;
				}

				service(delay, fNoWait);

				if (!fNoWait && recvQueue.isEmpty())			// If timed wait, repeat loop. Else continue with operation.
					now = System.currentTimeMillis();
			} while (recvQueue.isEmpty() && !fNoWait && (timeout == 0 || now < endTime));
		}

		// Taken in one step: another receive may have emptied the queue since the checks above.
		ByteBuffer rval = (ByteBuffer)recvQueue.get(0L, true);
		if (rval == null)
		{
			//
			//	Throw an exception if the get had to wait for the data
			//
			if (!fNoWait)
			{
				throw new TimeOutException();
			}
		}

		return rval;
	}


	/**
	 *  Checks for a return message on the session.
	 *
	 *@param  timeout             Maximum time to wait.
	 *@exception  SABREException  If a timeout occurs
	 */
	private void service(
		long				timeout,							// Maximum time to wait
		boolean				fNoWait								// Do not wait if no message is ready.
		)
			throws SABREException
	{
		// -1 selects the manager's connect timeout and 0 means no limit. With fNoWait, endTime
		// stays 0, so delay is 0 and the loop runs once.
		if (!fNoWait && timeout == -1L)
			timeout = SABREManager.getConnectTimeout();

		long now = 0;
		long endTime = 0;
		if (!fNoWait && timeout > 0L)
		{
			now = System.currentTimeMillis();
			endTime = now + timeout;
		}
		
 		if (recvQueue.isEmpty())
		{
 			do
			{
 				// Checked on every pass, so a session closed during the wait ends with an
 				// exception instead of a timeout.
 				checkOpen();
				long delay = endTime - now;
				// wait(0) on recvQueue waits without a time limit.
				if (timeout == 0L)
					delay = 0L;

				if (fAsynchronous)
				{
					if (!fNoWait)
					{
 						synchronized(recvQueue)
						{
 							try
							{
								// A stored error or a disconnect wakes this wait and ends the loop.
								if (dispatchException == null && !isClosed() && recvQueue.isEmpty())
									recvQueue.wait(delay);
 							}
							catch(InterruptedException ie) {}
 						}
					}
 				}
				else
				{
					// getMessage does not hold this monitor, so a receive and isMessageAvail could poll
					// at once; the socket and ofepResponse are read by one thread at a time.
					synchronized (this)
					{
						try
						{
							// Reads only the bytes already available, so this never blocks on the
							// socket. A partial packet stays in ofepResponse for the next call.
							int available = is.available();
							for (int i = 0; i < available; i++)
							{
								int c = is.read();
								if (c == -1)
									throw new SABREException("End-of-file encountered while reading response from OFEP.");

								ofepResponse.write((byte)c);
								if(ofepResponse.isWriteComplete())
								{
									dispatch(ofepResponse);
									ofepResponse.initWrite();
								}
							}
						}
						catch(IOException ioe)
						{
							Object arg[] = { ioe.getMessage() };
							throw new SABREException(MessageFormat.format(OFEPDriver.resource.getString("RECV_ERR"), arg), ioe);
						}
					}

					if(recvQueue.isEmpty())
					{
						// In polled mode the sleep between polls is held to 5 to 10 ms. A call
						// with fNoWait still sleeps 5 ms when no message was completed.
						if (delay > 10L)
							delay = 10L;
						if (delay < 5L)
							delay = 5L;
						
						try
						{
							Thread.sleep(delay);
						}
						catch (InterruptedException ie) {}
					}
				}

				now = System.currentTimeMillis();
			}
			while (recvQueue.isEmpty() && !fNoWait && dispatchException == null && (timeout == 0L || now < endTime));

			// A stored reader or OFEP error is thrown in preference to a timeout.
			checkDispatchException();
			if (recvQueue.isEmpty() && !fNoWait)
				throw new TimeOutException();
		}
	}


	private void dispatch(
		OFEPPacket			pktIn
		)
			throws SABREException
	{
		if (Log.isDebugEnabled())
		{
			debugLog("{RX <- OFEP}", pktIn);
		}

		// Any packet type counts as traffic for the keep-alive check.
		isTestAlive = true;

		// Packet types other than 2 to 5 are ignored.
		switch(pktIn.getType())
		{
			case OFEPPacket.DATAEND:							// Last part of a message
				inMsgBuffer.append(pktIn.getData());

				//
				// Clone the in buffer data and put it into the receive queue.
				//
				recvQueue.put((ByteBuffer)inMsgBuffer.clone());
				synchronized (recvQueue) { recvQueue.notifyAll(); }
				OFEPDriver.fireOFEPEvent(this, OFEPEvent.RECVD_DATA_FROM_OFEP, inMsgBuffer.toString());
				// inMsgBuffer is reused for the next message, which is why the queue gets a clone
				// rather than the buffer itself.
				inMsgBuffer.setLength(0);
				fireMessageReady();
				break;

			case OFEPPacket.MOREDATA:							// Message continues in a following packet
				inMsgBuffer.append(pktIn.getData());
				break;

			case OFEPPacket.ERROR:							// Request failed
				ByteBuffer data = pktIn.getData();
				StringBuffer sb = new StringBuffer();
				// Error bytes are copied one to one into chars, without the sabre2ascii
				// translation used for messages.
				for (int n = 0; n < data.length(); n++)
				{
					sb.append((char)(data.byteAt(n) & 0xff));
				}

				String errMsg = sb.toString();

				fireError(errMsg);

				//
				// Set the dispatchException so if the client is in
				// a synchronized polling mode they'll get the exception.
				//
				setDispatchException(new SABREException(errMsg));
				synchronized (recvQueue) { recvQueue.notifyAll(); }

				break;

			case OFEPPacket.DISCONNECT:							// Session closed
				
				fireError(OFEPDriver.resource.getString("SESS_CLOSED"));
				try
				{
					ofepSocket.close();
					ofepSocket = null;
				}
				catch (IOException ex1) {}
				reader = null;
				synchronized (recvQueue) { recvQueue.notifyAll(); }
				// With autoReconnect the keep-alive thread is left running to handle the
				// reconnect.
				if(autoReconnect == false) {
					stopKeepAlive();
					fireDisconnect();
					OFEPDriver.fireOFEPEvent(this, OFEPEvent.SESSION_DISCONNECTED, OFEPDriver.resource.getString("SESS_DISC_CLOSE"));
					SABREManager.fireSABREEvent(this, SABREEvent.INTERNAL_BROADCAST, OFEPDriver.resource.getString("SESS_DISC_CLOSE"));
				}
				break;
		}
	}


	/**
	 *  Sets the dispatchException attribute of the OFEPSession object
	 *
	 *@param  se  The new dispatchException value
	 */
	private void setDispatchException(SABREException se)
	{
		// Only the first error is kept until checkDispatchException reports it; later ones are
		// dropped.
		if (dispatchException == null)
			dispatchException = se;
	}


	/**
	 *  Detects and removes the current dispatchException if it's not null
	 *
	 *@exception  SABREException  Throws the SABREException caught, if not null
	 */
	private void checkDispatchException()
		throws SABREException
	{
		if (dispatchException != null)
		{
			// The stored error is thrown once and then cleared.
			SABREException se = dispatchException;
			dispatchException = null;
			throw se;
		}
	}


	private void fireDisconnect()
	{
		if (sabreListener != null)
		{
			sabreListener.sessionDisconnected(new SABREEvent(this, SABREEvent.SESSION_DISCONNECTED));
		}
		SABREManager.fireSABREEvent(this, SABREEvent.SESSION_DISCONNECTED, "");
	}


	private void fireError(
		String				errorMessage
		)
	{
		if (sabreListener != null)
		{
			sabreListener.errorOccurred(new SABREEvent(this, SABREEvent.ERROR_OCCURRED, errorMessage));
		}
		SABREManager.fireSABREEvent(this, SABREEvent.ERROR_OCCURRED, errorMessage);
	}


	private void fireMessageReady()
	{
		if (sabreListener != null)
		{
			sabreListener.messageReady(new SABREEvent(this, SABREEvent.MESSAGE_READY));
		}
		SABREManager.fireSABREEvent(this, SABREEvent.MESSAGE_READY, "");
	}


	private void debugLog(
		String				message,							// Message to include in the debug log
		OFEPPacket			ofepPacket							// OFEPPacket of interest
		)
			throws SABREException
	{
		try
		{
			//
			// Get the bytes that we need to hexdump
			//
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			// The packet is serialised again into memory so the dump shows the exact wire bytes.
			// Cp037 selects the EBCDIC code page for the dump's text.
			ofepPacket.writeOn(dos);

			dos.flush();
			byte bytes[] = baos.toByteArray();
			ByteBuffer buf = new ByteBuffer(bytes);

			//
			//	Dump debugging data to log
			//
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);

			pw.println(message);
			pw.println(buf.toHexDumpString("Cp037"));

			pw.flush();
			pw.close();

			try
			{
				if (Log.isDebugEnabled())
				{
					Log.debug(getLineIaTa().toString()
						+ " "
						+ sw.toString());
				}
			}
			catch(SABREException noLineIaTa)
			{
			}
		}
		catch(IOException ioe)
		{
			throw new SABREException("An I/O error occurred while generating" +
				" debug output.", ioe);
		}
	}
}
