/*
 * Tests HSSP driver pieces, mostly outside a session: a SessionFactory from SABREManager,
 * HSSPDriver's URL parsing and rebuilding, DNSMapping lookups with bad-host marking, the BBRG text
 * built on a plain thread, ConnectionKeyManager keys, and ConnectionPool's load-balancing move.
 * Tests that change static driver or pool settings restore them in a finally block, because those
 * settings outlive the test in this JVM. The pool test reads private fields by reflection to see
 * state the class does not expose.
 */
package com.zendanix.jsapi.hssp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zendanix.jsapi.Message;
import com.zendanix.jsapi.SABREManager;
import com.zendanix.jsapi.SABREPropertyInfo;
import com.zendanix.jsapi.Session;
import com.zendanix.jsapi.SessionFactory;
import com.zendanix.jsapi.util.BBRGGenerator;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

/**
 * HSSPSessionFactory through SABREManager, the driver's URL helpers, and the DNS mapping
 * (dnsmapping.properties on the test class path) with the BBRG black list check, the BBRG
 * application name of a message built on a thread, and connection keys and the connection pool.
 */
public class DriverHelpersTest extends HSSPTestSupport {

	@Test
	public void sessionFactoryGivesWorkingSessions() throws Exception {
		SessionFactory factory = SABREManager.createSessionFactory(url("uii_client", "lniata=0A1001"));
		assertTrue(factory instanceof HSSPSessionFactory);
		Session session = factory.getSession();
		session.send(new Message("*S*"));
		assertEquals("NOT SIGNED IN - PLEASE SIGN IN", text(session.receive(5000)));
		session.close();
	}

	@Test
	public void urlHelpers() throws Exception {
		HSSPDriver driver = new HSSPDriver();
		assertTrue(driver.acceptsURL("sabre:hssp:uii_client://localhost:30031/lniata=0A0B0C"));

		// getPropertyInfo splits the URL into named entries, and its second argument is null here;
		// the port entry must carry 30099 and the driver's resource label.
		SABREPropertyInfo[] infos = driver.getPropertyInfo("sabre:hssp:uii_client://localhost:30099/lniata=0A0B0C", null);
		SABREPropertyInfo portInfo = null;
		for (SABREPropertyInfo info : infos)
			if (info.getName().equals("port"))
				portInfo = info;
		assertEquals("30099", portInfo.getValue());
		assertEquals(HSSPDriver.getResourceString("PROP_NAME_PORT"), portInfo.getLabel());

		// generateURL rebuilds a URL from those entries, and the Line/IA/TA is compared
		// case-insensitively.
		String url = driver.generateURL(infos);
		assertTrue(url, url.startsWith("sabre:hssp:uii_client://localhost:30099/"));
		assertTrue(url, url.toLowerCase().contains("lniata=0a0b0c"));

		// getEnableStatus says whether a setting applies, given another setting's value: lniata
		// applies under uii_client, profile does not apply under uii_client but does under
		// uii_host, and the port/lniata pairing gives null.
		assertEquals(Boolean.TRUE, HSSPDriver.getEnableStatus("subsubprotocol", "uii_client", "lniata"));
		assertEquals(Boolean.FALSE, HSSPDriver.getEnableStatus("subsubprotocol", "uii_client", "profile"));
		assertEquals(Boolean.TRUE, HSSPDriver.getEnableStatus("subsubprotocol", "uii_host", "profile"));
		assertNull(HSSPDriver.getEnableStatus("port", "1", "lniata"));
	}

	@Test
	public void bbrgFromAThreadNamesTheThreadClass() throws Exception {
		// as the connection thread: the outermost frame is java.lang.Thread.run
		final String[] bbrg = new String[1];
		// A one-element array carries the result out of the lambda, because a captured local must
		// be effectively final.
		Thread thread = new Thread(() -> bbrg[0] = BBRGGenerator.getMessage(null, null, "0123456789").getText());
		thread.start();
		// join waits at most 5 seconds, and the assertions below read whatever the thread has
		// stored by then.
		thread.join(5000);
		assertTrue(bbrg[0], bbrg[0].startsWith("BBRGJAVA.LANG.THREAD.CLASS,0.0.0.0,"));
		// No empty field may appear, so the null arguments must not leave blanks between commas.
		assertFalse(bbrg[0], bbrg[0].contains(",,"));
	}

