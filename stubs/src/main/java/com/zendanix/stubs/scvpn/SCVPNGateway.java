package com.zendanix.stubs.scvpn;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BiPredicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the SC VPN gateway, for tests and local runs; not the real gateway.
 *
 * Listens on the loopback address and speaks the two dialects the client's GatewayNegotiator
 * uses: type 2 (HTTP CONNECT with doubly Base64-encoded Basic credentials) and type 1 (a SOCKS5
 * subset: username/password method, domain-name connect). The dialect is told from the first
 * byte of each connection (0x05 is SOCKS). Credentials are checked with the given checker (the
 * token server's record of what it issued); with no checker only empty credentials pass. Targets
 * must be loopback addresses. Once connected, bytes are relayed both ways until either side
 * closes.
 *
 * Run: java -cp stubs/target/classes com.zendanix.stubs.scvpn.SCVPNGateway port [keystore.p12 password]
 */
public class SCVPNGateway {

	private final ServerSocket server;
	private final BiPredicate<String, byte[]> checker;
	private final List<Socket> sockets = new ArrayList<Socket>();
	private volatile boolean running = true;
	private volatile int[] socksMethods = { 2 };
	private volatile int tunnels = 0;
	private volatile String lastUser = null;

	/**
	 * Starts the gateway.
	 *
	 * @param port the port to listen on (0 for any free port)
	 * @param tls the TLS context to wrap each connection with, or null for plain TCP
	 * @param checker checks user and password against what the token server issued, or null to
	 *                accept only empty credentials
	 */
	public SCVPNGateway(int port, SSLContext tls, BiPredicate<String, byte[]> checker) throws IOException {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		this.server = null == tls ? new ServerSocket(port, 50, loopback)
				: tls.getServerSocketFactory().createServerSocket(port, 50, loopback);
		this.checker = checker;
		Thread acceptor = new Thread(this::acceptLoop, "SCVPNGateway-" + server.getLocalPort());
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** The port the gateway listens on. */
	public int getPort() {
		return server.getLocalPort();
	}

	/** Number of tunnels opened to a target so far. */
	public int getTunnelCount() {
		return tunnels;
	}

	/** The user of the last credentials checked, or null if none were sent. */
	public String getLastUser() {
		return lastUser;
	}

	/** Sets the SOCKS methods this gateway accepts (default: 2, username/password). */
	public void setSocksMethods(int... methods) {
		this.socksMethods = methods;
	}

	/** Stops listening and closes every open connection. */
	public void close() {
		running = false;
		closeQuietly(server);
		synchronized (sockets) {
			for (Socket s : sockets)
				closeQuietly(s);
			sockets.clear();
		}
	}

	private void acceptLoop() {
		while (running) {
			try {
				final Socket client = server.accept();
				track(client);
				Thread t = new Thread(() -> serve(client), "SCVPNGateway-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serve(Socket client) {
		try {
			InputStream in = client.getInputStream();
			OutputStream out = client.getOutputStream();
			int first = in.read();
			Socket target = 5 == first ? socks(in, out) : http(first, in, out);
			if (null == target) {
				client.close();
				return;
			}
			tunnels++;
			relay(target.getInputStream(), out, client, target);
			relay(in, target.getOutputStream(), client, target);
		} catch (IOException e) {
			closeQuietly(client);
		}
	}

	/** SOCKS5 subset; the version byte has been read. Returns the target socket or null. */
	private Socket socks(InputStream in, OutputStream out) throws IOException {
		int count = readByte(in);
		byte[] offered = readFully(in, count);
		int method = 0xFF;
		for (int m : socksMethods)
			for (byte o : offered)
				if ((o & 0xFF) == m && 0xFF == method)
					method = m;
		out.write(new byte[] { 5, (byte) method });
		out.flush();
		if (0xFF == method)
			return null;
		if (2 == method) {
			int version = readByte(in);
			String user = new String(readFully(in, readByte(in)), StandardCharsets.ISO_8859_1);
			byte[] pass = readFully(in, readByte(in));
			boolean ok = 1 == version && accepts(user, pass);
			out.write(new byte[] { 1, (byte) (ok ? 0 : 1) });
			out.flush();
			if (!ok)
				return null;
		}
		// version, command, reserved, address type
		byte[] head = readFully(in, 4);
		String host;
		if (3 == head[3])
			host = new String(readFully(in, readByte(in)), StandardCharsets.ISO_8859_1);
		else
			host = InetAddress.getByAddress(readFully(in, 1 == head[3] ? 4 : 16)).getHostAddress();
		int port = (readByte(in) << 8) | readByte(in);
		int status;
		Socket target = null;
		if (5 != head[0] || 1 != head[1])
			status = 7; // command not supported
		else if (!isLoopback(host))
			status = 2; // not allowed by ruleset
		else {
			target = connect(host, port);
			status = null == target ? 5 : 0; // connection refused
		}
		// Bound address and port: the gateway's end of the target connection (zeros on failure).
		byte[] bound = null == target ? new byte[4] : target.getLocalAddress().getAddress();
		int boundPort = null == target ? 0 : target.getLocalPort();
		out.write(new byte[] { 5, (byte) status, 0, (byte) (4 == bound.length ? 1 : 4) });
		out.write(bound);
		out.write(new byte[] { (byte) (boundPort >> 8), (byte) boundPort });
		out.flush();
		return target;
	}

	/** HTTP CONNECT; the first byte has been read. Returns the target socket or null. */
	private Socket http(int first, InputStream in, OutputStream out) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		head.write(first);
		int nl = '\n' == first ? 1 : 0;
		while (nl < 2) {
			int b = readByte(in);
			head.write(b);
			if ('\n' == b)
				nl++;
			else if ('\r' != b)
				nl = 0;
		}
		String[] lines = head.toString("ISO-8859-1").split("\r?\n");
		String[] request = lines[0].split(" ");
		String status;
		Socket target = null;
		if (3 != request.length || !"CONNECT".equals(request[0]) || !request[2].startsWith("HTTP/")
				|| request[1].lastIndexOf(':') < 0)
			status = "400 Bad Request";
		else if (!httpCredentialsOk(lines))
			status = "407 Proxy Authentication Required";
		else {
			String host = request[1].substring(0, request[1].lastIndexOf(':'));
			int port = Integer.parseInt(request[1].substring(request[1].lastIndexOf(':') + 1));
			if (!isLoopback(host))
				status = "403 Forbidden";
			else {
				target = connect(host, port);
				status = null == target ? "502 Bad Gateway" : "200 Connection established";
			}
		}
		out.write(("HTTP/1.0 " + status + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
		return target;
	}

	/** Finds Proxy-authorization: Basic B64(B64(user) ":" B64(pass)) and checks it. */
	private boolean httpCredentialsOk(String[] lines) {
		for (String line : lines) {
			int colon = line.indexOf(':');
			if (colon < 0 || !line.substring(0, colon).trim().equalsIgnoreCase("Proxy-authorization"))
				continue;
			String value = line.substring(colon + 1).trim();
			if (!value.regionMatches(true, 0, "Basic ", 0, 6))
				return false;
			try {
				String pair = new String(Base64.getDecoder().decode(value.substring(6).trim()), StandardCharsets.ISO_8859_1);
				int sep = pair.indexOf(':');
				if (sep < 0)
					return false;
				String user = new String(Base64.getDecoder().decode(pair.substring(0, sep)), StandardCharsets.ISO_8859_1);
				return accepts(user, Base64.getDecoder().decode(pair.substring(sep + 1)));
			} catch (IllegalArgumentException e) {
				return false;
			}
		}
		return false;
	}

	private boolean accepts(String user, byte[] pass) {
		lastUser = user;
		if (null == checker)
			return user.isEmpty() && 0 == pass.length;
		return checker.test(user, pass);
	}

	private static boolean isLoopback(String host) {
		try {
			return InetAddress.getByName(host).isLoopbackAddress();
		} catch (IOException e) {
			return false;
		}
	}

	private Socket connect(String host, int port) {
		try {
			Socket s = new Socket();
			s.connect(new InetSocketAddress(host, port), 2000);
			track(s);
			return s;
		} catch (IOException e) {
			return null;
		}
	}

	/** Copies bytes from in to out on its own thread; closes both sockets at the end. */
	private void relay(final InputStream in, final OutputStream out, final Socket a, final Socket b) {
		Thread t = new Thread(() -> {
			byte[] buf = new byte[4096];
			try {
				int n;
				while ((n = in.read(buf)) >= 0) {
					out.write(buf, 0, n);
					out.flush();
				}
			} catch (IOException e) {
				// either side closed
			}
			closeQuietly(a);
			closeQuietly(b);
		}, "SCVPNGateway-relay");
		t.setDaemon(true);
		t.start();
	}

	private void track(Socket s) {
		synchronized (sockets) {
			sockets.removeIf(Socket::isClosed);
			sockets.add(s);
		}
	}

	private static int readByte(InputStream in) throws IOException {
		int b = in.read();
		if (b < 0)
			throw new IOException("Connection closed during negotiation");
		return b;
	}

	private static byte[] readFully(InputStream in, int n) throws IOException {
		byte[] b = in.readNBytes(n);
		if (b.length != n)
			throw new IOException("Connection closed during negotiation");
		return b;
	}

	private static void closeQuietly(java.io.Closeable c) {
		try {
			c.close();
		} catch (IOException e) {
			// ignore
		}
	}

	/**
	 * Runs the gateway until killed, accepting only empty credentials.
	 *
	 * @param args port, and optionally a PKCS12 key store and its password to serve TLS
	 */
	public static void main(String[] args) throws Exception {
		SSLContext tls = null;
		if (args.length >= 3) {
			char[] password = args[2].toCharArray();
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(args[1])) {
				ks.load(in, password);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, password);
			tls = SSLContext.getInstance("TLS");
			tls.init(kmf.getKeyManagers(), null, null);
		}
		SCVPNGateway gateway = new SCVPNGateway(Integer.parseInt(args[0]), tls, null);
		System.out.println("SCVPN gateway stand-in on 127.0.0.1:" + gateway.getPort()
				+ (null == tls ? "" : " (TLS)"));
		Thread.currentThread().join();
	}
}
