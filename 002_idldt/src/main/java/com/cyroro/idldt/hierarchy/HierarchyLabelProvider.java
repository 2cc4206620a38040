/*
 * Gives each hierarchy-tree node the name of its structure, or an empty label when the node has
 * none, and one shared class icon for every node.
 */
package com.cyroro.idldt.hierarchy;

import com.cyroro.idldt.core.internal.dom.DOMStructureGraph.GraphNode;
import com.cyroro.idldt.ui.UIPlugin;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Labels a class of the hierarchy tree with its name and the class icon.
 */
public class HierarchyLabelProvider extends LabelProvider {
    /**
     * Created once per provider and reused for every row, so it has to be released in dispose.
     */
    private Image _classImg = UIPlugin.getImageDescriptor("icons/class_procedure.gif").createImage(); //$NON-NLS-1$

    @Override
    public String getText(Object element) {
        GraphNode node = (GraphNode) element;
        return (node.m_structure != null) ? node.m_structure.getElementName() : ""; //$NON-NLS-1$
    }

    @Override
    public Image getImage(Object element) {
        return _classImg;
    }

    @Override
    public void dispose() {
        // Released before the superclass cleanup; the image must not be handed out after this.
        _classImg.dispose();
        super.dispose();
    }
}
