package com.zendanix.jsapi.hssp;

import com.zendanix.jsapi.LineIaTa;
import com.zendanix.jsapi.Log;
import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.SABREManager;
import com.zendanix.jsapi.TimeOutException;
import com.zendanix.jsapi.hssp.options.EndToEndPerformanceOption;
import com.zendanix.jsapi.hssp.options.OptionList;
import com.zendanix.jsapi.util.ByteBuffer;
import com.zendanix.jsapi.util.Flag;
import com.zendanix.jsapi.util.JCSAPIUtilities;
import com.zendanix.scvpn.ISCVPNSocketFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

class Connection implements Runnable {
	
		
	private static final short KA_SEND_TO_HOST = 0;
	private static final short KA_RECEIVE_FROM_HOST = 1;
	private static final int MAX_REBUILD_DELAY = 1000;
	private static final int REBUILD_DELAY_INCREMENT = 100;
	
	private static final int BUFFER_SIZE = 2048;
	private static int connectionsCounter = 0;
	
	private Socket m_hsspSocket;
	
	/**
	 * This Flag is used to determine if the Socket
	 * has any problem and should be recovered.
	 * It's used by the KeepAlive mechanism.
	 */
	private boolean m_bSocketBad = true;

	private ConnectionKey m_connectionKey;
	private InputStream m_is;
	private OutputStream m_os;
	private StreamHeader m_strmHdr = new StreamHeader();
	private StreamContent m_streamContent = new StreamContent();
	
	private Thread m_serviceThread;
	
	private Thread m_serviceThreadClosedRef = null;
	private long m_lastReceiveTime = System.currentTimeMillis();
	private boolean m_fInService;
	private boolean m_bFirstTimeThrough = true;
	private boolean m_bKeepAliveEnabled = false;
	private long m_keepAliveInterval = 60000;
	private long m_keepAliveDuration = 0;
	private Flag isClosed = new Flag(false);
	private byte[] data = new byte[8];
	
	/**
	 * Member variables to hold the User ID from SignIn.
	 * This is used for User Count and the key to the dispatching
	 * of responses for a group user.
	 */
	private Hashtable m_userIDCache = new Hashtable();
	
	/** Variables for HA Set support. */
	private boolean allHostsHaveFailedOnConnect = false;
	private String currentMappedDNSName;
	private int m_rebuildDelay = 0;
  private boolean m_socketKeepAliveInsuranceDurationExpired = false;
  private boolean m_resetSocketKeepAliveStartTime = true;
  private long m_socketKeepAliveStartTime;
	
	
	Connection(ConnectionKey connKey) throws IOException {
			
		m_connectionKey = connKey;
		//Creating the socket as part of the call. Ensures atleast one resource is connected.
		createLBSocket();
		m_lastReceiveTime = System.currentTimeMillis();
		
    //KeepAlive Mechanism.
    if(HSSPDriver.getSVRSocketInsurance()) {
      m_keepAliveInterval = HSSPDriver.getSocketInsuranceInterval();
      // Configured in minutes. For example, 30 becomes 1,800,000 ms.
      m_keepAliveDuration = HSSPDriver.getSocketInsuranceDuration() * 60000L; //60 * 1000.
			if(Log.isInfoEnabled()) {
				Log.info(m_streamContent.getSessionHeader().getResourceID().getLineIaTa()
							+ " " + HSSPDriver.getResourceString("CONNECTION_KA_INTERVAL") + m_keepAliveInterval);
				Log.info(m_streamContent.getSessionHeader().getResourceID().getLineIaTa()
							+ " " + HSSPDriver.getResourceString("CONNECTION_KA_DURATION") + m_keepAliveDuration);
			}
      enableKeepAlive();
    }
		
	} //end of Connection(ConnectionKey connKey).
	

	/**
	 * This method is used to create the socket and
	 * validates weather the socket creation is successfull.
	 */
	private void createLBSocket() throws IOException {		
		// m_bSocketBad starts true, so the constructor always makes at least one attempt. Each
		// failing mapped host is marked bad and the next mapping is tried.
		while(m_bSocketBad) {
			try {
				createSocket();
			}
			catch(IOException e) {
				//Creating the socket failed.
				//Checks weather there is a DNS mapped host available to create the socket.
				if(!allHostsHaveFailedOnConnect && isHostDNSNameConfiguredInDNSMapping()) {
					//Add the host to the failed on connect host list and try again.
					DNSMapping.addBadHost(currentMappedDNSName, m_connectionKey.getPort());
				}
				else  {
					//There is no host available.
					//Throw the IOException back to the caller.
					throw e;
				}
			}
		}
	}
	
