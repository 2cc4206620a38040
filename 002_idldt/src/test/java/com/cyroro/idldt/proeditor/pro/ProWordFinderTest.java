/*
 * Checks which region ProWordFinder.findWord returns around an offset in IDL source. The flag
 * decides whether a "Class::Method" qualifier is kept.
 */
package com.cyroro.idldt.proeditor.pro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IRegion;
import org.junit.jupiter.api.Test;

class ProWordFinderTest
{
	/**
	 * Fails with an exception when findWord returns null, so it is used only where a word is
	 * expected.
	 */
	String word(Document doc, int offset, boolean qualified) throws Exception
	{
		IRegion r = ProWordFinder.findWord(doc, offset, qualified);
		return doc.get(r.getOffset(), r.getLength());
	}

	@Test
	void findsRoutineCallAroundOffset() throws Exception
	{
		Document doc = new Document("  x = my_func(!dpi) & o->IDLgrModel::Init");
		assertEquals("my_func", word(doc, 9, true));
		// Offset 16 is the 'p' of "!dpi"; the leading '!' belongs to the word.
		assertEquals("!dpi", word(doc, 16, false));
		assertEquals("IDLgrModel::Init", word(doc, 30, true));
		// Unqualified, the word stops at "::" and only the class name is returned.
		assertEquals("IDLgrModel", word(doc, 30, false));
		// An offset past the end of the text gives no region.
		assertNull(ProWordFinder.findWord(doc, 100, true));
	}
}
