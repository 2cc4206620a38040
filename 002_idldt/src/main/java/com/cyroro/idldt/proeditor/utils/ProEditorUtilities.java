/*
 * Static helpers that connect the .pro editor to the DOM, the IDL process and the breakpoint
 * manager. Name lookups go through one lazily created, shared ProDOMFinder, and fall back to a
 * superclass search for names that start with "self->". Routine lookups queue a command to the IDL
 * process and wait until IDL is available again. The file that comes back is then parsed, opened
 * through openNativeFileInEditor and highlighted through showNodeInEditor. The other methods read
 * line text, annotations or character counts from editors or from disk, move breakpoints from a
 * placeholder input to a real file, and refresh open editors.
 */
package com.cyroro.idldt.proeditor.utils;

import com.cyroro.idldt.core.dom.IDOMFile;
import com.cyroro.idldt.core.dom.IDOMNode;
import com.cyroro.idldt.core.dom.IIDLCUMember;
import com.cyroro.idldt.core.dom.IIDLCompilationUnit;
import com.cyroro.idldt.core.dom.ISourceCodeRange;
import com.cyroro.idldt.core.dom.ISourceCodeReference;
import com.cyroro.idldt.core.internal.dom.IDLDOMManager;
import com.cyroro.idldt.core.ips.IIPSProxy;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.ips.IPS_Access;
import com.cyroro.idldt.core.ips.debugmodel.IDLBreakpointManager;
import com.cyroro.idldt.core.ips.debugmodel.IDLExternalLineBreakpoint;
import com.cyroro.idldt.core.ips.debugmodel.IIDLBreakpoint;
import com.cyroro.idldt.core.ips.messages.javatoidl.JavaToIDLMessage;
import com.cyroro.idldt.core.utils.CoreUtilities;
import com.cyroro.idldt.internal.ui.NonExistentProEditorInput;
import com.cyroro.idldt.proeditor.ProEditor;
import com.cyroro.idldt.proeditor.pro.ProCompletionProcessor;
import com.cyroro.idldt.profiler.ProfilerStartAction;
import com.cyroro.idldt.ui.IDLEditorUtilities;
import com.cyroro.idldt.ui.UIPlugin;
import com.cyroro.jdml.ips.IDLVariable;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.IDocumentProvider;

public class ProEditorUtilities
{
	/**
	 * Created on first use by findNodesByName or findMethodUsingInheritedClasses and reused by
	 * every later lookup.
	 */
	private static ProDOMFinder pDOMfinder = null;
	
	/**
	 * Looks up DOM nodes for a name and returns null when nothing matches. A leading "self->" is
	 * stripped, and if the plain lookup fails the rest is split at "::" and searched for in the
	 * superclasses; e.g. "self->Foo::Draw" becomes "Foo::Draw", then class "Foo" and method
	 * "Draw".
	 */
	public static IDOMNode[] findNodesByName(String name, int findFlags)
	{	
		if (pDOMfinder == null) {
			pDOMfinder = new ProDOMFinder();
		}
		boolean bSearchInheritedClasses = false;
		String searchName;
		
		if (name.indexOf("self->") == 0) {
			// 6 is the length of "self->".
			searchName = name.substring(6);
			bSearchInheritedClasses = true;
		}
		else {
			searchName = name;
		}
		
		IDOMNode[] domNodes = pDOMfinder.findByName(searchName, findFlags);
		
		//Method wasn't found but this is a class method.
		//Look for this method from this classes inherited method list.
		if (domNodes == null && bSearchInheritedClasses) {
			// The text before the first "::" is taken as the class and the text after it as the
			// method.
			int j = searchName.indexOf("::");
			String className = searchName.substring(0, j);
			String methodName = searchName.substring(j+2);
			domNodes = ProEditorUtilities.findMethodUsingInheritedClasses(className, methodName);
		}

		return domNodes;
	}
	
