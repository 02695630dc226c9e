package com.zendanix.jsapi.hssp;

import com.zendanix.jsapi.Message;
import com.zendanix.jsapi.SABREManager;
import com.zendanix.jsapi.Session;
import com.zendanix.stubs.hssp.HSSPHost;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Starts the HSSP host stand-in on a free port for the tests of a class; the settings every HSSP
 * session needs are set once per JVM, and user.home is a temp folder (the driver writes ~/.jsapi).
 */
public abstract class HSSPTestSupport {
	protected static HSSPHost host;
	protected static int port;
	static File home;

	static {
		try {
			home = Files.createTempDirectory("hssp-home").toFile();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		System.setProperty("user.home", home.getPath());
		System.setProperty("jsapi.hssp.key", "0123456789");
		System.setProperty("jsapi.hssp.ldap.useserver", "false");
		// another test class of this JVM may have loaded the settings already
		SABREManager.refreshConfig();
		HSSPDriver.refreshConfig();
	}

	@BeforeClass
	public static void startHost() throws Exception {
		host = new HSSPHost();
		port = host.start(0);
	}

	@AfterClass
	public static void stopHost() {
		host.stop();
	}

	/** A session URL on the stand-in, e.g. url("uii_client", "lniata=0A0B0C"). */
	protected static String url(String model, String settings) {
		return "sabre:hssp:" + model + "://localhost:" + port + "/" + settings;
	}

	/** The text of a reply without its end-of-message character. */
	protected static String text(Message message) {
		String text = message.getText();
		char last = text.length() == 0 ? ' ' : text.charAt(text.length() - 1);
		boolean eom = last == Message.ASCII_EOMC_CHAR || last == Message.ASCII_EOMPB_CHAR || last == Message.ASCII_EOMI_CHAR
			|| last == Message.ASCII_EOMU_CHAR;
		return eom ? text.substring(0, text.length() - 1) : text;
	}

	protected static Session open(String model, String settings) throws Exception {
		Session session = SABREManager.getSession(url(model, settings));
		session.connect();
		return session;
	}
}
