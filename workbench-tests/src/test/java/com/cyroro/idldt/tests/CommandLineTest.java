/*
 * Workbench tests that type into the running IDL console and the Command Line view through
 * WorkbenchHelper. All tests share one IDL session and one console, so each leaves IDL idle and
 * the command line empty for the next. Most tests take the console text before acting and pass it
 * to waitForConsole with the text expected to appear. Statements either go through the console as
 * typed keys or are queued straight to IDL with IPS.commands().
 */
package com.cyroro.idldt.tests;

import static com.cyroro.idldt.tests.WorkbenchHelper.all;
import static com.cyroro.idldt.tests.WorkbenchHelper.console;
import static com.cyroro.idldt.tests.WorkbenchHelper.dialog;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.cyroro.idldt.tests.WorkbenchHelper.focusConsole;
import static com.cyroro.idldt.tests.WorkbenchHelper.key;
import static com.cyroro.idldt.tests.WorkbenchHelper.typeLine;
import static com.cyroro.idldt.tests.WorkbenchHelper.ui;
import static com.cyroro.idldt.tests.WorkbenchHelper.waitFor;
import static com.cyroro.idldt.tests.WorkbenchHelper.waitForConsole;
import static com.cyroro.idldt.tests.WorkbenchHelper.waitForIDL;

import java.util.Arrays;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.ToolBarContributionItem;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.junit.jupiter.api.Test;

import com.cyroro.idldt.actions.ResetAction;
import com.cyroro.idldt.console.IDLConsoleViewer;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.ui.UIPreferenceManager;

/** Jobs 2-4 and 8: the IDL console and the Command Line view as a user types into them, input requests, command recall, errors, stop, clear, reset. */
class CommandLineTest {

	@Test
	void typedStatementsRunInIdlAndUpArrowRecallsTheLast() {
		IDLConsoleViewer viewer = focusConsole();
		String before = console();
		typeLine("x = 5");
		typeLine("print, x*2");
		waitForConsole(before, "10");
		waitForIDL();
		// Sends the up arrow as a key code with no character.
		key((char) 0, SWT.ARROW_UP);
		// The command line is read on the display thread, because widgets may only be touched
		// there.
		waitFor("the last command recalled", 10, () -> ui(() -> viewer.getCommandLine()).equals("print, x*2"));
		// the Command History view's model holds it too
		waitFor("the command in the history", 10, () -> Arrays.stream(IPS.proxy().getCommandHistory().getCommands())
				.anyMatch(c -> c.getText().equals("print, x*2")));
		// the recalled line runs, so the tests after find an empty command line
		String recalled = console();
		// An empty Enter runs the recalled line, so a second "10" appears after the text taken
		// just before.
		typeLine("");
		waitForConsole(recalled, "10");
	}

	@Test
	void typingOverSelectAllGoesToTheEndOfTheCommandLine() {
		IDLConsoleViewer viewer = focusConsole();
		String before = console();
		// Ctrl+A
		ui(() -> {
			// Select All spans the earlier output too. Typing must still go to the end of the
			// command line and leave that output unchanged, which the startsWith check proves.
			viewer.getTextWidget().selectAll();
			return null;
		});
		typeLine("print, 7");
		// The leading newline and padding match print's output of the integer, so the echoed
		// command "print, 7" cannot satisfy the wait.
		waitForConsole(before, "\n       7");
		assertTrue(console().startsWith(before));
	}

	@Test
	void pastedLinesRunOneAfterAnother() {
		IDLConsoleViewer viewer = focusConsole();
		// IDL is idle first, so both pasted lines are queued behind no other command.
		waitForIDL();
		String before = console();
		// what Paste puts at the end of the command line
		ui(() -> {
			StyledText widget = viewer.getTextWidget();
			widget.setSelection(widget.getCharCount());
			// A single insert carries both lines, each ending in a newline, as a multi-line paste
			// does.
			widget.insert("print, 30+1\nprint, 40+2\n");
			return null;
		});
		waitForConsole(before, "42");
		String shown = console().substring(before.length());
		// 31 must appear before 42 in the new output, proving the lines ran in order rather than
		// only both ran.
		assertTrue(shown.indexOf("31") >= 0 && shown.indexOf("31") < shown.indexOf("42"), shown);
	}

	@Test
	void errorOfABadStatementShows() {
		focusConsole();
		String before = console();
		typeLine("print, undefined_variable_zz");
		// The error names the variable in upper case, as typed in lower case.
		waitForConsole(before, "UNDEFINED_VARIABLE_ZZ");
	}

	@Test
	void resetSessionClearsVariables() {
		focusConsole();
		// Queued directly to IDL rather than typed, so no console focus or keys are involved.
		IPS.commands().queueExecuteString("y_before_reset = 7");
		waitForIDL();
		reset();
		waitForIDL();
		String before = console();
		IPS.commands().queueExecuteString("help, y_before_reset");
		waitForConsole(before, "UNDEFINED");
	}

	/** The IDL tool bar's Reset, without its confirmation. */
	static void reset() {
		ui(() -> {
			// Turning off the confirmation first keeps a dialog from blocking the UI thread when
			// Reset runs.
			UIPreferenceManager.getPreferenceStore().setValue("IDLDT_COMMAND_LINE_CONFIRM_RESET", false);
			new ResetAction().run();
			return null;
		});
	}

