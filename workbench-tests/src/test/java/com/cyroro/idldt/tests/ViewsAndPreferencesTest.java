/*
 * Drives the running workbench through its real widgets, commands and services to check the IDL
 * variables view, the macros dialog, menu and tool bar, the execute-command handler, two
 * preference pages and the output log's link, save and print. Most tests first wait for IDL to be
 * idle. They then act on the display thread through ui, or through async when a dialog would block
 * it. Effects are checked in widgets, in preference stores, or in the text the IDL console gains
 * after a snapshot taken with console. Several tests reset what they changed (macros, the editor
 * and graphics preferences, tool bar visibility, open editors, console focus) so that later tests
 * start from a known workbench.
 */
package com.cyroro.idldt.tests;

import static com.cyroro.idldt.tests.WorkbenchHelper.all;
import static com.cyroro.idldt.tests.WorkbenchHelper.async;
import static com.cyroro.idldt.tests.WorkbenchHelper.console;
import static com.cyroro.idldt.tests.WorkbenchHelper.dialog;
import static com.cyroro.idldt.tests.WorkbenchHelper.post;
import static com.cyroro.idldt.tests.WorkbenchHelper.ui;
import static com.cyroro.idldt.tests.WorkbenchHelper.waitFor;
import static com.cyroro.idldt.tests.WorkbenchHelper.waitForConsole;
import static com.cyroro.idldt.tests.WorkbenchHelper.waitForIDL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.ToolBarContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.console.IHyperlink;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.jupiter.api.Test;

import com.cyroro.idldt.actions.OpenLocalFileAction;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.macros.EditMacrosDialog;
import com.cyroro.idldt.macros.MacrosManager;
import com.cyroro.idldt.macros.MacrosToolBarManager;
import com.cyroro.idldt.outputlog.IDLOutputLog;
import com.cyroro.idldt.proeditor.ProEditor;
import com.cyroro.idldt.ui.UIPlugin;
import com.cyroro.idldt.ui.UIPreferenceManager;
import com.cyroro.idldt.variablesview.IDLVariablesView;
import com.cyroro.jdml.ips.IDLPreferencesDTO;

/** Jobs 15, 17-19: the variables view, macros and the execute-IDL-command handler, preference pages, the output log. */
class ViewsAndPreferencesTest {

	private static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	/** The texts of the columns of the top-level row of the tree whose name is given, or "". */
	private static String row(Tree tree, String name) {
		// Only top-level items are searched, and the name match ignores case, so "ABC" finds a row
		// shown as "abc". Columns 0 and 1 are joined by a bar, giving "abc|42" for name abc and
		// value 42.
		for (TreeItem item : tree.getItems())
			if (item.getText(0).equalsIgnoreCase(name))
				return item.getText(0) + "|" + item.getText(1);
		return "";
	}

	/** The variable of the tree's row named name, or null. */
	private static IVariable variable(Tree tree, String name) {
		for (TreeItem item : tree.getItems())
			if (item.getText(0).equalsIgnoreCase(name))
				return (IVariable) item.getData();
		return null;
	}

	/** Shows the Variables view and sets name to value in IDL: the view's tree, once it lists name with value. */
	private static Tree variablesViewListing(String name, String value) {
		// IDL must be idle before the view opens and again after the assignment is queued, so the
		// poll below waits only for the view to catch up.
		waitForIDL();
		// The Variables view id belongs to the debug platform, but the cast expects
		// IDLVariablesView to serve it; its viewer's control is the tree.
		Tree tree = ui(() -> (Tree) ((IDLVariablesView) page().showView("org.eclipse.debug.ui.VariableView")).getViewer().getControl());
		IPS.commands().queueExecuteString(name + " = " + value);
		waitForIDL();
		// The row must end with "|value", so for abc and 42 the row "abc|42" passes, while the
		// same name still showing an older value does not.
		waitFor("the variables view to list " + name + " with " + value, 30, () -> ui(() -> row(tree, name)).endsWith("|" + value));
		return tree;
	}

	@Test
	void variablesViewListsACommandLineVariableAndAChangedValueReachesIdl() {
		Tree tree = variablesViewListing("abc", "42");

		ui(() -> {
			// setValue must pass the new value on to IDL; printing abc + 1000 and waiting for 1043
			// (43 + 1000) proves that IDL holds 43.
			variable(tree, "abc").setValue("43");
			return null;
		});
		waitForIDL();
		// The snapshot makes waitForConsole look only at text printed after it, so a 1043 already
		// in the console cannot satisfy the check.
		String before = console();
		IPS.commands().queueExecuteString("print, abc + 1000");
		waitForConsole(before, "1043");
	}