	/**
	 * Checks if the host DNS name is configured or not in the DNSMapping
	 * 
	 * @return boolean
	 */
	private boolean isHostDNSNameConfiguredInDNSMapping() {
		return DNSMapping.isHostDNSNameConfigured(m_connectionKey.getHostDNSName());
	} //end of isHostDNSNameConfigurd().
	
	/**
	 * Function to create the socket.
	 */
	void createSocket() throws IOException {	
		isClosed.setFlag(false);
		if(m_hsspSocket != null) {
			//Closing one the sockets that already exits.
			try {
				m_hsspSocket.close();
			}
			catch(Exception e) {
				//Ignore the exception.
			}
		}
					
		//Getting the host name that will be connected to.
		currentMappedDNSName = DNSMapping.getHostnameMapping(m_connectionKey.getHostDNSName(), m_connectionKey.getPort());
		
		if(Log.isDebugEnabled()) {
			Log.debug("Original DNSHostName: " + m_connectionKey.getHostDNSName() +
						" - Mapped DNSHostName: " + currentMappedDNSName);
		}
		// A null mapping means every host in the set has failed. This sets the flag that makes
		// createLBSocket() give up.
		if(null == currentMappedDNSName) {
			//there are no host in the host name set available to connect.
			allHostsHaveFailedOnConnect = true;
			throw new IOException("All the available hosts have failed on connect: " + DNSMapping.getHostnames(m_connectionKey.getHostDNSName()));
		}
		
		Socket socket = createHSSPSocket();
		
		//Creating the SSL Socket Factory.
		if (SABREManager.isSSLEnabled()) {			
			SSLSocketFactory sf = (SSLSocketFactory) SSLSocketFactory.getDefault();
			// The SSL socket is layered over the plain or SCVPN socket. With autoClose true,
			// closing it also closes the underlying socket. The certificate must name the mapped host.
			SSLSocket sslSocket = (SSLSocket) sf.createSocket(socket, currentMappedDNSName, socket.getPort(), true);
			SSLParameters sslParams = sslSocket.getSSLParameters();
			sslParams.setEndpointIdentificationAlgorithm("HTTPS");
			sslSocket.setSSLParameters(sslParams);
			m_hsspSocket = sslSocket;
		}
		else
			//Create a regular Socket.
			m_hsspSocket = socket;
			
		m_hsspSocket.setSoLinger(false, 0);
		// Nagle is disabled so that small packets such as keep-alives go out at once.
		m_hsspSocket.setTcpNoDelay(true);
		if(Log.isDebugEnabled()) {
			Log.debug(m_streamContent.getSessionHeader().getResourceID().getLineIaTa()
		 						+ " " + HSSPDriver.getResourceString(SABREManager.isSSLEnabled()?"SSL_SOCKET_CREATED":"SOCKET_CREATED", new Object[] {m_connectionKey}));
		}
		m_is = new BufferedInputStream(m_hsspSocket.getInputStream(), BUFFER_SIZE);
		m_os = new BufferedOutputStream(m_hsspSocket.getOutputStream(), BUFFER_SIZE);
		m_bSocketBad = false;
		m_rebuildDelay = 0;
		// The service thread is started only for asynchronous connections, and only when none is
		// running, so a rebuild reuses the existing thread.
		if (m_connectionKey.isAsynchronous() && null == m_serviceThread) {
			m_serviceThread = new Thread(this, HSSPDriver.getResourceString("CONNECTION_SVC_THREAD") + "-" + incrementConnectionCounter());
			m_serviceThread.setDaemon(true);
			m_serviceThread.start();
		}
	} //end of createSocket().
	
	/**
	 * Function used to create SCVPN or Normal socket.
	 */
	private Socket createHSSPSocket() throws IOException {
		Socket socket = null;
		//If SCVPN is not enabled create a regular socket.
		if(SABREManager.isSCVPNEnabled()) {
			ISCVPNSocketFactory factory = null;
			try {
				factory = (ISCVPNSocketFactory)JCSAPIUtilities.loadPluginAsSingleton("com.zendanix.scvpn.SCVPNSocketFactory");
			}
			catch(Exception e) {
				throw new IOException("Couldn't load SCVPNSocketFactory: " + e);
			}
			socket = factory.createSocket(currentMappedDNSName, m_connectionKey.getPort());
		}
		else {
			socket = new Socket(currentMappedDNSName, m_connectionKey.getPort());
		}
		return socket;
	} //end of createHSSPSocket().
	
	/**
	 * Make increment count atomic.
	 */
	private static synchronized int incrementConnectionCounter() {
		// Static and synchronized so that service thread names stay unique across connections. The
		// first one gets suffix 0.
		return connectionsCounter++;
	} //end of incrementConnectionCounter().
	
	/**
	 * Returns the Connection Key associated with this connection.
	 */
	ConnectionKey getConnectionKey() {
		return m_connectionKey;
	} //end of getConnectionKey().
		
