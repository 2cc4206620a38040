package com.cyroro.idldt.profiler;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ProfilerSorterTest
{
	@Test
	void countSortOfManyRoutinesWithEqualCountsPutsLargerFirst()
	{
		// A table of a few dozen routines where many share a count, as a profile of system
		// routines gives
		Routine[] routines = new Routine[64];
		for (int i = 0; i < routines.length; i++)
			routines[i] = new Routine("R" + i, true, i % 3 + 1, 0.0, 0.0);
		ProfilerSorter sorter = new ProfilerSorter();
		sorter.doSort(ProfilerConst.COLUMN_COUNT);
		sorter.sort(null, routines);
		for (int i = 1; i < routines.length; i++)
			assertTrue(routines[i - 1].getCount() >= routines[i].getCount());
	}
}
