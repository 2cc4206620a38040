/*
 * Accepts drops on the hierarchy view and passes the first dropped element to the view when it is
 * a file, a class structure or a graph node. Any other element is ignored. The dropped data is
 * read from the local selection transfer rather than from the event.
 */
package com.cyroro.idldt.hierarchy;

import com.cyroro.idldt.core.dom.IIDLStructure;
import com.cyroro.idldt.core.internal.dom.DOMStructureGraph.GraphNode;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;

/**
 * Shows the hierarchy of a file, class structure or class node dropped on the hierarchy view.
 */
public class HierarchyTransferDropAdapter extends DropTargetAdapter {
    private HierarchyView _view;

    public HierarchyTransferDropAdapter(HierarchyView view) {
        _view = view;
    }

    @Override
    public void dragEnter(DropTargetEvent event) {
        // A plain drag with no modifier key arrives as DROP_DEFAULT; turning it into a copy makes
        // the drop accepted without moving the dragged item.
        if (event.detail == DND.DROP_DEFAULT) {
            event.detail = DND.DROP_COPY;
        }
    }

    @Override
    public void drop(DropTargetEvent event) {
        // The local selection transfer holds the drag source's selection within this workbench, so
        // event.data is not needed.
        ISelection selection = LocalSelectionTransfer.getTransfer().getSelection();
        if (!(selection instanceof IStructuredSelection)) {
            return;
        }
        // When several items are dragged, only the first is used.
        Object o = ((IStructuredSelection) selection).getFirstElement();
        if (o instanceof IFile) {
            _view.setInput((IFile) o);
        }
        else if (o instanceof IIDLStructure) {
            _view.setInput((IIDLStructure) o);
        }
        else if (o instanceof GraphNode) {
            _view.setInput((GraphNode) o);
        }
    }
}
