package com.cyroro.idldt.tests;

import static com.cyroro.idldt.tests.WorkbenchHelper.console;
import static com.cyroro.idldt.tests.WorkbenchHelper.focusConsole;
import static com.cyroro.idldt.tests.WorkbenchHelper.key;
import static com.cyroro.idldt.tests.WorkbenchHelper.typeLine;
import static com.cyroro.idldt.tests.WorkbenchHelper.ui;
import static com.cyroro.idldt.tests.WorkbenchHelper.waitFor;
import static com.cyroro.idldt.tests.WorkbenchHelper.waitForConsole;
import static com.cyroro.idldt.tests.WorkbenchHelper.waitForIDL;

import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.junit.jupiter.api.Test;

import com.cyroro.idldt.actions.ResetAction;
import com.cyroro.idldt.console.IDLConsoleViewer;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.ui.UIPreferenceManager;

/** Jobs 2-4: the IDL console as a user types into it, command recall, errors, reset. */
class CommandLineTest {

	@Test
	void typedStatementsRunInIdlAndUpArrowRecallsTheLast() {
		IDLConsoleViewer viewer = focusConsole();
		String before = console();
		typeLine("x = 5");
		typeLine("print, x*2");
		waitForConsole(before, "10");
		waitForIDL();
		key((char) 0, SWT.ARROW_UP);
		waitFor("the last command recalled", 10, () -> ui(() -> viewer.getCommandLine()).equals("print, x*2"));
		// the Command History view's model holds it too
		waitFor("the command in the history", 10, () -> Arrays.stream(IPS.proxy().getCommandHistory().getCommands())
				.anyMatch(c -> c.getText().equals("print, x*2")));
	}

	@Test
	void errorOfABadStatementShows() {
		focusConsole();
		String before = console();
		typeLine("print, undefined_variable_zz");
		waitForConsole(before, "UNDEFINED_VARIABLE_ZZ");
	}

	@Test
	void resetSessionClearsVariables() {
		waitForIDL();
		IPS.commands().queueExecuteString("y_before_reset = 7");
		waitForIDL();
		ui(() -> {
			UIPreferenceManager.getPreferenceStore().setValue("IDLDT_COMMAND_LINE_CONFIRM_RESET", false);
			new ResetAction().run();
			return null;
		});
		waitForIDL();
		String before = console();
		IPS.commands().queueExecuteString("help, y_before_reset");
		waitForConsole(before, "UNDEFINED");
	}
}
