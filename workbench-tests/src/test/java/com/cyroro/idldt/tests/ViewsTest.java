/*
 * Opens IDL views and the Visualize perspective in the running workbench and checks what appears:
 * each view id must yield a part of the expected class, and the tool palette must list the
 * catalog's tools.
 */
package com.cyroro.idldt.tests;

import static com.cyroro.idldt.tests.WorkbenchHelper.focusConsole;
import static com.cyroro.idldt.tests.WorkbenchHelper.ui;
import static com.cyroro.idldt.tests.WorkbenchHelper.waitFor;
import static com.cyroro.idldt.tests.WorkbenchHelper.waitForIDL;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

import com.cyroro.idldt.toolpalette.views.ToolPaletteView;

/** Jobs 3, 10, 15, 16, 22, 23: the views open from their registrations. */
class ViewsTest {

	private static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	@Test
	void idlViewsOpenAsTheirClasses() {
		waitForIDL();
		// Each pair is a view id and the simple class name its part must have. The debug
		// platform's Variables id must open as IDLVariablesView.
		String[][] views = { { "com.cyroro.idldt.ui.views.CommandHistoryView", "CommandHistoryView" },
				{ "com.cyroro.idldt.HierarchyView", "HierarchyView" },
				{ "com.cyroro.idldt.ui.views.ProfilerView", "ProfilerView" },
				{ "org.eclipse.debug.ui.VariableView", "IDLVariablesView" },
				{ "com.cyroro.idldt.toolpalette.views.ExistingVisView", "ExistingVisView" } };
		for (String[] view : views)
			assertEquals(view[1], ui(() -> page().showView(view[0]).getClass().getSimpleName()));
	}

	@Test
	void visualizePerspectiveShowsTheCatalogTools() {
		waitForIDL();
		ui(() -> PlatformUI.getWorkbench().showPerspective("com.cyroro.idldt.toolpalette.VisualizePerspective",
				PlatformUI.getWorkbench().getActiveWorkbenchWindow()));
		// The instance and its tool list may not exist yet, so null counts as not ready; the list
		// must hold exactly 4 tools.
		waitFor("the tool palette to list the catalog's tools", 30, () -> ToolPaletteView.getInstance() != null
				&& ToolPaletteView.getInstance().getVisTools() != null
				&& ToolPaletteView.getInstance().getVisTools().size() == 4);
		// Switching back leaves later tests in the IDL perspective.
		ui(() -> PlatformUI.getWorkbench().showPerspective("com.cyroro.idldt.ui.IDLPerspective",
				PlatformUI.getWorkbench().getActiveWorkbenchWindow()));
		// IDL's output goes back to the IDL console from the perspective's command line
		focusConsole();
	}
}
