/*
 * Tests IDLConsolePartitioner's style ranges against edits of a connected Document: a trim job
 * removing the head, typing inside a styled range, overlapping ranges, and clipping to a requested
 * region. Each test builds a small document, connects the partitioner, adds ranges and reads them
 * back with getStyleRanges.
 */
package com.cyroro.idldt.console;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.jface.text.Document;
import org.junit.jupiter.api.Test;

class IDLConsolePartitionerTest
{
	/**
	 * Queries from offset 0 over the current document length, so the result reflects every edit
	 * made so far.
	 */
	private static ScriptStyleRange[] styledDocument(Document doc, IDLConsolePartitioner p)
	{
		return p.getStyleRanges(0, doc.getLength());
	}

	@Test
	void stylesFollowTrimmingAndTypingInTheDocument()
	{
		Document doc = new Document("10\nIDL> ");
		IDLConsolePartitioner p = new IDLConsolePartitioner();
		p.connect(doc);
		doc.setDocumentPartitioner(p);
		p.addRange(new ScriptStyleRange(0, 3, null, null, ScriptStyleRange.STDOUT));
		p.addRange(new ScriptStyleRange(3, 5, null, null, ScriptStyleRange.PROMPT));

		// The trim job removes the oldest line: the prompt style moves to the front.
		TrimJob trim = new TrimJob(doc);
		trim.setOffset(4);
		trim.execute();
		ScriptStyleRange[] ranges = styledDocument(doc, p);
		assertEquals(1, ranges.length);
		assertEquals(0, ranges[0].start);
		assertEquals(ScriptStyleRange.PROMPT, ranges[0].scriptType);

		// Text typed inside the prompt splits its style around the new text.
		doc.set("IDL> ");
		// Drops the ranges from the first part, so only the new prompt range is tracked.
		p.clear();
		p.addRange(new ScriptStyleRange(0, 5, null, null, ScriptStyleRange.PROMPT));
		try {
			// Inserting "xy" at 2 in "IDL> " gives "IDxyL> ", 7 characters. The prompt keeps 0..2,
			// its other 3 characters move to 4..7, and the typed text gets no style.
			doc.replace(2, 0, "xy");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		ranges = styledDocument(doc, p);
		assertEquals(2, ranges.length);
		assertEquals(0, ranges[0].start);
		assertEquals(2, ranges[0].length);
		assertEquals(4, ranges[1].start);
		assertEquals(3, ranges[1].length);
	}

	@Test
	void aNewStyleReplacesTheOldStyleOfTheSameText()
	{
		Document doc = new Document("IDL> print");
		IDLConsolePartitioner p = new IDLConsolePartitioner();
		p.connect(doc);
		p.addRange(new ScriptStyleRange(0, 10, null, null, ScriptStyleRange.USER_INPUT));
		// The prompt over 0..5 takes over the start of the user-input range, leaving user input on
		// 5..10 as checked below.
		p.addRange(new ScriptStyleRange(0, 5, null, null, ScriptStyleRange.PROMPT));
		ScriptStyleRange[] ranges = p.getStyleRanges(0, 10);
		assertEquals(2, ranges.length);
		assertEquals(ScriptStyleRange.PROMPT, ranges[0].scriptType);
		assertEquals(5, ranges[1].start);
		assertEquals(ScriptStyleRange.USER_INPUT, ranges[1].scriptType);
		// Only the part inside the asked region comes back.
		ScriptStyleRange[] part = p.getStyleRanges(7, 10);
		assertEquals(1, part.length);
		assertEquals(3, part[0].length);
	}
}