	/**
	 * Returns the last time when a response was received from the Host.
	 */
	long getLastReceiveTime() {
		return m_lastReceiveTime;
	} //end of getLastReceiveTime().

	/**
	 * Enable the KeepAlive mechanism.
	 */
	void enableKeepAlive() {
		m_bKeepAliveEnabled = true;
	} //end of enableKeepAlive().	
	
	/**
	 * Returns a boolean which indicates wether the KeepAlive mechanism is enabled or not.
	 */
	boolean isKeepAliveEnabled() {
		return m_bKeepAliveEnabled;
	} //end of isKeepAliveEnabled().
	
	/**
	 * Return the connectionUser Cache count for this connection.
	 */
	int getConnectionUserCount() {
		return m_userIDCache.size();
	}
	
	/**
	 * Adds the UserID to the connectionUser cache.
	 */
	void addConnectionUser(int userID, String lineIaTaStr) {
		// A user ID of -1 is never cached. Repeated IDs replace one entry, so the count is of
		// distinct IDs.
		if(userID != -1) {
			if(Log.isDebugEnabled()) {
				Log.debug(lineIaTaStr + " " + 
											HSSPDriver.getResourceString("ADD_CONNECTION_USER", new Object[] {m_connectionKey.getHostDNSName()}) + "[(UserID = 0x" + 
											Integer.toHexString(userID).toUpperCase() + "), (Current Connection User Count = " + m_userIDCache.size() + ")]");
			}
			Integer oUserID = new Integer(userID);
			m_userIDCache.put(oUserID, oUserID);
		}
	}
	
	/**
	 * Removes the UserID from the connectionUser cache.
	 * @param userID <code>int</code> User ID value from the SignIn.
	 */
	void removeConnectionUser(int userID, String lineIaTaStr) {
		
		if(Log.isDebugEnabled()) {
			Log.debug(lineIaTaStr + " " + 
									HSSPDriver.getResourceString("REMOVE_CONNECTION_USER", new Object[] {m_connectionKey.getHostDNSName()}) + "[(UserID = 0x" + 
									Integer.toHexString(userID).toUpperCase() + "), (Current Connection User Count = " + m_userIDCache.size() + ")]");
		}
		Integer userIDKey = new Integer(userID);
		// An ID that was never added is ignored.
		if(this.m_userIDCache.containsKey(userIDKey))
			m_userIDCache.remove(userIDKey);
	}
	
	/**
	 * Used by the SessionManager to check if this connection has the UserID associated with the connection.
	 */
	boolean containsConnectionUser(int userID) {
		return m_userIDCache.containsKey(new Integer(userID));
	}
	
	private void closeSocket() {
		LineIaTa lniata = m_streamContent.getSessionHeader().getResourceID().getLineIaTa();
		try {
			// Taking each stream's lock waits for any read or write in progress. The output is
			// flushed before closing.
			synchronized(m_is) {
				m_is.close();
			}
			synchronized(m_os) {
				m_os.flush();
				m_os.close();
			}
			m_hsspSocket.close();
			if(Log.isDebugEnabled())
				Log.debug(lniata + " " + HSSPDriver.getResourceString("SOCKET_CLOSED", new Object[] {m_connectionKey}));
		}
		catch (IOException e) {
			Log.error(lniata + " " + 
				HSSPDriver.getResourceString("CLOSING_ERROR", new Object[] {m_connectionKey}), e);
		}
		finally {
			// Runs even if closing failed, so the next send() always builds a fresh socket.
			m_hsspSocket = null;
			m_bSocketBad = true;
      }
	}
		
	void waitForClose() {
		try {
			// Waits only while the old service thread is still alive and has not yet set isClosed.
			if (m_serviceThreadClosedRef != null && m_serviceThreadClosedRef.isAlive())
				isClosed.waitOnFlag(true, 0);
		}
		finally {
			m_serviceThreadClosedRef = null;
		}
	} //end of waitForClose().

	/**
	 * Closes the Connection
	 */
	void close() {
		// For asynchronous connections the service thread closes the socket itself, within about a
		// second, when it sees m_serviceThread is null. Callers use waitForClose() to wait for
		// that.
		m_serviceThreadClosedRef = m_serviceThread;
		m_serviceThread = null;
		if (!m_connectionKey.isAsynchronous() && m_hsspSocket != null) {			
			closeSocket();
			m_serviceThreadClosedRef = null;
		}
	} //end of close().
	