	@Test
	void valueThatIdlRefusesInTheVariablesViewGivesWayToTheOldValue() {
		Tree tree = variablesViewListing("refused", "3");
		ui(() -> {
			// "3 +" is an incomplete expression, so IDL refuses it and the row must fall back to
			// 3.
			variable(tree, "refused").setValue("3 +");
			return null;
		});
		waitForIDL();
		// A further command is queued and awaited so that IDL has handled another round before
		// polling. The poll tolerates the row being missing for a moment by checking for null.
		IPS.commands().queueExecuteString("print, 1");
		waitForIDL();
		waitFor("the variables view to hold 3 again", 30, () -> ui(() -> {
			IVariable refused = variable(tree, "refused");
			return refused != null && refused.getValue().getValueString().equals("3");
		}));
	}

	@Test
	void executeIdlCommandRunsItsParameterInIdl() {
		waitForIDL();
		String before = console();
		ui(() -> {
			// The parameter id is the command id plus ".command". The IDL string concatenates to
			// "executed", a text that the echoed command line does not contain, so only real
			// output can match.
			String id = "com.cyroro.idldt.ui.commands.ExecuteIDLCommand";
			ParameterizedCommand command = ParameterizedCommand.generateCommand(
					PlatformUI.getWorkbench().getService(ICommandService.class).getCommand(id),
					Map.of(id + ".command", "print, 'exec' + 'uted'"));
			return PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(command, null);
		});
		waitForConsole(before, "executed");
	}

	@Test
	void macroAddedInEditMacrosRunsFromTheMacrosMenu() {
		waitForIDL();
		// Macros > Edit Macros... in the active window opens the dialog, which waits for its answer
		waitFor("the window to be active", 10, () -> ui(() -> {
			// Activation is retried on each poll until SWT reports an active shell.
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().forceActive();
			return Display.getDefault().getActiveShell() != null;
		}));
		// async rather than ui: the dialog waits for its answer on the display thread, so a
		// syncExec would not return until it closed. The dialog helper then polls for its shell.
		async(() -> PlatformUI.getWorkbench().getService(IHandlerService.class)
				.executeCommand("com.cyroro.idldt.ui.commands.EditMacros", null));
		Shell dialog = dialog(EditMacrosDialog.class);
		String before = console();
		ui(() -> {
			// The first item of the dialog's first tool bar is pressed to add a macro; the code
			// relies on that position.
			all(dialog, ToolBar.class).get(0).getItem(0).notifyListeners(SWT.Selection, new Event());
			List<Text> fields = all(dialog, Text.class);
			// Read-only fields are dropped so that index 0 and 1 are the two editable fields. The
			// second holds the label that the Macros menu loop below looks for.
			fields.removeIf(t -> (t.getStyle() & SWT.READ_ONLY) != 0);
			fields.get(0).setText("TP Macro");
			fields.get(1).setText("TP Macro Item");
			// As with the command test, the IDL string prints "macro ran", which the command text
			// itself does not contain.
			all(dialog, StyledText.class).get(0).setText("print, 'mac' + 'ro ran'");
			button(dialog, "OK").notifyListeners(SWT.Selection, new Event());
			Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
			// Top-level labels have their "&" mnemonic markers removed before comparing. SWT.Show
			// runs the menu's show listeners, as opening it would, before its items are read, and
			// Hide is sent afterwards.
			for (MenuItem top : shell.getMenuBar().getItems())
				if (top.getText().replace("&", "").equals("Macros")) {
					Menu menu = top.getMenu();
					menu.notifyListeners(SWT.Show, new Event());
					for (MenuItem mi : menu.getItems())
						if (mi.getText().startsWith("TP Macro Item"))
							mi.notifyListeners(SWT.Selection, new Event());
					menu.notifyListeners(SWT.Hide, new Event());
				}
			return null;
		});
		waitForConsole(before, "macro ran");
		// opened again, the dialog shows the new macro's tool bar box checked, as it was left
		async(() -> PlatformUI.getWorkbench().getService(IHandlerService.class)
				.executeCommand("com.cyroro.idldt.ui.commands.EditMacros", null));
		Shell again = dialog(EditMacrosDialog.class);
		// The last root item of the dialog's first tree must be the new macro with its box
		// checked. The dialog is closed inside the same call, before the assertion runs, so it
		// does not stay open if the check fails.
		assertTrue(ui(() -> {
			Tree tree = all(again, Tree.class).get(0);
			TreeItem item = tree.getItem(tree.getItemCount() - 1);
			boolean checked = item.getText().equals("TP Macro") && item.getChecked();
			again.close();
			return checked;
		}));
		ui(() -> {
			// An empty macro list keeps "TP Macro" out of the menus and dialogs of later tests.
			MacrosManager.get().setMacros(new ArrayList<>());
			return null;
		});
	}

