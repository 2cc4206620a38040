/*
 * Drives the workbench UI and a live IDL session through the tool palette, the
 * existing-visualizations view, tool export and import, tool editing, the new-file and new-project
 * wizards and the class hierarchy view. Widget work runs through ui(...), and actions that open a
 * dialog are started with async(...) before the dialog's shell is fetched with dialog(...). The
 * click() and answerToolDialog() helpers find buttons and text fields under a shell and fire SWT
 * events on them. window() and current() read IDL state by running a statement into a tp_ variable
 * and reading it back as a string. Tests that change the palette call resetPalette() in a finally
 * block, which deletes the user catalog and rebuilds the palette.
 */
package com.cyroro.idldt.tests;

import static com.cyroro.idldt.tests.WorkbenchHelper.all;
import static com.cyroro.idldt.tests.WorkbenchHelper.async;
import static com.cyroro.idldt.tests.WorkbenchHelper.console;
import static com.cyroro.idldt.tests.WorkbenchHelper.dialog;
import static com.cyroro.idldt.tests.WorkbenchHelper.focusConsole;
import static com.cyroro.idldt.tests.WorkbenchHelper.ui;
import static com.cyroro.idldt.tests.WorkbenchHelper.waitFor;
import static com.cyroro.idldt.tests.WorkbenchHelper.waitForConsole;
import static com.cyroro.idldt.tests.WorkbenchHelper.waitForIDL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.Test;

import com.cyroro.idldt.core.IDLProjectBuilder;
import com.cyroro.idldt.core.IDLProjectNature;
import com.cyroro.idldt.tests.WorkbenchHelper.FinishingDialog;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.internal.ui.NonExistentProEditorInput;
import com.cyroro.idldt.proeditor.ProEditor;
import com.cyroro.idldt.toolpalette.ActionSig;
import com.cyroro.idldt.toolpalette.IDLVisTool;
import com.cyroro.idldt.toolpalette.ToolPalette2IDLComms;
import com.cyroro.idldt.toolpalette.actions.CloseAllVisualizationsAction;
import com.cyroro.idldt.toolpalette.actions.EditVisToolsAction;
import com.cyroro.idldt.toolpalette.actions.ExportVisToolsAction;
import com.cyroro.idldt.toolpalette.internal.ui.ExportVisToolDialog;
import com.cyroro.idldt.toolpalette.internal.ui.ToolPaletteExportOperation;
import com.cyroro.idldt.toolpalette.internal.ui.VisToolControl;
import com.cyroro.idldt.toolpalette.internal.ui.VisToolEditDialog;
import com.cyroro.idldt.toolpalette.views.ExistingVisView;
import com.cyroro.idldt.toolpalette.views.ToolPaletteView;

/** Jobs 10, 13, 20, 22-24: tool palette, existing visualizations, tool export/import, wizards, class hierarchy. */
class ToolPaletteAndWizardsTest {

	/**
	 * Every caller here invokes this inside ui(...).
	 */
	private static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	/** Shows the Visualize perspective and returns its tool palette once it lists the tools. */
	static ToolPaletteView palette() {
		waitForIDL();
		ui(() -> PlatformUI.getWorkbench().showPerspective("com.cyroro.idldt.toolpalette.VisualizePerspective",
				PlatformUI.getWorkbench().getActiveWorkbenchWindow()));
		// Both conditions are checked because the view can exist before its tool list has been
		// filled.
		waitFor("the tool palette", 30, () -> ToolPaletteView.getInstance() != null
				&& ToolPaletteView.getInstance().getVisTools() != null);
		// IDL's output shows in the IDL console, not in the output log of the perspective's command line
		focusConsole();
		return ToolPaletteView.getInstance();
	}

	/**
	 * Goes through palette(), so each lookup also switches to the Visualize perspective and waits
	 * for the tool list.
	 */
	private static IDLVisTool tool(String name) {
		ToolPaletteView view = palette();
		return ui(() -> IDLVisTool.findTool(view.getVisTools(), name));
	}

