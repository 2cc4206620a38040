package com.cyroro.idldt.proeditor;

import com.cyroro.idldt.core.dom.IDOMNode;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.proeditor.utils.ProEditorUtilities;

import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.hyperlink.IHyperlink;

/**
 * Opens a link in priority order: an "@" target as an IDL .EDIT command, then the attached DOM
 * node, then a name lookup, then a file lookup.
 */
public class IDLElementHyperlink implements IHyperlink {

	private IRegion fRegion = null;
	
	private String fLinkTarget = null;
	
	private String fText = null;
	
	private IDOMNode fDOMNode = null;

	public IDLElementHyperlink(IRegion linkRegion, String linkTarget, IDOMNode linkNode) {
		fRegion = linkRegion;
		fLinkTarget = linkTarget;
		fDOMNode = linkNode;
		// linkNode must not be null, since its name is read here.
		fText = linkNode.getElementName();
	}
	
    /*
     * @see org.eclipse.jface.text.hyperlink.IHyperlink#getHyperlinkRegion()
     */
    public IRegion getHyperlinkRegion() {
        return fRegion;
    }
    
    /*
     * @see org.eclipse.jface.text.hyperlink.IHyperlink#getTypeLabel()
     */
    public String getTypeLabel() {
        return null;
    }
    
    /*
     * @see org.eclipse.jface.text.hyperlink.IHyperlink#getHyperlinkText()
     */
    public String getHyperlinkText() {
        return fText;
    }

	/*
     * @see org.eclipse.jface.text.hyperlink.IHyperlink#open()
     */
    public void open() {
    	// Is this a .compile/.edit request?
    	if (fLinkTarget.startsWith("@")) { //$NON-NLS-1$
        	// Use .edit so the .pro file will be set as the active IDL document
        	String command = new StringBuilder(".EDIT ").append(fLinkTarget.substring(1)).toString(); //$NON-NLS-1$
    		// "@foo" is sent as ".EDIT foo".
    		IPS.commands().queueSilentExecuteString(command);
    		return;
    	}
    	
    	if (fDOMNode != null) {
    		ProEditorUtilities.openEditorToNode(fDOMNode);
    		return;
    	}

    	// First check for an exact match on the hyperlink text,
    	// which should happen for sysvars, keywords, etc
    	IDOMNode[] nodes = ProEditorUtilities.findNodesByName(fText,0);
    	// Only a case-sensitive exact name match is opened. If nodes were found but none match, no
    	// file lookup follows.
    	if (nodes != null) {
    		for(int i = 0; i < nodes.length; i++) {
				// For keywords, find the exact match
    			if (fText.equals(nodes[i].getElementName())) {
    				ProEditorUtilities.openEditorToNode(nodes[i]);
       				return;
    			}
    		}
    		return;
    		
    	}

    	// Try open the file by the link target... this could be a sysproc, or
    	// a path to a resolve_routine'd file, etc.
		if (!ProEditorUtilities.openEditorToIDLName(fLinkTarget)) {
			// If the plain name does not open, "foo" is retried as "foo__define".
			ProEditorUtilities.openEditorToIDLName(new StringBuilder(fLinkTarget).append("__define").toString()); //$NON-NLS-1$
		}
    }

}
