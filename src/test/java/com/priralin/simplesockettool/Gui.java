package com.priralin.simplesockettool;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Finds the window's components by their text, answers its dialogs and waits by polling. Also used
 * by the child JVM of the exit test, so it needs nothing but the JDK.
 */
class Gui {
	static final long LIMIT_MS = 10000;

	//Starts the program through its main and returns the window it creates
	static SimpleSocketTool start() {
		SimpleSocketTool.window = null;
		SimpleSocketTool.main(new String[0]);
		waitFor("window shown", () -> SimpleSocketTool.window != null && SimpleSocketTool.window.frmMain.isShowing());
		return SimpleSocketTool.window;
	}

	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + LIMIT_MS;
		while(!onEdt(condition::getAsBoolean)) {
			if(System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for: " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	//Waits until no thread runs the program's inner class of this name, such as a finished connection
	static void waitForEnd(String worker) {
		String name = SimpleSocketTool.class.getName() + "$" + worker;
		waitFor(worker + " ended", () -> Thread.getAllStackTraces().values().stream()
				.flatMap(Arrays::stream).noneMatch(frame -> frame.getClassName().equals(name)));
	}

	static <T> T onEdt(Callable<T> call) {
		if(SwingUtilities.isEventDispatchThread()) {
			try {
				return call.call();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
		AtomicReference<T> result = new AtomicReference<T>();
		try {
			SwingUtilities.invokeAndWait(() -> {
				try {
					result.set(call.call());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return result.get();
	}

	static void run(Runnable action) {
		onEdt(() -> { action.run(); return null; });
	}

	//Clicks later, so a modal dialog that the click opens does not block the caller
	static void click(Container root, String text) {
		AbstractButton button = find(root, AbstractButton.class, text);
		SwingUtilities.invokeLater(button::doClick);
	}

	static boolean enabled(Container root, String text) {
		return find(root, AbstractButton.class, text).isEnabled();
	}

	static <T extends Component> T find(Container root, Class<T> type, String text) {
		for(Component c : all(root))
			if(type.isInstance(c) && text.equals(textOf(c)))
				return type.cast(c);
		throw new AssertionError("no " + type.getSimpleName() + " \"" + text + "\"");
	}

	static <T extends Component> T first(Container root, Class<T> type) {
		for(Component c : all(root))
			if(type.isInstance(c))
				return type.cast(c);
		throw new AssertionError("no " + type.getSimpleName());
	}

	//The text field that follows a label in the same panel
	static JTextField field(Container root, String label) {
		JLabel l = find(root, JLabel.class, label);
		List<Component> siblings = List.of(l.getParent().getComponents());
		return (JTextField) siblings.get(siblings.indexOf(l) + 1);
	}

	//The output area is the read-only text area, the status line the read-only text field
	static String output(Container root) {
		return readOnly(root, JTextArea.class);
	}

	static String status(Container root) {
		return readOnly(root, JTextField.class);
	}

	private static String readOnly(Container root, Class<? extends JTextComponent> type) {
		return onEdt(() -> {
			for(Component c : all(root))
				if(type.isInstance(c) && !((JTextComponent) c).isEditable())
					return ((JTextComponent) c).getText();
			throw new AssertionError("no read-only " + type.getSimpleName());
		});
	}

	//A showing dialog or frame with this title
	static Window window(String title) {
		waitFor("window " + title, () -> titled(title) != null);
		return onEdt(() -> titled(title));
	}

	static boolean showing(String title) {
		return onEdt(() -> titled(title) != null);
	}

	private static Window titled(String title) {
		for(Window w : Window.getWindows())
			if(w.isShowing() && title.equals(w instanceof Dialog ? ((Dialog) w).getTitle()
					: w instanceof Frame ? ((Frame) w).getTitle() : null))
				return w;
		return null;
	}

	static JOptionPane option(Window dialog) {
		for(Component c : all(dialog))
			if(c instanceof JOptionPane)
				return (JOptionPane) c;
		throw new AssertionError("no option pane");
	}

	//Reads the message of a JOptionPane dialog and answers it with the named button
	static String answer(String title, String button) {
		Window dialog = window(title);
		String message = String.valueOf(option(dialog).getMessage());
		click(dialog, button);
		waitFor(title + " closed", () -> !dialog.isShowing());
		return message;
	}

	//Picks the file in the open file chooser dialog and waits until the event thread is past it
	static void choose(File file) {
		AtomicReference<JFileChooser> chooser = new AtomicReference<JFileChooser>();
		waitFor("file chooser", () -> {
			for(Window w : Window.getWindows())
				if(w.isShowing())
					for(Component c : all(w))
						if(c instanceof JFileChooser)
							chooser.set((JFileChooser) c);
			return chooser.get() != null;
		});
		run(() -> {
			chooser.get().setSelectedFile(file);
			chooser.get().approveSelection();
		});
		run(() -> {});
	}

	static List<Component> all(Container root) {
		List<Component> list = new ArrayList<Component>();
		for(Component c : root.getComponents()) {
			list.add(c);
			if(c instanceof JMenu)
				for(Component item : ((JMenu) c).getMenuComponents()) {
					list.add(item);
				}
			if(c instanceof Container)
				list.addAll(all((Container) c));
		}
		return list;
	}

	private static String textOf(Component c) {
		if(c instanceof AbstractButton)
			return ((AbstractButton) c).getText();
		if(c instanceof JLabel)
			return ((JLabel) c).getText();
		return null;
	}
}