	@Test
	void variableDroppedOnIPlotRunsIPlotOnIt() {
		IDLVisTool iplot = tool("iPlot");
		// The variable is created and waitForIDL lets the queued statement finish, so the drop
		// refers to a variable that already exists.
		IPS.commands().queueExecuteString("tp_y = findgen(10)");
		waitForIDL();
		String before = console();
		// what the palette's drop target does with a variable dropped on the tool
		ui(() -> {
			iplot.createNewVisUsingFirstMatchingActionSignature("tp_y");
			return null;
		});
		waitForConsole(before, "IPLOT, tp_y");
		// A digit-only string means a graphics window exists; with none, !d.window is -1, and the
		// minus sign fails the pattern.
		waitFor("an iPlot window", 30, () -> window().matches("\\d+"));
	}

	/** The number of IDL's current graphics window, -1 when there is none. */
	private static String window() {
		// strtrim(..., 2) removes IDL's padding, so window 0 reads back as "0" rather than with
		// leading blanks.
		ToolPalette2IDLComms.silentExecuteStringAndWait("tp_w = strtrim(!d.window, 2)");
		return ToolPalette2IDLComms.getIdlVariableValueAsString("tp_w");
	}

	@Test
	void existingVisualizationsListTheOpenToolsSelectOneAndCloseAllClosesThem() {
		IDLVisTool iplot = tool("iPlot"), iimage = tool("iImage");
		ExistingVisView view = assertInstanceOf(ExistingVisView.class,
				ui(() -> page().showView(ExistingVisView.ID_EXISTINGVIS_VIEW)));
		Composite shell = ui(() -> view.getSite().getShell());
		// the view lists the tools open before (its first runnable fills it, the second adds their buttons)
		ui(() -> null);
		// Buttons already in the view, from tools opened earlier, are recorded so that only this
		// test's two tools count as added.
		List<String> before = ui(() -> visButtons(shell));
		// iPlot gets the float ramp 0..4 and iImage a 3 × 40 × 30 byte array.
		iplot.createNewVisUsingVariables("iPlot", "findgen(5)", null);
		iimage.createNewVisUsingVariables("iImage", "bytarr(3, 40, 30)", null);
		// IDL's iTools notifications put a button with the tool's thumbnail in the view
		waitFor("both visualizations in the view", 10, () -> ui(() -> visButtons(shell)).size() == before.size() + 2);
		List<String> added = ui(() -> visButtons(shell));
		// After removeAll, only the new ids remain, and each tool is told apart by the prefix of
		// its plot id.
		added.removeAll(before);
		assertTrue(added.stream().anyMatch(id -> id.startsWith("/TOOLS/IIMAGE/")), added.toString());
		String plot = added.stream().filter(id -> id.startsWith("/TOOLS/IPLOT/")).findFirst().orElseThrow();

		// The plot's thumbnail button is found by its plotID data and receives the Selection event
		// a click would send.
		ui(() -> {
			for (VisToolControl c : all(shell, VisToolControl.class))
				if (plot.equals(c.getData("plotID")))
					c.getToolButton().notifyListeners(SWT.Selection, new Event());
			return null;
		});
		waitFor("the plot to be IDL's current tool", 10, () -> plot.equals(current()));

		ui(() -> {
			// The action is run with a null event, as its toolbar entry would run it.
			new CloseAllVisualizationsAction().run(null);
			return null;
		});
		waitFor("an empty view", 10, () -> ui(() -> visButtons(shell).isEmpty()));
		// With every tool closed, igetcurrent gives an empty string.
		assertEquals("", current());
	}

	/** IDL's current iTool, "" when there is none. */
	private static String current() {
		ToolPalette2IDLComms.silentExecuteStringAndWait("tp_c = igetcurrent()");
		return ToolPalette2IDLComms.getIdlVariableValueAsString("tp_c");
	}