	/**
	 * Check to see if this method exists for a super class of 'className'
	 * Do a DFS for the method
	 * @param className
	 * @param methodName
	 * @return
	 */
	protected static IDOMNode[] findMethodUsingInheritedClasses(String className, String methodName)
	{
		IDOMNode[] domNodes = null;
		
		if (pDOMfinder == null) {
			pDOMfinder = new ProDOMFinder();
		}
		
		// The direct superclasses of className; when there are none the search returns null, which
		// is also how the recursion stops.
		String[] superClassNames = ProCompletionProcessor.getSuperClassNames(className);
		if (superClassNames == null || superClassNames.length == 0) {
			return null;
		}
		
		//Search the direct super classes first (BFS), then search further.
		for (int i = 0; i < superClassNames.length; i++) {
			// Superclass lookups always pass 0 as flags, whatever findFlags the original call
			// used.
			domNodes = pDOMfinder.findByName(superClassNames[i] + "::" + methodName, 0);
			if (domNodes != null) {
				return domNodes;
			}
		}
		
		//do a DFS, this time search even deeper.
		for (int i = 0; i < superClassNames.length; i++) {
			// Recurses into each superclass in order, so all of the first superclass's ancestry is
			// searched before the second superclass's.
			domNodes = findMethodUsingInheritedClasses(superClassNames[i], methodName);
			if (domNodes != null) {
				return domNodes;
			}
		}	
		
		// Reached only when every recursive search returned null, so the result here is null.
		return domNodes;
	}
		
	/**
	 * Returns the current document text of a ProEditor, as held by its document provider, or null
	 * for any other kind of editor.
	 */
	public static String getEditorsText(IEditorPart editor) {
		String editorText = null;
		
		if (editor instanceof ProEditor) {
			ProEditor proEditor = (ProEditor)editor;
			IEditorInput input = proEditor.getEditorInput();
			IDocumentProvider docProvider = proEditor.getDocumentProvider();
			IDocument doc = docProvider.getDocument(input);
			editorText = doc.get();
		}
		
		return editorText;
	}
	
	/**
	 * Asks the running IDL process which file defines a routine. It returns null at once if the
	 * name is not an IDL identifier or IDL is not available. Otherwise it queues a
	 * FindFileByRoutine and returns that command's result once IDL is available again.
	 */
	public static String findFileByRoutine(String routine)
	{
		if(!ProWordDetector.isIDLIdentifier(routine))
			return null;
		
		IIPSProxy idl = IPS.proxy();
		
		if(!idl.isIDLAvailable())
			return null;

		FindFileByRoutine c = new FindFileByRoutine(routine);
		IPS.commands().queueCommand(c);
		
		// Polls every 100 ms while IDL is busy. An interrupt ends the wait, and the method then
		// returns whatever the command has stored so far, which may still be null.
		while(!idl.isIDLAvailable())
		{
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
				break;
			}
		}
		
