/*
 * Runs, compiles and debugs IDL code from the Pro editor and the IDL session, and checks the
 * console, markers, annotations, breakpoints and the IDL debug thread's state. file writes a
 * source into the RunDebugTest IDL project, open shows it in a ProEditor that has focus, and
 * command runs a command as the editor's key binding would. Line numbers mix two bases: editor
 * lines and annotations are 0-based, while IDL and marker lines are 1-based. Tests that set
 * breakpoints or stop IDL undo this in finally blocks, so later tests start with IDL at its main
 * level.
 */
package com.cyroro.idldt.tests;

import static com.cyroro.idldt.tests.WorkbenchHelper.console;
import static com.cyroro.idldt.tests.WorkbenchHelper.all;
import static com.cyroro.idldt.tests.WorkbenchHelper.focusConsole;
import static com.cyroro.idldt.tests.WorkbenchHelper.key;
import static com.cyroro.idldt.tests.WorkbenchHelper.ui;
import static com.cyroro.idldt.tests.WorkbenchHelper.waitFor;
import static com.cyroro.idldt.tests.WorkbenchHelper.waitForConsole;
import static com.cyroro.idldt.tests.WorkbenchHelper.waitForIDL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.sourcelookup.containers.LocalFileStorage;
import org.eclipse.debug.ui.actions.IToggleBreakpointsTarget;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.jface.bindings.Binding;
import org.eclipse.jface.bindings.keys.KeySequence;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.MarkerAnnotation;
import org.eclipse.ui.keys.IBindingService;
import org.junit.jupiter.api.Test;

import com.cyroro.idldt.actions.StopAction;
import com.cyroro.idldt.core.IDLProjectNature;
import com.cyroro.idldt.core.IDLProjectProperties;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.ips.debugmodel.IDLStackFrame;
import com.cyroro.idldt.core.ips.debugmodel.IDLThread;
import com.cyroro.idldt.core.ips.debugmodel.IIDLBreakpoint;
import com.cyroro.idldt.core.ips.launching.IDLLaunchDelegate;
import com.cyroro.idldt.core.ips.launching.ProSourceLookupDirector;
import com.cyroro.idldt.proeditor.ProDebugModelPresentation;
import com.cyroro.idldt.proeditor.ProEditor;

/** Jobs 5, 11-14 and 20: IDL opening a file, opening a .sav file, run and compile the edited file, compile errors, the compile order of a project build, breakpoints, the IDL launch. */
class RunDebugTest {

	/**
	 * IDL has to be idle before a write, since a save may trigger a compile. An existing file is
	 * overwritten with force set and no local history, so reruns reuse the same project.
	 */
	private static IFile file(String name, String source) throws Exception {
		waitForIDL();
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("RunDebugTest");
		if (!project.exists())
			project = IDLProjectNature.createIDLProject("RunDebugTest", null, true);
		IFile file = project.getFile(name);
		if (file.exists())
			file.setContents(new ByteArrayInputStream(source.getBytes()), true, false, null);
		else
			file.create(new ByteArrayInputStream(source.getBytes()), true, null);
		return file;
	}

