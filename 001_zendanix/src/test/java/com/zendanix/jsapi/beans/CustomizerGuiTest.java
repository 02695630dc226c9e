package com.zendanix.jsapi.beans;

import static com.zendanix.jsapi.GuiHelp.all;
import static com.zendanix.jsapi.GuiHelp.assumeDisplay;
import static com.zendanix.jsapi.GuiHelp.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Choice;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.TextField;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.util.List;

import org.junit.Test;

import com.zendanix.jsapi.ofep.OFEPDriver;
import com.zendanix.jsapi.ofep.OFEPSABRESessionCustomizer;

/**
 * The SABRESession customizer in a Frame, as the bean builder shows it: a driver's card edits
 * regenerate the URL, which reaches the bean.
 */
public class CustomizerGuiTest {

	@Test
	public void editingACardRegeneratesTheUrl() throws Exception {
		assumeDisplay();
		SABRESession bean = new SABRESession();
		Frame frame = CustomizerExample.show(bean);
		try {
			TextField lniata = all(frame, TextField.class).stream().filter(t -> "lniata".equals(t.getName())).findFirst().get();
			String driver = lniata.getParent().getName();
			Choice choice = all(frame, Choice.class).get(0);
			onEdt(() -> {
				choice.select(driver);
				choice.dispatchEvent(new ItemEvent(choice, ItemEvent.ITEM_STATE_CHANGED, driver, ItemEvent.SELECTED));
				// Seven characters: the field keeps its width of 6.
				lniata.setText("0A0B0C9");
			});
			TextField url = all(frame, TextField.class).stream().filter(t -> !t.isEditable()).findFirst().get();
			for (int i = 0; i < 250 && !bean.getURL().contains("lniata=0A0B0C"); i++)
				Thread.sleep(20);
			assertEquals("0A0B0C", lniata.getText());
			assertTrue(url.getText(), url.getText().contains("lniata=0A0B0C"));
			assertEquals(url.getText(), bean.getURL());
		} finally {
			frame.dispose();
		}
	}

	/** Accepting the defaults: the bean has the URL the field shows, with nothing edited. */
	@Test
	public void beanHasTheShownUrlWithoutEdits() throws Exception {
		assumeDisplay();
		SABRESession bean = new SABRESession();
		Frame frame = CustomizerExample.show(bean);
		try {
			TextField url = all(frame, TextField.class).get(0);
			for (int i = 0; i < 250 && !url.isShowing(); i++)
				Thread.sleep(20);
			onEdt(() -> {});
			assertTrue(url.getText(), url.getText().startsWith("sabre:"));
			assertEquals(url.getText(), bean.getURL());
		} finally {
			frame.dispose();
		}
	}

	/** A bean whose URL no driver takes keeps its URL and its pool after customizing. */
	@Test
	public void unknownUrlIsKept() throws Exception {
		assumeDisplay();
		SABRESession bean = new SABRESession();
		bean.setURL("sabre:nosuch://x");
		bean.setSABREClass("P1");
		new SABRESessionCustomizer().setObject(bean);
		assertEquals("sabre:nosuch://x", bean.getURL());
		assertEquals("P1", bean.getSABREClass());
	}

	/** The SABSERV card shows no URL until its host name is given, not the previous driver's URL. */
	@Test
	public void sabservCardGivesItsOwnUrl() throws Exception {
		assumeDisplay();
		SABRESession bean = new SABRESession();
		Frame frame = CustomizerExample.show(bean);
		try {
			Choice choice = all(frame, Choice.class).get(0);
			TextField url = all(frame, TextField.class).get(0);
			TextField host = all(frame, TextField.class).stream()
				.filter(t -> "hostname".equals(t.getName()) && "SABSERV Driver".equals(t.getParent().getName())).findFirst().get();
			onEdt(() -> {
				choice.select("SABSERV Driver");
				choice.dispatchEvent(new ItemEvent(choice, ItemEvent.ITEM_STATE_CHANGED, "SABSERV Driver", ItemEvent.SELECTED));
			});
			assertEquals("", url.getText());
			onEdt(() -> host.setText("localhost"));
			for (int i = 0; i < 250 && !url.getText().startsWith("sabre:sabserv://localhost"); i++)
				Thread.sleep(20);
			assertTrue(url.getText(), url.getText().startsWith("sabre:sabserv://localhost"));
		} finally {
			frame.dispose();
		}
	}

	/**
	 * The OFEP customizer, clicked through: the URL typed without its prefix reaches the bean with
	 * sabre:ofep:// when the field loses focus, and the URL field shows that once focus moves on.
	 */
	@Test
	public void ofepCustomizerAddsThePrefixOnFocusLoss() throws Exception {
		assumeDisplay();
		SABRESession bean = new SABRESession();
		Frame frame = CustomizerExample.show(bean, OFEPSABRESessionCustomizer.class);
		try {
			List<TextField> fields = all(frame, TextField.class);
			TextField url = fields.get(0), fallback = fields.get(1);
			Robot robot = new Robot();
			click(robot, url);
			onEdt(() -> url.setText("localhost:9000"));
			robot.waitForIdle();
			click(robot, fallback);
			for (int i = 0; i < 250 && !url.getText().startsWith("sabre:"); i++)
				Thread.sleep(20);
			assertEquals("sabre:ofep://localhost:9000", bean.getURL());
			assertEquals(bean.getURL(), url.getText());
			assertEquals(OFEPDriver.class.getName(), bean.getDriver());
		} finally {
			frame.dispose();
		}
	}

	/** Clicks the middle of the component and waits until it has the focus. */
	private static void click(Robot robot, Component c) throws Exception {
		for (int i = 0; i < 250 && !c.isShowing(); i++)
			Thread.sleep(20);
		Point p = c.getLocationOnScreen();
		robot.mouseMove(p.x + c.getWidth() / 2, p.y + c.getHeight() / 2);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		for (int i = 0; i < 250 && !c.isFocusOwner(); i++)
			Thread.sleep(20);
		assertTrue("focus", c.isFocusOwner());
	}
}
