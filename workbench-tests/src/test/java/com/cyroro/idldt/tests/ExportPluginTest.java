/*
 * Drives the IDL plug-in export wizard and the plug-in property page through their SWT widgets,
 * then checks what they write to disk and to the project's nature. It also runs the install
 * handler against plug-in folders built in a temporary directory. Each test creates its own
 * workspace projects by name, and the export and install tests delete their output trees so a
 * rerun starts empty. Widget work goes through ui, whose lambda's value comes back to the test,
 * and waitFor takes a label, a limit and a condition. The private helpers open the wizard without
 * blocking, collect label texts and read jar entries as strings.
 */
package com.cyroro.idldt.tests;

import static com.cyroro.idldt.tests.WorkbenchHelper.all;
import static com.cyroro.idldt.tests.WorkbenchHelper.ui;
import static com.cyroro.idldt.tests.WorkbenchHelper.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.update.core.IPluginEntry;
import org.eclipse.update.core.VersionedIdentifier;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

import com.cyroro.idldt.core.IDLProjectNature;
import com.cyroro.idldt.plugin.install.handler.IDLPluginInstallHandler;
import com.cyroro.idldt.tests.WorkbenchHelper.FinishingDialog;
import com.cyroro.idldt.toolpalette.ActionSig;
import com.cyroro.idldt.toolpalette.IDLVisTool;
import com.cyroro.idldt.toolpalette.internal.ui.ToolPaletteExportOperation;
import com.cyroro.idldt.toolpalette.views.ToolPaletteView;

/** Job 21: File > Export of an IDL project as a plug-in in an update site, and its install handler. */
class ExportPluginTest {

