package com.cyroro.idldt.proeditor;

import com.cyroro.idldt.core.dom.IDOMNode;
import com.cyroro.idldt.core.dom.IIDLCompilationUnit;
import com.cyroro.idldt.core.dom.IIDLDOMManager;
import com.cyroro.idldt.core.internal.dom.IDLCompilationUnit;
import com.cyroro.idldt.proeditor.utils.ProEditorUtilities;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.hyperlink.AbstractHyperlinkDetector;
import org.eclipse.jface.text.hyperlink.IHyperlink;

/**
 * Maps the token under the cursor to DOM nodes and wraps each one in an IDLElementHyperlink.
 */
public class IDLElementHyperlinkDetector extends AbstractHyperlinkDetector  {

	/**
	 * This utility method obtains the text on the line with number line_num
	 * of the text document called doc.
	 */
	private static String getTextOnLine(int line_num,IDocument doc) {
		// An invalid line yields "", which getClassNameFromLine turns into null.
		String line = ""; //$NON-NLS-1$
		try {
			IRegion line_info = doc.getLineInformation (line_num);
			line = doc.get(line_info.getOffset(), line_info.getLength());
		}
		catch (BadLocationException e) {}
		return line;
	}

	/**
	 * This method gets the current class name from the passed in
	 * string.  If the string isn't a PRO/FUNCTION line, then we return null.
	 *
	 */
	private static String getClassNameFromLine(String theLine) {
		// "pro MyClass::init" is lowercased, "::" is at index 11, and the scan runs from index 10
		// back to the space at 3, giving "myclass". "pro foo__define" gives "foo". Only a space
		// stops the scan.
		StringBuffer className = new StringBuffer();
		String line = theLine;

		// Trim any whitespace off the left and right.
		line = line.toLowerCase().trim();

		// Only a line that starts with pro or function
		// can declare a class method.
		if ((line.startsWith("pro")) ||  //$NON-NLS-1$
				(line.startsWith("function"))) { //$NON-NLS-1$

			// The next character to the left of the :: must be the end of
			// our class name... work backwards until we hit a space
			// or the beginning of the line.
			int index = line.indexOf("::"); //$NON-NLS-1$
			// indexOf's -1 becomes -2 here, so a line with neither "::" nor "__define" skips the
			// loop and returns null.
			if (--index < 0) {
				// Might be our __DEFINE procedure... look for that.
				index = line.indexOf("__define"); //$NON-NLS-1$
				index--;
			}
			while (index >= 0) {
				char ch = line.charAt(index);
				if (ch == ' ') { // Our class name lies to the right of this char
					break;
				}
				className.append(ch);
				index--;
			}
		}

		if (className.length() > 0) {
			className.reverse();
			return className.toString();
		}
		return null;
	}

	/**
	 * This method gets the current class name at the character offset specified.
	 *
	 */
	private static String getClassNameForOffset(int docOffset,IDocument doc) {
		// If the offset is invalid, only line 0 is examined.
		int line_num = 0;
		String className = null;

		// Get the line number for the offset.
		try {
			line_num = doc.getLineOfOffset(docOffset);
		}
		catch (BadLocationException e) {}

		// Now that we have the line number, look backwards for the
		// PRO/FUNCTION statement that tells us the current class.
		for(;;) {
			// A plain "pro foo" line yields null, so the search continues upward past non-method
			// routines.
			if ((line_num < 0) || (className != null)) return className;
			className = getClassNameFromLine(getTextOnLine(line_num,doc));
			// Each time through, move up a line.
			line_num--;
		}

	}

