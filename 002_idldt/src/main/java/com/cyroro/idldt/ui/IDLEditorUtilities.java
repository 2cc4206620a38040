package com.cyroro.idldt.ui;

import com.cyroro.idldt.core.dom.IDOMNode;
import com.cyroro.idldt.core.dom.IIDLCUMember;
import com.cyroro.idldt.core.dom.IIDLCompilationUnit;
import com.cyroro.idldt.core.dom.IIDLDOMManager;
import com.cyroro.idldt.core.dom.ISourceCodeRange;
import com.cyroro.idldt.core.internal.dom.IDLDOMManager;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.utils.WorkspaceUtilities;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.editors.text.ILocationProvider;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Convenient methods for the IDL Editor.
 */
public class IDLEditorUtilities
{

	/**
	 * This returns the editor part.
	 * If the active editor already shows the input, it is returned;
	 * otherwise the input is opened in the specified editor.
	 * @param input
	 * @param editorID
	 * @return the editor part, or <code>null</code> if it could not be opened.
	 */
	public static IEditorPart openEditor(IEditorInput input, String editorID)
	{
		// Returns null for null input, when there is no active page, or when opening throws any
		// exception.
		if (input == null)
		{
			return null;
		}
		IWorkbenchPage p = UIPlugin.getActivePage();
		if (p != null)
		{
			// preserve existing editors...
			IEditorPart activeEditor = p.getActiveEditor();
			if (activeEditor != null)
			{
				IEditorInput activeInput = activeEditor.getEditorInput();
				EditorMatchingStrategy ms = new EditorMatchingStrategy();
				// If the active editor already shows this input it is reused, so no second editor
				// opens on the same file.
				if (ms.matches(activeInput, input))
				{
					return activeEditor;
				}
			}
			try
			{
				IEditorPart editorPart = p.openEditor(input, editorID, true);
				return editorPart;
			}
			catch (Exception e)
			{
				return null;
			}
		}
		return null;
	}

	/**
	 * Opens an editor.
	 *
	 * @param fullPath
	 * @return editor (<code>null</code> if error).
	 */
	public static IEditorPart openNativeFileInEditor(String fullPath)
	{
		return openNativeFileInEditor(fullPath, null);
	}

	/**
	 * Opens an editor.
	 *
	 * @param thePath
	 * @param editorID
	 * @return editor (<code>null</code> if error).
	 *
	 */
	public static IEditorPart openNativeFileInEditor(String thePath, String editorID)
	{
		// A missing path or a directory is reported in the IDL log window and yields null. With no
		// editor id, one is looked up from the file name.
		String id = editorID;

		IFileStore fs = EFS.getLocalFileSystem().getStore(new Path(thePath));
		IFileInfo info = fs.fetchInfo();
		if (!info.exists() || info.isDirectory())
		{
			IPS.proxy().getLogWindowHandler().idlOutput(1,
				Messages.bind(Messages.FileDoesNotExist, thePath) + "\n");
			return null;
		}
		IEditorInput input = getEditorInput(fs);
		if (input == null)
		{
			return null;
		}
		if (id == null)
		{
			try
			{
				IEditorDescriptor desc = IDE.getEditorDescriptor(thePath);
				if (desc != null)
				{
					id = desc.getId();
				}
			}
			catch (PartInitException e)
			{
			}
		}
		// If the lookup failed or found no editor, id stays null and nothing is opened.
		if (id != null)
		{
			return openEditor(input, id);
		}
		return null;
	}
	
	/**
	 * Uses the "Open with" feature to open the file specified by file in an editor.
	 * @param file
	 */
	public static IEditorPart openFileInAssociatedEditor(IFile file)
		throws PartInitException
	{
		// Returns null for a null file or when there is no active page. PartInitException is
		// passed on to the caller.
		if (file != null)
		{
			IWorkbenchPage page = UIPlugin.getActivePage();
			if (page != null)
			{
				IEditorPart editorPart =
					IDE.openEditor(page, file, true);
				return editorPart;
			}

		}
		return null;
	}

	/**
	 * Highlight the area in the editor.
	 * @param editor the editor in the GUI to highlight.
	 * @param range the text range to select.
	 */
	public static void highlightEditorArea(IEditorPart editor, ISourceCodeRange range)
	{
		if (editor != null && range != null)
		{
			highlightEditorArea(editor, range.getOffset(), range.getLength());
		}
	}
	/**
	 * Highlight the area in the editor.
	 * @param editor the editor in the GUI to highlight.
	 * @param offset the offset to start highlighting.
	 * @param length the length to highlight.
	 */
	public static void highlightEditorArea(IEditorPart editor, int offset, int length)
	{
		// Editors that are not text editors are left unchanged.
		if(editor instanceof ITextEditor)
		{
			((ITextEditor)editor).selectAndReveal(offset, length);
         	return;
        }
	}
	
	/**
	 * With no active window or page, the NullPointerException is caught and an empty array is
	 * returned. Entries can be null, because getEditor(false) does not restore editors.
	 */
	public static IEditorPart[] getEditors()
	{
		IEditorPart[] editors;
		try
		{
			IWorkbenchWindow workbenchWindow = UIPlugin.getActiveWorkbenchWindow();
			IWorkbenchPage activePage = workbenchWindow.getActivePage();

			IEditorReference[] editorRefs = activePage.getEditorReferences();
			editors = new IEditorPart[editorRefs.length];
			for (int i = 0; i < editors.length; i++)
			{
				editors[i] = editorRefs[i].getEditor(false);
			}
		}
		catch (NullPointerException e)
		{
			editors = new IEditorPart[0];
		}
		return editors;
	}
	
