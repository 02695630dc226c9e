package com.zendanix.jsapi;

import static com.zendanix.jsapi.GuiHelp.assumeDisplay;
import static com.zendanix.jsapi.GuiHelp.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.TextField;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * LineIaTaEditor as a bean builder uses it: found for LineIaTa by the editor naming rule, it has no
 * text form, so the builder shows its custom editor, where typed hex reaches the value and a
 * non-hex entry is refused.
 */
public class LineIaTaEditorGuiTest {

	@Test
	public void builderEditsThroughTheCustomEditor() throws Exception {
		assumeDisplay();
		PropertyEditor editor = PropertyEditorManager.findEditor(LineIaTa.class);
		assertTrue(String.valueOf(editor), editor instanceof LineIaTaEditor);
		editor.setValue(new LineIaTa(0x12A));
		editor.setAsText("0A0B0C");
		assertNull(editor.getAsText());
		assertEquals(new LineIaTa(0x12A), editor.getValue());
		assertEquals("new LineIaTa(\"12A\")", editor.getJavaInitializationString());
		assertTrue(editor.isPaintable() && editor.supportsCustomEditor());

		List<Object> told = new ArrayList<>();
		editor.addPropertyChangeListener(e -> told.add(editor.getValue()));
		TextField field = (TextField) editor.getCustomEditor();
		List<String> heard = new ArrayList<>();
		field.addTextListener(e -> heard.add(field.getText()));
		Frame frame = new Frame("lineIaTa");
		frame.add(field);
		frame.pack();
		frame.setVisible(true);
		try {
			onEdt(() -> field.setText("0A0B0C"));
			for (int i = 0; i < 250 && told.isEmpty(); i++)
				Thread.sleep(20);
			// Not hex: the field goes back to the last good value (without its leading zero).
			onEdt(() -> field.setText("0A0G0C"));
			for (int i = 0; i < 250 && !"A0B0C".equals(field.getText()); i++)
				Thread.sleep(20);
			onEdt(() -> { });
			assertEquals("A0B0C", field.getText());
			assertEquals(new LineIaTa(0x0A0B0C), editor.getValue());
			assertEquals(Arrays.asList(new LineIaTa(0x0A0B0C)), told);
			// Text listeners hear the change too.
			assertTrue(heard.toString(), heard.contains("0A0B0C"));
		} finally {
			frame.dispose();
		}
	}
}
