package com.zendanix.jsapi.beans;

import static com.zendanix.jsapi.GuiHelp.all;
import static com.zendanix.jsapi.GuiHelp.assumeDisplay;
import static com.zendanix.jsapi.GuiHelp.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Choice;
import java.awt.Frame;
import java.awt.TextField;
import java.awt.event.ItemEvent;

import org.junit.Test;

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
}
