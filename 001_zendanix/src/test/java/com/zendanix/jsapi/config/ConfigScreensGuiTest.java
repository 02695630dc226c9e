/*
 * Drives the configuration windows as a user would, using GuiHelp to find windows, type into
 * fields and click buttons. The URL configurator writes files in its working directory, so its
 * test launches a child JVM in a temporary folder. That test then asserts on the child's printed
 * output and the files it leaves. The HSSP, OFEP and version dialogs run on threads of this JVM.
 * After each window is closed the test joins the thread to show the call returned. Every test
 * first calls assumeDisplay.
 */
package com.zendanix.jsapi.config;

import static com.zendanix.jsapi.GuiHelp.all;
import static com.zendanix.jsapi.GuiHelp.assumeDisplay;
import static com.zendanix.jsapi.GuiHelp.button;
import static com.zendanix.jsapi.GuiHelp.onEdt;
import static com.zendanix.jsapi.GuiHelp.type;
import static com.zendanix.jsapi.GuiHelp.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zendanix.jsapi.hssp.config.HSSPUrlConfiguratorDialog;
import com.zendanix.jsapi.ofep.config.OFEPUrlConfiguratorDialog;
import com.zendanix.jsapi.version.Version;

import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The configuration screens driven through their real windows: the URL configurator program, the
 * HSSP and OFEP dialogs' own mains and the version dialog.
 */
public class ConfigScreensGuiTest {

