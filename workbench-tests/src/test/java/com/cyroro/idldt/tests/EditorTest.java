/*
 * Workbench tests of the Pro editor on .pro files created in one shared IDL project named
 * EditorTest. open creates the project and each file only when missing and returns the editor as
 * the active part. The tests then drive that editor through the outline, content assist, the code
 * model, colouring, commands, templates, macros, auto-indent and hyperlinks. Parsing and colouring
 * happen after the editor opens, so most checks retry with waitFor on the UI thread. Many tests
 * close their editor in finally, so later tests are not affected by it.
 */
package com.cyroro.idldt.tests;

import static com.cyroro.idldt.tests.WorkbenchHelper.console;
import static com.cyroro.idldt.tests.WorkbenchHelper.ui;
import static com.cyroro.idldt.tests.WorkbenchHelper.waitFor;
import static com.cyroro.idldt.tests.WorkbenchHelper.waitForConsole;
import static com.cyroro.idldt.tests.WorkbenchHelper.waitForIDL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.hyperlink.IHyperlink;
import org.eclipse.jface.text.hyperlink.IHyperlinkDetector;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateBuffer;
import org.eclipse.jface.text.templates.TemplateVariable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.AbstractTextEditor;
import org.eclipse.ui.views.contentoutline.ContentOutline;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;
import org.junit.jupiter.api.Test;

import com.cyroro.idldt.core.IDLProjectNature;
import com.cyroro.idldt.core.dom.IIDLDOMManager;
import com.cyroro.idldt.core.internal.dom.IDLDOMManager;
import com.cyroro.idldt.internal.ui.views.IDLOutlinePage;
import com.cyroro.idldt.macros.MacroAction;
import com.cyroro.idldt.proeditor.ProContextType;
import com.cyroro.idldt.proeditor.ProDocumentTemplateContext;
import com.cyroro.idldt.proeditor.IDLElementHyperlink;
import com.cyroro.idldt.proeditor.ProEditor;
import com.cyroro.idldt.proeditor.ProTemplateCompletionProcessor;
import com.cyroro.idldt.proeditor.pro.ProCompletionProcessor;
import com.cyroro.idldt.ui.IDLEditorUtilities;
import com.cyroro.idldt.ui.UIPreferenceManager;

/** Jobs 6-9 and 13: an IDL project, a .pro file in the Pro editor, colouring, toggle comment, auto-indent, content assist, hyperlinks, outline. */
class EditorTest {

	/**
	 * Defines a procedure print_table (parameter rows, keyword TITLE) and a function twice. The
	 * text ends in "pri" with no newline, so the document's length is the offset right after the
	 * prefix for content assist.
	 */
	private static final String SOURCE = "pro print_table, rows, TITLE=title\n  print, rows\nend\n\n"
			+ "function twice, x\n  return, 2*x\nend\n\npri";

