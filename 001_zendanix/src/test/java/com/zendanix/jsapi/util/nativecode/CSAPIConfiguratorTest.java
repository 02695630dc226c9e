/*
 * Checks that CSAPIConfigurator writes HSSP2 route and session keys to the registry and LineIaTa
 * fields to SABRE.INI, reading them back through WindowsRegistry. jnireg.dir is set to a fresh
 * temporary folder before each test and cleared after it, so the tests do not see each other's
 * values. The first test also covers moving a route to a new LineIaTa, the terminal server and
 * port settings, and INIFile's section merge. The second covers lower-case hex in the INI.
 */
package com.zendanix.jsapi.util.nativecode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.zendanix.jsapi.util.INIFile;
import com.zendanix.jsapi.util.nativecode.WindowsRegistry.RegistryRoot;

import java.io.File;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * CSAPIConfigurator through the JNIREG stand-in library (stubs/target/native, jnireg.dir = a temp folder).
 */
public class CSAPIConfiguratorTest
{
  /**
   * Subkey prefixes, to which the LineIaTa is appended to name one route or session.
   */
  private static final String ROUTES = CSAPIConfigurator.CSAPI_CONFIG_ROUTES_SUBKEY_REGISTRY_LOCATION;
  private static final String SESSIONS = CSAPIConfigurator.CSAPI_CONFIG_SESSIONS_SUBKEY_REGISTRY_LOCATION;

  @Rule
  public TemporaryFolder windowsDir = new TemporaryFolder();

  @Before
  public void setUp()
  {
    System.setProperty("jnireg.dir", windowsDir.getRoot().getPath());
  }

  @After
  public void tearDown()
  {
    System.clearProperty("jnireg.dir");
  }

  /**
   * Reads a value under LocalMachine, which is where the configurator's keys are looked for.
   */
  private static String reg(String loc, String key)
  {
    return WindowsRegistry.getKeyValue(RegistryRoot.LocalMachine, loc, key);
  }

  /**
   * Reads a key from the LNIATA section of SABRE.INI.
   */
  private static String ini(String key)
  {
    return WindowsRegistry.getINIFileValue("SABRE.INI", "LNIATA", key);
  }

  @Test
  public void configuresHSSP2TerminalServerAndPort() throws Exception
  {
    Properties props = new Properties();
    // Given in lower case, and expected back in upper case in every key and value.
    props.setProperty("LNIATA", "56cc02");
    props.setProperty("Remote IP Address", "localhost");
    CSAPIConfigurator.configureHSSP2(props);

    assertEquals("localhost", reg(ROUTES + "56CC02", "Remote IP Address"));
    // No port was given, so 30031 is the value the configurator fills in.
    assertEquals("30031", reg(ROUTES + "56CC02", "Remote Port"));
    assertEquals("TERMINAL", reg(ROUTES + "56CC02", "Device"));
    assertEquals("HSSP2", reg(ROUTES + "56CC02", "Service Provider"));
    assertEquals("56CC02", reg(CSAPIConfigurator.CSAPI_CONFIG_MDBCSAPI_SUBKEY_REGISTRY_LOCATION, "Default Session"));
    assertEquals("56CC02", reg(SESSIONS + "56CC02\\SABRE\\", "Route Name"));
    assertEquals("0x56C", ini("LINE"));
    assertEquals("0xC", ini("IA"));
    assertEquals("0x02", ini("TA"));
    assertEquals("61", ini("Host Type"));

    // A new LineIaTa takes the old route's settings, moves the route and backs up the old LineIaTa.
    props = new Properties();
    props.setProperty("LNIATA", "1A2B03");
    // Without a Remote IP Address here, the value checked on the next line has to come from the
    // old route.
    CSAPIConfigurator.configureHSSP2(props);
    assertEquals("localhost", reg(ROUTES + "1A2B03", "Remote IP Address"));
    assertNull(reg(ROUTES + "56CC02", "Remote IP Address"));
    // The session key of the old LineIaTa is deleted, not just emptied.
    assertFalse(WindowsRegistry.isKeyPresent(RegistryRoot.LocalMachine, SESSIONS + "56CC02", null));
    assertEquals("0x1A2", ini("LINE"));
    // The old LINE is kept under xLINE with a suffix added.
    assertEquals("0x56C_Changed_By_MySabre", ini("xLINE"));

    CSAPIConfigurator.configureTerminalServer(true);
    CSAPIConfigurator.configureSabServPort(3000);
    // Loads the INI file from the Windows directory to check it outside WindowsRegistry.
    INIFile file = INIFile.loadINIFile(new File("SABRE.INI"), new String[] { WindowsRegistry.getWindowsDirectory() }, false);
    assertEquals("1", file.getPrivateProfileString("LNIATA", "TerminalServer", null));
    assertEquals("3000", file.getPrivateProfileString("LNIATA", "Port", null));
    // IA is still 0xB, from "1A2B03" split as 1A2, B and 03.
    assertEquals("0xB", file.getPrivateProfileString("LNIATA", "IA", null));

    // A bracketed section name adds to the section read from the file.
    file.addToSection("[LNIATA]", new String[] { "IA=11" });
    // The added IA replaces the value from the file, and Port, which was not added, stays.
    assertEquals("11", file.getPrivateProfileString("LNIATA", "IA", null));
    assertEquals("3000", file.getPrivateProfileString("LNIATA", "Port", null));
  }

  @Test
  public void aLowerCaseLineIaTaInTheIniKeepsItsRoute() throws Exception
  {
    Properties props = new Properties();
    props.setProperty("LNIATA", "56CC02");
    props.setProperty("Remote IP Address", "localhost");
    CSAPIConfigurator.configureHSSP2(props);
    // The INI is rewritten with lower-case hex, as other tools may write it.
    WindowsRegistry.setINIFileValue("SABRE.INI", "LNIATA", "LINE", "0x56c");
    WindowsRegistry.setINIFileValue("SABRE.INI", "LNIATA", "IA", "0xc");

    // With no LNIATA in the properties, the configurator uses the one in the INI. The route and
    // session stay under 56CC02, so the lower-case hex still matched.
    CSAPIConfigurator.configureHSSP2(new Properties());
    assertEquals("localhost", reg(ROUTES + "56CC02", "Remote IP Address"));
    assertEquals("56CC02", reg(SESSIONS + "56CC02\\SABRE\\", "Route Name"));
  }
}