	@Test
	void macrosToolBarShowsInPlaceOfOneTheWindowKeptFromTheLastSessionAndHidesAgain() {
		MacrosToolBarManager manager = ui(() -> {
			MacrosToolBarManager m = MacrosToolBarManager.get();
			// If the tool bar is already visible it is hidden first, so that the toggle at the end
			// of this block is a show.
			if (m.isVisible())
				m.toggleVisible();
			// what the window holds after a restart: an empty tool bar of the macros tool bar's id
			((WorkbenchWindow) PlatformUI.getWorkbench().getActiveWorkbenchWindow()).getCoolBarManager2()
					.add(new ToolBarContributionItem(new ToolBarManager(), m.TRIM_TOOLBAR_ID));
			// The show must cope with the empty contribution that already holds TRIM_TOOLBAR_ID.
			m.toggleVisible();
			return m;
		});
		assertNotNull(ui(() -> ((ToolBarManager) manager.getTrimToolBar().getToolBarManager()).getControl()));
		ui(() -> {
			manager.toggleVisible();
			return null;
		});
		// A second toggle must leave it hidden.
		assertFalse(ui(manager::isVisible));
	}

	@Test
	void outputLogOfTheCommandLineLinksTheFileOfACompileErrorSavesToAFileAndPrints() throws Exception {
		waitForIDL();
		// The second line ends in an unclosed "(1 +", so .compile fails, and the test expects the
		// log to show "At: " followed by the file's path.
		File pro = new File(Files.createTempDirectory("outputlog").toFile(), "tplog.pro");
		Files.writeString(pro.toPath(), "pro tplog\n  x = (1 + \nend\n");
		// The saved file is expected in the procedure's temporary folder under the Save action's
		// default name, because the file dialog is answered with Enter in the folder set below.
		File saved = new File(pro.getParentFile(), com.cyroro.idldt.internal.ui.Messages.OutputLogSaveAction_DefaultFileName);
		// where the print dialog's Print to File writes by default
		File printed = new File(System.getProperty("user.dir"), "output.pdf");
		// Deleting any earlier output.pdf makes the later length check see only this run's file.
		// On a missing file, delete just returns false.
		printed.delete();
		try {
			ui(() -> PlatformUI.getWorkbench().showPerspective("com.cyroro.idldt.ui.IDLPerspective",
					PlatformUI.getWorkbench().getActiveWorkbenchWindow()));
			IViewPart cmd = ui(() -> page().showView(UIPlugin.ID_COMMANDLINE_VIEW));
			// The view is activated again on each poll until IPS's log window handler is an
			// IDLOutputLog; only then is the compile queued.
			waitFor("the command line to take IDL's output", 10, () -> ui(() -> {
				cmd.getSite().getShell().forceActive();
				page().activate(cmd);
				cmd.setFocus();
				return IPS.proxy().getLogWindowHandler() instanceof IDLOutputLog;
			}));
			IPS.commands().queueExecuteString(".compile " + pro.getPath());
			// One-element arrays let the lambdas given to waitFor keep what they find, since
			// captured locals must be effectively final.
			MessageConsole[] log = new MessageConsole[1];
			waitFor("the error in the output log", 30, () -> (log[0] = outputLog("At: " + pro.getPath())) != null);
			IHyperlink[] link = new IHyperlink[1];
			waitFor("a link to tplog.pro in the output log", 30, () -> (link[0] = link(log[0], "tplog.pro")) != null);
			ui(() -> {
				// Activating the link must open tplog.pro in an editor and select the error's
				// line.
				link[0].linkActivated();
				return null;
			});
			ITextEditor editor = ui(() -> {
				for (IEditorReference r : page().getEditorReferences())
					if (r.getName().equals("tplog.pro"))
						return (ITextEditor) r.getEditor(true);
				return null;
			});
			assertNotNull(editor, "no editor on tplog.pro");
			// ITextSelection lines are zero-based, so 1 is the file's second line, the one holding
			// "(1 +".
			assertEquals(1, ui(() -> ((ITextSelection) editor.getSelectionProvider().getSelection()).getStartLine()));

			// the output log's Save action, answered in its file dialog, which opens in the folder last
			// used for opening a file with the log's file name: Enter
			OpenLocalFileAction.setFilterPath(pro.getParent());
			IConsoleView view = ui(() -> (IConsoleView) page().showView(IConsoleConstants.ID_CONSOLE_VIEW));
			ui(() -> {
				view.display(log[0]);
				return null;
			});
			// Save and Print are looked up by id in the console view's menu after the output log
			// is shown in the view.
			IAction save = ui(() -> ((ActionContributionItem) view.getViewSite().getActionBars().getMenuManager()
					.find("com.cyroro.idldt.ui.actions.OutputLogSave")).getAction());
			// run opens a native file dialog that holds the display thread, so it goes through
			// async and keys are posted from this thread.
			async(() -> {
				save.run();
				return null;
			});
			WorkbenchHelper.waitForNativeDialog();
			// Enter is posted up to five times, two seconds apart, stopping as soon as the file
			// exists; the waitFor that follows allows up to 30 more seconds.
			for (int i = 0; i < 5 && !saved.isFile(); i++) {
				post(SWT.CR, SWT.CR);
				Thread.sleep(2000);
			}
			waitFor("the saved output log", 30, () -> saved.isFile());
			assertTrue(Files.readString(saved.toPath()).contains("At: " + pro.getPath()));

			// Print, while the IDL console has IDL's output again, answered in the print dialog:
			// Print to File, then Enter
			WorkbenchHelper.focusConsole();
			IAction print = ui(() -> ((ActionContributionItem) view.getViewSite().getActionBars().getMenuManager()
					.find("com.cyroro.idldt.ui.actions.OutputLogPrint")).getAction());
			async(() -> {
				print.run();
				return null;
			});
			WorkbenchHelper.waitForNativeDialog();
			// Character 0 with ARROW_DOWN sends a plain key code. The test relies on one step down
			// reaching Print to File, and Enter then writes output.pdf.
			post((char) 0, SWT.ARROW_DOWN);
			post(SWT.CR, SWT.CR);
			waitFor("the printed output log", 30, () -> printed.length() > 0);
		} finally {
			// a dialog left open would keep the workbench from closing after the tests
			for (int i = 0; i < 5 && WorkbenchHelper.nativeDialogOpen(); i++) {
				// Escape is posted up to five times, a second apart, while the display thread's
				// stack still shows a native dialog running.
				post(SWT.ESC, SWT.ESC);
				Thread.sleep(1000);
			}
			// The false argument closes editors without asking to save, so no new dialog can open
			// during cleanup.
			ui(() -> page().closeAllEditors(false));
			// IDL's output goes back to the IDL console
			WorkbenchHelper.focusConsole();
		}
	}