	@Test
	void exportedToolImportsBackIntoThePalette() throws Exception {
		ToolPaletteView view = palette();
		// createTempFile only reserves a unique name; deleting the file leaves the path for the
		// export to create, so jar.isFile() afterwards proves the export wrote it.
		File jar = File.createTempFile("tools", ".vexp");
		jar.delete();
		// an icon whose name holds a character that XML escapes
		File icon = new File(jar.getParent(), "R&D.png");
		ImageLoader png = new ImageLoader();
		// A 16 × 16, 24-bit direct-colour image with separate red, green and blue masks.
		png.data = new ImageData[] { new ImageData(16, 16, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF)) };
		ui(() -> {
			png.save(icon.getPath(), SWT.IMAGE_PNG);
			return null;
		});
		IDLVisTool tool = new IDLVisTool("TP Round Trip", 1, icon.getPath());
		// "Filled" is the name later passed to getActionSig, and "/FILL" is the static argument
		// checked after the import.
		tool.addActionSignature(ActionSig.ActionType.ITOOL, 1, "iContour", null, new ArrayList<String>(List.of("z")),
				"/FILL", "Round trip", "Filled", null);
		Vector<IDLVisTool> tools = new Vector<IDLVisTool>();
		tools.add(tool);
		ToolPaletteExportOperation export = new ToolPaletteExportOperation(tools, jar.getPath());
		// The operation runs synchronously; its status text becomes the failure message if it is
		// not OK.
		export.run(new NullProgressMonitor());
		assertTrue(export.getStatus().isOK() && jar.isFile(), export.getStatus().toString());
		// Once the source icon is gone, an icon file that exists after import can only have come
		// from the .vexp.
		icon.delete();
		// an export into a folder that does not exist reports the failure
		ToolPaletteExportOperation nowhere = new ToolPaletteExportOperation(new Vector<IDLVisTool>(
				List.of(new IDLVisTool("TP Nowhere", 1, null))), new File(jar.getParent(), "no such folder/t.vexp").getPath());
		nowhere.run(new NullProgressMonitor());
		assertFalse(nowhere.getStatus().isOK());