	private static ProEditor open(IFile file) {
		// Activation, focus and the dispatch loop run before returning, so focus and activation
		// events are handled before the test uses the editor.
		IEditorPart editor = ui(() -> {
			IEditorPart part = IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), file);
			// the editor is the active part, as when the user works in it
			part.getSite().getPage().activate(part);
			part.setFocus();
			while (part.getSite().getShell().getDisplay().readAndDispatch()) {
			}
			return part;
		});
		// This fails the test if the workbench opened the file in some other editor.
		return assertInstanceOf(ProEditor.class, editor);
	}

	/** Whether the editor's annotation model (what its ruler shows) has an annotation of the type on the 0-based line. */
	private static boolean hasAnnotation(ProEditor editor, String type, int line) {
		return ui(() -> {
			IAnnotationModel model = editor.getDocumentProvider().getAnnotationModel(editor.getEditorInput());
			for (Iterator<Annotation> i = model.getAnnotationIterator(); i.hasNext();) {
				Annotation a = i.next();
				// The annotation's line is derived from its position's offset through the editor's
				// document, so line is 0-based.
				if (type.equals(a.getType()) && editor.getViewer().getDocument().getLineOfOffset(model.getPosition(a).getOffset()) == line)
					return true;
			}
			return false;
		});
	}

	/** Runs a command of the IDL Run menu as its key binding does in the editor. */
	private static void command(IEditorPart editor, String id) {
		// The command is only run once IDL is idle, so it is not queued behind earlier work.
		waitForIDL();
		ui(() -> {
			// the editor is active and its selection is the window's when its key is pressed (a
			// debug suspend may have shown the Debug view or another editor)
			editor.getSite().getPage().activate(editor);
			while (editor.getSite().getShell().getDisplay().readAndDispatch()) {
			}
			// The editor is activated again after the events have been drained, because a pending
			// event may have activated another part in between.
			editor.getSite().getPage().activate(editor);
			return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getService(IHandlerService.class)
					.executeCommand(id, null);
		});
	}

	@Test
	void runOfTheEditedMainProgramShowsItsOutput() throws Exception {
		// x*7 with x = 6 prints 42, and the test waits for both parts of the output.
		ProEditor editor = open(file("hello_main.pro", "x = 6\nprint, 'main says ', x*7\nend\n"));
		String before = console();
		command(editor, "com.cyroro.idldt.ui.commands.run.Run");
		waitForConsole(before, "main says");
		waitForConsole(before, "42");
	}

	@Test
	void f8InTheEditorRunsTheEditedFileWhileTheDebugViewHasIdlsFrame() throws Exception {
		ProEditor editor = open(file("f8_main.pro", "print, 'F8 ran', 6*7\nend\n"));
		// the Debug view, once it shows IDL's frame, turns on the debugging context, whose F8 is Resume
		IContextActivation debugging = ui(() -> PlatformUI.getWorkbench().getService(IContextService.class)
				.activateContext("org.eclipse.debug.ui.debugging"));
		try {
			IBindingService bindings = PlatformUI.getWorkbench().getService(IBindingService.class);
			waitFor("F8 to be IDL's Compile and Run", 30, () -> ui(() -> {
				Binding b = bindings.getPerfectMatch(KeySequence.getInstance("F8"));
				return b != null && b.getParameterizedCommand().getId().equals("com.cyroro.idldt.ui.commands.run.Run");
			}));
			// the user clicks into the editor (the Debug view may have put IDL's frame on top of it)
			waitFor("the editor to take keys", 10, () -> ui(() -> {
				editor.getSite().getPage().activate(editor);
				editor.getViewer().getTextWidget().getShell().forceActive();
				return editor.getViewer().getTextWidget().forceFocus();
			}));
			String before = console();
			// F8 is sent as a key code with no character.
			key((char) 0, SWT.F8);
			waitForConsole(before, "F8 ran");
		} finally {
			ui(() -> {
				PlatformUI.getWorkbench().getService(IContextService.class).deactivateContext(debugging);
				return null;
			});
		}
	}

	@Test
	void runSelectedTextRunsTheSelectedLineInIdl() throws Exception {
		ProEditor editor = open(file("selected.pro", "pro selected\n  print, 'picked', 3*11\nend\n"));
		ui(() -> {
			IDocument doc = editor.getViewer().getDocument();
			// getLineLength includes the line delimiter, so the -1 selects "  print, 'picked',
			// 3*11" without its newline, and the run prints 3*11 = 33.
			editor.selectAndReveal(doc.getLineOffset(1), doc.getLineLength(1) - 1);
			return null;
		});
		String before = console();
		command(editor, "com.cyroro.idldt.ui.commands.Coding.RunSelectedText");
		waitForConsole(before, "33");
	}

	@Test
	void printSelectedTextPrintsTheSelectedExpressionInIdl() throws Exception {
		String text = "pro printed\n  x = 7*6 + 1\nend\n";
		ProEditor editor = open(file("printed.pro", text));
		ui(() -> {
			// Only "7*6" is selected, so the print shows 42, not 43.
			editor.selectAndReveal(text.indexOf("7*6"), 3);
			return null;
		});
		String before = console();
		command(editor, "com.cyroro.idldt.ui.commands.Coding.PrintSelectedText");
		waitForConsole(before, "42");
	}

	@Test
	void runProjectRunsTheProjectsRunCommand() throws Exception {
		// the run command of a new IDL project is its name
		ProEditor editor = open(file("rundebugtest.pro", "pro rundebugtest\n  print, 'project ran'\nend\n"));
		// the user clicks into the editor, so the window's selection is the editor's
		ui(() -> {
			// The caret is placed at offset 1 with nothing selected, which makes the editor's
			// input the window's selection.
			editor.selectAndReveal(1, 0);
			return null;
		});
		String before = console();
		command(editor, "com.cyroro.idldt.ui.commands.run.RunProject");
		waitForConsole(before, "project ran");
	}

	@Test
	void projectRoutineNamedLikeAnIdlSystemRoutineGetsAPathCollisionWarning() throws Exception {
		file("plot.pro", "pro plot\nend\n");
		waitFor("a path collision warning for PLOT", 30, () -> {
			try {
				// Only markers on the workspace root itself are searched (no subtypes, depth
				// zero), and the routine name is compared ignoring case.
				return Arrays.stream(ResourcesPlugin.getWorkspace().getRoot()
						.findMarkers("com.cyroro.idldt.ui.marker.IDLDupeRoutineWarningMarker", false, IResource.DEPTH_ZERO))
						.anyMatch(m -> "plot".equalsIgnoreCase(m.getAttribute("ROUTINE_NAME", "")));
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	void compileOrderSetOnItsPageFromTheBuildPageLinkIsTheOrderOfTheBuild() throws Exception {
		waitForIDL();
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("CompileOrderTest");
		if (!project.exists())
			project = IDLProjectNature.createIDLProject("CompileOrderTest", null, true);
		// The two files are created only if absent, so reruns keep the same project contents.
		for (String name : new String[] { "order_a", "order_b" })
			if (!project.getFile(name + ".pro").exists())
				project.getFile(name + ".pro").create(new ByteArrayInputStream(("pro " + name + "\nend\n").getBytes()), true, null);
		// the build only compiles (no session reset, resolve or save file)
		IDLProjectProperties props = ((IDLProjectNature) project.getNature(IDLProjectNature.IDL_NATURE_ID)).getIDLProjectProperties();
		props.setBuildBeginsWithReset(false);
		props.setResolveDependencies(false);
		props.setCreateSaveFile(false);
		IProject p = project;
		// the project's properties, IDL Project Build, its Compile Order link; order_b moved to the top
		Shell shell = ui(() -> {
			PreferenceDialog dialog = PreferencesUtil.createPropertyDialogOn(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), p,
					"com.cyroro.idldt.ui.properties_idl_project_build", null, null);
			dialog.setBlockOnOpen(false);
			dialog.open();
			return dialog.getShell();
		});
		ui(() -> {
			// Selecting the link switches the dialog to the compile order page, whose first List
			// holds the project's .pro files.
			all(shell, Link.class).stream().filter(l -> l.getText().contains("Compile Order")).findFirst().orElseThrow()
					.notifyListeners(SWT.Selection, new Event());
			org.eclipse.swt.widgets.List files = all(shell, org.eclipse.swt.widgets.List.class).get(0);
			// Setting the selection does not fire an event, so Selection is sent by hand to let
			// the page enable its Move to Top button.
			files.setSelection(files.indexOf("order_b.pro"));
			files.notifyListeners(SWT.Selection, new Event());
			for (String button : new String[] { "Move to Top", "Apply and Close" })
				all(shell, Button.class).stream().filter(b -> b.getText().equals(button)).findFirst().orElseThrow()
						.notifyListeners(SWT.Selection, new Event());
			return null;
		});
		// Apply and Close disposes the shell, so disposal shows that the order has been stored.
		waitFor("the properties dialog to close", 10, () -> ui(() -> shell.isDisposed()));
		// the build's output goes to the IDL console
		focusConsole();
		// Project > Build (the builder builds only while Build Automatically is off)
		IWorkspaceDescription description = ResourcesPlugin.getWorkspace().getDescription();
		// Auto-building is switched off for the build, as the comment above requires, and switched
		// back on in the finally block even if the build throws.
		description.setAutoBuilding(false);
		ResourcesPlugin.getWorkspace().setDescription(description);
		String before = console();
		try {
			p.build(IncrementalProjectBuilder.FULL_BUILD, null);
		} finally {
			description.setAutoBuilding(true);
			ResourcesPlugin.getWorkspace().setDescription(description);
		}
		// The test waits for order_a.pro and then looks only at the console text after the build
		// started. order_b.pro has to appear first in that text.
		waitForConsole(before, "order_a.pro");
		String built = console().substring(before.length());
		assertTrue(built.indexOf("order_b.pro") >= 0 && built.indexOf("order_b.pro") < built.indexOf("order_a.pro"), built);
	}

	@Test
	void compileOfAFileWithASyntaxErrorGivesAProblemMarker() throws Exception {
		// GDL tells the first as "% Parser syntax error", the second as "% Lexer/Parser syntax error"
		compileGivesAProblemMarker("broken.pro", "pro broken\n  x = (1 + \nend\n", 2);
		ProEditor editor = compileGivesAProblemMarker("broken2.pro", "pro broken2\n  b = 1\n  c = (b * 2\nend\n", 3);
		// deleting the line of the error and saving takes its marker away, and only that marker
		toggleBreakpoint(editor, 1);
		String path = editor.getEditorInput().getAdapter(IFile.class).getLocation().toOSString();
		try {
			ui(() -> {
				IDocument doc = editor.getViewer().getDocument();
				doc.replace(doc.getLineOffset(2), doc.getLineLength(2), "");
				editor.doSave(null);
				return null;
			});
			waitFor("the compile error marker to go with its line", 10, () -> {
				try {
					return Arrays.stream(ResourcesPlugin.getWorkspace().getRoot().findMarkers("com.cyroro.idldt.ui.marker.IDLCompileErrorMarker",
							false, IResource.DEPTH_ZERO)).noneMatch(m -> path.equals(m.getAttribute("EXTERNAL_FILE_PATH", "")));
				} catch (Exception e) {
					return false;
				}
			});
			assertTrue(breakpointsOf(path).length > 0);
			assertTrue(hasAnnotation(editor, "org.eclipse.debug.core.breakpoint", 1));
		} finally {
			// The breakpoint set above is removed even when an assertion fails, so it cannot stop
			// later runs.
			DebugPlugin.getDefault().getBreakpointManager().removeBreakpoints(breakpointsOf(path), true);
		}
	}

	private static ProEditor compileGivesAProblemMarker(String name, String source, int line) throws Exception {
		IFile file = file(name, source);
		ProEditor editor = open(file);
		String path = file.getLocation().toOSString();
		command(editor, "com.cyroro.idldt.ui.commands.run.Compile");
		waitFor("a compile error marker on " + name, 30, () -> {
			try {
				IMarker[] markers = ResourcesPlugin.getWorkspace().getRoot()
						.findMarkers("com.cyroro.idldt.ui.marker.IDLCompileErrorMarker", false, IResource.DEPTH_ZERO);
				// The marker sits on the workspace root and names its file through
				// EXTERNAL_FILE_PATH rather than through its resource.
				return Arrays.stream(markers).anyMatch(m -> path.equals(m.getAttribute("EXTERNAL_FILE_PATH", ""))
						&& m.getAttribute(IMarker.LINE_NUMBER, 0) == line);
			} catch (Exception e) {
				return false;
			}
		});
		// the editor marks the line of the error
		waitFor("a compile error annotation on line " + line + " of the editor", 10, () -> ui(() -> {
			IAnnotationModel model = editor.getDocumentProvider().getAnnotationModel(editor.getEditorInput());
			IDocument doc = editor.getDocumentProvider().getDocument(editor.getEditorInput());
			for (Iterator<Annotation> i = model.getAnnotationIterator(); i.hasNext();) {
				Annotation a = i.next();
				if (a instanceof MarkerAnnotation && ((MarkerAnnotation) a).getMarker().getType()
						.equals("com.cyroro.idldt.ui.marker.IDLCompileErrorMarker")
						&& doc.getLineOfOffset(model.getPosition(a).getOffset()) == line - 1)
					return true;
			}
			return false;
		}));
		return editor;
	}

	/** Toggles a line breakpoint on the editor's line (from 0) as the ruler does. */
	private static void toggleBreakpoint(ProEditor editor, int line) {
		IToggleBreakpointsTarget target = editor.getAdapter(IToggleBreakpointsTarget.class);
		ui(() -> {
			IDocument doc = editor.getViewer().getDocument();
			// An empty selection at the line's start is what the ruler passes, and calling it
			// again on the same line removes the breakpoint.
			target.toggleLineBreakpoints(editor, new TextSelection(doc, doc.getLineOffset(line), 0));
			return null;
		});
	}

	/** The IDL line breakpoints in the file. */
	private static IBreakpoint[] breakpointsOf(String path) {
		return Arrays.stream(DebugPlugin.getDefault().getBreakpointManager().getBreakpoints("idl.debugModel"))
				.filter(b -> ((IIDLBreakpoint) b).getFilePath().equals(path)).toArray(IBreakpoint[]::new);
	}

	@Test
	void togglingABreakpointOnAnEditorLineMakesAnIdlLineBreakpoint() throws Exception {
		IFile file = file("stops.pro", "pro stops\n  print, 'a'\n  print, 'b'\nend\n");
		ProEditor editor = open(file);
		String path = file.getLocation().toOSString();
		toggleBreakpoint(editor, 2);
		IIDLBreakpoint bp = (IIDLBreakpoint) Arrays.stream(breakpointsOf(path)).findFirst().orElseThrow();
		assertEquals(3, bp.getLine());
		assertEquals("com.cyroro.idldt.core.marker.IDLExternalLineBreakpoint", bp.getMarker().getType());
		// the Breakpoints view's label
		assertEquals("Line Breakpoint: stops.pro [line: 3]", bp.getMarker().getAttribute(IMarker.MESSAGE));
		// the editor's ruler shows it: a breakpoint annotation on line 3 of the editor's annotation model
		waitFor("the breakpoint's mark in the ruler", 10, () -> hasAnnotation(editor, "org.eclipse.debug.core.breakpoint", 2));
		// toggling the same line again takes the breakpoint away
		toggleBreakpoint(editor, 2);
		assertEquals(0, breakpointsOf(path).length);
	}

	@Test
	void idlAtItsPromptShowsAsNotRunningAfterACommandThatLeavesTheDebugModel() throws Exception {
		waitForIDL();
		// the workbench's own commands at start (preferences, paths) update no debug model either
		IPS.commands().queueSilentExecuteString("idle_check = 1");
		waitForIDL();
		IDLThread thread = IPS.proxy().getDebugTarget().getThread();
		waitFor("the IDL thread at the prompt", 30, () -> thread.getThreadState() == IDLThread.IDLE && !thread.canSuspend());
	}

	@Test
	void breakpointStopsIdlWithTheCallStackAndStepsGoOn() throws Exception {
		IFile file = file("bpstop.pro", "pro bpstop_sub, a\n  b = a * 2\n  print, 'sub', b\nend\n"
				+ "pro bpstop\n  x = 5 & s = {n: 3}\n  bpstop_sub, x\n  print, 'after', x\nend\n");
		ProEditor editor = open(file);
		String path = file.getLocation().toOSString();
		toggleBreakpoint(editor, 1);
		IDLThread thread = IPS.proxy().getDebugTarget().getThread();
		try {
			command(editor, "com.cyroro.idldt.ui.commands.run.Run");
			waitFor("IDL to stop at the breakpoint", 30, () -> thread.getThreadState() == IDLThread.SUSPENDED);
			IDLStackFrame[] frames = thread.getIDLStackFrames();
			// The expected stack is the stopped routine, its caller at the call line, and $MAIN$.
			assertEquals(3, frames.length);
			assertEquals("BPSTOP_SUB 2 " + path, frames[0].getName() + " " + frames[0].getLineNumber() + " " + frames[0].getFilePath());
			assertEquals("BPSTOP 7 " + path, frames[1].getName() + " " + frames[1].getLineNumber() + " " + frames[1].getFilePath());
			assertEquals("$MAIN$", frames[2].getName());
			// the caller's frame has its variables too, a structure with its tags
			assertEquals("5", frames[1].getIDLVariable("X").getValue().getValueString().trim());
			assertEquals("N", frames[1].getIDLVariable("S").getValue().getVariables()[0].getName());
			assertEquals(1, thread.getBreakpoints().length);
			// the stopped line shows in the editor the file is open in, not in a second one
			waitFor("the current line marked in the editor", 30, () -> hasAnnotation(editor, "org.eclipse.debug.ui.currentIP", 1));

			// step over runs line 2: IDL stops at line 3 with B set
			thread.stepOver();
			waitFor("the step to line 3", 30, () -> thread.getTopIDLStackFrame().getLineNumber() == 3 && !thread.isStepping());
			assertEquals("10", thread.getTopIDLStackFrame().getIDLVariable("B").getValue().getValueString().trim());
			// step out goes back to the caller, after the call
			thread.stepReturn();
			waitFor("the step out to BPSTOP line 8", 30, () -> "BPSTOP".equals(thread.getTopIDLStackFrame().getName())
					&& thread.getTopIDLStackFrame().getLineNumber() == 8);
			String before = console();
			thread.resume();
			waitForConsole(before, "after");
			waitFor("IDL back at its main level", 30, () -> thread.getThreadState() == IDLThread.IDLE);

			// a reset while stopped leaves IDL at its main level, without variables
			command(editor, "com.cyroro.idldt.ui.commands.run.Run");
			waitFor("IDL to stop at the breakpoint again", 30, () -> thread.getThreadState() == IDLThread.SUSPENDED);
			// The reset happens while IDL is stopped at the breakpoint, and afterwards only
			// $MAIN$, with no variables, may remain.
			CommandLineTest.reset();
			waitFor("the debug model at the main level alone, without variables", 30, () -> {
				IDLStackFrame[] main = thread.getIDLStackFrames();
				return main.length == 1 && "$MAIN$".equals(main[0].getName()) && main[0].getIDLVariables().length == 0;
			});
		} finally {
			DebugPlugin.getDefault().getBreakpointManager().removeBreakpoints(breakpointsOf(path), true);
			// retall returns IDL to its main level whatever state the test stopped in.
			IPS.commands().queueExecuteString("retall");
		}
	}

	@Test
	void stopAfterASuspendOrWhileRunningLeavesNoCurrentLineInTheEditor() throws Exception {
		// The loop waits 40 times 0.5 s, so it is still running when the stop arrives.
		ProEditor editor = open(file("ticks.pro", "pro ticks\n  for i = 1, 40 do wait, 0.5\nend\n"));
		IDLThread thread = IPS.proxy().getDebugTarget().getThread();
		// Rounds 0, 2 and 4 suspend before stopping, so the editor shows a current line first;
		// rounds 1, 3 and 5 stop while IDL runs.
		for (int i = 0; i < 6; i++) {
			command(editor, "com.cyroro.idldt.ui.commands.run.Run");
			// The Run command must have been sent from the queue, not just queued, before the loop
			// counts as running.
			waitFor("the loop to run", 30, () -> thread.getThreadState() == IDLThread.RUNNING && IPS.proxy().isQueueEmpty());
			Thread.sleep(500);
			if (i % 2 == 0) {
				thread.suspend();
				waitFor("the current line marked in the editor", 30, () -> hasAnnotation(editor, "org.eclipse.debug.ui.currentIP", 1));
			}
			ui(() -> {
				new StopAction().run();
				return null;
			});
			waitFor("IDL back at its main level", 30, () -> thread.getThreadState() == IDLThread.IDLE && thread.getIDLStackFrames().length == 1);
			waitForIDL();
			// The pause gives late annotation updates time to arrive, so a marker left behind by
			// the stop would show in the check below.
			Thread.sleep(1000);
			// neither the current line's marker nor that of a frame below it
			assertTrue(!hasAnnotation(editor, "org.eclipse.debug.ui.currentIP", 1) && !hasAnnotation(editor, "org.eclipse.debug.ui.secondaryIP", 1),
					"the line is still marked after stop " + i);
		}
	}

	@Test
	void sourceOfAStopInAFileTheWorkspaceDoesNotKnowYetOpensFromTheFileSystem() throws Exception {
		// saved_outside.pro is written to disk without a refresh, so the workspace has no resource
		// for it.
		IProject project = file("known.pro", "pro known\nend\n").getProject();
		File unknown = new File(project.getLocation().toFile(), "saved_outside.pro");
		Files.writeString(unknown.toPath(), "pro saved_outside\nend\n");
		assertInstanceOf(FileStoreEditorInput.class, new ProDebugModelPresentation().getEditorInput(new LocalFileStorage(unknown)));
	}

	@Test
	void localIdlApplicationLaunchGetsTheProSourceLookup() throws Exception {
		waitForIDL();
		// An unsaved configuration, named after the project, is launched in debug mode, and the
		// launch is removed afterwards so it does not stay in the launch manager.
		ILaunch launch = IDLLaunchDelegate.getIDLLaunchConfigType().newInstance(null, "RunDebugTest")
				.launch(ILaunchManager.DEBUG_MODE, null);
		assertInstanceOf(ProSourceLookupDirector.class, launch.getSourceLocator());
		assertTrue(Arrays.asList(DebugPlugin.getDefault().getLaunchManager().getLaunches()).contains(launch));
		DebugPlugin.getDefault().getLaunchManager().removeLaunch(launch);
	}

	@Test
	void idlAskingToEditAFileOpensItInTheProEditor() throws Exception {
		IFile file = file("opened_by_idl.pro", "pro opened_by_idl\nend\n");
		// IDL's .edit is asked to open the file, and the workbench must show it in a ProEditor
		// titled with the file's name.
		IPS.commands().queueExecuteString(".edit '" + file.getLocation().toOSString() + "'");
		waitFor("IDL's .edit to open the file in the Pro editor", 30, () -> ui(() -> Arrays
				.stream(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getEditorReferences())
				.anyMatch(r -> r.getId().equals("com.cyroro.idldt.proeditor.ProEditor")
						&& r.getTitle().equals("opened_by_idl.pro"))));
	}

	@Test
	void openingASavFileRestoresItsVariablesInIdl() throws Exception {
		// The empty opened.pro only makes sure the project exists; the .sav file is placed in that
		// project.
		IFile sav = file("opened.pro", "").getProject().getFile("opened.sav");
		// The variable is saved and then deleted, so it can only come back through the restore
		// that opening the .sav file triggers.
		IPS.commands().queueExecuteString("sav_kept = 42 & save, sav_kept, filename='" + sav.getLocation().toOSString()
				+ "' & delvar, sav_kept");
		waitForIDL();
		sav.refreshLocal(IResource.DEPTH_ZERO, null);
		ui(() -> IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), sav));
		waitForIDL();
		String before = console();
		IPS.commands().queueExecuteString("print, sav_kept + 1");
		// The restored 42 plus 1 prints 43.
		waitForConsole(before, "43");
	}
}