	/** The link of the console whose text names the file. */
	private static IHyperlink link(MessageConsole console, String file) {
		// Each hyperlink's region is read from the console document and matched on the file name.
		// A region outside the document throws BadLocationException, and that link is skipped.
		// Null lets the caller's waitFor poll again.
		for (IHyperlink link : console.getHyperlinks())
			try {
				IRegion r = console.getRegion(link);
				if (console.getDocument().get(r.getOffset(), r.getLength()).contains(file))
					return link;
			} catch (BadLocationException e) {
			}
		return null;
	}

	/** The message console of the output log once it shows the text. */
	private static MessageConsole outputLog(String text) {
		// Every registered console is scanned, and the first MessageConsole containing the text is
		// returned; null means the text has not appeared yet.
		for (IConsole c : ConsolePlugin.getDefault().getConsoleManager().getConsoles())
			if (c instanceof MessageConsole && ((MessageConsole) c).getDocument().get().contains(text))
				return (MessageConsole) c;
		return null;
	}

	/** The first button under the control that is a check box, or else that has the text. */
	private static Button button(Control c, String text) {
		// A null text picks the first check box in depth-first order. Otherwise the button's text,
		// with "&" markers removed, must equal text exactly, so "OK" matches "&OK"; radio buttons
		// are matched by text as well.
		if (c instanceof Button && (text == null ? (c.getStyle() & SWT.CHECK) != 0
				: ((Button) c).getText().replace("&", "").equals(text)))
			return (Button) c;
		if (c instanceof Composite)
			for (Control child : ((Composite) c).getChildren()) {
				Button b = button(child, text);
				if (b != null)
					return b;
			}
		return null;
	}

