/*
 * Tests GatewayNegotiator.establishConnection for the HTTP and SOCKS gateway types, checking the
 * exception class and message each kind of gateway refusal produces. Most tests run against an
 * SCVPNGateway, and one runs against a hand-written peer. Each test configures the shared
 * SCVPNSocketFactory instance with the gateway type, a JCSAPILogger and an EmptyTokenManager, so
 * resetFactory runs before and after every test to keep that state from carrying over. An echo
 * server is the tunnel target, and closedPort gives a port with no listener for the refusal cases.
 */
package com.zendanix.scvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.zendanix.jsapi.scvpn.JCSAPILogger;
import com.zendanix.scvpn.empty.EmptyTokenManager;
import com.zendanix.stubs.scvpn.SCVPNGateway;

/**
 * The negotiator's reply rules: HTTP 200, 407 and any other status; SOCKS method, authentication
 * and connect refusals.
 */
public class GatewayNegotiatorTest {

	/**
	 * gateway and socket stay null unless a test sets them, which is why tearDown checks them
	 * first.
	 */
	private SCVPNGateway gateway;
	private ServerSocket target;
	private Socket socket;

	@Before
	public void setUp() throws Exception {
		SCVPNTestSupport.resetFactory();
		target = SCVPNTestSupport.echoServer(null);
	}

	@After
	public void tearDown() throws Exception {
		if (null != socket)
			socket.close();
		if (null != gateway)
			gateway.close();
		target.close();
		SCVPNTestSupport.resetFactory();
	}

	/** Opens a socket to the gateway port and negotiates a tunnel to the target port. */
	private void negotiate(int type, int gatewayPort, int targetPort) throws Exception {
		Properties config = new Properties();
		config.put("gatewayType", type);
		// The gateway type reaches the negotiator only through the factory's configuration, so
		// configure must run before establishConnection.
		SCVPNSocketFactory.getInstance().configure(config, new JCSAPILogger(), new EmptyTokenManager());
		socket = new Socket(InetAddress.getLoopbackAddress(), gatewayPort);
		// A 5 second read timeout makes a silent gateway fail the test instead of hanging it.
		socket.setSoTimeout(5000);
		GatewayNegotiator.establishConnection(socket, new InetSocketAddress("localhost", targetPort));
	}

	private void expect(Class<? extends Exception> type, int gatewayType, int targetPort, String text) throws Exception {
		try {
			negotiate(gatewayType, gateway.getPort(), targetPort);
			fail("negotiation succeeded");
		} catch (Exception e) {
			assertEquals(type, e.getClass());
			assertTrue(e.getMessage(), e.getMessage().contains(text));
		}
	}

	private static int closedPort() throws Exception {
		// The socket is bound and closed again, which leaves a loopback port with no listener.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	@Test
	public void http200KeepsTunnelBytesSentWithTheReply() throws Exception {
		// A gateway that sends the first tunnel bytes in the same segment as its reply.
		try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread t = new Thread(() -> {
				try (Socket s = peer.accept()) {
					InputStream in = s.getInputStream();
					int nl = 0;
					while (nl < 2) {
						int b = in.read();
						// nl counts newlines in a row, skips '\r' and resets on any other byte, so
						// "\r\n\r\n" ends the request header.
						nl = '\n' == b ? nl + 1 : ('\r' == b ? nl : 0);
					}
					// The reply and the first tunnel bytes go out in one write, so the negotiator
					// must read no further than the header's end.
					s.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\nHELLO".getBytes(StandardCharsets.ISO_8859_1));
					// Blocks until the client sends or closes, keeping the connection open while
					// the test reads.
					s.getInputStream().read();
				} catch (Exception e) {
					// test ends
				}
			});
			// A daemon thread cannot keep the JVM alive if the read never returns.
			t.setDaemon(true);
			t.start();
			negotiate(GatewayNegotiator.GATEWAY_TYPE_HTTP, peer.getLocalPort(), target.getLocalPort());
			assertEquals("HELLO", new String(socket.getInputStream().readNBytes(5), StandardCharsets.ISO_8859_1));
		}
	}

	@Test
	public void http407IsUserNotAuthenticated() throws Exception {
		// The authenticator rejects every user, so the gateway answers 407.
		gateway = new SCVPNGateway(0, null, (user, password) -> false);
		expect(UserNotAuthenticatedException.class, GatewayNegotiator.GATEWAY_TYPE_HTTP, target.getLocalPort(), "did not authenticate");
	}

	@Test
	public void httpOtherStatusIsRefusal() throws Exception {
		gateway = new SCVPNGateway(0, null, null);
		// The gateway cannot reach a port with no listener, so it answers a status other than 200
		// or 407.
		expect(SCVPNSocketException.class, GatewayNegotiator.GATEWAY_TYPE_HTTP, closedPort(), "did not accept connection");
	}

	@Test
	public void socksMethodRefusal() throws Exception {
		gateway = new SCVPNGateway(0, null, null);
		// After setSocksMethods(0) the method negotiation fails, and getLastUser stays null,
		// showing that no authentication step took place.
		gateway.setSocksMethods(0);
		expect(SCVPNSocketException.class, GatewayNegotiator.GATEWAY_TYPE_SOCKS, target.getLocalPort(), "method");
		assertEquals(null, gateway.getLastUser());
	}

	@Test
	public void socksAuthRefusal() throws Exception {
		gateway = new SCVPNGateway(0, null, (user, password) -> false);
		expect(UserNotAuthenticatedException.class, GatewayNegotiator.GATEWAY_TYPE_SOCKS, target.getLocalPort(), "not authenticated");
	}

	@Test
	public void socksConnectRefusal() throws Exception {
		gateway = new SCVPNGateway(0, null, null);
		// The SOCKS connect to the closed port fails, and the message carries "Connection
		// refused".
		expect(SCVPNSocketException.class, GatewayNegotiator.GATEWAY_TYPE_SOCKS, closedPort(), "Connection refused");
	}
}
