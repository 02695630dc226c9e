/*
 * Checks how CCSAPIAdapterTools.getSessionURL turns a route in these properties into a session
 * URL. The route_<name> key names a service, and the service's hosttype, host or load balancer
 * keys and mode keys build the URL; the route's lniata key supplies the LNIATA. The hssp and ofep
 * helpers each build a minimal service for route r1 with one value left as a parameter. Each test
 * varies one setting and checks the URL, or null for a value the method does not accept.
 */
package com.zendanix.jsapi.ccsapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Properties;

import org.junit.Test;

/**
 * Route-to-URL rules of CCSAPIAdapterTools.getSessionURL.
 */
public class CCSAPIAdapterToolsTest
{
  private static Properties hssp(String port)
  {
    Properties p = new Properties();
    p.setProperty("route_r1", "svc");
    p.setProperty("svc_hosttype", "hssp");
    p.setProperty("svc_hostname", "localhost:4000");
    p.setProperty("svc_portnumber", port);
    p.setProperty("svc_profilename", "PROF");
    p.setProperty("svc_basepcc", "A6J");
    p.setProperty("route_r1_lniata", "56CC02");
    return p;
  }

  private static Properties ofep(String serviceType)
  {
    Properties p = new Properties();
    p.setProperty("route_r1", "svc");
    p.setProperty("svc_hosttype", "ofep");
    p.setProperty("svc_priloadbalancer", "lb1:5000");
    p.setProperty("svc_servicetype", serviceType);
    p.setProperty("svc_servicetypequalifier", "POOLA");
    p.setProperty("route_r1_lniata", "56CC02");
    return p;
  }

  @Test
  public void hsspPortNumberPicksTheMode()
  {
    // "R1" finds route_r1 as well as "r1" does. The port number picks the mode: 30030 gives
    // uii_host with profilename, 30031 gives uii_client with the LNIATA, 30032 gives uii_agency
    // with basepcc as the profile, 30051 gives lmt_client. 30033 gives null.
    assertEquals("sabre:hssp:uii_host://localhost:4000/profile=PROF", CCSAPIAdapterTools.getSessionURL(hssp("30030"), "R1"));
    assertEquals("sabre:hssp:uii_client://localhost:4000/lniata=56CC02", CCSAPIAdapterTools.getSessionURL(hssp("30031"), "R1"));
    assertEquals("sabre:hssp:uii_agency://localhost:4000/profile=A6J", CCSAPIAdapterTools.getSessionURL(hssp("30032"), "R1"));
    assertEquals("sabre:hssp:lmt_client://localhost:4000/lniata=56CC02", CCSAPIAdapterTools.getSessionURL(hssp("30051"), "R1"));
    assertNull(CCSAPIAdapterTools.getSessionURL(hssp("30033"), "R1"));
    Properties p = hssp("30031");
    p.setProperty("svc_defaultconxverify", "yes");
    // defaultconxverify=yes adds deferconnect=false after the LNIATA; an unrecognised value such
    // as "maybe" makes the whole result null.
    assertEquals("sabre:hssp:uii_client://localhost:4000/lniata=56CC02;deferconnect=false", CCSAPIAdapterTools.getSessionURL(p, "r1"));
    p.setProperty("svc_defaultconxverify", "maybe");
    assertNull(CCSAPIAdapterTools.getSessionURL(p, "r1"));
  }

  @Test
  public void ofepServiceTypeWithOrWithoutSecondaryLoadBalancer()
  {
    assertEquals("sabre:ofep://lb1:5000/pool=POOLA", CCSAPIAdapterTools.getSessionURL(ofep("class"), "r1"));
    // Service type "lniata" uses the route's LNIATA in place of the pool qualifier.
    assertEquals("sabre:ofep://lb1:5000/lniata=56CC02", CCSAPIAdapterTools.getSessionURL(ofep("lniata"), "r1"));
    Properties p = ofep("class");
    p.setProperty("svc_secloadbalancer", "lb2");
    // A secondary load balancer is added as fallbacklb ahead of the pool parameter.
    assertEquals("sabre:ofep://lb1:5000/fallbacklb=lb2;pool=POOLA", CCSAPIAdapterTools.getSessionURL(p, "r1"));
    assertNull(CCSAPIAdapterTools.getSessionURL(ofep("other"), "r1"));
  }

  @Test
  public void unknownRouteOrHostTypeGivesNull()
  {
    // No route_r2 key exists, and "osg" is not a host type the method builds, so both give null.
    assertNull(CCSAPIAdapterTools.getSessionURL(hssp("30031"), "r2"));
    Properties p = hssp("30031");
    p.setProperty("svc_hosttype", "osg");
    assertNull(CCSAPIAdapterTools.getSessionURL(p, "r1"));
  }
}
