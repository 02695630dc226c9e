/*
 * Tests SABREManager through the MOCK driver: how settings layer (the package jsapi.properties,
 * the root jsapi.properties, system properties and refreshConfig overrides), which driver classes
 * are loaded from jsapi.driver.N keys, what each getSession overload passes to the driver, how the
 * per-application URL file is written, merged and deleted, and how listeners receive events. Tests
 * that need their own settings files load a fresh SABREManager in a separate class loader and call
 * it by reflection, so the static state of the shared class stays untouched. user.home points at a
 * temp folder for the whole class, and each test ends with a settings reload.
 */
package com.zendanix.jsapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zendanix.jsapi.mock.MOCKSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SABREManager over the MOCK driver: configuration layering, driver loading, getSession forms,
 * the shared-system URL file, listener events and the driver list.
 */
public class SABREManagerTest
{
    /**
     * The base MOCK URL; "/key=value" suffixes add driver properties, as failonconnect does below.
     */
    static final String MOCK = "sabre:mock://localhost";

    private static String savedHome;
    private static File home;

    @BeforeClass
    public static void tempHome() throws IOException
    {
        // Saved so restoreHome can put it back; files written without apptadir then land in the
        // temp home.
        savedHome = System.getProperty("user.home");
        home = Files.createTempDirectory("jsapi-home").toFile();
        System.setProperty("user.home", home.getPath());
    }

    @AfterClass
    public static void restoreHome()
    {
        System.setProperty("user.home", savedHome);
    }

    @After
    public void reloadConfig()
    {
        // Set by the layering test, and cleared before the reload so that this layer does not
        // reach later tests.
        System.clearProperty("test.layer.system");
        SABREManager.refreshConfig();
    }

    @Test
    public void settingsLayerPackageFileRootFileSystemPropertyAndRefresh() throws Exception
    {
        // Each layer sets the same keys, and the later layer wins. test.layer.root is set in the
        // package file and the root file and must read root; test.layer.system also gets a system
        // property and must read system. jsapi.connect.timeout shows that getConnectTimeout reads
        // these settings.
        Class<?> manager = isolatedManager(
            "jsapi.connect.timeout=1234\ntest.layer.package=package\ntest.layer.root=package\n"
                + "test.layer.system=package\ntest.layer.refresh=package\n",
            "test.layer.root=root\ntest.layer.system=root\ntest.layer.refresh=root\n");
        Method get = manager.getMethod("getProperty", String.class);
        Method refresh = manager.getMethod("refreshConfig", Properties.class);
        // This is set only after the isolated class has been initialised, yet getProperty returns
        // it, so system properties are read at call time.
        System.setProperty("test.layer.system", "system");

        assertEquals("package", get.invoke(null, "test.layer.package"));
        assertEquals("root", get.invoke(null, "test.layer.root"));
        assertEquals("system", get.invoke(null, "test.layer.system"));
        assertEquals(1234, manager.getMethod("getConnectTimeout").invoke(null));

        Properties override = new Properties();
        override.setProperty("test.layer.refresh", "refresh");
        // An override passed to refresh beats the root file; refreshing with null drops it, and
        // the root value comes back.
        refresh.invoke(null, override);
        assertEquals("refresh", get.invoke(null, "test.layer.refresh"));
        refresh.invoke(null, (Properties)null);
        assertEquals("root", get.invoke(null, "test.layer.refresh"));
    }

    @Test
    public void refreshForgetsARemovedKeyAndGetDriverRejectsANonUrl() throws Exception
    {
        Class<?> manager = isolatedManager("test.layer.removed=package\n", "test.layer.root=root\n");
        Method get = manager.getMethod("getProperty", String.class);
        assertEquals("package", get.invoke(null, "test.layer.removed"));
        // The key goes from the package file; the root file stays.
        write(new File(manager.getResource("jsapi.properties").toURI()), "\n");
        // The refresh re-reads the package file from the isolated loader's folder, so the emptied
        // file makes the key vanish rather than keep its old value.
        manager.getMethod("refreshConfig", Properties.class).invoke(null, (Properties)null);
        assertNull(get.invoke(null, "test.layer.removed"));

        try {
            // On the shared class, a string that is not a URL must raise a SABREException instead
            // of giving a driver.
            SABREManager.getDriver("not a url");
            fail("a driver was found for a string that is not a URL");
        }
        catch (SABREException expected) {
        }
    }

    @Test
    public void driversLoadFromTheNumberedKeysUpToTheFirstGap() throws Exception
    {
        // Keys 1 and 3 are set with no key 2, so reading stops at the gap and only the MOCK driver
        // is listed.
        Class<?> manager = isolatedManager(
            "jsapi.driver.1=com.zendanix.jsapi.mock.MOCKDriver\njsapi.driver.3=com.zendanix.jsapi.hssp.HSSPDriver\n", null);
        Object[] drivers = (Object[])manager.getMethod("getEnumeratedDrivers").invoke(null);
        assertEquals(1, drivers.length);
        // The entries come from the other class loader, so they are read by reflection.
        assertEquals("com.zendanix.jsapi.mock.MOCKDriver", drivers[0].getClass().getMethod("getName").invoke(drivers[0]));
    }