	/**
	 * Service thread loop: reads from the host and drives the KeepAlive logic.
	 */
	public void run() {
		short state = KA_SEND_TO_HOST;
		short waitCount = 5;

		LineIaTa lniata = m_streamContent.getSessionHeader().getResourceID().getLineIaTa();
		if(Log.isInfoEnabled())
			Log.info(lniata + " " + HSSPDriver.getResourceString("CONNECTION_SVC_THREAD_STARTED", new Object[] {m_connectionKey.getHostDNSName()}));
			
		while (null != m_serviceThread) {
			try {
				try {
					service(true, 1000);
				}
				catch (TimeOutException toe) {
					//Eat the exception
				}
				
				//Handle Keep Alive logic.
				if(isKeepAliveEnabled()) {
					if(isKeepAliveTimedOut()) {
            // Keep-alives are held once the insurance duration has passed since the last real
            // traffic. They restart when resetSocketKeepAliveIfNeeded sees activity.
            if(!isInsuranceDurationExpired()) {
              if (m_socketKeepAliveInsuranceDurationExpired) {
                m_socketKeepAliveInsuranceDurationExpired = false;
                Log.debug("Keepalive packets have been restarted.");
              }
              // This step runs about once a second, the service timeout. After interval ms without
              // a receive, one keep-alive is sent. About five more passes with no reply rebuild
              // the socket. For example, with a 60000 ms interval the rebuild comes roughly 65 s
              // after the last receive.
              switch (state) {
                case KA_SEND_TO_HOST:
                  state = KA_RECEIVE_FROM_HOST;
                  sendKeepAlivePacketToHost();
                  waitCount = 5;
                  break;
                case KA_RECEIVE_FROM_HOST:
                  waitCount--;
                  if (waitCount == 0) {
                    rebuildDelay();
                    rebuildSocket();
                    state = KA_SEND_TO_HOST;
                  }
                  break;
              } //end of switch(state).
            }
            else if (!m_socketKeepAliveInsuranceDurationExpired) {
                m_socketKeepAliveInsuranceDurationExpired = true;
                Log.debug(
                  "Keepalive packets have been held due to the expiration of the insurance duration time.");
            }
					}
					else
						state = KA_SEND_TO_HOST;
				}
			} //end of try.
			catch (Exception e) {
        
				//Set socketBad to true if an exception is rcvd.
				m_bSocketBad = true;
				
        // An IOException after 8 silent minutes counts as the host dropping an idle connection. It
        // is not logged as an error or dispatched to users.
        boolean checkFor8MinutesDisconnect = has_8_minutesPassedSinceTheLastReceiveMessage() && 
                      e instanceof IOException;
    
        // A null m_serviceThread means close() asked the thread to stop, so the exception is
        // expected. Either way the thread exits, and the next send() rebuilds the bad socket.
        if (m_serviceThread != null && !checkFor8MinutesDisconnect) {
          Log.error(
            lniata + " " + HSSPDriver.getResourceString("CONNECTION_SVC_THREAD_EXCEPTION"), 
            e);
          if (m_connectionKey.isAsynchronous()) {
            dispatchException();
          }
        }
        break;
			} //end of catch.
		} //end of While(null != m_serviceThread).
		
		// The socket is closed here only for a requested close. Setting isClosed then releases
		// waitForClose().
		if (null == m_serviceThread && m_hsspSocket != null) {
			closeSocket();
			isClosed.setFlag(true);
		}
		 
		// Clearing this lets a later createSocket() start a new service thread.
		m_serviceThread = null;
		
		if(Log.isInfoEnabled())
			Log.info(lniata + " " + 
			HSSPDriver.getResourceString("CONNECTION_SVC_THREAD_STOPPED", new Object[] {m_connectionKey.getHostDNSName()}));
		  
	} //end of run().

	/**
	 * Function which delays the rebuild of a socket for a short,
	 * growing period of time.
	 */
	private void rebuildDelay() {
		// Waits the current delay, then raises it by 100 ms, up to 1000. createSocket() sets it
		// back to 0 on success.
		if(0 < m_rebuildDelay) {
			try {
				Thread.sleep(m_rebuildDelay);
			}
			catch(InterruptedException ie) {
			}
		}		
		if(m_rebuildDelay < MAX_REBUILD_DELAY) {
			m_rebuildDelay += REBUILD_DELAY_INCREMENT;
		}
	}
	
	/**
	 * Dispatches the Exception to the corresponding Sessions.
	 */
	private void dispatchException() {
		//Dispatch the exception to the Session user.
		Enumeration enu = m_userIDCache.keys();
		// Each cached user gets its own exception.
		while(enu.hasMoreElements()) {
			Integer userID = (Integer)enu.nextElement();
			SessionManager.dispatchException(userID, new SABREException(HSSPDriver.getResourceString("HOST_UNREACHABLE_ERROR_MSG") + 
				" - " + m_connectionKey.getHostDNSName()));
		}
	} //end of dispatchException().
	
