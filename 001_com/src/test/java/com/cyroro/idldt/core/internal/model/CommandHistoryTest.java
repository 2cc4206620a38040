/*
 * Loads IDL's recall buffer into a CommandHistory, walks it both ways, then searches it by prefix.
 */
package com.cyroro.idldt.core.internal.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyroro.jdml.ips.RecallHistoryList;

import org.junit.jupiter.api.Test;

class CommandHistoryTest
{
	@Test
	void recallWalksIdlHistoryNewestFirstAndStopsAtTheEnds()
	{
		RecallHistoryList recall = new RecallHistoryList();
		// Only the first and third entries survive: the date comment is cut from the first, and
		// the empty line and the line with a non-date comment are dropped.
		recall.addRBuf("print, 1 <!-- 01-Jan-2020 10:00:00.00 -->");
		recall.addRBuf("");
		recall.addRBuf("x = 2");
		recall.addRBuf("y = 3 <!-- not a date -->");
		CommandHistory history = new CommandHistory();
		history.initializeHistory(recall);

		assertEquals(2, history.getSize());
		assertEquals("x = 2", history.previous());
		assertEquals("print, 1", history.previous());
		// Past the oldest entry, previous gives an empty string and next steps back.
		assertEquals("", history.previous());
		assertEquals("print, 1", history.next());

		history.addCommand("x = 2");
		assertEquals(2, history.getSize());
		assertEquals("x = 2", history.previous());
	}

	@Test
	void commandMatchSearchesBackwardByPrefixSkippingTheLastMatch()
	{
		CommandHistory history = new CommandHistory();
		history.addCommand("abc");
		history.addCommand("abd");
		history.addCommand("abc");

		// Matching ignores case. true starts from the newest entry; false continues past the last
		// match, giving abc, abd, then the older abc.
		assertEquals("abc", history.getCommandMatch("AB", true));
		assertEquals("abd", history.getCommandMatch("AB", false));
		assertEquals("abc", history.getCommandMatch("AB", false));

		// Tab again after the history shrank below the last match
		assertEquals("abc", history.getCommandMatch("AB", true));
		history.removeCommand(history.getCommands()[0]);
		history.removeCommand(history.getCommands()[0]);
		// Even after removals shrink the history, the continued search still finds abc.
		assertEquals("abc", history.getCommandMatch("AB", false));
	}
}
