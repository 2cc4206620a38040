package com.cyroro.idldt.hierarchy;

import com.cyroro.idldt.core.internal.dom.DOMStructureGraph.GraphNode;
import com.cyroro.idldt.core.internal.dom.DOMStructureGraph.Orientation;

import java.util.Vector;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * Tree of graph nodes: each node's children are its subclasses or, in the other orientation,
 * its superclasses. The input is an invisible root node whose children are the top rows.
 */
public class HierarchyContentProvider implements ITreeContentProvider {
    private Orientation _orientation = Orientation.SUBCLASSES;

    public Orientation getOrientation() {
        return _orientation;
    }

    public void setOrientation(Orientation orientation) {
        _orientation = orientation;
    }

    @Override
    public Object[] getElements(Object inputElement) {
        return getChildren(inputElement);
    }

    @Override
    public Object[] getChildren(Object parentElement) {
        if (!(parentElement instanceof GraphNode)) {
            return new Object[0];
        }
        return related((GraphNode) parentElement).toArray();
    }

    @Override
    public Object getParent(Object element) {
        return null;
    }

    @Override
    public boolean hasChildren(Object element) {
        return (element instanceof GraphNode) && !related((GraphNode) element).isEmpty();
    }

    private Vector<GraphNode> related(GraphNode node) {
        return (_orientation == Orientation.SUBCLASSES) ? node.m_subclasses : node.m_superclasses;
    }
}
