package com.cyroro.idldt.console;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.TypedRegion;

/**
 * Partitioner of the console document. The whole document is one default partition; the
 * partitioner remembers the style range of each piece of text (prompt, input, output, error,
 * echo) so the text can be colored again, and moves the ranges along with document edits.
 */
public class IDLConsolePartitioner implements IDocumentPartitioner {
	private IDocument m_doc;
	/** Ranges sorted by start, not overlapping. */
	private List<ScriptStyleRange> m_ranges = new ArrayList<ScriptStyleRange>();

	public synchronized void clear() {
		m_ranges.clear();
	}

	/**
	 * Records the style of a range; any older style of the same text is replaced.
	 */
	public synchronized void addRange(ScriptStyleRange style) {
		if (style.length <= 0)
			return;
		cut(style.start, style.length, 0);
		int i = 0;
		while (i < m_ranges.size() && m_ranges.get(i).start < style.start)
			i++;
		m_ranges.add(i, style);
	}

	/**
	 * Returns copies of the recorded ranges that lie within the given region, clipped to it.
	 */
	public synchronized ScriptStyleRange[] getStyleRanges(int offset, int length) {
		List<ScriptStyleRange> result = new ArrayList<ScriptStyleRange>();
		int end = offset + length;
		for (ScriptStyleRange r : m_ranges) {
			int s = Math.max(r.start, offset);
			int e = Math.min(r.start + r.length, end);
			if (s < e) {
				ScriptStyleRange copy = (ScriptStyleRange) r.clone();
				copy.start = s;
				copy.length = e - s;
				result.add(copy);
			}
		}
		return result.toArray(new ScriptStyleRange[result.size()]);
	}

	/**
	 * Removes the styled text in [offset, offset+length) and moves ranges after it by delta.
	 */
	private void cut(int offset, int length, int delta) {
		int end = offset + length;
		List<ScriptStyleRange> kept = new ArrayList<ScriptStyleRange>(m_ranges.size() + 1);
		for (ScriptStyleRange r : m_ranges) {
			int rEnd = r.start + r.length;
			if (rEnd <= offset) {
				kept.add(r);
			} else if (r.start >= end) {
				r.start += delta;
				kept.add(r);
			} else {
				// the range overlaps the cut: keep the parts before and after it
				if (r.start < offset) {
					ScriptStyleRange head = (ScriptStyleRange) r.clone();
					head.length = offset - r.start;
					kept.add(head);
				}
				if (rEnd > end) {
					ScriptStyleRange tail = (ScriptStyleRange) r.clone();
					tail.start = end + delta;
					tail.length = rEnd - end;
					kept.add(tail);
				}
			}
		}
		m_ranges = kept;
	}

	public void connect(IDocument document) {
		m_doc = document;
	}

	public void disconnect() {
		m_doc = null;
	}

	public void documentAboutToBeChanged(DocumentEvent event) {
	}

	public synchronized boolean documentChanged(DocumentEvent event) {
		int inserted = event.getText() == null ? 0 : event.getText().length();
		cut(event.getOffset(), event.getLength(), inserted - event.getLength());
		return false;
	}

	public String[] getLegalContentTypes() {
		return new String[] { IDocument.DEFAULT_CONTENT_TYPE };
	}

	public String getContentType(int offset) {
		return IDocument.DEFAULT_CONTENT_TYPE;
	}

	public ITypedRegion[] computePartitioning(int offset, int length) {
		return new ITypedRegion[] { getPartition(offset) };
	}

	public ITypedRegion getPartition(int offset) {
		return new TypedRegion(0, m_doc == null ? 0 : m_doc.getLength(), IDocument.DEFAULT_CONTENT_TYPE);
	}
}
