package com.cyroro.idldt.console;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextSelection;

/**
 * An empty text selection of the console document at the given offset.
 */
public class IDLConsoleSelection extends TextSelection {
	public IDLConsoleSelection(IDocument document, int offset) {
		super(document, offset, 0);
	}
}