	/**
	 * Given a document and a linkRegion, this method locates all of the
	 * IDOMNodes that match a given candidate link.
	 * @param document
	 * @param linkRegion 
	 * @return  an array of IDOMNodes whose name matches the text within the link region
	 */
	public static IDOMNode[] findTargets(IDocument document, IRegion linkRegion) {
		int offset = linkRegion.getOffset();
		int length = linkRegion.getLength();

		String linkTarget;

		// Get the link target, which is the string that's underneath the mouse
		try {
			linkTarget = document.get(offset, length);
		}
		catch (BadLocationException e) {
			return null;
		}

		// Special case... a .compile line.
		if (linkTarget.startsWith("@")) {  //$NON-NLS-1$
			// If we are here, we have a .COMPILE. Return a special node
			// such that our hyperlink will open the proper .pro in IDL on
			// click
		    IIDLCompilationUnit result = new IDLCompilationUnit(linkTarget);
		    // IDLElementHyperlink.open recognises the leading "@" and issues .EDIT for it.
		    return new IDOMNode[] { result };
		}

		// We may prefix the link target with the self-> qualifier and the class name
		// if we are inside a PRO or FUNCTION method.

		//
		// Determine the find flags for the search...
		//
		int findFlags = IIDLDOMManager.FIND_NORMAL_ITEMS;

		// The prefix test ignores case. Character 4 is '-' for "self->" (6 chars) and '.' for
		// "self." (5 chars), so "self->draw" becomes "draw".
		if (linkTarget.toLowerCase().startsWith("self->") || linkTarget.toLowerCase().startsWith("self.")) { //$NON-NLS-1$ //$NON-NLS-2$
			// Strip the self-> or self. qualifier from the link target.
			linkTarget = linkTarget.substring(linkTarget.charAt(4) == '-' ? 6 : 5);
			// This object gets the active class name
			String className = getClassNameForOffset(linkRegion.getOffset(),document);
			// Flags set in these branches must avoid FIND_PROCEDURES and FIND_FUNCTIONS, which are OR'ed
			// in below.
			findFlags = IIDLDOMManager.FIND_CLASS_ITEMS;
			if (className != null) {
				// But only if we found it.
				linkTarget = new StringBuilder("self->").append(className).append("::").append(linkTarget).toString(); //$NON-NLS-1$ //$NON-NLS-2$
			}
			else {
				findFlags |= IIDLDOMManager.MATCH_METHOD;
			}
		}
		//
		// A "::" in the text implies that a class name is part of the link target, 
		// so we must assume a method is being specified.
		//
		else if (linkTarget.contains("::")) { //$NON-NLS-1$
			findFlags = IIDLDOMManager.FIND_CLASS_ITEMS;
		}
		else {
			char prevChar1;
			char prevChar2;

			try {
				// At offsets 0 and 1 one of these reads throws, so the method check is skipped and
				// the flags stay FIND_NORMAL_ITEMS.
				prevChar1 = document.getChar(offset-1);
				prevChar2 = document.getChar(offset-2);
				// If the previous char is a '.' or the last 2 characters are '->' or the last 2 are '::' assume we are looking for a method routine
				if (prevChar1 == '.' || (prevChar2 == '-' && prevChar1 == '>') || (prevChar1 == ':' && prevChar2 == ':')) {
			    		findFlags = IIDLDOMManager.FIND_CLASS_ITEMS;
			    		if (prevChar1 != ':') {
				    		findFlags |= IIDLDOMManager.MATCH_METHOD;
			    		}
				}
			}
			catch(BadLocationException e) {}
		}
		
		// Finally, determine if we have a procedure or a function in the code
		try {
			// Only a '(' immediately after the token counts. At the end of the document neither
			// bit is added.
			char nextChar = document.getChar(offset+length);
			findFlags |= (nextChar == '(') ? IIDLDOMManager.FIND_FUNCTIONS : IIDLDOMManager.FIND_PROCEDURES;
		}
		catch(BadLocationException e) {}

		// Look up the DOM with the current link target
		IDOMNode[] nodes = ProEditorUtilities.findNodesByName(linkTarget,findFlags);
		// Falls back to a "__define" lookup with flags 0.
		if (nodes != null) return nodes;

		// Look up the DOM with the current link target with __DEFINE attached to it incase
		// it is a STRUCT defined in an unresolved file
		nodes = ProEditorUtilities.findNodesByName(new StringBuilder(linkTarget).append("__define").toString(),0); //$NON-NLS-1$
		if (nodes != null) return nodes;
		return null;
	}

	/*
	 * @see org.eclipse.jface.text.hyperlink.IHyperlinkDetector#detectHyperlinks(org.eclipse.jface.text.ITextViewer, org.eclipse.jface.text.IRegion, boolean)
	 */
	public IHyperlink[] detectHyperlinks(ITextViewer textViewer, IRegion region, boolean canShowMultipleHyperlinks) {
		if (region == null) {
			return null;
		}
		// Locate the token under our cursor.
        IRegion linkRegion = ProTextHover.findTokenRegion(textViewer.getDocument(), region.getOffset());
        if (linkRegion == null) return null;

        // Don't hyperlink blank space
        if (linkRegion.getLength() <= 0) {
			return null;
		}
		int offset = linkRegion.getOffset();
		int length = linkRegion.getLength();

		String linkTarget;

		// Get the link target, which is the string that's underneath the mouse
		try {
			// The raw text, such as "self->draw" or "@file", is what each link receives.
			// findTargets may rewrite its own copy, but open relies on the '@' prefix kept here.
			linkTarget = textViewer.getDocument().get(offset, length);
		}
		catch (BadLocationException e) {
			return null;
		}

		if (linkTarget == null) {
			return null;				    
		}

		IDOMNode[] targets = findTargets(textViewer.getDocument(), linkRegion);
		if (targets == null) return null;
		
		// If they only want one link, give them the first one.. only if we can show multiple links should we generate more than one.
		int nlinks = canShowMultipleHyperlinks ? targets.length : 1;

		// Create a link for each DOM node that matches
		IHyperlink[] links = new IHyperlink[nlinks];
		for(int i = 0; i < nlinks; i++) {
			links[i] = new IDLElementHyperlink(linkRegion,linkTarget,targets[i]);
		}
		return links;
	} // detectHyperlinks

}
