package com.cyroro.idldt.tests;

import static org.junit.jupiter.api.Assertions.fail;

import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.widgets.Display;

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

	/** Waits until IDL has started and waits for commands. */
	static void waitForIDL() {
		waitFor("IDL to be ready", 90, () -> IPS.proxy().isInitialized() && IPS.proxy().isIDLAvailable());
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
}