 	/**
 	 * Returns a boolean if the Keep Alive time out has be exceeded or not.
 	 */
 	private boolean isKeepAliveTimedOut() {
		// Strictly greater. With a 60000 ms interval, the timeout starts 60001 ms after the last
		// receive.
		return (System.currentTimeMillis() - getLastReceiveTime() > m_keepAliveInterval);
 	} //end of isKeepAliveTimedOut().
 
 	/**
 	 * Returns a boolean if the Socket Insurance duration period has expired.
 	 */
 	private boolean isInsuranceDurationExpired() {
    // The insurance clock starts on the first check after activity, not at the activity itself.
    if (m_resetSocketKeepAliveStartTime) {
      m_resetSocketKeepAliveStartTime = false;
      m_socketKeepAliveStartTime = System.currentTimeMillis();
    }
     
 		// A duration of 0 never expires. For example, 30 configured minutes give 1,800,000 ms.
 		return (0 < m_keepAliveDuration && 
 						((System.currentTimeMillis() - m_socketKeepAliveStartTime) >= m_keepAliveDuration));
 	} //end of isInsuranceDurationExpired().
 	
    /**
     * Returns a boolean if 8 minutes of inactivity has passed.
     */
    private boolean has_8_minutesPassedSinceTheLastReceiveMessage() {
        boolean rval = false;
        if (System.currentTimeMillis() - getLastReceiveTime() >= 480000) {
            // 480000 == 8 minutes * 60 seconds * 1000 milliseconds.
            rval = true;
        }
        return rval;
    }
 
 	/**
  	 * send a KeepAlive packet to the host
  	 */
 	private void sendKeepAlivePacketToHost() throws IOException {
 		SessionHeader sessHeaderKA = new SessionHeader();
 		// Session ID -1 is what resetSocketKeepAliveIfNeeded treats as a keep-alive.
 		sessHeaderKA.setSessionID(-1);
 		sessHeaderKA.setC1C2Suppressed(false);
 		sessHeaderKA.setCodeSet(0);
 		sessHeaderKA.setSegmentationOverride(false);
 		sessHeaderKA.setDefaultSession(false);
 		sessHeaderKA.setPriority(0);
 		sessHeaderKA.setError(7);
 		sessHeaderKA.setState(3);

 		if(Log.isDebugEnabled()) {
 			Log.debug(m_streamContent.getSessionHeader().getResourceID().getLineIaTa()
 				+ " " + HSSPDriver.getResourceString("CONNECTION_KA_SEND", new Object[] {m_connectionKey}));
 		}
 		sendToHost(sessHeaderKA, null);
 	} //end of sendKeepAlivePacketToHost().
 
 	/**
  	 * we haven't received a response to the keepAlive packets, break, rebuild the socket
  	 */
 	private void rebuildSocket() throws IOException {
 		Log.warn(m_streamContent.getSessionHeader().getResourceID().getLineIaTa()
 				+ " " + HSSPDriver.getResourceString("CONNECTION_KA_NO_RESPONSE", new Object[] {m_connectionKey})); 		
 		m_bSocketBad = true;
		synchronized(this) {
			createLBSocket();
		}
 	}
	
	/**
	 * Sends the session header and payload to the host, recreating the socket if needed.
	 */
	void send(SessionHeader sessHdr, ByteBuffer appPayload) throws IOException {
		// A socket marked bad by a failed send, read or close is recreated before sending.
		if(m_bSocketBad) {
			synchronized(this) {
				createLBSocket();
			}
		}
		try {
			sendKeepAlivePacketToHostSync();
			sendToHost(sessHdr, appPayload);
		}
		catch(IOException ioe) {
			//Set m_bSocketBad to true to ensure that if the retry fails
			//the createSocket() is called again.
			m_bSocketBad = true;
			throw ioe;
		}		 
	} //end of send().
	
	/**
	 * send KeepAlive data
	 */
	private void sendKeepAlivePacketToHostSync() throws IOException {
		// Only synchronous connections check here. Asynchronous ones run this logic in run().
		if(!m_connectionKey.isAsynchronous() && isKeepAliveEnabled() && isKeepAliveTimedOut()) {		
			sendKeepAlivePacketToHost();
			//Start of KeepAlive logic.
			try {
				// Up to five service calls of up to 1 s each. The loop stops early once any
				// received packet resets the timeout. Other packets read meanwhile are dispatched
				// as usual.
				for(int i = 1; (i <= 5 && isKeepAliveTimedOut()); ++i) {
					try {
						service(true, 1000);
					}
					catch (TimeOutException te) {
						//Eat the Exception.
					}
				} //end of for loop.
			}
			catch (IOException ioe) {
				//Eat the exception, the socket is rebuilt below if still timed out.
			}
			
			if (isKeepAliveTimedOut()) {				
				rebuildSocket();
			}
		}
	} //end of sendKeepAlivePacketToHostSync().
	
