package com.cyroro.idldt.proeditor;

import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.ips.debugmodel.AbstractIDLBreakpoint;
import com.cyroro.idldt.core.ips.debugmodel.IDLBreakpointManager;
import com.cyroro.idldt.core.ips.debugmodel.IDLExternalLineBreakpoint;
import com.cyroro.idldt.core.ips.debugmodel.IIDLBreakpoint;
import com.cyroro.idldt.proeditor.utils.ProEditorUtilities;
import com.cyroro.idldt.ui.IDLEditorUtilities;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.ui.actions.IToggleBreakpointsTargetExtension;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.editors.text.ILocationProvider;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * The Adapter used to adapt an IWorkbenchPart and a text selection to a PRO
 * line breakpoint. This adapter is used to create a line breakpoint for a PRO
 * file.
 */
public class ProToggleBreakpointsTarget implements IToggleBreakpointsTargetExtension
{
	/**
	 * Returns true when the cursor line already holds a breakpoint, so toggling can delete it.
	 * Otherwise it needs a non-blank line whose first non-blank character is neither ';' nor '@'.
	 */
	@Override
	public boolean canToggleLineBreakpoints(IWorkbenchPart part, ISelection selection)
	{
		if (part instanceof IEditorPart && selection instanceof ITextSelection)
		{
			// ITextSelection lines are zero-based, while breakpoints store one-based lines, hence
			// the n + 1 below.
			int n = ((ITextSelection)selection).getStartLine();
			IEditorPart editorPart = (IEditorPart)part;
			IEditorInput editorInput = editorPart.getEditorInput();
			IPath path = IDLEditorUtilities.getEditorsAbsolutePath(editorInput);
			String fileName = path.toOSString();
			IBreakpoint[] breakpoints = IDLBreakpointManager.getIDLBreakpoints();
			for (int i = 0;i < breakpoints.length;i++)
			{
				IIDLBreakpoint bp = (IIDLBreakpoint)breakpoints[i];
				// File paths are compared ignoring case, so paths that differ only in letter case
				// count as the same file.
				if (bp.getLine() == n + 1 && bp.getFilePath().compareToIgnoreCase(fileName) == 0)
				{
					// canToggle only returns true if one can actually do
					// something so if the cursor is on an existing breakpoint then
					// toggle will delete that breakpoint.
					return true;
				}
			}

			// A null line (one the editor cannot supply) cannot take a breakpoint.
			String s = ProEditorUtilities.getLineAsString((IEditorPart)part, n);
			if (s == null)
			{
				return false;
			}
			s = s.trim();
			if (s.length() == 0)
			{
				return false;
			}

			// Blank lines were rejected above, so charAt(0) cannot go out of range here.
			char c = s.charAt(0);
			return c != ';' && c != '@';
		}

		return false;
	}

	/**
	 * Converts an <code>IWorkbenchPart</code> into an
	 * <code>ITextEditor</code> if possible.
	 * 
	 * @param part
	 *            the part to convert
	 * @return the part's <code>ITextEditor</code> or <code>null</code>
	 */
	protected ITextEditor getTextEditor(IWorkbenchPart part)
	{

		if (part instanceof ITextEditor)
		{
			return (ITextEditor)part;
		}
		// Falls back to the part's adapter, which may still be null; callers must check.
		return part.getAdapter(ITextEditor.class);
	}

	@Override
	public void toggleLineBreakpoints(IWorkbenchPart part, ISelection selection) throws CoreException
	{

		ITextEditor textEditor = getTextEditor(part);
		if (textEditor == null)
		{
			return;
		}

		// The selection must be an ITextSelection; any other type throws ClassCastException here.
		ITextSelection textSel = (ITextSelection)selection;
		int lineNumber = textSel.getStartLine();
		int offset = textSel.getOffset();
		IEditorInput input = textEditor.getEditorInput();
		IPath path = null;
		String osFilePath = null;
		// Without an ILocationProvider, path and osFilePath stay null and are passed on as null
		// below.
		ILocationProvider loc = input.getAdapter(ILocationProvider.class);
		if (loc != null)
		{
			path = loc.getPath(input);
			osFilePath = path.toOSString();
		}

		// see if a breakpoint exists at the line
		IBreakpoint[] breakpoints = DebugPlugin.getDefault().getBreakpointManager().getBreakpoints("idl.debugModel");
		// Only the first matching breakpoint is deleted before returning, so one toggle removes at
		// most one breakpoint.
		for (int i = 0;i < breakpoints.length;i++)
		{
			if (breakpoints[i] instanceof AbstractIDLBreakpoint)
			{
				AbstractIDLBreakpoint breakpoint = (AbstractIDLBreakpoint)breakpoints[i];
				// Converts the zero-based selection line to the one-based line that breakpoints
				// use.
				if (breakpoint.matches(osFilePath, lineNumber + 1))
				{
					breakpoint.delete();
					return;
				}
			}
		}

		// no breakpoint found on the line - > create one
		IDLExternalLineBreakpoint breakpoint = new IDLExternalLineBreakpoint(path, lineNumber + 1, offset);

		// If the file is not in sync with the file system then set up the
		// breakpoint as onRecompile
		//
		// If the file is in sync with the file system and the file has been
		// compiled since the last edit then set the breakpoint's state as not
		// currently dirty
		boolean doOnRecompile = false;
		// Unsaved edits mean the compiled code no longer matches the buffer, so the breakpoint
		// waits for a recompile.
		if (textEditor.isDirty())
		{
			doOnRecompile = true;
		}
		else
		{
			IDocumentProvider docProvider = textEditor.getDocumentProvider();
			long modificationTime = docProvider.getModificationStamp(input);
			long compileTime = IPS.proxy().getCompileTime(osFilePath);
			// A saved file that changed after its last compile also waits for a recompile.
			doOnRecompile = modificationTime > compileTime;

		}
		if (doOnRecompile)
		{
			((IIDLBreakpoint)breakpoint).setOnRecompile(true);
		}

		// add the breakpoint
		DebugPlugin.getDefault().getBreakpointManager().addBreakpoint(breakpoint);
	}

	@Override
	public boolean canToggleMethodBreakpoints(IWorkbenchPart part, ISelection selection)
	{
		// not supported
		return false;
	}

	@Override
	public void toggleMethodBreakpoints(IWorkbenchPart part, ISelection selection) throws CoreException
	{
		// not supported
	}

	@Override
	public boolean canToggleWatchpoints(IWorkbenchPart part, ISelection selection)
	{
		// not supported
		return false;
	}

	@Override
	public void toggleWatchpoints(IWorkbenchPart part, ISelection selection) throws CoreException
	{
		// not supported
	}

	@Override
	public void toggleBreakpoints(IWorkbenchPart part, ISelection selection) throws CoreException
	{
		// canToggleWatchpoints always returns false, so this always falls through to line
		// breakpoints.
		if (canToggleWatchpoints(part, selection))
		{
			toggleWatchpoints(part, selection);
		}
		else
		{
			toggleLineBreakpoints(part, selection);
		}
	}

	@Override
	public boolean canToggleBreakpoints(IWorkbenchPart part, ISelection selection)
	{
		// Because watchpoints are never supported, this is true exactly when
		// canToggleLineBreakpoints is true.
		if (!(canToggleLineBreakpoints(part, selection) || canToggleWatchpoints(part, selection)))
		{
			return false;
		}
		else
		{
			return true;
		}
	}
}
