package com.cyroro.idldt.tests;

import static com.cyroro.idldt.tests.WorkbenchHelper.console;
import static com.cyroro.idldt.tests.WorkbenchHelper.ui;
import static com.cyroro.idldt.tests.WorkbenchHelper.waitFor;
import static com.cyroro.idldt.tests.WorkbenchHelper.waitForConsole;
import static com.cyroro.idldt.tests.WorkbenchHelper.waitForIDL;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Map;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.Test;

import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.macros.MacroItem;
import com.cyroro.idldt.macros.MacrosManager;
import com.cyroro.idldt.proeditor.ProEditor;
import com.cyroro.idldt.variablesview.IDLVariablesView;

/** Jobs 15, 17, 18: the variables view, macros and the execute-IDL-command handler, preference pages. */
class ViewsAndPreferencesTest {

	private static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	/** The texts of the columns of the top-level row of the tree whose name is given, or "". */
	private static String row(Tree tree, String name) {
		for (TreeItem item : tree.getItems())
			if (item.getText(0).equalsIgnoreCase(name))
				return item.getText(0) + "|" + item.getText(1);
		return "";
	}

	@Test
	void variablesViewListsACommandLineVariableAndAChangedValueReachesIdl() {
		waitForIDL();
		Tree tree = ui(() -> (Tree) ((IDLVariablesView) page().showView("org.eclipse.debug.ui.VariableView")).getViewer().getControl());
		IPS.commands().queueExecuteString("abc = 42");
		waitForIDL();
		waitFor("the variables view to list abc with 42", 30, () -> ui(() -> row(tree, "abc")).contains("42"));

		ui(() -> {
			for (TreeItem item : tree.getItems())
				if (item.getText(0).equalsIgnoreCase("abc"))
					((IVariable) item.getData()).setValue("43");
			return null;
		});
		waitForIDL();
		String before = console();
		IPS.commands().queueExecuteString("print, abc + 1000");
		waitForConsole(before, "1043");
	}

	@Test
	void executeIdlCommandRunsItsParameterInIdl() {
		waitForIDL();
		String before = console();
		ui(() -> {
			String id = "com.cyroro.idldt.ui.commands.ExecuteIDLCommand";
			ParameterizedCommand command = ParameterizedCommand.generateCommand(
					PlatformUI.getWorkbench().getService(ICommandService.class).getCommand(id),
					Map.of(id + ".command", "print, 'exec' + 'uted'"));
			return PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(command, null);
		});
		waitForConsole(before, "executed");
	}

	@Test
	void macroOfTheManagerRunsFromTheMacrosMenu() {
		waitForIDL();
		MacroItem item = new MacroItem("Test Macro");
		item.setCommand("print, 'mac' + 'ro ran'");
		ArrayList<MacroItem> macros = new ArrayList<>();
		macros.add(item);
		String before = console();
		ui(() -> {
			MacrosManager.get().setMacros(macros);
			Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
			for (MenuItem top : shell.getMenuBar().getItems())
				if (top.getText().replace("&", "").equals("Macros")) {
					Menu menu = top.getMenu();
					menu.notifyListeners(SWT.Show, new org.eclipse.swt.widgets.Event());
					for (MenuItem mi : menu.getItems())
						if (mi.getText().startsWith("Test Macro"))
							mi.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
					menu.notifyListeners(SWT.Hide, new org.eclipse.swt.widgets.Event());
				}
			return null;
		});
		waitForConsole(before, "macro ran");
		ui(() -> {
			MacrosManager.get().setMacros(new ArrayList<>());
			return null;
		});
	}

	/** The first button under the control that is a check box, or else that has the text. */
	private static Button button(Control c, String text) {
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

	@Test
	void editorPreferencePageStoresAChangedValue() {
		waitForIDL();
		boolean before = ui(() -> new ProEditor().getPrefStore().getBoolean("autoCloseCodeBlocks"));
		ui(() -> {
			PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(
					PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
					"com.cyroro.idldt.ui.preferences_editor", null, null);
			dialog.setBlockOnOpen(false);
			dialog.open();
			Button box = button(((org.eclipse.jface.preference.IPreferencePage) dialog.getSelectedPage()).getControl(), null);
			assertEquals(before, box.getSelection());
			box.setSelection(!before);
			box.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
			button(dialog.getShell(), "Apply and Close").notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
			return null;
		});
		assertEquals(!before, ui(() -> new ProEditor().getPrefStore().getBoolean("autoCloseCodeBlocks")));
		ui(() -> {
			new ProEditor().getPrefStore().setValue("autoCloseCodeBlocks", before);
			return null;
		});
	}
}