	/**
	 * send data to the Host.
	 */
	private void sendToHost(SessionHeader sessHdr, ByteBuffer appPayload) throws IOException {
		synchronized(m_os) {
			try {
        // A keep-alive (session -1, no payload) does not restart the insurance clock. Any other
        // outbound message does.
        resetSocketKeepAliveIfNeeded(sessHdr.getSessionID(), appPayload);
				int plLength = (appPayload != null)?appPayload.length():0;
				// The 8 is the stream header itself. For example, a 20-byte session header with a
				// 100-byte payload gives 128.
				m_strmHdr.setLength(8 + sessHdr.getLength() + plLength);
			
				OptionList optList = sessHdr.getOptions();
				EndToEndPerformanceOption endToEndOpt = (EndToEndPerformanceOption) optList.getOption(EndToEndPerformanceOption.OPTION_TYPE);

				if (endToEndOpt != null) {
					//get the current time as soon as possible for accurate appTzoneDelta
					int outTime = (int)(System.currentTimeMillis() & 0xFFFFFFFF);

					//store the outbound information in the end-to-end option so that it is included in the 
					//outbound message
					endToEndOpt.setClnQOutDelta((short) (outTime - endToEndOpt.getClnOutTime()));

					Log.debug(sessHdr.getResourceID().getLineIaTa()
							+ " Connection:send:End2End:ClnQOutDelta: " + endToEndOpt.getClnQOutDelta());
				}

				if (Log.isDebugEnabled()) {
					Log.debug(sessHdr.getResourceID().getLineIaTa()
							+ " " + HSSPDriver.getResourceString("SENDING_HSSP_CONN_KEY", new Object[] {m_connectionKey}));
					Log.debug(sessHdr.getResourceID().getLineIaTa()
							+ " " + HSSPDriver.getResourceString("STRM_HDR", new Object[] {String.valueOf(m_strmHdr)}));
					Log.debug(sessHdr.getResourceID().getLineIaTa()
							+ " " + HSSPDriver.getResourceString("SESS_HDR", new Object[] {String.valueOf(sessHdr)}));
					if (appPayload != null) {
						StringWriter sw = new StringWriter();
						PrintWriter pw = new PrintWriter(sw);
						pw.println(HSSPDriver.getResourceString("APPLICATION_PAYLOAD"));
						String encoding = (sessHdr.getCodeSet() == 0) ? "Cp037"/* EBCDIC */: "ISO8859_1" /* ASCII */;
						pw.print(appPayload.toHexMaskedDumpString(encoding));
						pw.flush();
						pw.close();					
						Log.debug(sessHdr.getResourceID().getLineIaTa() + " "+ sw.toString());
					} else{
						Log.debug(sessHdr.getResourceID().getLineIaTa()
						 + " " + HSSPDriver.getResourceString("NO_PAYLOAD"));
					}
				}
			
				// The whole packet is built first and written with a single write under the m_os
				// lock, so concurrent senders cannot interleave bytes.
				ByteArrayOutputStream byteStream = new ByteArrayOutputStream(); 
			 	m_strmHdr.writeOn(byteStream);
			 	sessHdr.writeOn(byteStream);
			 	if(appPayload !=null) 
			 	 	appPayload.writeOn(byteStream);
			 	byte[] byteArray = byteStream.toByteArray();
			 		 		 
			 	m_os.write(byteArray);
				m_os.flush();
				if(Log.isDebugEnabled()) {
					ByteBuffer buffer = new ByteBuffer(byteArray);
					Log.debug(sessHdr.getResourceID().getLineIaTa() + 
						" TCP/IP Data sent to " + m_connectionKey.getHostDNSName() +
						":\r\n" + buffer.toHexMaskedDumpString("Cp037"));
				}
			}
			catch(IOException ioe) {
				Log.error(sessHdr.getResourceID().getLineIaTa()
				 + " " + HSSPDriver.getResourceString("IO_ERROR_SENDING", new Object[] {m_connectionKey}), ioe);
				 throw ioe;
			}
		}
	} //end of sendToHost().
	