	/**
	 * Exports an IDL project that references another IDL project and a plain project: the site
	 * holds site.xml, the feature (with its install handler) and a plug-in jar for each IDL
	 * project; the plain project is left out and named in a warning.
	 */
	@Test
	void exportWizardBuildsTheUpdateSite() throws Exception {
		// main references lib, an IDL project, and plain, a project without the IDL nature (set at
		// 82). The export must therefore bundle lib's plug-in and name plain in a warning.
		IProject main = IDLProjectNature.createIDLProject("ExportMain", null, false);
		IProject lib = IDLProjectNature.createIDLProject("ExportLib", null, false);
		// plain is created and opened without any nature, so the export wizard does not treat it
		// as an IDL project.
		IProject plain = ResourcesPlugin.getWorkspace().getRoot().getProject("ExportPlain");
		plain.create(null);
		plain.open(null);
		// This exact text is compared with the hello.pro entry of the exported plug-in jar further
		// down.
		main.getFile("hello.pro").create(new ByteArrayInputStream("pro hello\n  print, 'hi'\nend\n".getBytes()), true, null);
		IProjectDescription description = main.getDescription();
		description.setReferencedProjects(new IProject[] { lib, plain });
		main.setDescription(description, null);
		// The output folder lies beside the workspace root folder, outside the workspace itself.
		File out = new File(ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile().getParentFile(), "export-site");
		if (out.exists())
			try (Stream<Path> files = Files.walk(out.toPath())) {
				// In reverse order a path sorts before its parent (export-site/x.jar before
				// export-site), so each folder is already empty when File.delete reaches it.
				files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}

		String warning = ui(() -> {
			FinishingDialog dialog = openExportWizard(main);
			// Every Text on the wizard's current page gets the output path, so this relies on the
			// destination being that page's only Text.
			for (Control c : ((Composite) dialog.getCurrentPage().getControl()).getChildren())
				if (c instanceof Text)
					((Text) c).setText(out.getPath());
			// a message the export shows is closed and its text kept
			Display display = Display.getCurrent();
			// One-element arrays let the anonymous Runnable write values the enclosing lambda
			// reads, since captured locals must be effectively final.
			String[] text = { "" };
			boolean[] done = { false };
			// The timer fires every 100 ms while finish runs. JFace windows store themselves as
			// their shell's data, so the check finds the export's message dialogs, records their
			// title and labels, and closes them so the export can go on.
			display.timerExec(100, new Runnable() {
				public void run() {
					for (Shell shell : display.getShells())
						if (shell.isVisible() && shell.getData() instanceof MessageDialog) {
							// The title and the label texts are appended as "title: label\n…", and
							// the warning assertion relies on this format to see "Plug-ins Not
							// Included: " at the start.
							text[0] += shell.getText() + ": " + labels(shell);
							shell.close();
						}
					// The timer re-arms itself until finish has returned and done[0] is set, so at
					// most one tick runs after that.
					if (!done[0])
						display.timerExec(100, this);
				}
			});
			dialog.finish();
			done[0] = true;
			return text[0];
		});

		// The site folder is the project name in lower case followed by _updatesite, inside the
		// chosen output folder.
		File site = new File(out, "exportmain_updatesite");
		assertTrue(warning.startsWith("Plug-ins Not Included: ") && warning.contains("ExportPlain"), warning);
		assertTrue(new File(site, "site.xml").isFile(), "no site.xml in " + site);
		// Feature and plug-in ids are the lower-cased project names, and 1.0.0 is the version a
		// new project starts with.
		Map<String, String> feature = entries(new File(site, "features/exportmain.feature_1.0.0.jar"));
		assertTrue(feature.get("feature.xml").contains("<plugin id=\"exportlib\""), feature.get("feature.xml"));
		assertFalse(feature.get("feature.xml").contains("exportplain"));
		// The install handler jar is nested inside the feature jar, so its entry stream is wrapped
		// in a JarInputStream. That stream reads a leading META-INF/MANIFEST.MF itself, so the
		// first entry it returns must be the handler class.
		try (JarFile jar = new JarFile(new File(site, "features/exportmain.feature_1.0.0.jar"));
				JarInputStream handler = new JarInputStream(jar.getInputStream(jar.getEntry("com.cyroro.idldt.idl.plugin.install.handler.jar")))) {
			ZipEntry entry = handler.getNextEntry();
			assertNotNull(entry, "empty install handler jar");
			assertEquals("com/cyroro/idldt/plugin/install/handler/IDLPluginInstallHandler.class", entry.getName());
		}
		Map<String, String> plugin = entries(new File(site, "plugins/exportmain_1.0.0.jar"));
		assertEquals("pro hello\n  print, 'hi'\nend\n", plugin.get("hello.pro"));
		assertTrue(plugin.get("META-INF/MANIFEST.MF").contains("Bundle-SymbolicName: exportmain"));
		assertTrue(new File(site, "plugins/exportlib_1.0.0.jar").isFile());
	}

	/**
	 * The project's properties, IDL Project Plug-in: a version that is no OSGi version keeps the
	 * page from being applied; 2.1.0 is stored as the feature version that the export writes.
	 */
	@Test
	void featureVersionSetOnThePluginPropertyPageIsStored() throws Exception {
		// The property page is opened on a new IDL project, whose feature version starts at 1.0.0.
		IProject project = IDLProjectNature.createIDLProject("ExportVersion", null, false);
		String error = ui(() -> {
			PreferenceDialog dialog = PreferencesUtil.createPropertyDialogOn(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
					project, "com.cyroro.idldt.ui.plugin_properties_idl_project", null, null);
			// Without blocking, open returns at once and the test can type into the page's
			// widgets.
			dialog.setBlockOnOpen(false);
			dialog.open();
			Text version = versionText(dialog.getShell());
			assertEquals("1.0.0", version.getText());
			// "2.x" is not an OSGi version. The page's message and validity are read right after
			// this setText, so the page has to check the text on each change.
			version.setText("2.x");
			PreferencePage page = (PreferencePage) dialog.getSelectedPage();
			// The message and validity are joined as "message validity", giving the "The feature
			// version is not valid. false" that is asserted after the dialog closes.
			String message = page.getMessage() + " " + page.isValid();
			version.setText("2.1.0");
			// Sending Selection to the Apply and Close button acts as a click. orElseThrow fails
			// the test if the dialog has no such button.
			all(dialog.getShell(), Button.class).stream().filter(b -> b.getText().equals("Apply and Close")).findFirst().orElseThrow()
					.notifyListeners(SWT.Selection, new Event());
			return message;
		});
		assertEquals("The feature version is not valid. false", error);
		// The stored value is read back from the nature's feature properties, not from the page.
		assertEquals("2.1.0", ((IDLProjectNature) project.getNature(IDLProjectNature.IDL_NATURE_ID)).getIDLProjectFeatureProperties().getFeatureVersion());
	}

