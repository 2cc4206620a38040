package com.cyroro.idldt.tests;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

import com.cyroro.idldt.console.IDLConsoleViewer;
import com.cyroro.idldt.core.ips.IPS;

/** What the workbench tests share: running on the display thread, waiting, the IDL console. */
final class WorkbenchHelper {

	private WorkbenchHelper() {
	}

	/** Runs on the display thread and returns the result. */
	static <T> T ui(Callable<T> c) {
		Object[] result = new Object[1];
		Exception[] error = new Exception[1];
		Display.getDefault().syncExec(() -> {
			try {
				result[0] = c.call();
			} catch (Exception e) {
				error[0] = e;
			}
		});
		if (error[0] != null)
			throw new RuntimeException(error[0]);
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	/** Waits up to the given seconds for the condition, failing with the message. */
	static void waitFor(String what, int seconds, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
		}
		fail("timed out waiting for " + what);
	}

	/**
	 * Waits until IDL has started, has run the queued commands and waits for commands: idle with
	 * an empty queue on three checks in a row, as a command just taken from the queue has not yet
	 * told that it started.
	 */
	static void waitForIDL() {
		int[] idle = { 0 };
		try {
			waitFor("IDL to be ready", 90, () -> (idle[0] = IPS.proxy().isInitialized() && IPS.proxy().isIDLAvailable()
					&& IPS.proxy().isQueueEmpty() ? idle[0] + 1 : 0) >= 3);
		} catch (AssertionError e) {
			String text = console();
			fail(e.getMessage() + " (state " + IPS.proxy().getStateManager().getStateName() + "); the console ends with:\n" + text.substring(Math.max(0, text.length() - 400)));
		}
	}

	/** Types the text into the focused widget as a user does, key by key, then Enter. */
	static void typeLine(String text) {
		for (char c : (text + "\r").toCharArray())
			key(c, 0);
	}

	/** Presses and releases one key: a character, or an SWT key code when the character is 0. */
	static void key(char character, int keyCode) {
		ui(() -> {
			Display display = Display.getDefault();
			for (int type : new int[] { SWT.KeyDown, SWT.KeyUp }) {
				Event e = new Event();
				e.type = type;
				e.character = character;
				e.keyCode = keyCode != 0 ? keyCode : character;
				display.post(e);
			}
			return null;
		});
		// let the display thread take the keys
		ui(() -> {
			while (Display.getDefault().readAndDispatch()) {
			}
			return null;
		});
	}

	/** Presses a key from this thread: a native dialog (file, print) holds the display thread. */
	static void post(char character, int keyCode) throws InterruptedException {
		for (int type : new int[] { SWT.KeyDown, SWT.KeyUp }) {
			Event e = new Event();
			e.type = type;
			e.character = character;
			e.keyCode = keyCode;
			assertTrue(Display.getDefault().post(e));
		}
		Thread.sleep(50);
	}

	/** Whether the display thread runs a native dialog (file, print), which only keys can answer. */
	static boolean nativeDialogOpen() {
		return Arrays.stream(Display.getDefault().getThread().getStackTrace())
				.anyMatch(f -> f.getMethodName().endsWith("_dialog_run"));
	}

	/**
	 * Waits until a native dialog is up and has had time to show itself: keys posted while GTK is
	 * still building it can crash it.
	 */
	static void waitForNativeDialog() throws InterruptedException {
		waitFor("a native dialog", 30, WorkbenchHelper::nativeDialogOpen);
		Thread.sleep(3000);
	}

	/** Shows the IDL console, gives it the focus and waits until IDL waits for commands. */
	static IDLConsoleViewer focusConsole() {
		waitForIDL();
		IDLConsoleViewer viewer = ui(() -> {
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
					.showView("com.cyroro.idldt.console.IDLConsoleView");
			return IDLConsoleViewer.get();
		});
		waitFor("the console to take keys", 10, () -> ui(() -> {
			viewer.getTextWidget().getShell().forceActive();
			viewer.getTextWidget().forceFocus();
			viewer.getTextWidget().setCaretOffset(viewer.getDocument().getLength());
			return viewer.getTextWidget().isFocusControl();
		}));
		return viewer;
	}

	/** The text of the IDL console view. */
	static String console() {
		return ui(() -> IDLConsoleViewer.get().getDocument().get());
	}

	/** Waits until the IDL console shows the text after what it showed before. */
	static void waitForConsole(String before, String text) {
		try {
			waitFor("'" + text + "' in the IDL console", 30, () -> console().length() > before.length()
					&& console().substring(before.length()).contains(text));
		} catch (AssertionError e) {
			fail(e.getMessage() + "; it shows:\n" + console().substring(Math.min(before.length(), console().length())));
		}
	}

	/** Runs on the display thread later, for what waits in a dialog. */
	static void async(Callable<?> c) {
		Display.getDefault().asyncExec(() -> {
			try {
				c.call();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	/** The shell of the open dialog of the class, once it is open. */
	static Shell dialog(Class<?> type) {
		Shell[] shell = new Shell[1];
		waitFor(type.getSimpleName(), 30, () -> ui(() -> {
			for (Shell s : Display.getDefault().getShells())
				if (type.isInstance(s.getData()) && s.isVisible())
					shell[0] = s;
			return shell[0] != null;
		}));
		return shell[0];
	}

	/** The controls of the type under c, in the order of the tree. */
	static <T> List<T> all(Control c, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(c))
			found.add(type.cast(c));
		if (c instanceof Composite)
			for (Control child : ((Composite) c).getChildren())
				found.addAll(all(child, type));
		return found;
	}

	/** A wizard dialog whose Finish a test can press. */
	static class FinishingDialog extends WizardDialog {
		FinishingDialog(IWizard wizard) {
			super(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		}

		void finish() {
			finishPressed();
		}
	}
}