    @Test
    public void aDriverWhoseStaticInitFailsDoesNotStopTheOthers()
    {
        Properties props = new Properties();
        // BrokenDriver's class initialisation throws, and the test then asserts that
        // LateDriver.initializeDriver ran anyway, so the failure at key 1 does not end the loop.
        props.setProperty("jsapi.driver.1", BrokenDriver.class.getName());
        props.setProperty("jsapi.driver.2", LateDriver.class.getName());
        SABREManager.refreshConfig(props);
        assertTrue(LateDriver.initialized);
    }

    @Test
    public void enumeratedDriversListTheMockDriverWithoutDefaultUrl() throws Exception
    {
        // The session is opened first, so the MOCK driver is in use before the list is read.
        SABREManager.getSession(MOCK);
        SABREPropertyInfo mock = null;
        for (SABREPropertyInfo info : SABREManager.getEnumeratedDrivers())
            if (info.getName().equals("com.zendanix.jsapi.mock.MOCKDriver"))
                mock = info;
        assertEquals("MOCKDriver", mock.getDescription());
        // A null value means the MOCK entry carries no default URL.
        assertNull(mock.getValue());
    }

    @Test
    public void getSessionFormsHandTheirValuesToTheDriver() throws Exception
    {
        assertTrue(SABREManager.getSession(MOCK) instanceof MOCKSession);
        // failonconnect=true makes the MOCK connect throw, and the message lists the properties it
        // received, so each overload is checked by what appears there.
        String failing = MOCK + "/failonconnect=true";
        LineIaTa lineIaTa = new LineIaTa("12AB34");

        assertTrue(connectError(() -> SABREManager.getSession(failing, lineIaTa)).contains("lniata=12AB34"));
        // OFEPDriver.connect, tried on every URL, takes "fallbackurl" out of the shared info, so
        // only the line id is looked for here.
        assertTrue(connectError(() -> SABREManager.getSession(failing, "sabre:mock://fallback", lineIaTa)).contains("lniata=12AB34"));
        // A plain second string is taken as the pool and shows up as pool=POOL1.
        assertTrue(connectError(() -> SABREManager.getSession(failing, "POOL1")).contains("pool=POOL1"));
        // The four-argument form passes the fallback URL, the pool and the autoreconnect flag
        // together.
        String auto = connectError(() -> SABREManager.getSession(failing, "sabre:mock://fallback", "POOL1", true));
        assertTrue(auto, auto.contains("autoreconnect=true") && auto.contains("pool=POOL1"));

        // Properties given with the call override the URL.
        Properties info = new Properties();
        // The key is given as FailOnConnect and shows up as failonconnect=true, with no such key
        // in the URL.
        info.setProperty("FailOnConnect", "true");
        assertTrue(connectError(() -> SABREManager.getSession(MOCK, info)).contains("failonconnect=true"));
    }

    @Test
    public void sharedSystemUrlIsCachedPerApplicationName() throws Exception
    {
        // apptadir sends the per-application URL files to this temp folder.
        File dir = Files.createTempDirectory("jsapi-appta").toFile();
        Properties props = new Properties();
        props.setProperty("apptadir", dir.getPath());
        SABREManager.refreshConfig(props);

        Properties app = new Properties();
        // The slash in the name becomes a dot in the file name: shop/front gives
        // shop.front.properties.
        app.setProperty("appname", "shop/front");
        SABREManager.getSession("sabre:mock:uii_host://localhost", app);
        File file = new File(dir, "shop.front.properties");
        // The URL is stored under the key URL, which is what readUrl reads.
        assertEquals("sabre:mock:uii_host://localhost", readUrl(file));
        // The cached URL is tried first and written back.
        SABREManager.getSession("sabre:mock:uii_host://otherhost", app);
        // The second call names otherhost, but the file still holds localhost.
        assertEquals("sabre:mock:uii_host://localhost", readUrl(file));

        // When h1/pool=P is merged with h2:30052, hostname and port come from the second URL and
        // pool from the first, since the second sets no pool.
        SABREManager.putURLIntoClientAppNameFile("desk", "sabre:mock://h1/pool=P", "sabre:mock://h2:30052");
        Properties merged = (Properties)new com.zendanix.jsapi.util.URLFormat().parseObject(readUrl(new File(dir, "desk.properties")));
        assertEquals("h2", merged.getProperty("hostname"));
        assertEquals("30052", merged.getProperty("port"));
        assertEquals("P", merged.getProperty("pool"));
        // A value with a slash is quoted in the merged URL, so it reads back whole.
        SABREManager.putURLIntoClientAppNameFile("ldap", "sabre:mock://h1/ldap.datadir=\"/tmp/x\"", "sabre:mock://h2");
        merged = (Properties)new com.zendanix.jsapi.util.URLFormat().parseObject(readUrl(new File(dir, "ldap.properties")));
        assertEquals("/tmp/x", merged.getProperty("ldap.datadir"));

        // Deleting by the same application name removes shop.front.properties.
        SABREManager.deleteClientAppNameFile("shop/front");
        assertFalse(file.exists());
        // Without apptadir the file goes to user.home.
        SABREManager.refreshConfig();
        SABREManager.getSession("sabre:mock:uii_agency://localhost/appname=home");
        assertTrue(new File(home, "home.properties").exists());
    }

