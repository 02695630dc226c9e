package com.zendanix.jsapi.hssp;

import static org.junit.Assert.assertEquals;

import com.zendanix.jsapi.Message;
import com.zendanix.jsapi.Session;
import com.zendanix.stubs.hssp.HSSPHost;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Change-change (@@PAID) host switching: the host cluster table from an in-memory LDAP server,
 * and from the file fallback (~/.jsapi/hssp-mapping_TNMapping_HSSP_provider.example.properties); the second host is a second stand-in listener on 127.0.0.2 with the
 * first one's port.
 */
public class ChangeChangeTest extends HSSPTestSupport {
	private static HSSPHost secondHost;
	private static InMemoryDirectoryServer ldap;

	@BeforeClass
	public static void startSecondHostAndLDAP() throws Exception {
		secondHost = new HSSPHost();
		// The table entries give only a hostname and no port, so the second host must listen on
		// the same port number as the first.
		secondHost.start("127.0.0.2", port);
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=provider.example");
		// With no schema, the server accepts the hssp-mapping object class and the hssp-*
		// attributes without their being defined.
		config.setSchema(null);
		// Port 0 lets the system pick a free port, which the test reads back with getListenPort.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		ldap = new InMemoryDirectoryServer(config);
		ldap.add("dn: o=provider.example", "objectClass: organization", "o: provider.example");
		ldap.add("dn: ou=HSSP,o=provider.example", "objectClass: organizationalUnit", "ou: HSSP");
		ldap.add("dn: cn=TNMapping,ou=HSSP,o=provider.example", "objectClass: top", "cn: TNMapping");
		ldap.add("dn: hssp-host=HOSTL,cn=TNMapping,ou=HSSP,o=provider.example", "objectClass: hssp-mapping",
			"hssp-host: HOSTL", "hssp-hostname: 127.0.0.2", "hssp-cluster: CLUSTERL");
		ldap.startListening();
	}

	@AfterClass
	public static void stopSecondHostAndLDAP() {
		secondHost.stop();
		ldap.shutDown(true);
	}

	/**
	 * The leading empty string makes the two chars join as text; without it, char + char would add
	 * them as numbers.
	 */
	private static Message changeChange(String paid) {
		return new Message("" + Message.ASCII_CHANGE + Message.ASCII_CHANGE + paid);
	}

	@Test
	public void changeChangeThroughLDAP() throws Exception {
		Session session = open("uii_client", "lniata=0A0E01;ldap.useserver=true;ldap.usefile=false;ldap.dns=localhost;ldap.port="
			+ ldap.getListenPort());
		session.send(changeChange("HOSTL"));
		// The reply names the new host and its address, and the following *S* checks that the
		// session still answers after the switch.
		assertEquals("CHANGED TO HOSTL AT 127.0.0.2", text(session.receive(5000)));
		session.send(new Message("*S*"));
		assertEquals("NOT SIGNED IN - PLEASE SIGN IN", text(session.receive(5000)));
		session.close();
	}

	@Test
	public void changeChangeThroughTheFileFallback() throws Exception {
		File dataDir = new File(home, ".jsapi");
		dataDir.mkdirs();
		FileWriter out = new FileWriter(new File(dataDir, "hssp-mapping_TNMapping_HSSP_provider.example.properties"));
		// The numeric suffix, 1 here, ties together the host, hostname and cluster of one entry.
		out.write("hssp-host1=HOSTF\nhssp-hostname1=127.0.0.2\nhssp-cluster1=CLUSTERF\n");
		out.close();
		// With the server off and usefile on, the file written above is the only source of the
		// table.
		Session session = open("uii_client", "lniata=0A0E02;ldap.useserver=false;ldap.usefile=true");
		session.send(changeChange("HOSTF"));
		assertEquals("CHANGED TO HOSTF AT 127.0.0.2", text(session.receive(5000)));
		session.close();
	}
}
