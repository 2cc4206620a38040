/*
 * Supplies the outline tree for an IDL editor. The viewer's input is the editor input, which gives
 * the single root row, that input's compilation unit. The unit's routines are the rows under it,
 * and getParent leads from a routine back to its unit.
 */
package com.cyroro.idldt.internal.ui.views;

import com.cyroro.idldt.core.dom.IIDLCompilationUnit;
import com.cyroro.idldt.core.dom.IIDLRoutine;
import com.cyroro.idldt.ui.IDLEditorUtilities;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.ui.IEditorInput;

/**
 * Content of the outline page: the input is the editor input, the top row its compilation unit
 * and the rows under it the unit's routines.
 */
public class IDLOutlineContentProvider implements ITreeContentProvider
{
	public Object[] getElements(Object inputElement)
	{
		// An input that is not an editor input, or one without a compilation unit, leaves the
		// outline empty.
		IIDLCompilationUnit cu = (inputElement instanceof IEditorInput)
			? IDLEditorUtilities.getEditorsCompilationUnit((IEditorInput) inputElement) : null;
		return (cu != null) ? new Object[] { cu } : new Object[0];
	}

	public Object[] getChildren(Object parentElement)
	{
		if (parentElement instanceof IIDLCompilationUnit)
			return ((IIDLCompilationUnit) parentElement).getRoutines();
		return new Object[0];
	}

	public Object getParent(Object element)
	{
		// Only routines have a parent; the unit row is a root.
		if (element instanceof IIDLRoutine)
			return ((IIDLRoutine) element).getCompilationUnit();
		return null;
	}

	public boolean hasChildren(Object element)
	{
		// hasRoutine lets the tree show the expand arrow without fetching the routines.
		return (element instanceof IIDLCompilationUnit) && ((IIDLCompilationUnit) element).hasRoutine();
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
	{
	}

	public void dispose()
	{
	}
}