    @Test
    public void listenersGetEachEventKindOnceUntilRemoved() throws Exception
    {
        final List<String> seen = new ArrayList<String>();
        SABREListener l = new SABREListener() {
            public void messageReady(SABREEvent e) { seen.add("ready " + e.getError()); }
            public void sessionDisconnected(SABREEvent e) { seen.add("disconnected"); }
            public void errorOccurred(SABREEvent e) { seen.add("error " + e.getError()); }
            public void internalBroadcast(SABREEvent e) { seen.add("broadcast " + e.getSubID()); }
        };
        Session src = SABREManager.getSession(MOCK);
        // The listener is added twice, yet each event is recorded once, so a duplicate add does
        // not double the calls.
        SABREManager.addSABREListener(l);
        SABREManager.addSABREListener(l);
        try {
            SABREManager.fireSABREEvent(src, SABREEvent.MESSAGE_READY, "m");
            SABREManager.fireSABREEvent(src, SABREEvent.ERROR_OCCURRED, "e");
            SABREManager.fireSABREEvent(src, SABREEvent.SESSION_DISCONNECTED, "d");
            SABREManager.fireSABREEvent(src, SABREEvent.INTERNAL_BROADCAST, "42");
            // An unknown event kind (999) reaches no listener method.
            SABREManager.fireSABREEvent(src, 999, "ignored");
        }
        finally {
            SABREManager.removeSABREListener(l);
        }
        // After removal nothing more is recorded; the expected list holds one entry per known
        // kind, in firing order.
        SABREManager.fireSABREEvent(src, SABREEvent.MESSAGE_READY, "after removal");
        assertEquals("[ready m, error e, disconnected, broadcast 42]", seen.toString());
    }

    /**
     * Lets lambdas that throw the checked SABREException be passed to connectError.
     */
    interface Call
    {
        Session call() throws SABREException;
    }

    /**
     * Returns the exception's message and fails the test if the call returned normally.
     */
    private static String connectError(Call c)
    {
        try {
            c.call();
        }
        catch (SABREException se) {
            return se.getMessage();
        }
        fail("the MOCK connect did not fail");
        // fail always throws, but the compiler still needs a return after a call it does not know
        // ends by throwing.
        return null;
    }

    private static String readUrl(File file) throws IOException
    {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            p.load(in);
        }
        return p.getProperty("URL");
    }

    /**
     * Loads SABREManager afresh in its own class loader, with the given package and root
     * jsapi.properties in front of the classes, so the files do not reach the other tests.
     */
    private static Class<?> isolatedManager(String packageFile, String rootFile) throws Exception
    {
        // The package file sits at com/zendanix/jsapi/jsapi.properties, next to the class, and the
        // root file sits at the top of the folder.
        File dir = Files.createTempDirectory("jsapi-config").toFile();
        File pkg = new File(dir, "com/zendanix/jsapi/jsapi.properties");
        pkg.getParentFile().mkdirs();
        write(pkg, packageFile);
        if (rootFile != null)
            write(new File(dir, "jsapi.properties"), rootFile);
        URL classes = SABREManager.class.getProtectionDomain().getCodeSource().getLocation();
        // The folder comes before the class location, so its files are found first. The platform
        // parent does not supply SABREManager, so this loader defines a fresh copy, and
        // forName(..., true, ...) initialises it.
        ClassLoader loader = new URLClassLoader(new URL[] { dir.toURI().toURL(), classes },
            ClassLoader.getPlatformClassLoader());
        return Class.forName(SABREManager.class.getName(), true, loader);
    }

    private static void write(File f, String text) throws IOException
    {
        try (FileOutputStream out = new FileOutputStream(f)) {
            // ISO-8859-1 is the encoding Properties.load(InputStream) reads.
            out.write(text.getBytes("ISO-8859-1"));
        }
    }

    /** A driver class whose static initialisation throws. */
    public static class BrokenDriver
    {
        static {
            // The if (true) lets the initializer compile: Java rejects a static initializer that
            // cannot complete normally, and the condition hides that this one always throws.
            if (true)
                throw new IllegalStateException("broken driver");
        }

        public static void initializeDriver()
        {
        }
    }

    /** Records that SABREManager reached it after the broken driver. */
    public static class LateDriver
    {
        /**
         * Static and set only in initializeDriver, so reading it as true shows that SABREManager
         * called that method.
         */
        static volatile boolean initialized;

        public static void initializeDriver()
        {
            initialized = true;
        }
    }
}
