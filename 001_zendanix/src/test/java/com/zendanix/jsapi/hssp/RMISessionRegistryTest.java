/*
 * Checks that a revivable HSSP session keeps its URL in the RMI session registry when the driver's
 * registry URL points at a running rmiregistry. The test points the driver's registry properties
 * at a free port and creates an rmiregistry in this JVM on it. It starts the registry program
 * there, opens a session and reads its stored URL back through the remote interface. Closing the
 * session must then leave no entry for the LNIATA.
 */
package com.zendanix.jsapi.hssp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zendanix.jsapi.hssp.registry.ISessionRegistry;
import com.zendanix.jsapi.hssp.registry.RMISessionRegistry;

import java.io.File;
import java.net.ServerSocket;
import java.rmi.Naming;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Properties;

import org.junit.Test;

/**
 * The RMI session registry program binds itself in an rmiregistry (here one made in this JVM on a
 * free port); a revivable session then keeps its URL there instead of in the file registry.
 */
public class RMISessionRegistryTest extends HSSPTestSupport {

	@Test
	public void sessionKeepsItsURLInTheRMISessionRegistry() throws Exception {
		int rmiPort;
		// Binding port 0 and closing the socket at once gives a port that was free a moment ago;
		// the rmiregistry is created on it below.
		try (ServerSocket socket = new ServerSocket(0)) {
			rmiPort = socket.getLocalPort();
		}
		String registryURL = "rmi://localhost:" + rmiPort + "/HSSP_SESSION_REGISTRY";
		System.setProperty("jsapi.hssp.mtregistry.url", registryURL);
		System.setProperty("jsapi.hssp.mtregistry.fileurl", new File(home, "rmi-registry.ser").getPath());
		// refreshConfig makes the driver read the two properties set just above.
		HSSPDriver.refreshConfig();
		Registry rmiRegistry = LocateRegistry.createRegistry(rmiPort);
		try {
			RMISessionRegistry.main(new String[0]);
			ISessionRegistry remote = (ISessionRegistry) Naming.lookup(registryURL);

			HSSPSession session = (HSSPSession) open("uii_client", "lniata=0A0E01;revivesession=true");
			Properties key = new Properties();
			key.put("lniata", "0A0E01");
			// The entry is found by its LNIATA property alone; the null after close shows that
			// closing removed it.
			String stored = remote.takeSessionURL(null, key);
			assertTrue(stored, stored.contains("sessionid=" + session.getSessionID()));
			session.close();
			assertNull(remote.takeSessionURL(null, key));
			Naming.unbind(registryURL);
		} finally {
			// The true argument forces the registry down even with calls in progress, so its port
			// is released once the test ends.
			assertEquals(true, UnicastRemoteObject.unexportObject(rmiRegistry, true));
		}
	}
}