	/**
	 * The configurator writes ./jsapi.properties, so it runs in a child JVM in a scratch folder;
	 * {@link Driver} plays the user there.
	 */
	@Test
	public void configuratorWritesTheUrlAndSavesTheSettings() throws Exception {
		assumeDisplay();
		File dir = Files.createTempDirectory("configurator").toFile();
		// The seeded driver list fixes the order of the configurator's list: index 0 is hssp, and
		// indices 2 and 3 are osg and test, as the printed names confirm.
		Files.writeString(new File(dir, "jsapi.properties").toPath(), "jsapi.config.drivers=hssp;ofep;osg;test\n");
		// The child uses this JVM's java binary and classpath; user.home and the working directory
		// are both the temporary folder, so nothing lands in the real home or project directory.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
			System.getProperty("java.class.path"), "-Duser.home=" + dir, Driver.class.getName())
			.directory(dir).redirectErrorStream(true).start();
		// All output is read before waitFor so a child that fills its merged output pipe cannot
		// stall; the text then serves as every assertion's message.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
		assertTrue(out, out.contains("OSG: Configurator for:<OSG> is not available"));
		assertTrue(out, out.contains("TEST: Configurator for:<TEST> is not available"));
		assertTrue(out, out.contains("OK with 5 LNIATA digits: false") && out.contains("OK with 6: true"));
		String url = Files.readString(new File(dir, "url.properties").toPath());
		// Properties files escape colons and equals signs, so the stored URL is matched in its
		// escaped form.
		assertTrue(url, url.contains("jcsapiURL=sabre\\:hssp\\:uii_client\\://localhost/lniata\\=0A0B0C"));
		String jsapi = Files.readString(new File(dir, "jsapi.properties").toPath());
		assertTrue(jsapi, jsapi.contains("jsapi.config.currentdriver=hssp"));
		assertTrue(jsapi, jsapi.contains("jsapi.config.drivers=hssp;ofep;osg;test"));
	}

	/** Plays the user of the configurator in the child JVM. */
	public static class Driver {
		/**
		 * The exit is explicit because open windows would keep the child JVM running. Any failure
		 * prints its stack trace and exits with status 1, which the parent reports together with
		 * the output.
		 */
		public static void main(String[] args) throws Exception {
			try {
				run();
			} catch (Throwable t) {
				t.printStackTrace();
				System.exit(1);
			}
			System.exit(0);
		}

		private static void run() throws Exception {
			// A one-element array lets the lambda run on the event thread and hand the frame back.
			JCSAPIUrlConfigurator[] frame = new JCSAPIUrlConfigurator[1];
			onEdt(() -> {
				frame[0] = new JCSAPIUrlConfigurator(new String[] { "url.properties" });
				frame[0].setVisible(true);
			});
			JCSAPIUrlConfigurator c = frame[0];
			JList<?> list = all(c, JList.class).get(0);
			for (int i : new int[] { 2, 3 }) {
				onEdt(() -> list.setSelectedIndex(i));
				// The click opens a modal message box, so it is queued without waiting; this
				// thread then finds the box and reads its message.
				SwingUtilities.invokeLater(() -> button(c, "Configure Connection").doClick());
				JDialog box = window(JDialog.class, d -> !all(d, JOptionPane.class).isEmpty());
				System.out.println(list.getSelectedValue() + ": " + all(box, JOptionPane.class).get(0).getMessage());
				onEdt(() -> button(box, "OK").doClick());
			}
			onEdt(() -> list.setSelectedIndex(0));
			SwingUtilities.invokeLater(() -> button(c, "Configure Connection").doClick());
			// Index 0, the hssp driver, opens the HSSP dialog in place of a message box.
			HSSPUrlConfiguratorDialog d = window(HSSPUrlConfiguratorDialog.class, x -> true);
			List<JTextField> fields = all(d, JTextField.class);
			// Selecting the existing host text makes the typing replace it.
			onEdt(() -> fields.get(0).selectAll());
			type(fields.get(0), "localhost");
			type(fields.get(1), "0A0B0");
			// OK stays disabled with five LNIATA digits and is enabled at six; both states are
			// printed for the parent to check.
			System.out.println("OK with 5 LNIATA digits: " + button(d, "OK").isEnabled());
			type(fields.get(1), "C");
			System.out.println("OK with 6: " + button(d, "OK").isEnabled());
			onEdt(() -> button(d, "OK").doClick());
			// The main OK writes url.properties and jsapi.properties with the current driver,
			// which the parent then reads.
			onEdt(() -> button(c, "OK").doClick());
		}
	}

	@Test
	public void hsspDialogMainOpens() throws Exception {
		assumeDisplay();
		// The dialog's main returns only when the dialog closes, so it runs on its own thread and
		// is joined after Cancel.
		Thread main = new Thread(() -> HSSPUrlConfiguratorDialog.main(new String[0]));
		main.start();
		HSSPUrlConfiguratorDialog d = window(HSSPUrlConfiguratorDialog.class, x -> true);
		List<JTextField> fields = all(d, JTextField.class);
		type(fields.get(0), "gateway.example");
		// A character that is not a hex digit is not taken into the LNIATA.
		type(fields.get(1), "0A0B0G");
		assertEquals("0A0B0", fields.get(1).getText());
		assertFalse(button(d, "OK").isEnabled());
		onEdt(() -> button(d, "Cancel").doClick());
		main.join(5000);
		assertFalse(main.isAlive());
	}

	@Test
	public void ofepDialogMainOpens() throws Exception {
		assumeDisplay();
		Thread main = new Thread(() -> OFEPUrlConfiguratorDialog.main(new String[0]));
		main.start();
		OFEPUrlConfiguratorDialog d = window(OFEPUrlConfiguratorDialog.class, x -> true);
		List<JTextField> fields = all(d, JTextField.class);
		// In the OFEP dialog field 0 is the LNIATA, field 1 the pool class and field 2 the primary
		// load balancer.
		type(fields.get(2), "lb1.example");
		// LNIATA 000000 selects a pool class; a class name longer than 6 keeps its letters when a
		// rejected character is typed.
		type(fields.get(0), "000000");
		type(fields.get(1), "POOLNAME#");
		assertEquals("POOLNAME", fields.get(1).getText());
		// The fallback load balancer is optional.
		assertTrue(button(d, "OK").isEnabled());
		onEdt(() -> button(d, "OK").doClick());
		main.join(5000);
		assertFalse(main.isAlive());
		// Status 1 records that OK was pressed; the URL is built from the load balancer and the
		// pool class.
		assertEquals(1, d.getURLConfiguratorStatusCode());
		assertEquals("sabre:ofep://lb1.example/pool=POOLNAME", d.getUrlConfigurationData().toSessionURL());
	}

	/** Closing either URL dialog by its title bar is Cancel: status 0, data as at the last OK. */
	@Test
	public void closingAUrlDialogWindowActsAsCancel() throws Exception {
		assumeDisplay();
		// The host field is the first in the HSSP dialog, the primary load balancer the third in OFEP.
		Object[][] cases = {
			{ new HSSPUrlConfiguratorDialog(null, "sabre:hssp:uii_client://localhost/lniata=0A0B0C", Boolean.TRUE), 0 },
			{ new OFEPUrlConfiguratorDialog(null, "sabre:ofep://lb1.example/lniata=0A0B0C", Boolean.TRUE), 2 } };
		for (Object[] c : cases) {
			UrlConfigurator u = (UrlConfigurator) c[0];
			JDialog d = (JDialog) c[0];
			// Showing the modal dialog blocks, so each show runs on its own thread and is joined
			// after the window closes.
			Thread show = new Thread(() -> u.setVisible(true));
			show.start();
			window(JDialog.class, x -> x == d);
			onEdt(() -> button(d, "OK").doClick());
			show.join(5000);
			// The data after the first OK is the baseline that the closed window has to leave
			// unchanged.
			String accepted = u.getUrlConfigurationData().toSessionURL();
			show = new Thread(() -> u.setVisible(true));
			show.start();
			window(JDialog.class, x -> x == d);
			JTextField field = all(d, JTextField.class).get((Integer) c[1]);
			onEdt(field::selectAll);
			type(field, "edited.example");
			// Dispatching WINDOW_CLOSING has the same effect as closing by the title bar.
			onEdt(() -> d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING)));
			show.join(5000);
			assertFalse(show.isAlive());
			assertEquals(0, u.getURLConfiguratorStatusCode());
			assertEquals(accepted, u.getUrlConfigurationData().toSessionURL());
			u.dispose();
		}
	}

	/** Reshowing a stored host model enables both dynamic options an earlier LNIATA edit disabled. */
	@Test
	public void hsspReshowEnablesBothDynamicOptions() throws Exception {
		assumeDisplay();
		HSSPUrlConfiguratorDialog d = new HSSPUrlConfiguratorDialog(null, "sabre:hssp:uii_host://localhost/profile=PROF", Boolean.TRUE);
		Thread show = new Thread(() -> d.setVisible(true));
		show.start();
		window(HSSPUrlConfiguratorDialog.class, x -> x == d);
		JTextField lniata = all(d, JTextField.class).get(1);
		onEdt(lniata::selectAll);
		// The LNIATA edit is the earlier change that disables the dynamic options; Cancel discards
		// it before the dialog is shown again.
		type(lniata, "1A2B3C");
		onEdt(() -> button(d, "Cancel").doClick());
		show.join(5000);
		show = new Thread(() -> d.setVisible(true));
		show.start();
		window(HSSPUrlConfiguratorDialog.class, x -> x == d);
		List<String> enabled = all(d, JRadioButton.class).stream().filter(JRadioButton::isEnabled)
			.map(JRadioButton::getText).collect(Collectors.toList());
		onEdt(() -> button(d, "Cancel").doClick());
		show.join(5000);
		// Disposing before the assertion keeps a failed check from leaving the dialog open.
		d.dispose();
		assertEquals(List.of("Pseudo City Code:", "Profile Name:"), enabled);
	}

	@Test
	public void versionDialogShowsTheVersion() throws Exception {
		assumeDisplay();
		// showVersion returns only after its box is dismissed, so it runs on a thread that is
		// joined after the click.
		Thread main = new Thread(() -> new Version().showVersion(false));
		main.start();
		JDialog box = window(JDialog.class, d -> "JCSAPI Version".equals(d.getTitle()));
		String text = String.valueOf(all(box, JOptionPane.class).get(0).getMessage());
		assertTrue(text, text.startsWith("JCSAPI Version: 2.0.0.0"));
		onEdt(() -> all(box, JButton.class).get(0).doClick());
		main.join(5000);
		assertFalse(main.isAlive());
	}
}