	/** The text beside the Version: label. */
	private static Text versionText(Shell shell) {
		for (Label label : all(shell, Label.class))
			if (label.getText().equals("Version:")) {
				Control[] siblings = label.getParent().getChildren();
				// The Text is taken to be the next sibling of the label in its parent's child
				// order. If the label were last this would throw ArrayIndexOutOfBoundsException,
				// and a ClassCastException if that sibling were not a Text.
				return (Text) siblings[List.of(siblings).indexOf(label) + 1];
			}
		throw new AssertionError("no Version: label");
	}

	/**
	 * Installs version 1.0.0 of a plug-in over the loaded 0.9.0 as the install example does: the
	 * handler archives the 0.9.0 folder (not another plug-in's) and leaves a marker in the tool palette's data area; once
	 * 1.0.0 is loaded, the tool palette imports the .vexp tools it holds as it populates (as at the
	 * next start).
	 */
	@Test
	void installHandlerArchivesTheLoadedVersionAndThePaletteImportsTheNewOnesTools() throws Exception {
		ToolPaletteAndWizardsTest.palette();
		File plugins = Files.createTempDirectory("plugins").toFile();
		// Both folders get a manifest with the same symbolic name. substring(13) drops the 13
		// characters of "installtools_", so "installtools_0.9.0" gives the version "0.9.0".
		File old = new File(plugins, "installtools_0.9.0"), current = new File(plugins, "installtools_1.0.0");
		for (File dir : new File[] { old, current }) {
			new File(dir, "META-INF").mkdirs();
			Files.writeString(new File(dir, "META-INF/MANIFEST.MF").toPath(), "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n"
					+ "Bundle-SymbolicName: installtools\nBundle-Version: " + dir.getName().substring(13) + "\n");
		}
		// Its id starts with "installtools", which lets the test check that the handler matches
		// the whole id and not just a prefix.
		File otherPlugin = new File(plugins, "installtoolslib_1.0.0");
		otherPlugin.mkdirs();
		IDLVisTool tool = new IDLVisTool("TP Installed", 1, null);
		tool.addActionSignature(ActionSig.ActionType.ITOOL, 1, "iContour", null, new ArrayList<String>(List.of("z")),
				"/FILL", "Installed", "Filled", null);
		// A single tool with one iTool action is exported as installed.vexp into the 1.0.0 folder,
		// the file the palette has to import later.
		new ToolPaletteExportOperation(new Vector<IDLVisTool>(List.of(tool)), new File(current, "installed.vexp").getPath())
				.run(new NullProgressMonitor());
		BundleContext context = Platform.getBundle("com.cyroro.idldt.toolpalette").getBundleContext();
		// A reference: install makes the bundle use the 0.9.0 folder in place, so archiving that
		// folder is visible on disk.
		Bundle loaded = context.installBundle("reference:file:" + old), installed = null;
		// The marker is named after the new plug-in's id and version, in the tool palette bundle's
		// data area.
		File marker = context.getDataFile("installtools_1.0.0.vexpsrch");
		try {
			loaded.start();
			VersionedIdentifier id = new VersionedIdentifier("installtools", "1.0.0");
			// The entry and the feature below are lambdas that supply only the versioned id and
			// the entry array.
			IPluginEntry[] entries = { () -> id };
			IDLPluginInstallHandler handler = new IDLPluginInstallHandler();
			// The calls follow an install's order: initialize with the feature, then the
			// downloaded plug-ins, then a successful configure.
			handler.initialize(() -> entries);
			handler.pluginsDownloaded(entries);
			handler.configureCompleted(true);

			// The 0.9.0 folder must be gone, and a zip of it with the same name must lie beside
			// it.
			assertFalse(old.exists(), "the loaded version's folder is left");
			try (ZipFile zip = new ZipFile(new File(plugins, "installtools_0.9.0.zip"))) {
				assertTrue(Collections.list(zip.entries()).stream().anyMatch(e -> e.getName().endsWith("META-INF/MANIFEST.MF")));
			}
			assertTrue(current.isDirectory() && marker.isFile());
			assertTrue(otherPlugin.isDirectory(), "a plug-in whose id starts with this one's is archived");

			// The old bundle is uninstalled before the new one is installed, as at a restart with
			// only 1.0.0 present.
			loaded.uninstall();
			installed = context.installBundle("reference:file:" + current);
			installed.start();
			ui(() -> {
				ToolPaletteView.getInstance().schedulePopulateToolPaletteJob();
				return null;
			});
			// Populating runs as a scheduled job, so the test waits until the palette lists the
			// imported tool by its name.
			waitFor("the installed plug-in's tool in the palette", 30, () -> ui(() -> ToolPaletteView.getInstance().getVisTools() != null
					&& IDLVisTool.findTool(ToolPaletteView.getInstance().getVisTools(), "TP Installed") != null));
			// The marker has to be deleted once its tools have been imported, so it is not
			// imported again.
			assertFalse(marker.exists(), "the marker is left after the import");
		} finally {
			for (Bundle b : new Bundle[] { loaded, installed })
				if (b != null && b.getState() != Bundle.UNINSTALLED)
					b.uninstall();
			marker.delete();
			ToolPaletteAndWizardsTest.resetPalette();
			try (Stream<Path> files = Files.walk(plugins.toPath())) {
				// The temporary plug-ins tree is deleted deepest path first, as for the export
				// site.
				files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
		}
	}

	/**
	 * For a project without the IDL nature the wizard's page must be incomplete and carry this
	 * error. "page complete" is returned instead, so a wrong outcome shows in the assertion
	 * message.
	 */
	@Test
	void exportWizardRefusesANonIdlProject() throws Exception {
		IProject plain = ResourcesPlugin.getWorkspace().getRoot().getProject("ExportNotIDL");
		plain.create(null);
		plain.open(null);
		String error = ui(() -> {
			FinishingDialog dialog = openExportWizard(plain);
			String message = dialog.getCurrentPage().isPageComplete() ? "page complete" : dialog.getCurrentPage().getErrorMessage();
			dialog.close();
			return message;
		});
		assertEquals("The selected project is not an IDL project.", error);
	}

	/** Opens the export wizard as File > Export does for the project selected. */
	private static FinishingDialog openExportWizard(IProject project) throws Exception {
		// The wizard is looked up by id in the workbench's export wizard registry and given the
		// project as its selection, as File > Export would pass it.
		IExportWizard wizard = (IExportWizard) PlatformUI.getWorkbench().getExportWizardRegistry()
				.findWizard("com.cyroro.idldt.ui.wizards.IDLExportPluginWizard").createWizard();
		wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(project));
		FinishingDialog dialog = new FinishingDialog(wizard);
		// The dialog does not block, so open returns and the caller drives the wizard's pages
		// itself.
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	/** The texts of the labels in c. */
	private static String labels(Composite c) {
		// Labels are collected depth first in child order, one text per line, descending into
		// every nested Composite.
		StringBuilder s = new StringBuilder();
		for (Control child : c.getChildren()) {
			if (child instanceof Label)
				s.append(((Label) child).getText()).append('\n');
			else if (child instanceof Composite)
				s.append(labels((Composite) child));
		}
		return s.toString();
	}

	/** The entries of the jar, by name, as text. */
	private static Map<String, String> entries(File file) throws Exception {
		// Every entry is decoded with the platform's default charset, so only text entries give
		// meaningful strings.
		Map<String, String> map = new HashMap<String, String>();
		try (JarFile jar = new JarFile(file)) {
			for (ZipEntry entry : Collections.list(jar.entries()))
				try (InputStream in = jar.getInputStream(entry)) {
					// A duplicate entry name would replace the earlier value in the map.
					map.put(entry.getName(), new String(in.readAllBytes()));
				}
		}
		return map;
	}
}
