package com.cyroro.idldt.console;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;

/**
 * Removes the oldest text of the console document, up to the start of the line holding the
 * offset, so that the console keeps only its most recent output. Runs on the display thread.
 */
public class TrimJob {
	private IDocument m_doc;
	private int m_offset;

	public TrimJob(IDocument doc) {
		m_doc = doc;
	}

	public void setOffset(int offset) {
		m_offset = offset;
	}

	public void execute() {
		try {
			if (m_offset <= 0 || m_offset > m_doc.getLength())
				return;
			int lineStart = m_doc.getLineOffset(m_doc.getLineOfOffset(m_offset));
			m_doc.replace(0, lineStart, ""); //$NON-NLS-1$
		} catch (BadLocationException e) {
			IDLConsoleViewer.log(e);
		}
	}
}
