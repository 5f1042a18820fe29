package com.alderia;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** Answers the showing modal dialog as a user would. */
public class DialogAnswer {

	/** Waits up to 30 s for a showing dialog whose title contains title. */
	public static JDialog await(String title) throws Exception {
		// 600 tries 50 ms apart make the 30 s.
		for (int i = 0; i < 600; i++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getTitle().contains(title)) {
					return (JDialog) w;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog \"" + title + "\"");
	}

	/** All components of a type in the dialog. */
	public static <T> List<T> find(JDialog d, Class<T> type) {
		List<T> found = new ArrayList<T>();
		List<Component> todo = new ArrayList<Component>();
		todo.add(d);
		// Breadth-first, so get(0) of the result is the matching component nearest the dialog's
		// top.
		while (!todo.isEmpty()) {
			Component c = todo.remove(0);
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				for (Component child : ((Container) c).getComponents()) {
					todo.add(child);
				}
			}
		}
		return found;
	}

	/**
	 * Waits for the dialog, types text into its field and ticks the box
	 * whose label starts with check (each when not null), then presses button.
	 */
	public static void answer(String title, String text, String check, String button) throws Exception {
		JDialog d = await(title);
		// Runs on the event thread; an AssertionError thrown here reaches the caller wrapped by
		// invokeAndWait.
		SwingUtilities.invokeAndWait(() -> {
			if (text != null) {
				find(d, JTextField.class).get(0).setText(text);
			}
			List<AbstractButton> buttons = find(d, AbstractButton.class);
			// Boxes are clicked before the button so the choice is set when the dialog closes;
			// doClick toggles, so a box already ticked gets unticked.
			for (AbstractButton b : buttons) {
				if (check != null && b.getText().startsWith(check)) {
					b.doClick();
				}
			}
			for (AbstractButton b : buttons) {
				if (b.getText().equals(button)) {
					b.doClick();
					// Only the first button with exactly this text is pressed.
					return;
				}
			}
			throw new AssertionError("no button " + button);
		});
	}
}
