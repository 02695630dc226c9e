/*
 * Starts three local servers once for the whole class: an HSSP host, an OFEP host, and an OFEP
 * load balancer that forwards to it. It then writes a ccsapi.properties file in a temporary folder
 * with routes to them and points CCSAPIAdapter at that file. Each test runs
 * CCSAPIClientExample.converse on one route. It checks the returned map, where each call name maps
 * to its return code, a space, and its out-parameter.
 */
package com.zendanix.jsapi.ccsapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zendanix.stubs.hssp.HSSPHost;
import com.zendanix.stubs.ofep.OFEPHost;
import com.zendanix.stubs.ofep.OFEPLoadBalancer;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * CCSAPIAdapter through the calls of CCSAPIClientExample, on ccsapi.properties routes to the HSSP
 * host stand-in and to the OFEP load balancer and host stand-ins.
 */
public class CCSAPIAdapterTest
{
  /** URL override with the HSSP key and no LDAP server (SABREManager may have read the system properties already). */
  private static final String HSSP_SETTINGS = "key=0123456789\nldap.useserver=false";

  private static HSSPHost hssp;
  private static OFEPHost ofep;
  private static OFEPLoadBalancer lb;

  @ClassRule
  public static TemporaryFolder temp = new TemporaryFolder();

  @BeforeClass
  public static void startHosts() throws Exception
  {
    hssp = new HSSPHost();
    int hsspPort = hssp.start(0);
    ofep = new OFEPHost("127.0.0.1", 0, 60000);
    ofep.start();
    // The load balancer takes its own free port and forwards to the OFEP host's port; the ofep
    // route names the balancer, not the host.
    lb = new OFEPLoadBalancer("127.0.0.1", 0, "127.0.0.1", ofep.getPort());
    lb.start();
    File dir = temp.getRoot();
    File props = new File(dir, "ccsapi.properties");
    // Port number 30031 is the value CCSAPIAdapterToolsTest maps to uii_client with the route's
    // LNIATA, which is the URL form checked below. The hostname line carries the host's real port.
    Files.write(props.toPath(), ("Route_HSSP=hsspclient\n"
      + "hsspclient_hosttype=hssp\nhsspclient_portnumber=30031\nhsspclient_hostname=localhost:" + hsspPort + "\n"
      + "route_hssp_lniata=56CC02\n"
      + "route_ofep=ofepclass\n"
      + "ofepclass_hosttype=ofep\nofepclass_priloadbalancer=127.0.0.1:" + lb.getPort() + "\n"
      + "ofepclass_servicetype=class\nofepclass_servicetypequalifier=POOLA\n").getBytes());
    // The path has to be set before CCSAPIAdapter is first used, because that is when it reads the
    // file.
    System.setProperty("CCSAPIAdapter.ccsapiProperties.path", props.getPath());
    System.setProperty("user.home", dir.getPath());
  }

  @AfterClass
  public static void stopHosts()
  {
    hssp.stop();
    // The balancer is stopped before the OFEP host it forwards to.
    lb.stop();
    ofep.stop();
  }

  @Test
  public void conversesWithTheHSSPHost()
  {
    Map<String, String> calls = CCSAPIClientExample.converse("HSSP", HSSP_SETTINGS, "*S*", false);
    // The connect out-parameter is the session id, which for this route is the LNIATA configured
    // as route_hssp_lniata.
    assertEquals("0 56CC02", calls.get("connectToHostGetSid"));
    assertEquals("0", calls.get("sendData"));
    assertEquals("0 ABNOT SIGNED IN - PLEASE SIGN IN", calls.get("receiveData"));
    // Nothing more is queued after the first reply, so the second receive ends with TIMEOUT and an
    // empty payload.
    assertEquals(CCSAPIAdapter.TIMEOUT + " ", calls.get("receiveDataWithTimeOut"));
    assertEquals("0 56CC02", calls.get("getSid"));
    assertTrue(calls.get("getSessionData"), calls.get("getSessionData").startsWith("0 sabre:hssp:uii_client://LOCALHOST:" + hssp.getPort() + "/lniata=56CC02;"));
    assertEquals("0 4", calls.get("BYTES_SENT"));
    assertEquals("0 32", calls.get("BYTES_RECEIVED"));
    // One connection is active while the conversation runs; once disconnectFromHost has run, the
    // count read below is back to 0.
    assertEquals("0 1", calls.get("activeConnections"));
    assertEquals("0", calls.get("disconnectFromHost"));
    StringBuffer active = new StringBuffer();
    CCSAPIAdapter.activeConnections(active);
    assertEquals("0", active.toString());
  }

  @Test
  public void conversesWithTheOFEPHost()
  {
    Map<String, String> calls = CCSAPIClientExample.converse("ofep", null, "HELLO", false);
    // The OFEP session id is not fixed, so it is read from getSid's result by dropping the leading
    // "0 " return code and space.
    String sid = calls.get("getSid").substring(2);
    assertEquals("0 " + sid, calls.get("connectToHostGetSid"));
    assertEquals("0 1AHOST " + sid + " HELLO", calls.get("receiveData"));
    assertEquals(CCSAPIAdapter.TIMEOUT + " ", calls.get("receiveDataWithTimeOut"));
    // The session URL names the balancer's port, not the host's, with the pool from
    // servicetypequalifier and the session id as lniata.
    assertEquals("0 sabre:ofep://127.0.0.1:" + lb.getPort() + "/pool=POOLA;lniata=" + sid, calls.get("getSessionData"));
    assertEquals("0 6", calls.get("BYTES_SENT"));
    assertEquals("0", calls.get("disconnectFromHost"));
  }

  @Test
  public void testRouteAnswersWithoutAHost()
  {
    // This built-in route answers with a fixed sid and reply and never counts as an active
    // connection.
    Map<String, String> calls = CCSAPIClientExample.converse("CCSAPIADAPTERJCSAPITEST", null, "X", false);
    assertEquals("0 222222", calls.get("connectToHostGetSid"));
    assertEquals("0 HELLO WORLD", calls.get("receiveData"));
    assertEquals("0 0", calls.get("activeConnections"));
    assertEquals("0", calls.get("disconnectFromHost"));
  }

  @Test
  public void directBuffersCarryTheData()
  {
    // With direct buffers the reply and byte count match the hex path.
    Map<String, String> calls = CCSAPIClientExample.converse("HSSP", HSSP_SETTINGS, "*S*", true);
    assertEquals("0", calls.get("setDirectBuffers"));
    assertEquals("0 ABNOT SIGNED IN - PLEASE SIGN IN", calls.get("receiveData"));
    assertEquals("0 4", calls.get("BYTES_SENT"));
    assertEquals("0", calls.get("disconnectFromHost"));
  }
}
