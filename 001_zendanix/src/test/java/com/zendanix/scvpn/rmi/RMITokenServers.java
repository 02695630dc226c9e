package com.zendanix.scvpn.rmi;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;

/**
 * Test helper: an RMI registry on the loopback address with the authentication and status
 * stand-ins bound under the given names, as RMITokenManager expects them.
 */
public class RMITokenServers implements AutoCloseable {

	/** Server sockets on the loopback address only. */
	private static final class LoopbackSocketFactory implements RMIServerSocketFactory {
		@Override
		public ServerSocket createServerSocket(int port) throws IOException {
			return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof LoopbackSocketFactory;
		}

		@Override
		public int hashCode() {
			return LoopbackSocketFactory.class.hashCode();
		}
	}

	public final RMIAuthenticationServer auth = new RMIAuthenticationServer();
	public final RMIStatusServer status = new RMIStatusServer();
	public final int port;
	private final Registry registry;

	public RMITokenServers(String authServerName, String statusServerName) throws Exception {
		// Stubs handed out by the registry must point at the loopback address.
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		LoopbackSocketFactory ssf = new LoopbackSocketFactory();
		try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = probe.getLocalPort();
		}
		registry = LocateRegistry.createRegistry(port, null, ssf);
		registry.rebind(authServerName, UnicastRemoteObject.exportObject(auth, 0, null, ssf));
		registry.rebind(statusServerName, UnicastRemoteObject.exportObject(status, 0, null, ssf));
	}

	@Override
	public void close() throws Exception {
		UnicastRemoteObject.unexportObject(auth, true);
		UnicastRemoteObject.unexportObject(status, true);
		UnicastRemoteObject.unexportObject(registry, true);
	}
}
