package com.cyroro.idldt.console;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;

/**
 * The prompt shown at the start of the console's command line, the column of the last line at
 * which it was placed, and a document mark on it.
 */
public class IDLConsolePrompt {
	private String m_prompt;
	private int m_lineOffset;
	private Position m_position;

	public IDLConsolePrompt(String prompt) {
		m_prompt = prompt;
	}

	public void setNewPromptString(String prompt) {
		m_prompt = prompt;
	}

	/**
	 * Sets the column of the last line where the prompt starts; 0 when the line was empty.
	 */
	public void setLineOffset(int lineOffset) {
		m_lineOffset = lineOffset;
	}

	public int getLineOffset() {
		return m_lineOffset;
	}

	/**
	 * Marks the prompt just appended at the end of the document. The document moves the mark with
	 * the text before it, so the command line is found after it even when it holds line breaks.
	 */
	public void setPosition(IDocument doc) {
		if (m_position != null)
			doc.removePosition(m_position);
		m_position = new Position(doc.getLength() - getLength(), getLength());
		try {
			doc.addPosition(m_position);
		} catch (BadLocationException e) {
			m_position = null;
		}
	}

	/**
	 * Returns the offset just after the marked prompt, or -1 when the mark is gone.
	 */
	public int getEnd() {
		return m_position == null || m_position.isDeleted() ? -1 : m_position.getOffset() + m_position.getLength();
	}

	public int getLength() {
		return m_prompt.length();
	}

	@Override
	public String toString() {
		return m_prompt;
	}
}
