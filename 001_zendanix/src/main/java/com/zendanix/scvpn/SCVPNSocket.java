/*
 * Implements a Socket whose real work is done by an inner socket that is either a direct
 * connection returned by the factory's connectivity test or a connection to a gateway, optionally
 * wrapped in TLS and negotiated for the target address. connect retries connectSocket up to
 * FAILURE_RETRIES times. Authentication and null-token failures are not retried. On the gateway
 * path, reads through the wrapped input stream refresh the factory's token last-access time, and
 * every write first asks the factory to check for an idle token. Until a connect succeeds the
 * inner socket and both streams are null, and the overridden members then return defaults or throw
 * SocketException.
 */
package com.zendanix.scvpn;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * This class is a wrapper of the original Java Socket class in a way that
 * SCVPN SSL tunnel can be created beforehand to connect to the designated
 * host.
 *
 */
public class SCVPNSocket extends Socket {

	/**
	 * The socket every override delegates to. It is null before a successful connect and is reset
	 * to null when a gateway attempt fails.
	 */
	private Socket scvpnSocket;
	/**
	 * Set only by the Proxy constructor; when null, getProxy asks the factory for one at connect
	 * time.
	 */
	private Proxy  proxy;
	
	/**
	 * Returned by getInputStream and getOutputStream: token-aware wrappers on the gateway path,
	 * the inner socket's raw streams on the direct path.
	 */
	private InputStream  inputStream;
	private OutputStream outputStream;
	
	/**
	 * Any read whose result is not -1 counts as token activity, including a zero-length read that
	 * returns 0.
	 */
	private class SCVPNInputStream extends InputStream {
		
		// The original input stream
		InputStream in;
		
		public SCVPNInputStream(final InputStream in) {
			this.in = in;
		}
		
		@Override
		public int read() throws IOException {
			int retVal = in.read();
			// Update token's last accessed time
			if (-1 != retVal)
				SCVPNSocketFactory.getInstance().updateTokenLastAccess();
			return retVal;
		}
		
		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int retVal = in.read(b, off, len);
			// Update token's last accessed time
			if (-1 != retVal)
				SCVPNSocketFactory.getInstance().updateTokenLastAccess();
			return retVal;
		}
		