	/** Opens the preference dialog on the page of the id, as Window > Preferences does. */
	private static PreferenceDialog preferences(String id) {
		// setBlockOnOpen(false) makes open return at once, so a test can drive the dialog within
		// the same display-thread call.
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), id, null, null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	private static Control pageOf(PreferenceDialog dialog) {
		return ((IPreferencePage) dialog.getSelectedPage()).getControl();
	}

	/** Checks the box or radio button as a click does and presses the dialog's button. */
	private static void choose(Button b, PreferenceDialog dialog, String press) {
		// For a radio button every sibling is cleared first, as a real click would do. The toggle
		// below then sets only b, since b was cleared too. The cast expects each sibling to be a
		// Button.
		if ((b.getStyle() & SWT.RADIO) != 0)
			for (Control sibling : b.getParent().getChildren())
				((Button) sibling).setSelection(false);
		// For a check box this flips its state, for example true to false.
		b.setSelection(!b.getSelection());
		// setSelection fires no event, so Selection is sent by hand for the page to see the
		// change.
		b.notifyListeners(SWT.Selection, new Event());
		button(dialog.getShell(), press).notifyListeners(SWT.Selection, new Event());
	}

	@Test
	void editorPreferencePageStoresAChangedValueAndShowsItWhenOpenedAgain() {
		waitForIDL();
		String id = "com.cyroro.idldt.ui.preferences_editor";
		// A new ProEditor is built only to reach its preference store. The starting value sets
		// which way the page's first check box must flip.
		boolean before = ui(() -> new ProEditor().getPrefStore().getBoolean("autoCloseCodeBlocks"));
		ui(() -> {
			PreferenceDialog dialog = preferences(id);
			// The page's first check box is taken to be the autoCloseCodeBlocks option and must
			// match the store.
			Button box = button(pageOf(dialog), null);
			assertEquals(before, box.getSelection());
			choose(box, dialog, "Apply and Close");
			// Reopening the page must show the flipped state, read back from the stored value.
			dialog = preferences(id);
			assertEquals(!before, button(pageOf(dialog), null).getSelection());
			dialog.close();
			return null;
		});
		assertEquals(!before, ui(() -> new ProEditor().getPrefStore().getBoolean("autoCloseCodeBlocks")));
		ui(() -> {
			// The original value is written back so that later editors behave as before.
			new ProEditor().getPrefStore().setValue("autoCloseCodeBlocks", before);
			return null;
		});
	}

	@Test
	void graphicsPreferenceIsSentToIdlAndReadBackFromIt() {
		waitForIDL();
		String id = "com.cyroro.idldt.ui.preferences_graphics", idlRetain = "IDL provides backing store";
		// The old value is kept so it can be restored in the finally block.
		String before = UIPreferenceManager.getPreferenceStore().getString("IDL_GR_X_RETAIN");
		ui(() -> {
			PreferenceDialog dialog = preferences(id);
			choose(button(pageOf(dialog), idlRetain), dialog, "Apply and Close");
			return null;
		});
		IDLPreferencesDTO prefs = new IDLPreferencesDTO();
		// The list IDL returns must hold the exact entry "IDL_GR_X_RETAIN 2" for the chosen
		// option. On failure, the message shows the whole list.
		IPS.commands().queueGetIDLPreferences(prefs);
		assertTrue(Arrays.asList(prefs.getPrefs()).contains("IDL_GR_X_RETAIN 2"), Arrays.toString(prefs.getPrefs()));
		// and IDL's PREF_GET reads it
		String output = console();
		IPS.commands().queueExecuteString("print, 'retain ' + pref_get('IDL_GR_X_RETAIN')");
		waitForConsole(output, "retain 2");
		// the page shows what IDL holds, not what the store held before it opened
		UIPreferenceManager.getPreferenceStore().setValue("IDL_GR_X_RETAIN", "0");
		try {
			assertTrue(ui(() -> {
				PreferenceDialog dialog = preferences(id);
				boolean shown = button(pageOf(dialog), idlRetain).getSelection();
				// the quarter-screen box, untouched by the Apply above, shows its default
				boolean qscreen = button(pageOf(dialog), "Size as a fraction of the screen:").getSelection();
				dialog.close();
				return shown && qscreen;
			}));
		} finally {
			// The saved value goes back through the IDL preference object even if the check fails.
			UIPreferenceManager.getIDLPreferenceObject().setPreferenceList("IDL_GR_X_RETAIN", before);
		}
	}
}