	/** Creates the file once in the IDL project and opens it in the editor Eclipse picks for it, as the active part. */
	private static ProEditor open(String name, String source) throws Exception {
		waitForIDL();
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("EditorTest");
		// The project is created only once and reused by later tests and runs.
		if (!project.exists())
			project = IDLProjectNature.createIDLProject("EditorTest", null, true);
		IFile file = project.getFile(name);
		// An existing file is not rewritten, so a second open of the same name keeps the first
		// content; hyperlinkOnARoutineCallOpensItsDefinition relies on this for table.pro.
		if (!file.exists())
			file.create(new ByteArrayInputStream(source.getBytes()), true, null);
		IEditorPart editor = ui(() -> {
			IEditorPart part = IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), file);
			part.getSite().getPage().activate(part);
			return part;
		});
		return assertInstanceOf(ProEditor.class, editor);
	}

	@Test
	void proFileOpensInTheProEditorWithAssistAndOutline() throws Exception {
		ProEditor proEditor = open("table.pro", SOURCE);
		IProject project = proEditor.getEditorInput().getAdapter(IFile.class).getProject();
		ICommand[] builders = project.getDescription().getBuildSpec();
		assertTrue(project.hasNature(IDLProjectNature.IDL_NATURE_ID));
		// Creating the project must add both the IDL nature and the IDL builder.
		assertTrue(Arrays.stream(builders).anyMatch(b -> b.getBuilderName().equals("com.cyroro.idldt.core.IDLBuilder")));
		assertNotNull(ui(() -> proEditor.getAdapter(IContentOutlinePage.class)));
		// the Outline view lists the file's routines
		ContentOutline outline = (ContentOutline) ui(() -> proEditor.getSite().getPage().showView(IPageLayout.ID_OUTLINE));
		waitFor("the routines in the outline", 30, () -> ui(() -> {
			// The Outline view shows the page of the active editor, so the editor is activated
			// again on every try.
			proEditor.getSite().getPage().activate(proEditor);
			Tree tree = (Tree) outline.getCurrentPage().getControl();
			if (tree.getItemCount() == 0)
				return false;
			// the user expands the file's node
			Event expand = new Event();
			expand.item = tree.getItem(0);
			// Sends the Expand event that a user's click on the node would.
			tree.notifyListeners(SWT.Expand, expand);
			// Names are upper-cased so the check holds whatever case the outline shows them in.
			String items = Arrays.toString(tree.getItem(0).getItems()).toUpperCase();
			return items.contains("PRINT_TABLE") && items.contains("TWICE");
		}));
		// linked with the editor, a click that only moves the caret into another routine selects it
		ui(() -> {
			((IDLOutlinePage) outline.getCurrentPage()).setLinkingEnabled(true);
			StyledText widget = proEditor.getViewer().getTextWidget();
			// The caret moves into the return line of twice without selecting any text.
			widget.setCaretOffset(SOURCE.indexOf("return"));
			Event click = new Event();
			click.button = 1;
			widget.notifyListeners(SWT.MouseUp, click);
			return null;
		});
		waitFor("TWICE selected in the outline", 30, () -> ui(() -> {
			TreeItem[] selected = ((Tree) outline.getCurrentPage().getControl()).getSelection();
			return selected.length == 1 && selected[0].getText().toUpperCase().contains("TWICE");
		}));

		// content assist at "pri" proposes IDL's PRINT and the file's own PRINT_TABLE once parsed
		waitFor("PRINT and PRINT_TABLE proposed", 30, () -> {
			String[] names = ui(() -> {
				// the user asks for assist in the active editor window
				proEditor.getSite().getShell().forceActive();
				// With no active shell the try returns no names, so waitFor tries again.
				if (Display.getDefault().getActiveShell() == null)
					return new String[0];
				IDocument doc = proEditor.getViewer().getDocument();
				// The processor is called directly at the end of the document, right after "pri".
				ICompletionProposal[] proposals = new ProCompletionProcessor()
						.computeCompletionProposals(proEditor.getViewer(), doc.getLength());
				return proposals == null ? new String[0]
						: Arrays.stream(proposals).map(p -> p.getDisplayString().toUpperCase()).toArray(String[]::new);
			});
			// PRINT_TABLE is matched as a prefix because the display string may carry more after
			// the name. PRINT must match exactly or be followed by a space, so the check cannot be
			// satisfied by PRINT_TABLE.
			return Arrays.stream(names).anyMatch(n -> n.startsWith("PRINT_TABLE"))
					&& Arrays.stream(names).anyMatch(n -> n.equals("PRINT") || n.startsWith("PRINT "));
		});
	}

	@Test
	void savesLeaveOneEntryPerRoutineInTheCodeModel() throws Exception {
		ProEditor editor = open("saved.pro", "pro saved_routine\nend\n");
		IIDLDOMManager dom = IDLDOMManager.getActiveManager();
		// procedures (1) of no class (4) from files (0x10)
		waitFor("saved.pro parsed", 30, () -> dom.findRoutines("saved_routine", 0x15).length == 1);
		try {
			// each save reparses the file for the editor and for the workspace change
			for (int i = 0; i < 10; i++)
				ui(() -> {
					// Each save follows a real change: a newline at the start keeps the editor
					// dirty.
					editor.getViewer().getDocument().replace(0, 0, "\n");
					editor.doSave(new NullProgressMonitor());
					return null;
				});
			// Waits for all queued reparses before counting, so a duplicate entry added late
			// cannot be missed.
			dom.waitUntilIdle();
			assertEquals(1, dom.findRoutines("saved_routine", 0x15).length);
		} finally {
			// Closes without saving.
			ui(() -> editor.getSite().getPage().closeEditor(editor, false));
		}
	}

	// ---- syntax colouring

	/** Colour and font style of the word in the editor's text widget, first and last character alike. */
	private static String style(ProEditor editor, String text, String word) {
		return ui(() -> {
			// Uses the first occurrence, so each word checked must first appear where it has the
			// colour under test.
			int offset = text.indexOf(word);
			StyleRange first = editor.getViewer().getTextWidget().getStyleRangeAtOffset(offset);
			// Styles are read at both ends of the word, so a word coloured only in part shows as
			// two styles joined by " / ".
			StyleRange last = editor.getViewer().getTextWidget().getStyleRangeAtOffset(offset + word.length() - 1);
			// No style range or no foreground colour reads as "none".
			String a = first == null || first.foreground == null ? "none" : first.foreground.getRGB() + " " + first.fontStyle;
			String b = last == null || last.foreground == null ? "none" : last.foreground.getRGB() + " " + last.fontStyle;
			return a.equals(b) ? a : a + " / " + b;
		});
	}

	/** Colour and font style that the syntax colouring preferences give the colour id. */
	private static String preference(String id) {
		IPreferenceStore store = UIPreferenceManager.getPreferenceStore();
		// The same form as style returns: the colour's RGB, a space, and the font style stored
		// under the id with "_FONTSTYLE".
		return PreferenceConverter.getColor(store, id) + " " + store.getInt(id + "_FONTSTYLE");
	}

	@Test
	void editorColoursKeywordsStringsCommentsSystemVariablesAndIDLRoutinesAsThePreferencesSay() throws Exception {
		String text = "pro colours\n  if !pi gt 3 then print, 'pi' ; note\nend\n";
		ProEditor editor = open("colours.pro", text);
		// Waits until PRINT has its colour; colouring may arrive after the editor opens.
		waitFor("IDL's PRINT coloured as a system procedure", 30,
				() -> style(editor, text, "print").equals(preference("SYSTEM_PROCEDURE_COLOR")));
		List<String> styles = List.of(style(editor, text, "pro"), style(editor, text, "if"),
				style(editor, text, "'pi'"), style(editor, text, "; note"), style(editor, text, "!pi"));
		assertEquals(List.of(preference("RESERVED_WORD_COLOR"), preference("RESERVED_WORD_COLOR"),
				preference("STRING_COLOR"), preference("COMMENT_COLOR"), preference("PLAIN_TEXT_COLOR")), styles);
		// pro and if share the reserved-word style, so four distinct styles prove the other kinds
		// really differ from each other.
		assertEquals(4, new HashSet<>(styles).size());
	}

	// ---- toggle comment

	@Test
	void toggleCommentCommentsTheSelectedLinesAndUncommentsThem() throws Exception {
		String text = "a = 1\nb = 2\nc = 3\n";
		ProEditor editor = open("toggle.pro", text);
		IDocument doc = ui(() -> editor.getViewer().getDocument());
		ui(() -> {
			// Offsets 0 to 9 cover "a = 1\n" and part of "b = 2". Both lines are commented while c
			// = 3 is left alone.
			editor.getSelectionProvider().setSelection(new TextSelection(doc, 0, 9));
			return null;
		});
		// Ctrl+; runs the command in the active editor (another editor may have become active since)
		Callable<Object> toggle = () -> {
			// The editor is activated inside the callable, because the command acts on whichever
			// editor is active when it runs.
			editor.getSite().getPage().activate(editor);
			return PlatformUI.getWorkbench().getService(IHandlerService.class)
					.executeCommand("com.cyroro.idldt.ui.commands.Coding.ToggleComment", null);
		};
		try {
			ui(toggle);
			// The first run prefixes each selected line with ";".
			assertEquals(";a = 1\n;b = 2\nc = 3\n", ui(() -> doc.get()));
			ui(toggle);
			// The second run removes those prefixes, giving back the original text.
			assertEquals(text, ui(() -> doc.get()));
		} finally {
			ui(() -> editor.getSite().getPage().closeEditor(editor, false));
		}
	}

	@Test
	void addIDLdocCommentDocumentsTheRoutineAtTheCaret() throws Exception {
		// the caret is in a named structure, which the code model keeps beside the routine
		String text = "pro stub, count, LIMIT=limit\n  s = {stub, n: count}\n  print, count\nend\n";
		// The routine has one parameter, count, and one keyword, LIMIT.
		ProEditor editor = open("stub.pro", text);
		IDocument doc = ui(() -> editor.getViewer().getDocument());
		// The wait ends once the editor has a parsed node.
		waitFor("stub.pro parsed", 30, () -> ui(() -> IDLEditorUtilities.getEditorsNode(editor.getEditorInput(), 20)) != null);
		try {
			String documented = ui(() -> {
				editor.getSite().getPage().activate(editor);
				// The caret is placed inside the structure, not on the pro line.
				editor.selectAndReveal(text.indexOf("n: count"), 0);
				PlatformUI.getWorkbench().getService(IHandlerService.class)
						.executeCommand("com.cyroro.idldt.ui.commands.Coding.AddIDLDocStub", null);
				// The expected stub opens with ";+" and ends with ";-" directly before the
				// original text. The parameter and keyword are listed under their headings.
				return doc.get();
			});
			// the comment is all comment lines, with the routine's parameter and keyword
			assertTrue(documented.startsWith(";+\n; :Description:\n") && documented.contains("\n; :Params:\n;    count\n")
					&& documented.contains("\n; :Keywords:\n;    LIMIT\n") && documented.endsWith(";-\n" + text), documented);
		} finally {
			ui(() -> editor.getSite().getPage().closeEditor(editor, false));
		}
	}

	@Test
	void idldocTemplateLineStartingWithAVariableKeepsTheVariableOnItsText() throws Exception {
		// the line gets the comment prefix in front of the variable
		Template template = new Template("t", "", ProTemplateCompletionProcessor.IDLDOC_CONTEXT, ";+\n${cursor}text\n;-", true);
		// A fresh document with an empty region is enough to evaluate the template.
		ProDocumentTemplateContext context = new ProDocumentTemplateContext(new ProContextType(), new Document(), 0, 0);
		context.setReadOnly(false); // as a template proposal applies it
		TemplateBuffer buffer = ui(() -> context.evaluate(template));
		TemplateVariable cursor = Arrays.stream(buffer.getVariables()).filter(v -> v.getType().equals("cursor")).findFirst().get();
		// The cursor variable must sit exactly where "text" starts. A comment prefix added in
		// front of the line therefore has to go before the variable, not between it and its text.
		assertEquals(buffer.getString().indexOf("text"), cursor.getOffsets()[0], buffer.getString());
	}

	@SuppressWarnings("unchecked")
	@Test
	void closedEditorLeavesNoHoverListenerInTheWindow() throws Exception {
		// the text hover follows the Debug view's selection
		ISelectionService service = ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getSelectionService());
		// Reads the selection service's private targetedListeners map by reflection; the map's
		// keys are part ids.
		Field targeted = service.getClass().getDeclaredField("targetedListeners");
		targeted.setAccessible(true);
		Callable<Integer> debugViewListeners = () -> ui(() -> ((Map<String, Set<?>>) targeted.get(service))
				.getOrDefault("org.eclipse.debug.ui.DebugView", Set.of()).size());
		int before = debugViewListeners.call();
		ProEditor editor = open("closed.pro", "pro closed\nend\n");
		ui(() -> editor.getSite().getPage().closeEditor(editor, false));
		// Opening and closing an editor must leave the Debug view's listener count where it was.
		assertEquals(before, debugViewListeners.call());
	}

	@Test
	void macroLineCodeIsTheLineOfTheCaretCountedFromOne() throws Exception {
		String text = "pro macro_line\n  x = 1\n  y = 2\nend\n";
		ProEditor editor = open("macro_line.pro", text);
		try {
			String before = console();
			ui(() -> {
				editor.getSite().getPage().activate(editor);
				editor.selectAndReveal(text.indexOf("y = 2"), 0);
				// %L is expanded to the caret's line; the caret sits on "y = 2", the third line
				// counting from one.
				new MacroAction("Line", editor.getSite().getWorkbenchWindow(), "print, 'caret on line', %L").run();
				return null;
			});
			// print pads the integer, hence the spaces before 3.
			waitForConsole(before, "caret on line       3");
		} finally {
			ui(() -> editor.getSite().getPage().closeEditor(editor, false));
		}
	}

	// ---- auto-indent and auto-close of code blocks

	@Test
	void enterAfterABlockOpenerIndentsTheNewLineAndClosesTheBlock() throws Exception {
		String text = "pro p\n  if x then begin\nend\n";
		ProEditor editor = open("block.pro", text);
		try {
			String typed = ui(() -> {
				editor.getSite().getPage().activate(editor);
				StyledText widget = editor.getViewer().getTextWidget();
				// The caret goes right after "begin".
				widget.setSelection(text.indexOf("begin") + 5);
				widget.insert(widget.getLineDelimiter()); // what the Enter key types
				return editor.getViewer().getDocument().get();
			});
			// The regex requires the new line to be indented past the if line's two spaces, and
			// endif to be added at the if's indent.
			assertTrue(typed.matches("pro p\n  if x then begin\n  [ \t]+\n  endif\nend\n"), typed);

			// Enter at the end of a block opener with a comment after begin keeps the next line whole
			String commented = "pro p\n  if x then begin ; note\n  y = 1\nend\n";
			typed = ui(() -> {
				editor.getViewer().getDocument().set(commented);
				StyledText widget = editor.getViewer().getTextWidget();
				// The caret goes after the trailing comment, at the end of the line.
				widget.setSelection(commented.indexOf("note") + 4);
				widget.insert(widget.getLineDelimiter());
				return editor.getViewer().getDocument().get();
			});
			// The following line y = 1 must be unchanged, and "note" appearing only once shows the
			// comment was neither moved nor copied.
			assertTrue(typed.startsWith("pro p\n  if x then begin ; note\n") && typed.endsWith("\n  y = 1\nend\n")
					&& typed.indexOf("note") == typed.lastIndexOf("note"), typed);
		} finally {
			ui(() -> editor.getSite().getPage().closeEditor(editor, false));
		}
	}

	// ---- hyperlink to a routine's definition

	@Test
	void hyperlinkOnARoutineCallOpensItsDefinition() throws Exception {
		// Opens the table.pro that already exists, which defines twice.
		ProEditor table = open("table.pro", SOURCE);
		String text = "pro caller\n  print, twice(2)\nend\n";
		ProEditor caller = open("caller.pro", text);
		// getSourceViewerConfiguration is not public, so it is reached by reflection to get the
		// editor's own hyperlink detectors.
		Method configuration = AbstractTextEditor.class.getDeclaredMethod("getSourceViewerConfiguration");
		configuration.setAccessible(true);
		IHyperlinkDetector[] detectors = ui(() -> ((SourceViewerConfiguration) configuration.invoke(caller))
				.getHyperlinkDetectors(caller.getViewer()));
		// A one-element array lets the lambda hand the link out.
		IHyperlink[] link = new IHyperlink[1];
		waitFor("a hyperlink on the call of TWICE", 30, () -> ui(() -> {
			for (IHyperlinkDetector d : detectors) {
				// The offset is two characters into "twice" with length 0, as when the mouse rests
				// over the word.
				IHyperlink[] links = d.detectHyperlinks(caller.getViewer(), new Region(text.indexOf("twice") + 2, 0), false);
				if (links != null && links[0] instanceof IDLElementHyperlink)
					link[0] = links[0];
			}
			return link[0] != null;
		}));
		// The link spans the whole five-letter name, not just the hovered offset.
		assertEquals(new Region(text.indexOf("twice"), 5), link[0].getHyperlinkRegion());
		assertEquals(table, ui(() -> {
			link[0].open();
			return table.getSite().getPage().getActiveEditor();
		}));
		ITextSelection selection = ui(() -> (ITextSelection) table.getSelectionProvider().getSelection());
		// The first "twice" in SOURCE is the function's definition, so the editor must select that
		// name there, five characters long.
		assertEquals(SOURCE.indexOf("twice") + " 5", selection.getOffset() + " " + selection.getLength());
	}
}
