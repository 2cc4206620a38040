/*
 * Checks that the running product and its default perspective are the IDL ones and that the
 * workbench window is up, then sends IDL a statement and waits for its result to reach the
 * console.
 */
package com.cyroro.idldt.tests;

import static com.cyroro.idldt.tests.WorkbenchHelper.console;
import static com.cyroro.idldt.tests.WorkbenchHelper.ui;
import static com.cyroro.idldt.tests.WorkbenchHelper.waitForConsole;
import static com.cyroro.idldt.tests.WorkbenchHelper.waitForIDL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

import com.cyroro.idldt.core.IDLDTCorePlugin;
import com.cyroro.idldt.core.ips.IPS;

/** Job 1: the product starts the workbench in the IDL perspective and IDL answers. */
class StartTest {

	@Test
	void productStartsIdlPerspectiveAndIdlAnswers() {
		assertEquals(IDLDTCorePlugin.ID_PRODUCT, System.getProperty("eclipse.product"));
		assertEquals("IDL development tools", Platform.getProduct().getName());
		assertEquals("com.cyroro.idldt.ui.IDLPerspective", ui(() -> PlatformUI.getWorkbench()
				.getPerspectiveRegistry().getDefaultPerspective()));
		assertNotNull(ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().isVisible()));
		// IDL must be ready before the console viewer is looked up and commands are queued.
		waitForIDL();
		assertNotNull(ui(() -> com.cyroro.idldt.console.IDLConsoleViewer.get()));
		// The console text before the command lets waitForConsole accept only output that appears
		// after it, here the sum 3 as IDL prints it, padded with leading blanks.
		String before = console();
		IPS.commands().queueExecuteString("print, 1+2");
		waitForConsole(before, "       3");
	}
}