	/**
	 * Reads the available packets from the host and dispatches them.
	 */
	void service(boolean fBlock, long timeout) throws IOException, TimeOutException {
	
		//Do not service if already in service.
		if(!m_fInService) {
			synchronized(m_is) {
				if(!m_fInService) {
					try {
						m_fInService = true;
						if(Log.isDebugEnabled() && m_bFirstTimeThrough) {
							m_bFirstTimeThrough = false;
							Log.debug(m_streamContent.getSessionHeader().getResourceID().getLineIaTa()
								+ " " + HSSPDriver.getResourceString("CONNECTION_SERVICE", new Object[] {String.valueOf(fBlock), String.valueOf(timeout)}));
						}
						
						// A timeout of zero or less, or one over one second, becomes 1000 ms. For
						// example, 5000 gives 1000, and 0 gives 1000 rather than the socket's
						// "wait forever".
						if(0 >= timeout || timeout > 1000) {
							//Max is 1 second, this keeps from blocking for to long.
							timeout = 1000;
						}
						
						if(m_hsspSocket.getSoTimeout() != ((int) timeout)) {
							if(Log.isDebugEnabled())
								Log.debug(m_streamContent.getSessionHeader().getResourceID().getLineIaTa()
									+ " " + HSSPDriver.getResourceString("SETTING_TIMEOUT", new Object[] {String.valueOf(timeout)}));
							m_hsspSocket.setSoTimeout((int) timeout);
							
						}
						boolean fReceived = false;
						int available = m_is.available();
						int bytesRead = 0;
						int offset = 0;
						int totalBytesRead = 0;					
						// The first 8 bytes of each packet are the stream header, collected in
						// data across reads by offset. The loop keeps reading while bytes are
						// known to be available or, when blocking, until one packet has been
						// received. A read of -1 ends it.
						while ((available > 0 || (!fReceived && fBlock)) &&
								(bytesRead = m_is.read(data, offset, 8 - offset)) != -1) {
							totalBytesRead += bytesRead;
							
							// Only a full 8-byte stream header is parsed. A shorter read leaves
							// offset at the bytes already held, so the next read appends to them.
							if(totalBytesRead == 8) {
								m_streamContent.setStreamHeader(m_is, data);
								if(m_streamContent.getStreamHeader().isWriteComplete()) {
									while (!fReceived && !m_streamContent.isPacketCorrupted()) {
										try {
											m_streamContent.setSessionHeaderAndPayload(m_is);									
										}
										catch (InterruptedIOException iioe) {
											//Eat this exception. 
										}
										fReceived = m_streamContent.isWriteComplete();
									}
																
									// A corrupted packet is dropped and the content is reset, so
									// reading resumes with the next stream header rather than
									// failing the connection.
									if(m_streamContent.isPacketCorrupted()) {
										//Can not handle the current stream content anymore.
										//So throwing out the content and reinitialize the subobjects.
										//So that new content that came in later can be used.
										m_streamContent.initWrite();
									}
									else {
										// available is reduced by the packet's length, so the loop
										// stops reading when none is left.
										available -= m_streamContent.getLength();
										m_lastReceiveTime = System.currentTimeMillis();
										if(Log.isDebugEnabled()) {
											Log.debug(m_streamContent.getSessionHeader().getResourceID().getLineIaTa() + 
												" TCP/IP Data received from " + m_connectionKey.getHostDNSName() + ":\r\n" +
												m_streamContent.toHexMaskedDumpString());
										}
										else if (m_streamContent.getSessionHeader().getError() == 4 ||
														m_streamContent.getSessionHeader().getError() == 5) {
											Log.error(m_streamContent.getSessionHeader().getResourceID().getLineIaTa() + 
													" TCP/IP Data received from " + m_connectionKey.getHostDNSName() + ":\r\n" +
													m_streamContent.toHexMaskedDumpString());
										}
									
										dispatch();
										m_streamContent.initWrite();
										fReceived = false;
										// A synchronous connection returns after one dispatched
										// packet. An asynchronous one keeps draining whatever is
										// available.
										if(!m_connectionKey.isAsynchronous())
											break;
									}
								}
								//Stream Content is write complete or corrupted.
								//Make it available for read.
								offset = 0;
								totalBytesRead = 0;
							}
							else {
								//The complete Stream Header is not read.
								//Do not process any output now.
								//Just set the offset so that the next available input is appended
								//to the offset.
								offset = totalBytesRead;
								available -= totalBytesRead;
							}
							
							//Get the next available output.
							if(available <= 0)
								available = m_is.available();
						} //end of while.
						
						// A read of -1 means the peer closed the stream. The EOFException is
						// caught by the IOException handler below, which marks the socket bad.
						if(bytesRead == -1) {
							throw new EOFException(HSSPDriver.getResourceString("EOF_ERROR"));
						}
					}
					catch (InterruptedIOException iioe) {
						throw new TimeOutException(HSSPDriver.getResourceString("TIMEOUT_ERROR"), iioe);
					}
					catch (IOException ioe) {
						//If there are User or threads attached to the SessionPool. Log the Exception.
						if(getConnectionUserCount() != 0 || m_serviceThread != null){
							//if 8 minutes have passed since the last receipt of a data packet, its the server closing the connection. 
							if(has_8_minutesPassedSinceTheLastReceiveMessage()) {
								if(Log.isInfoEnabled()) {
									Log.info(m_streamContent.getSessionHeader().getResourceID().getLineIaTa()
										 + " " + HSSPDriver.getResourceString("SOCKET_DISCONNECT_AFTER_8_INACTIVE_MINUTES", new Object[] {m_connectionKey}));
								}
							}
							else {
								Log.error(m_streamContent.getSessionHeader().getResourceID().getLineIaTa()
										+ " " + HSSPDriver.getResourceString("UNEXPECTED_SOCKET_DISCONNECT", new Object[] {m_connectionKey}), ioe);
							}
						}
						//Set m_bSocketBad to true. This will be used by send() method to
						//create the socket.
						synchronized(this) {
							m_bSocketBad = true;
						}						
						throw ioe;
					}
					finally {
						// A packet completed just before an error or timeout is not carried into
						// the next call.
						if(m_streamContent.isWriteComplete())
							m_streamContent.initWrite();
						m_fInService = false;
					}
				}
			} //end of synchronized m_is.
		} //end of if(!m_fInService).
	} //end of service().

