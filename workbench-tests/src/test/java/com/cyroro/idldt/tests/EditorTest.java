package com.cyroro.idldt.tests;

import static com.cyroro.idldt.tests.WorkbenchHelper.ui;
import static com.cyroro.idldt.tests.WorkbenchHelper.waitFor;
import static com.cyroro.idldt.tests.WorkbenchHelper.waitForIDL;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;
import org.junit.jupiter.api.Test;

import com.cyroro.idldt.core.IDLProjectNature;
import com.cyroro.idldt.proeditor.ProEditor;
import com.cyroro.idldt.proeditor.pro.ProCompletionProcessor;

/** Jobs 6-9 and 13: an IDL project, a .pro file in the Pro editor, content assist, outline. */
class EditorTest {

	private static final String SOURCE = "pro print_table, rows, TITLE=title\n  print, rows\nend\n\n"
			+ "function twice, x\n  return, 2*x\nend\n\npri";

	@Test
	void proFileOpensInTheProEditorWithAssistAndOutline() throws Exception {
		waitForIDL();
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("EditorTest");
		if (!project.exists())
			project = IDLProjectNature.createIDLProject("EditorTest", null, true);
		ICommand[] builders = project.getDescription().getBuildSpec();
		assertTrue(project.hasNature(IDLProjectNature.IDL_NATURE_ID));
		assertTrue(Arrays.stream(builders).anyMatch(b -> b.getBuilderName().equals("com.cyroro.idldt.core.IDLBuilder")));
		IFile file = project.getFile("table.pro");
		if (!file.exists())
			file.create(new ByteArrayInputStream(SOURCE.getBytes()), true, null);

		IEditorPart editor = ui(() -> IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow()
				.getActivePage(), file));
		ProEditor proEditor = assertInstanceOf(ProEditor.class, editor);
		assertNotNull(ui(() -> proEditor.getAdapter(IContentOutlinePage.class)));

		// content assist at "pri" proposes IDL's PRINT and the file's own PRINT_TABLE once parsed
		waitFor("PRINT and PRINT_TABLE proposed", 30, () -> {
			String[] names = ui(() -> {
				IDocument doc = proEditor.getViewer().getDocument();
				ICompletionProposal[] proposals = new ProCompletionProcessor()
						.computeCompletionProposals(proEditor.getViewer(), doc.getLength());
				return proposals == null ? new String[0]
						: Arrays.stream(proposals).map(p -> p.getDisplayString().toUpperCase()).toArray(String[]::new);
			});
			return Arrays.stream(names).anyMatch(n -> n.startsWith("PRINT_TABLE"))
					&& Arrays.stream(names).anyMatch(n -> n.equals("PRINT") || n.startsWith("PRINT "));
		});
	}
}
