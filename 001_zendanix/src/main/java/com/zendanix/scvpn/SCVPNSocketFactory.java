package com.zendanix.scvpn;

import java.io.IOException;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

/**
 * A factory for creating SCVPNSocket objects.
 */
public class SCVPNSocketFactory extends SocketFactory implements
		ISCVPNSocketFactory {

	/** When true, SCVPN is always ON and will not try to connect directly to a socket */
	public static boolean SCVPN_FORCED = false;

	/** SCVPN is SSL by default, but it could be otherwise */
	public static boolean SSL_ENABLED = true;

	/** SCVPN should try 3 times before give up by default */
	public static int FAILURE_RETRIES = 3;

	/** SCVPN Gateway type */
	public static int GATEWAY_TYPE = 2;

	/** SCVPN Gateway hostname */
	public static String GATEWAY_HOSTNAME = null;

	/** SCVPN Gateway port */
	public static int GATEWAY_PORT = -1;

	/** SCVPN Gateway read timeout */
	public static int GATEWAY_READ_TO_MSEC = 20000;

	/** SCVPN Token max allowed idle time min */
	private static int TOKEN_MAX_IDLE_TIME_MIN = 15;

	/** SCVPN Token max allowed idle time msec (computed in configure) */
	private static int TOKEN_MAX_IDLE_TIME_MSEC;

	/** Connectivity Test Expiration (in msec) */
	private static int CONNECTIVITY_TEST_EXPIRATION_MSEC = 300000;

	/** Connectivity Test Connect Timeout (in msec) */
	private static int CONNECTIVITY_TEST_CONNECT_TO_MSEC = 1000;

	/** SCVPN Status Update Frequency (in msec) */
	private static int STATUS_UPDATE_FREQUENCY_MSEC = 30000;

	/** SCVPN timeout in sec */
	private static int SCVPN_TIMEOUT_SEC = 300;

	/** The main SCVPNSocketFactory object */
	private static volatile SCVPNSocketFactory socketFactory = null;

	/** The status update thread */
	private static Thread statusUpdateThread = null;

	/** The status update thread running */
	private static boolean statusUpdateThreadRunning = false;

	/** The SCVPN logger */
	static ISCVPNLogger Logger = null;

	/** The SCVPN Token Manager */
	private ISCVPNTokenManager tokenManager = null;

	/** The SCVPN Token */
	private ISCVPNToken token = null;

	/** The SCVPN Token start time */
	private long tokenStartTime = 0;

	/** HOST:PORT - Connectivity test */
	class TCPIPConnectivity {
		/**
		 * True when the last direct connect to this HOST:PORT failed.
		 */
		boolean isSCVPNReallyNeeded;
		/**
		 * Time the result was recorded, compared against CONNECTIVITY_TEST_EXPIRATION_MSEC.
		 */
		long startTime;
	}

	/** HOST:PORT - SCVPNNeeded caching map */
	private Map<String, TCPIPConnectivity> scvpnNeededMap = new HashMap<String, TCPIPConnectivity>();

	/** SCVPN Application Name to Register Token */
	private String appName = null;

	/** SCVPN sockets created from this factory registered to send status updates */
	private ArrayList<Socket> scvpnSockets = new ArrayList<Socket>();

	/**
	 * Gets SCVPNSocketFactory instance (this is a Singleton)
	 *
	 * @return The single instance of SCVPNSocketFactory.
	 */
	public static SCVPNSocketFactory getInstance() {
		if (null == socketFactory) {
			synchronized (SCVPNSocketFactory.class) {
				if (null == socketFactory) {
					socketFactory = new SCVPNSocketFactory();
				}
			}
		}
		return socketFactory;
	}

	static {
		// Shutdown hook to stop the status update thread
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			@Override
			public void run() {
				stopStatusUpdateThread();
			}
		}));
	}

	/**
	 * Configures the SCVPNSocketFactory.
	 * The main hasMap containing the SCVPN Configuration Values is passed to the factory
	 * containing the following keys:
	 * Object scvpnForced = configProps.get("scvpnForced");
	 * Object sslEnabled = configProps.get("sslEnabled");
	 * Object failureRetries = configProps.get("failureRetries");
	 * Object gatewayType = configProps.get("gatewayType");
	 * Object gatewayHostname = configProps.get("gatewayHostname");
	 * Object gatewayPort = configProps.get("gatewayPort");
	 * Object gatewayReadTO = configProps.get("gatewayReadTO");
	 * Object tokenMaxIdleTime = configProps.get("tokenMaxIdleTime");
	 * Object connectivityTestExpiration = configProps.get("connectivityTestExpiration");
	 * Object connectivityTestConnectTO = configProps.get("connectivityTestConnectTimeout");
	 * Object statusUpdateFrequency = configProps.get("statusUpdateFrequency");
	 * Object scvpnTimeout = configProps.get("scvpnTimeout");
	 *
	 * @param configProps The main hasMap containing the SCVPN Configuration Values
	 */
	@Override
	public void configure(Properties configProps,
			                  ISCVPNLogger scvpnLogger,
			                  ISCVPNTokenManager requester) {

		this.tokenManager = requester;
		Logger = scvpnLogger;
		this.appName = configProps.getProperty("appName");

		Object scvpnForced = configProps.get("scvpnForced");
		if (null != scvpnForced) {
			// Any value other than "true" (case-insensitive) gives false.
			SCVPN_FORCED = Boolean.parseBoolean(scvpnForced.toString());
		}

		Object sslEnabled = configProps.get("sslEnabled");
		if (null != sslEnabled) {
			SSL_ENABLED = Boolean.parseBoolean(sslEnabled.toString());
		}

		Object failureRetries = configProps.get("failureRetries");
		if (null != failureRetries) {
			// A non-numeric value throws NumberFormatException here, and the fields set above it
			// keep their new values.
			FAILURE_RETRIES = Integer.parseInt(failureRetries.toString());
		}

		Object gatewayType = configProps.get("gatewayType");
		if (null != gatewayType) {
			GATEWAY_TYPE = Integer.parseInt(gatewayType.toString());
		}

		// Unlike the other keys, an absent gatewayHostname resets the field to null.
		GATEWAY_HOSTNAME = configProps.getProperty("gatewayHostname");

		Object gatewayPort = configProps.get("gatewayPort");
		if (null != gatewayPort) {
			GATEWAY_PORT = Integer.parseInt(gatewayPort.toString());
		}

		Object gatewayReadTO = configProps.get("gatewayReadTO");
		if (null != gatewayReadTO) {
			GATEWAY_READ_TO_MSEC = Integer.parseInt(gatewayReadTO.toString());
		}

		Object tokenMaxIdleTime = configProps.get("tokenMaxIdleTime");
		if (null != tokenMaxIdleTime) {
			TOKEN_MAX_IDLE_TIME_MIN = Integer.parseInt(tokenMaxIdleTime.toString());
		}
		// Recomputed on every call, even when the key is absent, so the default 15 minutes gives
		// 900000 ms. Until configure runs this is 0, and every idle check refreshes the token. The
		// product is an int, so values above 35791 minutes overflow.
		TOKEN_MAX_IDLE_TIME_MSEC = TOKEN_MAX_IDLE_TIME_MIN * 60 * 1000;

		Object connectivityExpiration = configProps.get("connectivityTestExpiration");
		if (null != connectivityExpiration) {
			// This key is given in minutes, while the field holds milliseconds: 5 becomes 300000,
			// the same as the default.
			CONNECTIVITY_TEST_EXPIRATION_MSEC = Integer.parseInt(connectivityExpiration.toString()) * 60 * 1000;
		}

		Object connectivityConnectTO = configProps.get("connectivityTestConnectTimeout");
		if (null != connectivityConnectTO) {
			// Unlike the two neighbouring keys, this one is already in milliseconds and is not
			// scaled.
			CONNECTIVITY_TEST_CONNECT_TO_MSEC = Integer.parseInt(connectivityConnectTO.toString());
		}

		Object statusUpdateFrequency = configProps.get("statusUpdateFrequency");
		if (null != statusUpdateFrequency) {
			// This key is given in seconds: 30 becomes 30000 ms.
			STATUS_UPDATE_FREQUENCY_MSEC = Integer.parseInt(statusUpdateFrequency.toString()) * 1000;
		}

		Object scvpnTimeout = configProps.get("scvpnTimeout");
		if (null != scvpnTimeout) {
			SCVPN_TIMEOUT_SEC = Integer.parseInt(scvpnTimeout.toString());
		}

	}

  /**
   * Gets the SCVPN Token.
   *
   * @return the ISCVPNToken
   * @throws SCVPNSocketException thrown if the token cannot be returned
   */
	public ISCVPNToken getToken() throws SCVPNSocketException {

		if (null == this.token) {
			initToken();
		}

		return this.token;
	}

	/**
	 * Gets a new SCVPN token
	 *
	 * @throws SCVPNSocketException thrown if the new token cannot be obtained
	 */
	private void getNewToken() throws SCVPNSocketException {

		try {

			ExecutorService executor = Executors.newSingleThreadExecutor();

			Future<ISCVPNToken> future = executor.submit(new TokenProvider());

			try {
				// Waits at most SCVPN_TIMEOUT_SEC. On a timeout or failure, the task is
				// interrupted and its executor is shut down so that no provider thread is left
				// running.
				this.token = future.get(SCVPN_TIMEOUT_SEC, TimeUnit.SECONDS);
			} catch (Exception e) {
				future.cancel(true);
				executor.shutdownNow();
				throw e;
			}

      // Each call creates its own executor, so it is shut down on success as well.
      executor.shutdownNow();

      // A token without a user or password is rejected the same way as a null token. That
      // exception is rethrown unwrapped below, so callers can tell it apart from other failures.
      if (null == this.token || null == this.token.getSCVPNUser() ||
          null == this.token.getSCVPNPassword()) {
        throw new NullTokenException();
      }

		  // If this throws, the failure is wrapped below. this.token already holds the new token,
		  // but tokenStartTime keeps its old value.
		  setAuthenticator();

		  this.tokenStartTime = System.currentTimeMillis();

		  if (Logger.isDebugEnabled()) {
			 Logger.debug("New token: " + this.token);
		  }
		} catch (NullTokenException e) {
      throw e;
    } catch (Exception e) {
			throw new SCVPNSocketException("Could not refresh the token: " + e, e);
		}
	}

	/**
	 * Task to provide Token via TokenManager
	 */
	class TokenProvider implements Callable<ISCVPNToken> {

		@Override
		public ISCVPNToken call() throws Exception {
			// Runs on the executor thread, using the appName given to configure.
			return tokenManager.getToken(appName);
		}
	}

	/**
	 * Initialize the token calling getNewToken() and start the status update thread.
	 *
	 * @throws SCVPNSocketException
	 */
	private void initToken() throws SCVPNSocketException {
		getNewToken();
		startStatusUpdateThread();
	}

	/**
	 * Checks for Idle time and refreshes the token if needed
	 * @throws SCVPNSocketException
	 */
	public void checkForIdleToken() throws SCVPNSocketException {

		// tokenStartTime is also moved by updateTokenLastAccess, so this measures time since the
		// last access, not the token's age.
		long timeElapsed = System.currentTimeMillis() - this.tokenStartTime;
		if (timeElapsed > SCVPNSocketFactory.TOKEN_MAX_IDLE_TIME_MSEC) {

 		  if (Logger.isDebugEnabled()) {
			  Logger.debug("The token " + this.token + " has been idle for more than "
			               + SCVPNSocketFactory.TOKEN_MAX_IDLE_TIME_MIN
			               + " minutes and needs to be refreshed.");
 		  }

			getNewToken();
		}
	}

	/**
	 * Updates the Token last access
	 */
	public void updateTokenLastAccess() {
		this.tokenStartTime = System.currentTimeMillis();
	}

	/**
	 * Tests default connectivity for an end Socket Address
	 *
   * @param addr the host to connect to
   * @param timeout the desired timeout on connect
	 *
	 * @return Socket the socket if the connectivity test was ok
	 */
	public Socket testDefaultConnectivity(SocketAddress addr, int timeout) {

    Socket socket = null;

		// The cache key is the lowercased host string plus port, for example "example.com:443".
		// Any SocketAddress that is not an InetSocketAddress fails with ClassCastException.
		String key = ((InetSocketAddress) addr).getHostString()
		             .toLowerCase() + ":" + ((InetSocketAddress) addr).getPort();
		TCPIPConnectivity connTest = this.scvpnNeededMap.get(key);

		// A fresh cached failure returns null without trying a direct connect. A fresh cached
		// success still connects again, but the cache time is not renewed.
		if ((null != connTest) &&
			  ((System.currentTimeMillis() - connTest.startTime)
				   < CONNECTIVITY_TEST_EXPIRATION_MSEC)) {
			if (!connTest.isSCVPNReallyNeeded) {
				socket = connectDefaultSocket(addr, timeout, connTest);
			}
		} else {
			if (null == connTest) {
				connTest = new TCPIPConnectivity();
				this.scvpnNeededMap.put(key, connTest);
			}
			socket = connectDefaultSocket(addr, timeout, connTest);
			// An expired or new entry restarts its expiration window whatever the connect result
			// was.
			connTest.startTime = System.currentTimeMillis();
		}

		return socket;
	}

	/**
	 * Tries to connect to the address, updates the TCPIPConnectivity results for the given host
	 *
	 * @param addr the InetSocketAddress upon which the connect will be done
	 * @param timeout the desired timeout on connect
	 * @param connTest the TCPIPConnectivity results
	 *
	 * @return Socket the socket
	 */
	private Socket connectDefaultSocket(SocketAddress addr, int timeout,
			                                TCPIPConnectivity connTest) {

		Socket socket = new Socket();

		try {

			// A non-positive timeout falls back to CONNECTIVITY_TEST_CONNECT_TO_MSEC. A 0 passed
			// straight to connect would otherwise mean waiting without limit.
			socket.connect(addr, (timeout > 0 ? timeout : CONNECTIVITY_TEST_CONNECT_TO_MSEC));
			connTest.isSCVPNReallyNeeded = false;

		} catch (Exception e) {

			try {
				socket.close();
			} catch (IOException e1) {
				//ignore it
			}

			socket = null;
			connTest.isSCVPNReallyNeeded = true;
			// Needed on the fresh-cache path, where the caller does not set the time. A host that
			// starts failing is then treated as needing SCVPN for a full expiration period.
			connTest.startTime = System.currentTimeMillis();
		}

		return socket;
	}

	/**
	 * Removes an entry from the hashMap
	 *
	 * @param host the InetAddress to remove from cache
	 * @param port the port to remove from cache
	 *
	 * @return a reference to the cached TCPConnectivity available for test, or null if it was not found
	 */
	public TCPIPConnectivity removeFromCache(InetAddress host, int port) {
		String key = new InetSocketAddress(host, port).getHostString().toLowerCase() + ":" + port;
		return this.scvpnNeededMap.remove(key);
	}

	/**
	 * creates a proxy object to pass along to a Socket, or returns the default (direct)
	 *
	 * @return Proxy the Proxy object
   * @throws SCVPNSocketException thrown if the Proxy cannot be created
	 */
	public Proxy createProxy() throws SCVPNSocketException {

		// The first call fetches a token and starts the status thread. Later calls refresh the
		// token only after the idle limit, and they do not renew the last access time.
		if (null == this.token) {
			initToken();
		} else {
			checkForIdleToken();
		}

		if (Logger.isDebugEnabled()) {
			Logger.debug(String.format("SCVPNSocket::createProxy() with token = '%s'", this.token));
		}

		Proxy proxy = Proxy.NO_PROXY;

		try {

			// Only the first proxy entry is used. DIRECT or other types leave NO_PROXY. A
			// non-numeric port surfaces as SCVPNSocketException.
			if ((null != this.token.getProxies()) && (this.token.getProxies().length > 0)) {
				if (ISCVPNToken.ProxyType.HTTP.equals(this.token.getProxies()[0].getProxyType())) {
					proxy = new Proxy(Proxy.Type.HTTP,
							              new InetSocketAddress(this.token.getProxies()[0].getProxyHostname(),
							                                    Integer.parseInt(this.token.getProxies()[0].getProxyPort())));
				} else if (ISCVPNToken.ProxyType.SOCKS.equals(this.token.getProxies()[0].getProxyType())) { //other types are not supported
					  proxy = new Proxy(Proxy.Type.SOCKS,
		              new InetSocketAddress(this.token.getProxies()[0].getProxyHostname(),
		                                    Integer.parseInt(this.token.getProxies()[0].getProxyPort())));
				}
			}

		} catch (Exception e) {
			throw new SCVPNSocketException("Could not create Proxy: TokenManager has failed", e);
		}

		if (Logger.isDebugEnabled()) {
			Logger.debug(String.format("SCVPNSocket::createProxy() with token = '%s' returns proxy = '%s'", this.token, proxy));
		}

		return proxy;
	}

	/**
	 * Creates a unconnected Socket.
	 *
	 * @return the socket
	 */
	@Override
	public Socket createSocket() throws IOException {

		return new SCVPNSocket();
	}

	/**
	 * Creates a Socket exposing the supplied host and
	 * connecting to the specified address and port.
	 *
	 * @param host the host
	 * @param port The port to connect to
	 *
	 * @return the socket
	 * @throws IOException
	 */
	@Override
	public Socket createSocket(String host, int port) throws IOException {

		return new SCVPNSocket(host, port);
	}

	/**
	 * Creates a Socket exposing the supplied host and
	 * connecting to the specified address and port.
	 *
	 * @param host the host
	 * @param port The port to connect to
	 *
	 * @return the socket
	 * @throws IOException
	 */
	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {

		return new SCVPNSocket(host, port);
	}

	/**
	 * Not supported, always returns null.
	 */
	@Override
	public Socket createSocket(String host, int port, InetAddress localHost,
			int localPort) throws IOException {
		// Callers of these overloads always get null and must check for it.
		return null;
	}

	/**
	 * Not supported, always returns null.
	 */
	@Override
	public Socket createSocket(InetAddress host, int port,
			InetAddress localHost, int localPort) throws IOException {
		return null;
	}

	/**
	 * Gets the default.
	 *
	 * @return The default SCVPNSocketFactory instance
	 */
	public static SocketFactory getDefault() {
		return SCVPNSocketFactory.getInstance();
	}

	/**
	 * register a SCVPNSocket for Status Update
	 *
	 * @param socket the socket to register
	 */
	public void registerForStatusUpdate(Socket socket) {
		synchronized (this.scvpnSockets) {
			this.scvpnSockets.add(socket);
		}
		return;
	}

	/**
	 * Sets the Authenticator such that scvpn connections to get Proxy Authentication
	 * NOTE: the Authenticator is set globally.
	 */
	private void setAuthenticator() throws Exception {

		if ((null != this.token.getProxies()) && (this.token.getProxies().length > 0) &&
			  (null != this.token.getProxies()[0].getProxyType()) &&
			  !this.token.getProxies()[0].getProxyType().equals(ISCVPNToken.ProxyType.DIRECT)) {

			if ((null != this.token.getProxies()[0].getProxyAuthMode()) &&
				 !this.token.getProxies()[0].getProxyAuthMode().equals(ISCVPNToken.ProxyAuthMode.NONE)) {
				// This is a JVM-wide system property, taken from the auth mode's string form.
				System.setProperty("http.auth.preference", this.token.getProxies()[0].getProxyAuthMode().toString());
			}

			// Replaces the JVM-wide default Authenticator on every new token. The token field is
			// read when credentials are requested, so they follow the current token. On failure
			// the error is logged and null is returned, so no credentials are supplied.
			Authenticator.setDefault(new Authenticator() {
				@Override
				public PasswordAuthentication getPasswordAuthentication() {
					PasswordAuthentication auth = null;
					// A SOCKS proxy asks as a SERVER requestor with the protocol SOCKS5.
					if (getRequestorType() != Authenticator.RequestorType.PROXY
							&& !"SOCKS5".equals(getRequestingProtocol())) {
						return null;
					}
					try {
						auth = new PasswordAuthentication(token.getProxies()[0].getProxyUser(),
								  new String(token.getProxies()[0].getProxyPassword()).toCharArray());
					} catch (Exception e) {
						Logger.error("PasswordAuthentication has failed", e);
					}
					return auth;
				}
			});
		}
	}

	/**
	 * Starts the SCVPNST Status Update Thread to update the token use status
	 * while registered sockets are open
	 */
	public void startStatusUpdateThread() {

		// Static, so there is one thread per JVM. Later token refreshes do not restart it; each
		// pass reports whatever token is current.
		if (null == statusUpdateThread) {
			statusUpdateThread = new Thread() {
				@Override
				public void run() {

					statusUpdateThreadRunning = true;

					while (statusUpdateThreadRunning) {
						try {

							ArrayList<Socket> aux = null;

							// The list is copied under the lock so sockets can register during the
							// pass. Each open socket triggers its own update, so three open
							// sockets send three updates per pass.
							synchronized (scvpnSockets) {
							  aux = new ArrayList<Socket>(scvpnSockets);
							}

							for (Socket socket : aux) {
								if (socket.isClosed()) {
									synchronized (scvpnSockets) {
										scvpnSockets.remove(socket);
									}
								} else {
		  						try {
		  							SCVPNSocketFactory.this.tokenManager.updateTokenUseStatus(
		  									SCVPNSocketFactory.this.token);
		  						} catch (Exception e) {
		  							//do nothing
		  						}
								}
							}

							// Every exception, including the interrupt sent by
							// stopStatusUpdateThread, is swallowed. Only a false running flag ends
							// the loop.
							Thread.sleep(STATUS_UPDATE_FREQUENCY_MSEC);
						} catch (Exception e) {
							//do nothing
						}
					}
				}
			};
			// A daemon thread, so it never keeps the JVM alive.
			statusUpdateThread.setDaemon(true);
			statusUpdateThread.start();
		}

		return;
	}

	/**
	 * Stops the SCVPNST Status Update Thread (waits up to 3 seconds for it to stop)
	 */
	public static void stopStatusUpdateThread() {

		if (null != statusUpdateThread) {
			statusUpdateThreadRunning = false;
			statusUpdateThread.interrupt();
			try {
				// After at most 3 s the reference is cleared even if the thread is still alive. If
				// the calling thread is interrupted, the reference is kept.
				statusUpdateThread.join(3000);
				statusUpdateThread = null;
				if (Logger.isDebugEnabled()) {
				  Logger.debug("Status Update Thread has stopped");
				}
			} catch (InterruptedException e) {
				//ignore it
			}
		}

		return;
	}

}