		@Override
		public int read(byte[] b) throws IOException {
			int retVal = in.read(b);
			// Update token's last accessed time
			if (-1 != retVal)
				SCVPNSocketFactory.getInstance().updateTokenLastAccess();
			return retVal;
		}
	}
	
	/**
	 * If checkForIdleToken throws, the underlying stream is never written, so no partial data from
	 * that call reaches the socket.
	 */
	private class SCVPNOutputStream extends OutputStream {

		// Original output stream
		OutputStream os;
		
		public SCVPNOutputStream(final OutputStream os) {
			this.os = os;
		}
		
		@Override
		public void write(int b) throws IOException {
			// Check if the SCVPN token is idle before writing; the message is discarded if no new token can be obtained.
			try {
				SCVPNSocketFactory.getInstance().checkForIdleToken();	
				os.write(b);
			} catch (SCVPNSocketException e) {
				// The dropped data is reported to the caller as an IOException.
				SCVPNSocketFactory.Logger.warn("Could not get a new token: Message discarded.", e);
				throw new IOException(e);
			}
		}

		@Override
		public void write(byte[] b) throws IOException {
			// Check if the SCVPN token is idle before writing; the message is discarded if no new token can be obtained.
			try {
				SCVPNSocketFactory.getInstance().checkForIdleToken();
				os.write(b);
			} catch (SCVPNSocketException e) {
				SCVPNSocketFactory.Logger.warn("Could not get a new token: Message discarded.", e);
				throw new IOException(e);
			}
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// Check if the SCVPN token is idle before writing; the message is discarded if no new token can be obtained.
			try {
				SCVPNSocketFactory.getInstance().checkForIdleToken();
				os.write(b, off, len);
			} catch (SCVPNSocketException e) {
				SCVPNSocketFactory.Logger.warn("Could not get a new token: Message discarded.", e);
				throw new IOException(e);
			}
		}
	}
	
	/**
	 * Leaves the socket unconnected; connect must run before streams or options can be used.
	 */
	public SCVPNSocket() {
		super();
	}

	/**
	 * The given proxy is used for the gateway connection instead of one created by the factory.
	 */
	public SCVPNSocket(final Proxy proxy) {
		super();
		this.proxy = proxy;
	}
	
	/**
	 * Connects at construction, so a failure surfaces as an IOException from the constructor.
	 */
	public SCVPNSocket(final String host, final int port) throws IOException {
		super();
		connect(new InetSocketAddress(host, port));
	}

	public SCVPNSocket(final InetAddress host, final int port) throws IOException {
		super();
		// Only the literal IP string is passed on, so the target address carries no hostname from
		// the given InetAddress.
		connect(new InetSocketAddress(host.getHostAddress(), port));
	}
	
	@Override
	public void connect(final SocketAddress addr) throws IOException {
		// A timeout of 0 is passed through to Socket.connect, where it means wait without limit.
		connect(addr, 0);
	}

	@Override
	public void connect(final SocketAddress addr, final int timeout) throws IOException {
		// Counts only retryable failures; for example, with FAILURE_RETRIES of 3, two failures are
		// swallowed and the third is thrown as an IOException wrapping its cause.
		int failedAttempts = 0;
		while (failedAttempts < SCVPNSocketFactory.FAILURE_RETRIES) {
			if (SCVPNSocketFactory.Logger.isDebugEnabled())
				SCVPNSocketFactory.Logger.debug(String.format(
					"SCVPNSocket::connect(SocketAddress addr='%s', int timeout=%s) Trying to connect socket", addr, timeout));
			try {
				connectSocket(addr, timeout);
				break;
			} catch (final UserNotAuthenticatedException unae) {
				throw new IOException(unae);
			} catch (final NullTokenException nte) {
				throw new IOException(nte);
			} catch (final Throwable t) {
				++failedAttempts;
				if (SCVPNSocketFactory.FAILURE_RETRIES == failedAttempts) {
					throw new IOException(t);
				}
			}
		}
	}
	
	/**
	 * Chooses the direct or the gateway route and, on success, sets the inner socket and both
	 * streams together.
	 */
	private void connectSocket(final SocketAddress addr, final int timeout) throws Exception {
		// If VPN connection is not needed, use the directly connected socket.
		final Socket socket = SCVPNSocketFactory.SCVPN_FORCED ? null : SCVPNSocketFactory.getInstance().testDefaultConnectivity(addr, timeout);
		if (null == socket) {
			Socket nonSSL = null;
			try {
				// The connect timeout applies only to the TCP connect to the gateway; afterwards
				// reads wait at most GATEWAY_READ_TO_MSEC.
				nonSSL = new Socket(getProxy());
				nonSSL.connect(new InetSocketAddress(SCVPNSocketFactory.GATEWAY_HOSTNAME, SCVPNSocketFactory.GATEWAY_PORT), timeout);
				nonSSL.setSoTimeout(SCVPNSocketFactory.GATEWAY_READ_TO_MSEC);
				if (SCVPNSocketFactory.SSL_ENABLED) {
					final SSLSocketFactory sf = (SSLSocketFactory)SSLSocketFactory.getDefault();
					// TLS is layered over the already connected plain socket; the autoClose flag
					// true makes closing the TLS socket also close nonSSL.
					final SSLSocket sslSocket = (SSLSocket)sf.createSocket(nonSSL, SCVPNSocketFactory.GATEWAY_HOSTNAME, nonSSL.getPort(), true);
					final SSLParameters sslParams = sslSocket.getSSLParameters();
					// With the HTTPS identification algorithm the handshake checks the gateway
					// certificate against GATEWAY_HOSTNAME, not just its trust chain.
					sslParams.setEndpointIdentificationAlgorithm("HTTPS");
					sslSocket.setSSLParameters(sslParams);
					scvpnSocket = sslSocket;
				} else {
					scvpnSocket = nonSSL;
				}
				
				// Negotiation must finish before the streams are wrapped and handed out, so
				// callers only ever see data for the target address.
				GatewayNegotiator.establishConnection(scvpnSocket, addr);
				SCVPNSocketFactory.getInstance().registerForStatusUpdate(scvpnSocket);

				inputStream  = new SCVPNInputStream (scvpnSocket.getInputStream());
				outputStream = new SCVPNOutputStream(scvpnSocket.getOutputStream());
				
				if (SCVPNSocketFactory.Logger.isDebugEnabled())
					SCVPNSocketFactory.Logger.debug("SCVPNSocket connected to " + addr);
			} catch (Exception e) {
				// Closes whatever was opened and clears all three fields so a failed attempt
				// leaves the object unconnected and the next retry starts clean.
				if (null != nonSSL)
					nonSSL.close();
				if (null != scvpnSocket)
					scvpnSocket.close();
				scvpnSocket  = null;
				inputStream  = null;
				outputStream = null;
				throw e;
			}
		} else {
			// The direct route uses raw streams, so neither token access updates nor idle checks
			// happen here.
			scvpnSocket  = socket;
			inputStream  = scvpnSocket.getInputStream();
			outputStream = scvpnSocket.getOutputStream();
			
			if (SCVPNSocketFactory.Logger.isDebugEnabled())
				SCVPNSocketFactory.Logger.debug("SCVPN is not needed. The socket is connected to " + addr);
		}
	}
	
	/**
	 * createProxy may throw SCVPNSocketException, which connect then handles as a retryable
	 * failure.
	 */
	private Proxy getProxy() throws SCVPNSocketException {
		return null != proxy ? proxy : SCVPNSocketFactory.getInstance().createProxy();
	}
	
	/**
	 * Unlike Socket.bind, binding is only possible after connect and is forwarded to the inner
	 * socket.
	 */
	@Override
	public void bind(SocketAddress addr) throws IOException {
		if (null != scvpnSocket)
			scvpnSocket.bind(addr);
		else
			throw new SocketException("SCVPNSocket is not connected.");
	}

	@Override
	public InetAddress getInetAddress() {
		// The address and port getters return null, 0 or -1 while unconnected instead of throwing.
		return null != scvpnSocket ? scvpnSocket.getInetAddress() : null;
	}

	@Override
	public InetAddress getLocalAddress() {
		return null != scvpnSocket ? scvpnSocket.getLocalAddress() : null;
	}

	@Override
	public int getPort() {
		return null != scvpnSocket ? scvpnSocket.getPort() : 0;
	}
	
	@Override
	public int getLocalPort() {
		return null != scvpnSocket ? scvpnSocket.getLocalPort() : -1;
	}
	
	@Override
	public SocketAddress getRemoteSocketAddress() {
		return null != scvpnSocket ? scvpnSocket.getRemoteSocketAddress() : null;
	}
	
	@Override
	public SocketAddress getLocalSocketAddress() {
		return null != scvpnSocket ? scvpnSocket.getLocalSocketAddress() : null;
	}

	@Override
	public SocketChannel getChannel() {
		return null != scvpnSocket ? scvpnSocket.getChannel() : null;
	}
	
	/**
	 * getInputStream and getOutputStream both throw until connectSocket has assigned the streams.
	 */
	@Override
	public InputStream getInputStream() throws IOException {
		if (null != inputStream)
			return inputStream;
		else
			throw new SocketException("SCVPNSocket is not connected");
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		if (null != outputStream)
			return outputStream;
		else
			throw new SocketException("SCVPNSocket is not connected");
	}

	/**
	 * Option setters throw when unconnected, while most matching getters return a default such as
	 * false, 0 or -1.
	 */
	@Override
	public void setTcpNoDelay(boolean on) throws SocketException {
		if (null != scvpnSocket)
			scvpnSocket.setTcpNoDelay(on);
		else
			throw new SocketException("SCVPNSocket is not connected");
	}

	@Override
	public boolean getTcpNoDelay() throws SocketException {
		return null != scvpnSocket ? scvpnSocket.getTcpNoDelay() : false;
	}

	@Override
	public void setSoLinger(boolean on, int linger) throws SocketException {
		if (null != scvpnSocket)
			scvpnSocket.setSoLinger(on, linger);
		else
			throw new SocketException("SCVPNSocket is not connected");
	}

	@Override
	public int getSoLinger() throws SocketException {
		return null != scvpnSocket ? scvpnSocket.getSoLinger() : -1;
	}

	@Override
	public void sendUrgentData(int data) throws IOException {
		if (null != scvpnSocket)
			scvpnSocket.sendUrgentData(data);
		else
			throw new SocketException("SCVPNSocket is not connected");
	}

	@Override
	public void setOOBInline(boolean on) throws SocketException {
		if (null != scvpnSocket)
			scvpnSocket.setOOBInline(on);
		else
			throw new SocketException("SCVPNSocket is not connected");
	}

	@Override
	public boolean getOOBInline() throws SocketException {
		return null != scvpnSocket ? scvpnSocket.getOOBInline() : false;
	}

	@Override
	synchronized public void setSoTimeout(int timeout) throws SocketException {
		if (null != scvpnSocket)
			scvpnSocket.setSoTimeout(timeout);
		else
			throw new SocketException("SCVPNSocket is not connected");
	}

	@Override
	synchronized public int getSoTimeout() throws SocketException {
		return null != scvpnSocket ? scvpnSocket.getSoTimeout() : 0;
	}

	@Override
	synchronized public void setSendBufferSize(int size) throws SocketException {
		if (null != scvpnSocket)
			scvpnSocket.setSendBufferSize(size);
		else
			throw new SocketException("SCVPNSocket is not connected");
	}

	/**
	 * Unlike most getters, the buffer size getters throw when unconnected instead of returning a
	 * default.
	 */
	@Override
	synchronized public int getSendBufferSize() throws SocketException {
		if (null != scvpnSocket)
			return scvpnSocket.getSendBufferSize();
		else
			throw new SocketException("SCVPNSocket is not connected");
	}

	@Override
	synchronized public void setReceiveBufferSize(int size) throws SocketException {
		if (null != scvpnSocket)
			scvpnSocket.setReceiveBufferSize(size);
		else
			throw new SocketException("SCVPNSocket is not connected");
	}

	@Override
	synchronized public int getReceiveBufferSize() throws SocketException {
		if (null != scvpnSocket)
			return scvpnSocket.getReceiveBufferSize();
		else
			throw new SocketException("SCVPNSocket is not connected");
	}

	@Override
	public void setKeepAlive(boolean on) throws SocketException {
		if (null != scvpnSocket)
			scvpnSocket.setKeepAlive(on);
		else
			throw new SocketException("SCVPNSocket is not connected");
	}

	@Override
	public boolean getKeepAlive() throws SocketException {
		return null != scvpnSocket ? scvpnSocket.getKeepAlive() : false;
	}

	@Override
	public void setTrafficClass(int tc) throws SocketException {
		if (null != scvpnSocket)
			scvpnSocket.setTrafficClass(tc);
		else
			throw new SocketException("SCVPNSocket is not connected");
	}

	@Override
	public int getTrafficClass() throws SocketException {
		return null != scvpnSocket ? scvpnSocket.getTrafficClass() : 0;
	}

	@Override
	public void setReuseAddress(boolean on) throws SocketException {
		if (null != scvpnSocket)
			scvpnSocket.setReuseAddress(on);
		else
			throw new SocketException("SCVPNSocket is not connected");
	}

	@Override
	public boolean getReuseAddress() throws SocketException {
		return null != scvpnSocket ? scvpnSocket.getReuseAddress() : false;
	}

	/**
	 * Only the inner socket is closed and the fields keep their values; before any connect this
	 * does nothing.
	 */
	@Override
	synchronized public void close() throws IOException {
		if (null != scvpnSocket)
			scvpnSocket.close();
	}

	@Override
	public void shutdownInput() throws IOException {
		if (null != scvpnSocket)
			scvpnSocket.shutdownInput();
		else
			throw new SocketException("SCVPNSocket is not connected");
	}

	@Override
	public void shutdownOutput() throws IOException {
		if (null != scvpnSocket)
			scvpnSocket.shutdownOutput();
		else
			throw new SocketException("SCVPNSocket is not connected");
	}

	@Override
	public String toString() {
		// Reports the inner socket's description, so a connected instance looks like the gateway
		// or direct socket.
		return null != scvpnSocket ? scvpnSocket.toString() : "SCVPNSocket[unconnected]";
	}

	@Override
	public boolean isConnected() {
		return null != scvpnSocket ? scvpnSocket.isConnected() : false;
	}

	@Override
	public boolean isBound() {
		return null != scvpnSocket ? scvpnSocket.isBound() : false;
	}

	@Override
	public boolean isClosed() {
		// Returns false for a never-connected instance even after close has been called.
		return null != scvpnSocket ? scvpnSocket.isClosed() : false;
	}

	@Override
	public boolean isInputShutdown() {
		return null != scvpnSocket ? scvpnSocket.isInputShutdown() : false;
	}

	@Override
	public boolean isOutputShutdown() {
		return null != scvpnSocket ? scvpnSocket.isOutputShutdown() : false;
	}

	/**
	 * Silently ignored when unconnected, matching Socket's no-throw signature.
	 */
	@Override
	public void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {
		if (null != scvpnSocket)
			scvpnSocket.setPerformancePreferences(connectionTime, latency, bandwidth);
	}

}