	/**
	 * Hands a copy of the received header and payload to the SessionManager.
	 */
	private void dispatch() {
		
		// Copies are handed on because m_streamContent is reused for the next packet as soon as
		// this returns.
		SessionHeader sessionHeader = (SessionHeader)m_streamContent.getSessionHeader().clone();
		ByteBuffer payLoad = (ByteBuffer)m_streamContent.getPayload().clone();

		if (Log.isDebugEnabled()) {
			Log.debug(sessionHeader.getResourceID().getLineIaTa()
				 + " " + HSSPDriver.getResourceString("RECEIVING_HSSP_CONN_KEY", new Object[] {m_connectionKey.toString()}));
			Log.debug(sessionHeader.getResourceID().getLineIaTa()
				 + " " + HSSPDriver.getResourceString("STRM_HDR", new Object[] {m_streamContent.getStreamHeader()}));
			Log.debug(sessionHeader.getResourceID().getLineIaTa()
				 + " " + HSSPDriver.getResourceString("SESS_HDR", new Object[] {sessionHeader}));
			if (payLoad.length() > 0) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				pw.println(HSSPDriver.getResourceString("APPLICATION_PAYLOAD"));
				String encoding = (sessionHeader.getCodeSet() == 0) ? "Cp037"/* EBCDIC */: "ISO8859_1" /* ASCII */;							
				pw.print(payLoad.toHexMaskedDumpString(encoding));
				pw.flush();
				pw.close();					
				Log.debug(sessionHeader.getResourceID().getLineIaTa() + " "	+ sw.toString());
			}
			else {
				Log.debug(sessionHeader.getResourceID().getLineIaTa()
					 + " " + HSSPDriver.getResourceString("NO_PAYLOAD"));
			}
		}
		
		OptionList optList = sessionHeader.getOptions();
		EndToEndPerformanceOption endToEndOpt = (EndToEndPerformanceOption) optList.getOption(EndToEndPerformanceOption.OPTION_TYPE);
		if (endToEndOpt != null) {
			int outTime = endToEndOpt.getClnOutTime();
			// A zero out time means the option was not set outbound, so no round trip is computed.
			if(0 != outTime) { //only if get option data that was set outbound
				//get the current time as soon as possible for accurate appTzoneDelta
				int inTime = (int)(System.currentTimeMillis() & 0xFFFFFFFF);

				endToEndOpt.setClnRInDelta((short) (inTime - outTime));
      
				if (Log.isDebugEnabled())		
					Log.debug(sessionHeader.getResourceID().getLineIaTa() + 
							" Connection:dispatch:End2End:ClnRInDelta:" + endToEndOpt.getClnRInDelta());
			}
		}
		
    resetSocketKeepAliveIfNeeded(sessionHeader.getSessionID(), payLoad);
  	//Dispatch the data to SessionManager.
		SessionManager.dispatch(m_connectionKey, sessionHeader, payLoad);	
		
		//Ensures that the previously allocated sub-objects are not used again.
		m_streamContent.initRead();
		
	} //end of dispatch().
	
  /**
   * resetSocketKeepAliveIfNeeded(sessionID, payload)
   * 
   * If the message is not a keep-alive (sessionID -1) or carries payload
   * data, there is activity and the insurance duration is restarted.
   * 
   * @param sessionID The session ID.
   * @param payload The message payload.
   */
  private void resetSocketKeepAliveIfNeeded(
    int sessionID,
    ByteBuffer payload) 
  {
    if (-1 != sessionID || 
      (payload != null) && (payload.length() > 0))
    {
      m_resetSocketKeepAliveStartTime = true;
    }
    return;
  }
 
	public String toString() {
		return new StringBuffer("Connection[").
			append("m_connectionKey=").append(m_connectionKey).append(",").
			append("m_hsspSocket=").append(m_hsspSocket).
			append("]").toString();
	}
	
} //end of Connection class.
