/*
 * Checks which profiler routines ProfilerFilter.select keeps. These tests cover name matching, the
 * zero-hit filter and the system routine filter.
 */
package com.cyroro.idldt.profiler;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ProfilerFilterTest
{
	@Test
	void filterTextMatchesNamePrefixIgnoringCaseWithWildcards()
	{
		ProfilerFilter filter = new ProfilerFilter();
		filter.setFilter("str");
		assertTrue(filter.select(null, null, new Routine("STRSPLIT", true, 3, 0.1, 0.0)));
		// The name must start with the filter text; "MYSTR" contains "str" but does not start with
		// it.
		assertFalse(filter.select(null, null, new Routine("MYSTR", false, 3, 0.1, 0.0)));
		filter.setFilter("*_define");
		// "*" matches any run of characters, so "*_define" matches "point__define".
		assertTrue(filter.select(null, null, new Routine("point__define", false, 1, 0.1, 0.0)));
		filter.setFilter("p?int");
		// "?" matches exactly one character.
		assertTrue(filter.select(null, null, new Routine("PRINT", true, 1, 0.1, 0.0)));
	}

	@Test
	void zeroHitAndKindFiltersApplyBeforeTheName()
	{
		ProfilerFilter filter = new ProfilerFilter();
		// By default a routine with zero hits is dropped.
		assertFalse(filter.select(null, null, new Routine("plot", true, 0, 0.0, 0.0)));
		filter.setRemoveZeroHit(false);
		assertTrue(filter.select(null, null, new Routine("plot", true, 0, 0.0, 0.0)));
		// With system routines hidden, the system routine "plot" is dropped even though zero hits
		// are allowed.
		filter.setShowSystem(false);
		assertFalse(filter.select(null, null, new Routine("plot", true, 0, 0.0, 0.0)));
		assertTrue(filter.select(null, null, new Routine("myplot", false, 0, 0.0, 0.0)));
	}
}
