/*
 * Supplies the drag source for the variables viewer and exports the dragged variables as text.
 * dragStart checks the viewer's current selection and swaps it for an empty TreeSelection if any
 * selected variable is a special placeholder or has an object-reference ancestor. It stores the
 * result and cancels the drag when that result is empty. dragSetData turns the stored selection
 * into text through TreeUtils, and dragFinished clears it, so dragSetData relies on dragStart
 * having run earlier in the same drag.
 */
package com.cyroro.idldt.variablesview;

import com.cyroro.idldt.core.ips.debugmodel.IDLVariable;
import com.cyroro.idldt.ui.TreeUtils;

import java.util.Iterator;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.util.TransferDragSourceListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;

public class IDLVariableSelectionDragAdapter extends DragSourceAdapter implements TransferDragSourceListener {

	private Viewer fViewer;
	/**
	 * Selection captured at drag start; null outside a drag.
	 */
	private ISelection m_selection;
	
	/**
	 * Creates a new selection drag source adapter for the given viewer.
	 * 
	 * @param viewer the viewer whose selection is dragged
	 */
	public IDLVariableSelectionDragAdapter(Viewer viewer) {
		Assert.isNotNull(viewer);
		fViewer= viewer;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.util.TransferDragSourceListener#getTransfer()
	 */
	public Transfer getTransfer() {
		return TextTransfer.getInstance();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.swt.dnd.DragSourceListener#dragStart(org.eclipse.swt.dnd.DragSourceEvent)
	 */
	public void dragStart(DragSourceEvent event) {
		// Placeholders and variables inside object references cannot be dragged
		ISelection selection = fViewer.getSelection();
		if (selection instanceof TreeSelection) {
			TreeSelection ts = (TreeSelection)selection;
			Iterator<?> it = ts.iterator();
			while (it.hasNext()) {
				Object obj = it.next();
				if (obj instanceof IDLVariable) { 
					IDLVariable v = (IDLVariable)obj;
					if (v.isSpecialPlaceholder()) {
						// An empty selection cancels the drag, and later elements in the loop
						// cannot bring the original selection back.
						selection = new TreeSelection();
						continue;
					}
					IDLVariable parent = v;
					// Walks every ancestor; an object reference anywhere above v blocks the drag,
					// but v itself is not checked for being one.
					for (IDLVariable worker = v.getParent(); worker != null; worker = worker.getParent()) {
						parent = worker;
						if (parent.isObjref()) {
							selection = new TreeSelection();
							break;
						}
					}		
				}
			}
		}
		
		m_selection = selection;
		// Setting doit to false cancels the drag. Selections that are not TreeSelections pass
		// through unchanged.
		event.doit= !selection.isEmpty();
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.swt.dnd.DragSourceListener#dragSetData(org.eclipse.swt.dnd.DragSourceEvent)
	 */
	public void dragSetData(DragSourceEvent event) {
		TreeSelection ts = (TreeSelection)m_selection;
		event.data = TreeUtils.convertSelectionToCSVListOfVariableNames(ts);
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.swt.dnd.DragSourceListener#dragFinished(org.eclipse.swt.dnd.DragSourceEvent)
	 */
	public void dragFinished(DragSourceEvent event) {
		m_selection = null;
	}
}
