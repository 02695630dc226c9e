package com.zendanix.jsapi;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Assume;

/**
 * Finds and drives components of the real windows for the GUI tests.
 */
public final class GuiHelp {

	private GuiHelp() {
	}

	/** Skips the calling test when there is no display. */
	public static void assumeDisplay() {
		Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
	}

	/** The components of the given type under root, in layout order. */
	public static <T extends Component> List<T> all(Container root, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Container)
				found.addAll(all((Container) c, type));
		}
		return found;
	}

	/** The button under root whose text is the given text. */
	public static AbstractButton button(Container root, String text) {
		for (AbstractButton b : all(root, AbstractButton.class))
			if (text.equals(b.getText()))
				return b;
		throw new AssertionError("no button " + text);
	}

	/** Waits up to 10 s for a showing window that passes the test. */
	public static <T extends Window> T window(Class<T> type, Predicate<T> test) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing() && test.test(type.cast(w)))
					return type.cast(w);
			Thread.sleep(20);
		}
		throw new AssertionError("no window " + type.getSimpleName());
	}

	/** Types the text into the component as keystrokes, each through its key listeners. */
	public static void type(Component field, String text) throws Exception {
		for (char ch : text.toCharArray())
			SwingUtilities.invokeAndWait(() -> field.dispatchEvent(
				new KeyEvent(field, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, ch)));
	}

	/** Runs the action on the event thread and waits for it. */
	public static void onEdt(Runnable action) throws Exception {
		SwingUtilities.invokeAndWait(action);
	}
}