	@Test
	void resetAfterIdlHasEndedStartsItAgain() {
		focusConsole();
		// IDL's process ends (killed; GDL's SPAWN needs SHELL, which CI lacks): the next command finds it gone,
		// the workbench tells of it, and Reset starts IDL again
		ProcessHandle.current().children().filter(p -> p.info().command().orElse("").endsWith("/gdl"))
				.forEach(ProcessHandle::destroyForcibly);
		// IDL's child process has just been killed forcibly. This statement is the first to find
		// it gone, which makes the workbench raise a MessageDialog.
		IPS.commands().queueExecuteString("print, 'gone'");
		Shell gone = dialog(MessageDialog.class);
		ui(() -> {
			// The dialog must be closed, or it would block the UI and every later step.
			gone.close();
			return null;
		});
		waitForIDL();
		reset();
		waitForIDL();
		String before = console();
		IPS.commands().queueExecuteString("print, 'started' + 'again'");
		waitForConsole(before, "startedagain");
	}

	@Test
	void idlAskingForInputIsAnsweredFromTheConsole() {
		focusConsole();
		String before = console();
		typeLine("read, n_read, prompt='How many? '");
		// IDL's prompt for the value ends the console, shown just before the console waits for the line
		waitFor("IDL's read prompt", 30, () -> console().endsWith("How many? ") && IPS.proxy().isExpectingTextLine());
		// Typed only once the console waits for a text line, so 41 answers the read instead of
		// running as a statement.
		typeLine("41");
		waitForIDL();
		typeLine("print, n_read+1");
		waitForConsole(before, "42");
	}

	@Test
	void stopOnTheDebugToolBarInterruptsARunningLoop() {
		focusConsole();
		// The long (L) bounds let the counter pass IDL's 16-bit default integer range, so the loop
		// is still running when Stop is pressed.
		typeLine("for i_loop = 0L, 2000000000L do x_loop = i_loop");
		// isIDLAvailable turns false while the loop runs, which shows the statement has started
		// before Stop is sent.
		waitFor("IDL to run the loop", 10, () -> !IPS.proxy().isIDLAvailable());
		// the Stop button of the IDL debug tool bar, as the user presses it
		ui(() -> {
			// The Stop action is found by tool bar id and then action id inside the workbench
			// window's cool bar, and run as the button does.
			ToolBarContributionItem bar = (ToolBarContributionItem) ((WorkbenchWindow) PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow()).getCoolBarManager2().find("com.cyroro.idldt.ui.toolbar.debugTools");
			((ActionContributionItem) bar.getToolBarManager().find("com.cyroro.idldt.ui.actions.run.stop")).getAction().run();
			return null;
		});
		// Returning from this wait is the proof: IDL is available again only after the loop is
		// interrupted.
		waitForIDL();
	}

	@Test
	void ctrlSpaceInTheCommandLineViewOffersCompletions() {
		waitForIDL();
		IViewPart view = ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.showView("com.cyroro.idldt.ui.views.CommandLineView"));
		// Activation and focus can take several tries, so they are repeated until the view's own
		// text has focus.
		waitFor("the command line to take keys", 10, () -> ui(() -> {
			view.getSite().getPage().activate(view);
			view.getSite().getShell().forceActive();
			view.setFocus();
			// the command line's text, not the IDL console's
			Control focus = Display.getDefault().getFocusControl();
			return focus instanceof StyledText && focus != IDLConsoleViewer.get().getTextWidget() && view.getSite().getPage().getActivePart() == view;
		}));
		// The prefix "plo" for which PLOT must be offered.
		for (char c : "plo".toCharArray())
			key(c, 0);
		// Ctrl+Space, as the user presses it
		ui(() -> {
			// Real key events are posted through Display.post so that the key binding sees
			// Ctrl+Space as a user's keystroke would.
			for (int[] k : new int[][] { { SWT.KeyDown, SWT.CTRL }, { SWT.KeyDown, ' ' }, { SWT.KeyUp, ' ' }, { SWT.KeyUp, SWT.CTRL } }) {
				Event e = new Event();
				e.type = k[0];
				e.keyCode = k[1];
				// Only the space key carries a character; Ctrl has none.
				e.character = k[1] == ' ' ? ' ' : 0;
				Display.getDefault().post(e);
			}
			return null;
		});
		try {
			// The completion popup is taken to be any visible shell holding a table with a PLOT
			// item.
			waitFor("the completion PLOT", 10, () -> ui(() -> Arrays.stream(Display.getDefault().getShells()).anyMatch(s -> s.isVisible()
					&& all(s, Table.class).stream().anyMatch(t -> Arrays.stream(t.getItems()).anyMatch(i -> i.getText().equals("PLOT"))))));
		} finally {
			// In finally, so Esc closes the popup and the view is hidden even when the wait fails.
			key(SWT.ESC, 0);
			ui(() -> {
				view.getSite().getPage().hideView(view);
				return null;
			});
			// the IDL console takes IDL's output back
			focusConsole();
		}
	}

	@Test
	void clearOfTheConsoleEmptiesIt() {
		focusConsole();
		String before = console();
		typeLine("print, 'to be cleared'");
		waitForConsole(before, "\nto be cleared");
		waitForIDL();
		ui(() -> {
			IViewPart view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
					.findView("com.cyroro.idldt.console.IDLConsoleView");
			// The Clear action is found by its label among the console view's tool bar items, each
			// cast to an action item.
			Arrays.stream(view.getViewSite().getActionBars().getToolBarManager().getItems())
					.map(i -> ((ActionContributionItem) i).getAction())
					.filter(a -> a.getText().equals(com.cyroro.idldt.ui.Messages.IDLConsoleView_Clear)).findFirst().orElseThrow().run();
			return null;
		});
		// Checked right after run returns, so the clear must already have happened.
		assertFalse(console().contains("to be cleared"));
	}
}