	/**
	 * Creates an editor input object for the specified file store.
	 * If the file store is contained in the workspace, use a FileEditorInput;
	 * otherwise, use a FileStoreEditorInput.
	 */
	public static IEditorInput getEditorInput(IFileStore fileStore)
	{
		// Workspace files get a FileEditorInput; files outside the workspace get a
		// FileStoreEditorInput.
		IFile workspaceFile = WorkspaceUtilities.getWorkspaceFile(fileStore);
		if (workspaceFile != null)
		{
			return new FileEditorInput(workspaceFile);
		}
		return new FileStoreEditorInput(fileStore);
	}
	/**
	 * Only compilation unit members and workspace files are handled; any other object yields null.
	 */
	public static IEditorInput getEditorInput(Object input)
	{
		if (input instanceof IIDLCUMember)
		{
			return getEditorInput((IIDLCUMember)input);
		}
		else if (input instanceof IFile)
		{
			return new FileEditorInput((IFile)input);
		}
		return null;
	}
	/**
	 * Returns an IFile when the input adapts to one, otherwise the canonical java.io.File from the
	 * location provider. It returns null when neither applies or when canonicalizing throws.
	 */
	public static Object getEditorsFile(IEditorInput editor)
	{
		Object f = null;
        if (editor != null)
        {
            f = editor.getAdapter(IFile.class);
            if (f == null)
            {
                ILocationProvider loc = editor.getAdapter(ILocationProvider.class);
                if (loc != null)
                {
                    IPath p = loc.getPath(editor);
                    try
                    {
                        f = p.toFile().getCanonicalFile();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
		return f;
	}
	
	/**
	 * Prefers the raw location of a workspace file and falls back to the location provider's path;
	 * null if neither is available.
	 */
	public static IPath getEditorsAbsolutePath(IEditorInput editor)
	{
		IPath path = null;
        if (editor != null)
        {
        	IFile file = editor.getAdapter(IFile.class);
        	if (file != null)
        	{
        		path = file.getRawLocation();
        	}
        	if (path == null)
        	{
        		ILocationProvider loc = editor.getAdapter(ILocationProvider.class);
        		if (loc != null)
        		{
        			path = loc.getPath(editor);
        		}
        	}
        }
		return path;
	}

	/**
	 * Get a node for the specified offset of an editor's file.
	 * @param editor
	 * @param offset
	 * @return the IDOMNode or null if it could not be found.
	 */
	public static IDOMNode getEditorsNode(IEditorInput editor, int offset)
	{
		IIDLCompilationUnit cu = getEditorsCompilationUnit(editor);
		IDOMNode node = null;
		if (cu != null)
		{
			node = cu.getElementAt(offset);
		}
		return node;
	}
	public static IIDLCompilationUnit getEditorsCompilationUnit(IEditorInput editor)
	{
		IIDLCompilationUnit cu = null;
		if (editor != null)
		{
			IIDLDOMManager domManager = IDLDOMManager.getActiveManager();
			Object f = getEditorsFile(editor);
			if (domManager != null && f != null)
			{
				if (f instanceof IFile)
				{
					cu = domManager.getCompilationUnit((IFile)f);
				}
				else
				{
					// getEditorsFile returns only an IFile or a File, so this cast holds.
					cu = domManager.getCompilationUnit((File)f);
				}
			}
		}
		return cu;
	}
	
    /**
     * Walks up the parents to the nearest compilation unit whose resource is an IFile; null if
     * none is found.
     */
    public static IEditorInput getEditorInput(IDOMNode element)
    {
		IDOMNode e = element;
    	while (e != null)
    	{
    		if (e instanceof IIDLCompilationUnit)
    		{
    			IIDLCompilationUnit cu = (IIDLCompilationUnit)e;
    			IResource resource = cu.getResource();
    			if (resource instanceof IFile)
    			{
    				return new FileEditorInput((IFile)resource);
    			}
    		}
    		e = e.getParent();
    	}
    	return null;
    }

    public static String getPathAsString(IPath path)
    {
        if (path == null)
        {
            return "null";
        }
        return path.toOSString();
    }
	
    public static boolean doesFileExist(IEditorInput input)
    {
        // The assertion is checked only when assertions are enabled; with them off, null input
        // gives no path and so false.
        assert (input != null): "input was null";
        IPath path = getEditorsAbsolutePath(input);
        if (path == null)
        {
        	return false;
        }
        return path.toFile().exists();
    }
    
    /**
     * Returns the document offset at the point. If the point is past
     * the end of a line, the offset of the line end is returned; if it
     * is below the text, the styled text char count is returned.
     * @param styledText
     * @param point
     * @return the document offset
     */
    public static int getDocOffsetFromPoint(StyledText styledText, Point point)
    {
    	assert styledText != null: "null styledText";
    	assert point != null: "null point";
    	// Example: a click past the end of "abc" on a line starting at offset 10 gives 10 + 3 =
    	// 13. A negative x gives the line start, 10. A click below the text gives the total
    	// character count.
    	int offset = -1;
		try
		{
			offset = styledText.getOffsetAtLocation(point);
		}
		catch (IllegalArgumentException e)
		{
			// calculate offset at end of line if beyond end of line text.
			try
			{
				// Point (0, y) finds an offset in the line at that height; it throws when y is
				// below the last line.
				offset = styledText.getOffsetAtLocation(new Point(0, point.y));
				int lineNumber = styledText.getContent().getLineAtOffset(offset);
				offset = styledText.getContent().getOffsetAtLine(lineNumber);
				if (point.x >= 0)
				{
					offset += styledText.getContent().getLine(lineNumber).length();
				}
			}
			catch (IllegalArgumentException e1)
			{
				return styledText.getCharCount();
			}
		}
    	return offset;
    }
}