		return c.getResult();
	}
	
	/**
	 * Queued IDL command that stores a routine's file path in a temporary system variable and
	 * reads it back into _result, which stays null until process runs.
	 */
	private static class FindFileByRoutine extends JavaToIDLMessage
	{
		String _result = null;
		String _routine;
		
		//Profiler commands, see ProfilerStartAction
		final String CMD_STOP_PROFILER = "Profiler,/SYSTEM,/CLEAR & ";		
		final String CMD_RESTART_PROFILER = " & Profiler,/SYSTEM";
		
		public FindFileByRoutine(String routine)
		{
			_routine = routine;
		}
		
		public void process()
		{
			// DEFSYSV creates the system variable with an empty string before Routine_Filepath
			// assigns to it. The routine name goes between single quotes, so it depends on the
			// identifier check in findFileByRoutine.
			String cmd = "DEFSYSV, '!IDLDT_TempString', '' & !IDLDT_TempString = Routine_Filepath('" + _routine + "',/EITHER)";
			
			// While the profiler is running, the command is wrapped so the profiler is stopped and
			// cleared first and restarted afterwards, giving "Profiler,/SYSTEM,/CLEAR & DEFSYSV,
			// ... & Profiler,/SYSTEM".
			if (ProfilerStartAction.isRunning) {
				cmd = CMD_STOP_PROFILER + cmd + CMD_RESTART_PROFILER;
			}
			
			IPS_Access.get().IPS_ExecuteString(cmd, true, false, true);
			
			// Read back after the command has executed, so it holds the path string that
			// Routine_Filepath assigned.
			IDLVariable var = IPS.commands().getIDLVariable("!IDLDT_TempString");
			_result = var.getString();
		}
		
		public String getResult() {
			return _result;
		}
	}
	
	/**
	 * Opens the file that defines an IDL routine and highlights the routine. Returns false if no
	 * file is found, the file cannot be read, or parsing its text finds no child of type 5 with
	 * that name. Returns true once the editor has been asked to open.
	 */
	public static boolean openEditorToIDLName(String routine)
	{
		String filename = findFileByRoutine(routine);
		if(filename == null)
			return false;
		FileInputStream fis;
		try {
			fis = new FileInputStream(filename);
		} catch (FileNotFoundException e) {
			return false;
		}
		String contents;
		try {
			// The buffer is sized from available(), readFully fills exactly that many bytes, and
			// the bytes become text using the platform default charset.
			byte[] buf = new byte[fis.available()];
			DataInputStream dis = new DataInputStream(fis);
			dis.readFully(buf);
			dis.close();
			fis.close();
		
			contents = new String(buf);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		// This parse is used only to find the node whose range is highlighted in the opened file.
		IIDLCompilationUnit cu = IDLDOMManager.temporaryParseString(contents);
		IDOMNode node;
		node = cu.getChildOfTypeAndName(5, routine);
		if(node == null)
			return false;
		
		IEditorPart editor = openNativeFileInEditor(filename);
		
		showNodeInEditor(editor, node);
		
		return true;
	}
	
	/**
	 * Using the resource of this node, open an editor and highlight the node.
	 * @param node
	 */
	public static void openEditorToNode(IDOMNode node) 
	{
		// Other node kinds have no compilation unit to open, so they are ignored.
		if(!(node instanceof IIDLCompilationUnit) && !(node instanceof IIDLCUMember))
			return;
		
		IIDLCompilationUnit cu;
		
		if(node instanceof IIDLCUMember)
			cu = ((IIDLCUMember)node).getCompilationUnit();
		else
			cu = (IIDLCompilationUnit) node;
		
		IDOMFile domFile = cu.getDOMFile();
		
		IEditorPart editor = null;
		
		//file is a workspace resource
		if(cu.isResource()) {			
			// A workspace file opens through a FileEditorInput; any other file opens through its
			// canonical disk path.
			IFile f = domFile.getResource(); 
			IEditorInput input = new FileEditorInput(f);
			editor = IDLEditorUtilities.openEditor(input, UIPlugin.ID_PRO_EDITOR);
		} else {
			String p = domFile.getCanonicalPath();
			editor = openNativeFileInEditor(p);
		}

		showNodeInEditor(editor, node);
	}
	
	/**
	 * Determine number of characters in an file on the disk.
	 * @param fullPath
	 * @return
	 */
	public static int getCharCount(String fullPath)
	{
		// c keeps the last value read, so the code after the loop can tell whether it stopped at
		// end of input.
		int c = 0;
		int count = 0;
		InputStream input;
		try {
			input = new FileInputStream(new File(fullPath));
		} catch (FileNotFoundException e) {
			return 0;
		}

		InputStreamReader read = null;
		try {
			// Decodes as UTF-8 and falls back to the platform charset if that encoding is
			// unsupported, so the result counts decoded chars, not bytes.
			read = new InputStreamReader(input, "UTF8");
		} catch (UnsupportedEncodingException e1) {
			read = new InputStreamReader(input);
		}
		BufferedReader buffReader = new BufferedReader(read);		
		
		try {
			// Every read increments count, including the final -1 at end of file; e.g. a file "ab"
			// gives the reads 'a', 'b', -1 and a count of 3.
			do{
				c = buffReader.read();
				count++;
			} while(c >= 0);
		} catch (IOException e) {}
		
		// Removes the increment made for the end-of-file read, giving 2 in the example above;
		// after an IOException the count is left unchanged.
		if(c < 0)
			count--;
		
		try {
			buffReader.close();
		} catch (IOException e) {}
		
		return count;
	}

	/**
	 * Determine all Annotations present at a 0-based line number in a specific ProEditor
	 * @param editorPart
	 * @param lineNumber
	 * @return
	 */
	public static Annotation[] getAnnotationsAtLine(IEditorPart editorPart, int lineNumber)
	{
		Vector<Annotation> v = new Vector<Annotation>(16);
		try {
			// getAdapter must return a ProEditor; otherwise the dereference below throws, the
			// exception is caught and the result is empty.
			ProEditor proEditor = editorPart.getAdapter(ProEditor.class);
			IEditorInput editorInput = editorPart.getEditorInput();
			IDocumentProvider docProvider = proEditor.getDocumentProvider();
			IDocument doc = docProvider.getDocument(editorInput);		
			// Throws for a line index outside the document; the exception is caught below and an
			// empty array is returned.
			IRegion region = doc.getLineInformation(lineNumber);
			int offset = region.getOffset();		
			IAnnotationModel model = docProvider.getAnnotationModel(editorInput);
			for(Iterator e = model.getAnnotationIterator(); e.hasNext();)
			{
				Annotation a = (Annotation)e.next();
				
				Position p = model.getPosition(a);
				// Only annotations whose position starts exactly at the line's first offset are
				// collected; one that starts later on the same line is left out.
				if(p != null && p.getOffset() == offset)
					v.add(a);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(v.size() == 0)
			return new Annotation[0];
		return v.toArray(new Annotation[v.size()]);
	}
	
	/**
	 * Determine the complete String at a 0-based line number
	 * @param editorPart
	 * @param lineNumber
	 * @return
	 */
	public static String getLineAsString(IEditorPart editorPart, int lineNumber)
	{
		// Stays null when editorPart is null or when any step throws, e.g. for a line index past
		// the end of the document.
		String s = null;
		
		if (editorPart != null) {
			try {
				ProEditor proEditor = editorPart.getAdapter(ProEditor.class);
				IEditorInput editorInput = editorPart.getEditorInput();
				IDocumentProvider docProvider = proEditor.getDocumentProvider();
				IDocument doc = docProvider.getDocument(editorInput);		
				// The region from getLineInformation excludes the line delimiter, so the returned
				// text has no trailing newline.
				IRegion region = doc.getLineInformation(lineNumber);
				int offset = region.getOffset();		
				int length = region.getLength();
				s = doc.get(offset, length);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return s;
	}
	
	/**
	 * Determine the offset at a 0-based line index
	 * @param fullPath
	 * @param lineIndex
	 */
	public static int getOffsetAtLine(String fullPath, int lineIndex)
	{
		return CoreUtilities.getOffsetAtLine(fullPath, lineIndex);
	}
	
	/**
	 * Opens a file by its file-system path in the editor registered under UIPlugin.ID_PRO_EDITOR.
	 */
	public static IEditorPart openNativeFileInEditor(String fullPath) 
	{
		return IDLEditorUtilities.openNativeFileInEditor(fullPath, UIPlugin.ID_PRO_EDITOR);
	}
	
	/**
	 * Moves the breakpoints recorded for a NonExistentProEditorInput's path onto the file behind
	 * destInput. Nothing happens for any other kind of source input, when there are no
	 * breakpoints, or when destInput maps to neither a File nor an IFile.
	 */
	public static void transferBreakpoints(IEditorInput srcInput, IEditorInput destInput)
	{
		if(!(srcInput instanceof NonExistentProEditorInput))
			return;

		NonExistentProEditorInput non = (NonExistentProEditorInput)srcInput;
		IPath p = non.getPath(non);
		String s = p.toOSString();
		/* Get existing breakpoints */
		IIDLBreakpoint[] breakpoints = IDLBreakpointManager.getAllFromFile(s);
		if(breakpoints.length == 0)
			return;

		// For a File the breakpoints move to its canonical path. For an IFile, or when the
		// canonical path cannot be read, p keeps the source path.
		Object f = IDLEditorUtilities.getEditorsFile(destInput);
		
		if(f instanceof File)
		{
			try {
				s = ((File)f).getCanonicalPath();
				p = new Path(s);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else if(!(f instanceof IFile))
			return;
		
		IBreakpointManager bpm = IDLBreakpointManager.getBreakpointManager();
		for(int i = 0; i < breakpoints.length; i++) {
			IIDLBreakpoint bp = breakpoints[i];
			
			int line = bp.getLine();
			int offset = bp.getDOMOffset();
			
			try {
				// Each breakpoint is removed with deletion and re-created as an
				// IDLExternalLineBreakpoint with the same line and DOM offset; a failure is
				// printed and the loop continues with the next breakpoint.
				bpm.removeBreakpoint(bp, true);
				bpm.addBreakpoint(new IDLExternalLineBreakpoint(p, line, offset));
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Highlights the name range of a compilation-unit member, or the whole source range of any
	 * other source reference. Null arguments or a missing range do nothing.
	 */
	private static void showNodeInEditor(IEditorPart editor, IDOMNode node)
	{
		if(node == null || editor == null)
			return;
		
		ISourceCodeRange range = null;
		if(node instanceof IIDLCUMember)
			range = ((IIDLCUMember)node).getNameRange();
		else if (node instanceof ISourceCodeReference)
			range = ((ISourceCodeReference)node).getSourceRange();
		
		if(range != null)
			IDLEditorUtilities.highlightEditorArea(editor, range);
	}

	/**
	 * Calls refresh on each open ProEditor and skips editors of other types.
	 */
	public static void refreshEditors() {
		IEditorPart[] editors = IDLEditorUtilities.getEditors();
		for(int i = 0; i < editors.length; i++)
		{
			//no preference check here
			if(editors[i] instanceof ProEditor)
				((ProEditor)editors[i]).refresh();
		}
	}
}
