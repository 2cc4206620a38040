/*
 * Compiles a temporary .pro file that defines two routines and starts profiling from the Profiler
 * view's toolbar. It calls one routine twice and the other once, then refreshes and checks the
 * table's rows and their order by Count. The same toggle button then stops profiling. press waits
 * until the toolbar shows the button, flips a check-style item first, and then sends Selection as
 * a click would. rows reads the name column of every table row on the UI thread.
 */
package com.cyroro.idldt.tests;

import static com.cyroro.idldt.tests.WorkbenchHelper.console;
import static com.cyroro.idldt.tests.WorkbenchHelper.ui;
import static com.cyroro.idldt.tests.WorkbenchHelper.waitFor;
import static com.cyroro.idldt.tests.WorkbenchHelper.waitForConsole;
import static com.cyroro.idldt.tests.WorkbenchHelper.waitForIDL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.profiler.ProfilerConst;
import com.cyroro.idldt.profiler.ProfilerStartAction;
import com.cyroro.idldt.profiler.ProfilerView;
import com.cyroro.idldt.ui.UIPlugin;

/** Job 16: the Profiler view profiles IDL code, shows the routine table and sorts it. */
class ProfilerTest {

	/** Presses a button of the view's toolbar as a user does, once the toolbar shows it. */
	private static void press(ProfilerView view, String id) {
		ToolBarManager bar = ui(() -> (ToolBarManager) view.getViewSite().getActionBars().getToolBarManager());
		// A button counts as shown once a ToolItem's data is the contribution item found by id,
		// which means the toolbar has been filled.
		waitFor("the " + id + " button", 10, () -> ui(() -> bar.find(id) != null
				&& Arrays.stream(bar.getControl().getItems()).anyMatch(i -> i.getData() == bar.find(id))));
		ui(() -> {
			ToolItem item = Arrays.stream(bar.getControl().getItems()).filter(i -> i.getData() == bar.find(id)).findFirst().get();
			// A real click toggles a check item before its listeners run, so the selection is
			// flipped first and the action sees the new state.
			if ((item.getStyle() & SWT.CHECK) != 0)
				item.setSelection(!item.getSelection());
			item.notifyListeners(SWT.Selection, new Event());
			return null;
		});
	}

	private static List<String> rows(Table table) {
		return ui(() -> Arrays.stream(table.getItems()).map(i -> i.getText(ProfilerConst.COLUMN_NAME)).toList());
	}

	@Test
	void profiledRoutinesFillTheTableAndSortByCount() throws Exception {
		waitForIDL();
		File pro = File.createTempFile("profiler_test", ".pro");
		pro.deleteOnExit();
		Files.writeString(pro.toPath(), "pro prof_twice\nend\npro prof_once\n  print, 'profiled once'\nend\n");
		ProfilerView view = ui(() -> (ProfilerView) PlatformUI.getWorkbench().getActiveWorkbenchWindow()
				.getActivePage().showView(UIPlugin.ID_PROFILER_VIEW));
		IPS.commands().queueExecuteString(".compile " + pro.getPath());
		// The start button is a toggle: this press starts profiling and the press at the end stops
		// it.
		press(view, "com.cyroro.idldt.ui.actions.ProfilerStart");
		assertTrue(ProfilerStartAction.isRunning);
		String before = console();
		IPS.commands().queueExecuteString("prof_twice");
		IPS.commands().queueExecuteString("prof_twice");
		IPS.commands().queueExecuteString("prof_once");
		waitForConsole(before, "profiled once");
		// waitForIDL after the console output lets all three calls finish before the profile is
		// refreshed.
		waitForIDL();

		press(view, "com.cyroro.idldt.ui.actions.ProfilerRefresh");
		Table table = view.getViewer().getTable();
		waitFor("the profiled routines in the table", 30,
				() -> rows(table).contains("PROF_ONCE") && rows(table).contains("PROF_TWICE"));
		// Before any header click, PROF_ONCE is listed above PROF_TWICE, so the Count sort below
		// has to reverse them.
		assertTrue(rows(table).indexOf("PROF_ONCE") < rows(table).indexOf("PROF_TWICE"));

		// a click on the Count header sorts the most called first
		ui(() -> {
			table.getColumn(ProfilerConst.COLUMN_COUNT).notifyListeners(SWT.Selection, new Event());
			return null;
		});
		List<String> sorted = rows(table);
		assertTrue(sorted.indexOf("PROF_TWICE") < sorted.indexOf("PROF_ONCE"));
		// prof_twice was called twice, so its Count cell must read 2.
		assertEquals("2", ui(() -> table.getItem(sorted.indexOf("PROF_TWICE")).getText(ProfilerConst.COLUMN_COUNT)));

		press(view, "com.cyroro.idldt.ui.actions.ProfilerStart");
		assertFalse(ProfilerStartAction.isRunning);
	}
}