	@Test
	public void dnsMappingAndBadHosts() throws Exception {
		// The watch frequency and the thread flag are set before refreshMapping so that it reads
		// dnsmapping.properties with them on; the finally block turns the thread off and refreshes
		// again for later tests.
		HSSPDriver.setConfigureAndWatchDNSFrequency(60);
		HSSPDriver.setStartDNSMappingThread(true);
		DNSMapping.refreshMapping();
		try {
			// Lookups ignore case: MappedHost maps to localhost, and a name with no entry comes
			// back unchanged.
			assertEquals("localhost", DNSMapping.getHostnameMapping("MappedHost", 7001));
			assertEquals("unmapped.example", DNSMapping.getHostnameMapping("unmapped.example", 7001));
			assertTrue(DNSMapping.isHostDNSNameConfigured("TWOHOSTS"));
			assertTrue(DNSMapping.getURLMapping("sabre:hssp:uii_client://mappedhost:7001/lniata=0A0B0C").contains("//localhost:7001/"));

			// A bad-host mark applies to a hostname and a port, so the next lookup of twohosts on
			// 7002 skips first.example. Once both names are marked, the lookup gives null, while
			// getHostnames still lists both.
			DNSMapping.addBadHost("first.example", 7002);
			assertEquals("second.example", DNSMapping.getHostnameMapping("twohosts", 7002));
			DNSMapping.addBadHost("second.example", 7002);
			assertNull(DNSMapping.getHostnameMapping("twohosts", 7002));
			assertEquals("[first.example, second.example]", DNSMapping.getHostnames("twohosts"));
			// all mapped hosts bad: the black list check still answers
			assertFalse(HSSPDriver.isHostInBlackListForBBRG("twohosts", 7002));
		} finally {
			HSSPDriver.setStartDNSMappingThread(false);
			DNSMapping.refreshMapping();
		}
	}

	@Test
	public void connectionKeysOfEndpointsWithCollidingHashesKeepTheirHostAndPort() throws Exception {
		// the host name hashes differ by 3 and the ports by XOR 3, so both give the same hash code
		ConnectionKey first = ConnectionKeyManager.getConnectionKey("127.0.0.1", 30031, true);
		ConnectionKey second = ConnectionKeyManager.getConnectionKey("127.0.0.2", 30028, true);
		// Each key must keep its own host and port, so a hash collision must not make the manager
		// hand back the first key for the second endpoint.
		assertEquals("127.0.0.1", first.getHostDNSName());
		assertEquals(30031, first.getPort());
		assertEquals("127.0.0.2", second.getHostDNSName());
		assertEquals(30028, second.getPort());
	}

	@Test
	public void aSessionMovedByLoadBalancingClosesItsInactiveOldConnection() throws Exception {
		// synchronous: each connection opens its socket when created, with no service thread
		ConnectionPool pool = new ConnectionPool(new ConnectionKey("localhost", port, false));
		pool.addConnectionUser(0x1002, "0A1002");
		int frequency = HSSPDriver.getLoadBalancingFrequency();
		// Frequency 1 takes effect only after refreshConfig, and the finally block restores the
		// saved value the same way.
		HSSPDriver.setLoadBalancingFrequency(1);
		ConnectionPool.refreshConfig();
		try {
			// the one-minute period has elapsed: the next add moves all connections to inactive
			Field last = ConnectionPool.class.getDeclaredField("lastLoadBalancing");
			last.setAccessible(true);
			last.setLong(pool, System.currentTimeMillis() - 60000);
			pool.addConnectionUser(0x1002, "0A1002");
			Field inactive = ConnectionPool.class.getDeclaredField("inactiveConnections");
			inactive.setAccessible(true);
			// After the move, the old connection is closed rather than left in
			// inactiveConnections, and the pool still counts one connection.
			assertEquals("the old connection is kept", 0, ((List<?>) inactive.get(pool)).size());
			assertEquals(1, pool.getSize());
		} finally {
			HSSPDriver.setLoadBalancingFrequency(frequency);
			ConnectionPool.refreshConfig();
			pool.close();
		}
	}

	@Test
	public void anInvalidBlackListPatternKeepsTheOthers() throws Exception {
		Properties props = new Properties();
		// The patterns are comma-separated, and "[" is not a valid regex; it must be skipped while
		// LISTED\.EXAMPLE still applies.
		props.setProperty("bbrg.blacklist", "[,LISTED\\.EXAMPLE");
		HSSPDriver.refreshConfig(props);
		try {
			// Matching ignores case, and decs.provider.example counts as listed even though it is
			// not in this property.
			assertTrue(HSSPDriver.isHostInBlackListForBBRG("listed.example", 7003));
			assertTrue(HSSPDriver.isHostInBlackListForBBRG("decs.provider.example", 7003));
			assertFalse(HSSPDriver.isHostInBlackListForBBRG("unlisted.example", 7003));
		} finally {
			// refreshConfig with no argument reloads the settings, so this list does not leak into
			// other tests.
			HSSPDriver.refreshConfig();
		}
	}
}