		try {
			// performToolImport returns whether the import succeeded.
			assertTrue(ui(() -> view.performToolImport(jar.getPath())));
			waitFor("the imported tool in the palette", 30, () -> ui(() -> ToolPaletteView.getInstance().getVisTools() != null
					&& IDLVisTool.findTool(ToolPaletteView.getInstance().getVisTools(), "TP Round Trip") != null));
			ActionSig sig = ui(() -> IDLVisTool.findTool(ToolPaletteView.getInstance().getVisTools(), "TP Round Trip")
					.getActionSig("Filled"));
			// The procedure name is compared without regard to case.
			assertTrue(sig.m_procName.equalsIgnoreCase("iContour"));
			assertEquals("/FILL", sig.m_staticArgs);
			String importedIcon = ui(() -> IDLVisTool.findTool(ToolPaletteView.getInstance().getVisTools(), "TP Round Trip")
					.getIconFilename());
			// The name ending in R&D.png shows that the escaped '&' survived the round trip.
			assertTrue(importedIcon.endsWith("R&D.png") && new File(importedIcon).isFile(), importedIcon);

			// Export Tools and Actions as the view menu opens it: Select All, then OK writes the .vexp
			File out = new File(jar.getParent(), "again_" + jar.getName());
			// The action opens a dialog, so it is started asynchronously and the dialog is fetched
			// afterwards.
			async(() -> {
				new ExportVisToolsAction().run(null);
				return null;
			});
			Shell dialog = dialog(ExportVisToolDialog.class);
			ui(() -> {
				click(dialog, "Select All");
				// The first text field of the dialog takes the output path.
				all(dialog, Text.class).get(0).setText(out.getPath());
				assertTrue(all(dialog, Button.class).stream().anyMatch(b -> b.getText().equals("OK") && b.isEnabled()), "OK disabled");
				return click(dialog, "OK");
			});
			// The file is written after OK is handled, so its appearance is polled.
			waitFor("the exported .vexp", 30, out::isFile);
			out.delete();
		} finally {
			resetPalette();
			jar.delete();
			// The copy of the icon that the import placed in the user images folder is removed as
			// well.
			new File(ToolPalette2IDLComms.getAppUserDirectory(), "images/R&D.png").delete();
		}
	}

	/** Answers the open tool edit dialog with the tool name. */
	private static void answerToolDialog(String name) {
		Shell dialog = dialog(VisToolEditDialog.class);
		ui(() -> {
			// The first text field of the edit dialog is the tool name; every button labelled OK
			// is then fired.
			all(dialog, Text.class).get(0).setText(name);
			for (Button b : all(dialog, Button.class))
				if (b.getText().equals("OK"))
					b.notifyListeners(SWT.Selection, new Event());
			return null;
		});
	}

	@Test
	void toolRenamedInItsEditDialogIsInTheUserCatalogWhenReloaded() {
		ToolPaletteView view = palette();
		Composite shell = ui(() -> view.getSite().getShell());
		try {
			// Edit Tools, New Tool, then the new tool's Edit link, then Accept Edits
			newToolInEditMode(view, shell, "TP Edit A");
			// The Edit link opens a dialog, so this runs asynchronously; the control is found by
			// the tool stored in its button's visTool data, and its first Link is the Edit link.
			async(() -> {
				for (VisToolControl c : all(shell, VisToolControl.class))
					if (all(c, Button.class).stream().anyMatch(b -> b.getData("visTool") != null
							&& ((IDLVisTool) b.getData("visTool")).getToolName().equals("TP Edit A"))) {
						all(c, Link.class).get(0).notifyListeners(SWT.Selection, new Event());
						break;
					}
				return null;
			});
			answerToolDialog("TP Edit B");
			ui(() -> click(shell, "Accept Edits"));
			// After the reload, the rename shows only if Accept Edits wrote it to the user
			// catalog.
			reloadPalette();
			// The new name must be present and the old one gone, which rules out a copy left
			// beside the original.
			assertTrue(ui(() -> IDLVisTool.findTool(view.getVisTools(), "TP Edit B") != null
					&& IDLVisTool.findTool(view.getVisTools(), "TP Edit A") == null));
		} finally {
			resetPalette();
		}
	}

	@Test
	void restoringSystemToolsInEditModeKeepsANewToolOnce() {
		ToolPaletteView view = palette();
		Composite shell = ui(() -> view.getSite().getShell());
		try {
			// Edit Tools, New Tool (first in the palette), the restore link, then Accept Edits
			newToolInEditMode(view, shell, "TP Restore");
			ui(() -> {
				// The first link whose text contains "Restore" is fired; the loop stops there so
				// that only one restore runs.
				for (Link link : all(shell, Link.class))
					if (link.getText().contains("Restore")) {
						link.notifyListeners(SWT.Selection, new Event());
						break;
					}
				return click(shell, "Accept Edits");
			});
			// The show order holds indices into getVisTools(), and exactly one of them must point
			// at the new tool, neither dropped nor duplicated by the restore.
			assertEquals(1L, (long) ui(() -> view.getVisToolShowOrder().stream()
					.filter(i -> view.getVisTools().get(i).getToolName().equals("TP Restore")).count()));
		} finally {
			resetPalette();
		}
	}

	/** Edit Tools, then New Tool named name, once the palette holds it. */
	private static void newToolInEditMode(ToolPaletteView view, Composite shell, String name) {
		ui(() -> {
			new EditVisToolsAction().run(null);
			return null;
		});
		// New Tool opens the edit dialog, which answerToolDialog then fills in, so the click
		// cannot block here.
		async(() -> click(shell, "New Tool"));
		answerToolDialog(name);
		waitFor("the new tool", 10, () -> ui(() -> IDLVisTool.findTool(view.getVisTools(), name) != null));
	}

	/** Leaves the palette as the system catalog has it. */
	static void resetPalette() {
		// Once the user catalog file is deleted, the palette built on reload no longer contains
		// user edits.
		new File(ToolPalette2IDLComms.getAppUserDirectory(), "vis_tools_catalog.xml").delete();
		reloadPalette();
	}

	/** Loads the palette again from its catalogs. */
	private static void reloadPalette() {
		ui(() -> {
			ToolPaletteView.getInstance().clearVisTools();
			ToolPaletteView.getInstance().redrawToolPalette();
			return null;
		});
	}

	/** Clicks the first button of the type under c with the text. */
	private static Object click(Composite c, String text) {
		// Only visible buttons match, so a hidden button with the same label is skipped.
		for (Button b : all(c, Button.class))
			if (b.getText().equals(text) && b.isVisible()) {
				b.notifyListeners(SWT.Selection, new Event());
				// The button is returned so that the call can serve as the result of a ui(...)
				// block.
				return b;
			}
		throw new AssertionError("no button " + text);
	}

	/** Opens the new-wizard of the id as File > New does and returns its dialog, open. */
	private static WizardDialog openNewWizard(String id) throws Exception {
		return ui(() -> {
			// The wizard is created from its registry entry and given an empty selection, as File
			// > New does when nothing is selected.
			INewWizard wizard = (INewWizard) PlatformUI.getWorkbench().getNewWizardRegistry().findWizard(id).createWizard();
			wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
			WizardDialog dialog = new FinishingDialog(wizard);
			// With blocking off, open() returns at once and the dialog stays open for the caller
			// to drive.
			dialog.setBlockOnOpen(false);
			dialog.open();
			return dialog;
		});
	}

	@Test
	void newUntitledProWizardOpensAProEditor() throws Exception {
		waitForIDL();
		// File > New > Other...: IDL > IDL Source File, then Finish on the selection page
		async(() -> PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("org.eclipse.ui.newWizard", null));
		Shell shell = dialog(WizardDialog.class);
		ui(() -> {
			Tree tree = all(shell, Tree.class).get(0);
			for (TreeItem category : tree.getItems())
				if (category.getText().equals("IDL")) {
					// The Expand event is sent before setExpanded, so the JFace viewer behind the
					// tree creates the category's children before getItems() is read.
					Event expand = new Event();
					expand.item = category;
					tree.notifyListeners(SWT.Expand, expand);
					category.setExpanded(true);
					for (TreeItem item : category.getItems())
						if (item.getText().equals("IDL Source File")) {
							tree.setSelection(item);
							Event select = new Event();
							select.item = item;
							// The Selection event lets the selection page react as it would to a
							// user's pick, which is what enables Finish.
							tree.notifyListeners(SWT.Selection, select);
						}
				}
			// The button text includes the mnemonic marker '&'.
			assertTrue(all(shell, Button.class).stream().anyMatch(b -> b.getText().equals("&Finish") && b.isEnabled()), "Finish is enabled");
			return click(shell, "&Finish");
		});
		// An untitled editor has a NonExistentProEditorInput; getEditor(false) looks only at
		// editors that are already open.
		waitFor("an untitled Pro editor", 10, () -> ui(() -> Arrays.stream(page().getEditorReferences()).anyMatch(r -> r.getEditor(false) instanceof ProEditor
				&& r.getEditor(false).getEditorInput() instanceof NonExistentProEditorInput)));
		// Editors close without saving, so the untitled buffer leaves no file behind.
		ui(() -> page().closeAllEditors(false));
	}

	@Test
	void newIdlProjectWizardCreatesAnIdlProject() throws Exception {
		waitForIDL();
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("WizardProject");
		// The project is deleted with its contents and forced, so a project left by an earlier run
		// does not stand in the wizard's way.
		project.delete(true, true, null);
		FinishingDialog dialog = (FinishingDialog) openNewWizard("com.cyroro.idldt.core.ui.newProjectWizard");
		ui(() -> {
			// The project-name field is taken to be the second child of the page's control.
			Text name = (Text) ((Composite) dialog.getCurrentPage().getControl()).getChildren()[1];
			name.setText("WizardProject");
			dialog.finish();
			return null;
		});
		assertTrue(project.exists() && project.hasNature(IDLProjectNature.IDL_NATURE_ID));

		// taking the IDL nature away takes its builder away
		IProjectDescription description = project.getDescription();
		// With no natures left, the builder must also be gone from the build spec.
		description.setNatureIds(new String[0]);
		project.setDescription(description, null);
		assertTrue(Arrays.stream(project.getDescription().getBuildSpec())
				.noneMatch(c -> c.getBuilderName().equals(IDLProjectBuilder.BUILDER_ID)));
	}

	@Test
	void hierarchyViewShowsSubclassUnderItsSuperclass() throws Exception {
		waitForIDL();
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("HierarchyTest");
		// The project and files are created only when absent, so a later run reuses them.
		if (!project.exists())
			project = IDLProjectNature.createIDLProject("HierarchyTest", null, true);
		IFile a = project.getFile("tpa__define.pro");
		if (!a.exists())
			a.create(new ByteArrayInputStream("pro tpa__define\n  s = {tpa, x:0}\nend\n".getBytes()), true, null);
		IFile b = project.getFile("tpb__define.pro");
		if (!b.exists())
			b.create(new ByteArrayInputStream("pro tpb__define\n  s = {tpb, inherits tpa, y:0}\nend\n".getBytes()), true, null);
		ui(() -> PlatformUI.getWorkbench().showPerspective("com.cyroro.idldt.ui.IDLPerspective",
				PlatformUI.getWorkbench().getActiveWorkbenchWindow()));
		// a members toggle clicked while no class is selected
		IViewPart empty = ui(() -> page().showView("com.cyroro.idldt.HierarchyView"));
		ui(() -> {
			for (ToolBar bar : all(empty.getSite().getShell(), ToolBar.class))
				for (ToolItem item : bar.getItems())
					if ("Show All Inherited Members".equals(item.getToolTipText())) // what its click runs
						((ActionContributionItem) item.getData()).getAction().runWithEvent(new Event());
			return null;
		});
		IEditorPart editor = ui(() -> IDE.openEditor(page(), a));
		IViewPart view = ui(() -> page().showView("com.cyroro.idldt.HierarchyView"));
		waitFor("tpb under tpa in the class hierarchy", 30, () -> ui(() -> {
			// the user clicks into the editor again once its classes are parsed
			page().activate(view);
			page().activate(editor);
			return shows(view.getSite().getShell(), "tpa", "tpb");
		}));
		ui(() -> page().closeAllEditors(false));
	}

	/** The plot ids of the visualization buttons in c. */
	private static List<String> visButtons(Composite c) {
		// Descends depth-first through nested composites but not into a VisToolControl, collecting
		// one plotID from each.
		List<String> ids = new ArrayList<String>();
		for (Control child : c.getChildren()) {
			if (child instanceof VisToolControl)
				ids.add((String) child.getData("plotID"));
			else if (child instanceof Composite)
				ids.addAll(visButtons((Composite) child));
		}
		return ids;
	}

	/** Whether a visible tree in c shows the child under the top item named parent. */
	private static boolean shows(Composite c, String parent, String child) {
		// Only top-level items are checked, and the parent must have exactly one child with the
		// given name; names are compared without case.
		for (Control control : c.getChildren()) {
			if (control instanceof Tree && control.isVisible()) {
				for (TreeItem top : ((Tree) control).getItems())
					if (top.getText().equalsIgnoreCase(parent) && top.getItemCount() == 1
							&& top.getItem(0).getText().equalsIgnoreCase(child))
						return true;
			} else if (control instanceof Composite && shows((Composite) control, parent, child))
				return true;
		}
		return false;
	}
}
