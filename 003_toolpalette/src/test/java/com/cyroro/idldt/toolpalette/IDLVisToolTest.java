/*
 * Unit tests of IDLVisTool that run without a workbench. plotTool builds a three-action iPlot tool
 * and records its order as the system order. Each test then drives that tool through one path:
 * dropping variables, building commands, editing and restoring system actions, or backing up and
 * undoing edits. Show order is checked by action id throughout.
 */
package com.cyroro.idldt.toolpalette;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The commands a tool builds, and the rules of its action order. */
class IDLVisToolTest
{
	private static IDLVisTool plotTool()
	{
		IDLVisTool vt = new IDLVisTool("iPlot", 0, null);
		// Each pair is an action title and its comma-separated argument names: Line takes one, XY
		// two, and Empty none.
		String[][] actions = { { "Line", "y" }, { "XY", "x,y" }, { "Empty", "" } };
		for (String[] a : actions) {
			ArrayList<String> args = new ArrayList<String>();
			// The length check matters because "".split(",") returns one empty string, which would
			// give Empty a single blank argument instead of none.
			if (a[1].length() > 0)
				args.addAll(Arrays.asList(a[1].split(",")));
			vt.addActionSignature(ActionSig.ActionType.ITOOL, 0, "iPlot", null, args, null, null, a[0]);
			vt.addActionSigToShowOrder(a[0]);
		}
		// Records Line, XY, Empty as the system order, which isSystemActionBarsIntact and
		// restoreSystemDefinedActionBars later compare and rebuild against.
		vt.rememberSystemActionOrder();
		return vt;
	}

	@Test
	void droppedVariablesGoToTheFirstActionTakingThatManyArguments()
	{
		IDLVisTool vt = plotTool();
		// Spaces around the comma are trimmed, giving two variables a and b. Line takes one
		// argument, so it is skipped. XY, at show index 1, takes two, so it gets the drop and the
		// focus, and Line's drop state stays null.
		vt.createNewVisUsingFirstMatchingActionSignature("a , b");
		assertArrayEquals(new String[] { "a", "b" }, vt.getActionBarDropState(1));
		assertEquals(1, vt.getFocusIndex());
		assertNull(vt.getActionBarDropState(0));

		assertEquals("IPLOT, a, b", IDLVisTool.buildCommand("IPLOT", "a, b", null));
		// Per the expected string, %1 becomes a, %2 becomes b and %N the variable count 2. The
		// static arguments are appended after the variables.
		assertEquals("IPLOT, a, b, TITLE='b vs a (2)', /SCATTER",
				IDLVisTool.buildCommand("IPLOT", "a, b", "TITLE='%2 vs %1 (%N)', /SCATTER"));
	}

	@Test
	void macrosWithoutArgumentsStayAsWritten()
	{
		// With no variables, only %0 is replaced (here by the name argument "iContour"); %1 has
		// nothing to refer to and is left as written.
		assertEquals("iContour, /OVERPLOT, NAME='%1'",
				IDLVisTool.doMacroVariableExpansionOnStaticArgs("%0, /OVERPLOT, NAME='%1'", "iContour", null));
		// %9 has no ninth variable to stand for, and the trailing % in "100%" has no digit after
		// it, so both stay unchanged.
		assertEquals("T='%9', P=100%", IDLVisTool.doMacroVariableExpansionOnStaticArgs("T='%9', P=100%", "p", "x"));
		assertNull(IDLVisTool.doMacroVariableExpansionOnStaticArgs(null, "p", "x"));
	}

	@Test
	void editedSystemActionsAreRestored()
	{
		IDLVisTool vt = plotTool();
		assertTrue(vt.isSystemActionBarsIntact());

		// editing a system action adds a user copy in its place; the system one is hidden
		vt.addActionSignature(ActionSig.ActionType.ITOOL, 1, "iPlot", null,
				new ArrayList<String>(Arrays.asList("y")), "/YLOG", null, vt.generateUniqueActionTitle("Line"), "line");
		assertArrayEquals(new String[] { "Line 1", "XY", "Empty" }, vt.getActionSignatureIdsInShowOrder());
		vt.moveAfterActionSig(2, 0);
		assertArrayEquals(new String[] { "Line 1", "Empty", "XY" }, vt.getActionSignatureIdsInShowOrder());
		vt.closeActionSignature(vt.getActionSig("XY"));
		assertFalse(vt.isSystemActionBarsIntact());
		assertEquals(1, vt.getUserDefinedActions().size());

		vt.restoreSystemDefinedActionBars();
		assertArrayEquals(new String[] { "Line", "XY", "Empty", "Line 1" }, vt.getActionSignatureIdsInShowOrder());
		assertTrue(vt.isSystemActionBarsIntact());
	}

	@Test
	void cancelledActionEditsAreUndone()
	{
		IDLVisTool vt = plotTool();
		// The backup must be taken before the edits: everything below is undone by
		// restoreBackupActionSignatures. This includes the close, the edit applied to the existing
		// XY object, the added action and the order change.
		vt.backupActionSignatures();
		ActionSig xy = vt.getActionSig("XY");
		vt.closeActionSignature(vt.getActionSig("Line"));
		ActionSig edit = new ActionSig(ActionSig.ActionType.ITOOL, 0, "iPlot", null,
				new ArrayList<String>(Arrays.asList("u", "v")), "/XLOG", null, "XY");
		xy.applyEdits(edit);
		vt.addActionSignature(ActionSig.ActionType.ITOOL, 1, "iSurface", null, new ArrayList<String>(), null, null, "New", null);

		vt.restoreBackupActionSignatures();
		assertArrayEquals(new String[] { "Line", "XY", "Empty" }, vt.getActionSignatureIdsInShowOrder());
		assertNull(vt.getActionSig("New"));
		// The assertion reads the same XY object that applyEdits changed, so the restore resets
		// that object's fields rather than swapping it for a copy.
		assertNull(xy.m_staticArgs);
		assertFalse(vt.isShowOrderCustomized());
	}
}
