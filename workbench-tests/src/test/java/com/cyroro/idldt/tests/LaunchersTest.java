/*
 * Writes a PNG with IDL into an IDL project and checks that the workbench opens .png files with
 * the iOpen runner. It then opens the file as a double click would, and reads IDL's console for
 * the iOpen call and for a graphics window that is open afterwards.
 */
package com.cyroro.idldt.tests;

import static com.cyroro.idldt.tests.WorkbenchHelper.console;
import static com.cyroro.idldt.tests.WorkbenchHelper.ui;
import static com.cyroro.idldt.tests.WorkbenchHelper.waitFor;
import static com.cyroro.idldt.tests.WorkbenchHelper.waitForConsole;
import static com.cyroro.idldt.tests.WorkbenchHelper.waitForIDL;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.Test;

import com.cyroro.idldt.core.IDLProjectNature;
import com.cyroro.idldt.core.ips.IPS;

/** Job 23: an image file opened in the workbench goes to iOpen and shows in a new iTool. */
class LaunchersTest {

	@Test
	void imageOpenedWithIOpenShowsInANewITool() throws Exception {
		waitForIDL();
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("LaunchersTest");
		if (!project.exists())
			project = IDLProjectNature.createIDLProject("LaunchersTest", null, true);
		IFile png = project.getFile("picture.png");
		// Every open IDL window is deleted after the image is written, so the later !d.window
		// check can only pass if iOpen opened a new window.
		IPS.commands().queueExecuteString("write_png, '" + png.getLocation().toOSString()
				+ "', bytscl(dist(16)) & while !d.window ge 0 do wdelete, !d.window");
		waitForIDL();
		// IDL wrote the file outside the workspace, so a refresh is needed before the workbench
		// can open it.
		png.refreshLocal(IResource.DEPTH_ZERO, null);
		String before = console();
		// the image suffixes IDL reads are opened with iOpen, as a double click in the explorer does
		waitFor("iOpen to open .png files", 30, () -> ui(() -> PlatformUI.getWorkbench().getEditorRegistry()
				.getDefaultEditor("picture.png").getId()).equals("com.cyroro.idldt.toolpalette.iopen.runner"));
		ui(() -> IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), png));
		waitForConsole(before, "iOpen, '" + png.getLocation().toOSString() + "', /WBOPEN");
		waitForIDL();
		IPS.commands().queueExecuteString("print, 'iTool window ', !d.window ge 0");
		// IDL prints the comparison's true result as 1, after its own padding.
		waitForConsole(before, "iTool window    1");
	}
}
