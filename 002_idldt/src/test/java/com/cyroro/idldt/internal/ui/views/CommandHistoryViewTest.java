/*
 * Checks that CommandHistoryView.getDateCategory sorts a command's time into a bucket relative to
 * a fixed "now": today, yesterday, this week, last week, this month, last month, older, or no date
 * for null.
 */
package com.cyroro.idldt.internal.ui.views;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyroro.idldt.internal.ui.Messages;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

class CommandHistoryViewTest
{
	@Test
	void commandsAreGroupedByTheirDayRelativeToToday()
	{
		// Wednesday 17 June 2026, 10:00; weeks start on Sunday.
		Calendar now = new GregorianCalendar(2026, Calendar.JUNE, 17, 10, 0);
		// The first day of the week is pinned so the result does not depend on the default locale:
		// the week of Wednesday 17 June starts Sunday 14 June, so 14 June is this week and 7 June
		// is last week.
		now.setFirstDayOfWeek(Calendar.SUNDAY);
		assertEquals(Messages.CommandHistory_Today, category(now, 2026, Calendar.JUNE, 17, 0));
		// This is only 11 hours before now but falls on the previous calendar date, so it counts
		// as yesterday.
		assertEquals(Messages.CommandHistory_Yesterday, category(now, 2026, Calendar.JUNE, 16, 23));
		assertEquals(Messages.CommandHistory_ThisWeek, category(now, 2026, Calendar.JUNE, 14, 9));
		assertEquals(Messages.CommandHistory_LastWeek, category(now, 2026, Calendar.JUNE, 7, 0));
		assertEquals(Messages.CommandHistory_ThisMonth, category(now, 2026, Calendar.JUNE, 2, 0));
		assertEquals(Messages.CommandHistory_LastMonth, category(now, 2026, Calendar.MAY, 1, 0));
		// 1 May opens the previous month, so 30 April, one day earlier, is older.
		assertEquals(Messages.CommandHistory_Older, category(now, 2026, Calendar.APRIL, 30, 0));
		assertEquals(Messages.CommandHistory_NoDate, CommandHistoryView.getDateCategory(null, now));
	}

	/**
	 * Builds the time at the start of hour h in the default time zone, the same zone as now.
	 */
	private static String category(Calendar now, int y, int m, int d, int h)
	{
		return CommandHistoryView.getDateCategory(new GregorianCalendar(y, m, d, h, 0).getTime(), now);
	}
}
