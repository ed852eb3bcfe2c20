package fips.game.set.client;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Helpers to drive the game components as a user does.
 */
class SwingTestUtil {
	/** Returns the first component of the given class below root, or null. */
	static Component find(Component root, Class type) {
		if (type.isInstance(root))
			return root;
		if (root instanceof Container) {
			Component[] children = ((Container)root).getComponents();
			for (int i = 0; i < children.length; i++) {
				Component found = find(children[i], type);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** Clicks the button with the given text below root. */
	static void clickButton(Component root, String text) {
		if (root instanceof AbstractButton && text.equals(((AbstractButton)root).getText())) {
			((AbstractButton)root).doClick();
			return;
		}
		Component[] children = ((Container)root).getComponents();
		for (int i = 0; i < children.length; i++)
			clickButton(children[i], text);
	}

	/** Clicks the middle of the card at x/y of the canvas with the given mouse button mask. */
	static void clickCard(SetGameCanvas canvas, int x, int y, int buttonmask) {
		int button = buttonmask == InputEvent.BUTTON3_MASK ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1;
		canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
				buttonmask, 20 + x * 120 + 50, 20 + y * 170 + 75, 1, false, button));
	}

	/**
	 * Runs an action on the event thread, as a user's click is, that opens a message
	 * dialog; closes the dialog from inside its modal loop and returns its text.
	 */
	static String dialogText(Runnable action) throws Exception {
		final String[] text = new String[1];
		Thread closer = new Thread() {
			public void run() {
				for (int i = 0; i < 200 && text[0] == null; i++) {
					Window[] windows = Window.getWindows();
					for (int w = 0; w < windows.length; w++) {
						JOptionPane pane = (JOptionPane)find(windows[w], JOptionPane.class);
						if (windows[w] instanceof JDialog && windows[w].isShowing() && pane != null) {
							Object message = pane.getMessage();
							text[0] = message instanceof JTextComponent ? ((JTextComponent)message).getText() : String.valueOf(message);
							SwingUtilities.invokeLater(windows[w]::dispose);
						}
					}
					try {
						Thread.sleep(50);
					} catch (InterruptedException ie) {
						return;
					}
				}
			}
		};
		closer.start();
		SwingUtilities.invokeAndWait(action);
		closer.join();
		return text[0];
	}

	/**
	 * Runs an action on the event thread that opens dialogs: the first one gets the
	 * texts in its text fields and is confirmed, every other one is cancelled, each
	 * from inside its modal loop.
	 */
	static void answerDialogs(Runnable action, final String[] texts) throws Exception {
		final boolean[] done = new boolean[1];
		Thread answerer = new Thread() {
			public void run() {
				JOptionPane first = null;
				while (!done[0]) {
					Window[] windows = Window.getWindows();
					for (int w = 0; w < windows.length; w++) {
						JOptionPane pane = (JOptionPane)find(windows[w], JOptionPane.class);
						if (!(windows[w] instanceof JDialog) || !windows[w].isShowing() || pane == null || pane.getValue() != JOptionPane.UNINITIALIZED_VALUE)
							continue;
						if (first != null && first != pane) {
							SwingUtilities.invokeLater(() -> pane.setValue(Integer.valueOf(JOptionPane.CANCEL_OPTION)));
							continue;
						}
						first = pane;
						SwingUtilities.invokeLater(() -> {
							Component[] fields = ((Container)pane.getMessage()).getComponents();
							for (int f = 0, t = 0; f < fields.length; f++)
								if (fields[f] instanceof JTextComponent)
									((JTextComponent)fields[f]).setText(texts[t++]);
							pane.setValue(Integer.valueOf(JOptionPane.OK_OPTION));
						});
					}
					try {
						Thread.sleep(50);
					} catch (InterruptedException ie) {
						return;
					}
				}
			}
		};
		answerer.start();
		SwingUtilities.invokeAndWait(action);
		done[0] = true;
		answerer.join();
	}
}
