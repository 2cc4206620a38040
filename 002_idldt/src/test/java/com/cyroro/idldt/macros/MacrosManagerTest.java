/*
 * Writes macro items with MacrosManager.writeMacros and reads them back with readMacros, and reads
 * hand-written ini text. These tests cover ';' comment lines, hex accelerators, a missing file and
 * a command block with no closing tag.
 */
package com.cyroro.idldt.macros;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MacrosManagerTest
{
	/**
	 * Commands come back with each line ended by the platform line separator, so expected text is
	 * built from it rather than "\n".
	 */
	static final String NL = System.getProperty("line.separator");

	@Test
	void macrosWrittenToTheIniFileReadBackInOrder(@TempDir File dir)
	{
		MacroItem plot = new MacroItem("Plot");
		plot.setLabel("Plot data");
		plot.setTooltip("Plot the selection");
		plot.setAccelerator("Ctrl+Shift+P");
		plot.setCommand("x = %s\nplot, x\n");
		plot.setInToolbar(true);
		MacroItem version = new MacroItem("Version");
		version.setCommand("print, !version");

		ArrayList<MacroItem> items = new ArrayList<MacroItem>();
		items.add(plot);
		items.add(version);
		// The "pref" folder does not exist yet, so this test passes only if writeMacros creates
		// it.
		String file = new File(dir, "pref/macros.ini").getPath();
		MacrosManager.writeMacros(file, items);

		// The actions come back in the order the items were written.
		ArrayList<MacroAction> read = MacrosManager.readMacros(file);
		assertEquals(2, read.size());
		MacroItem p = read.get(0).getItem();
		assertEquals("Plot", p.getName());
		assertEquals("Plot data", p.getLabel());
		assertEquals("Plot the selection", p.getTooltip());
		assertEquals("Ctrl+Shift+P", p.getAccelerator());
		assertEquals("x = %s" + NL + "plot, x" + NL, p.getCommand());
		assertTrue(p.isInToolbar());
		assertNull(p.getIconFile());
		MacroItem v = read.get(1).getItem();
		// No label was set for this item, so the label read back is its name.
		assertEquals("Version", v.getLabel());
		assertFalse(v.isInToolbar());
		// The command was written without a trailing newline but comes back ending in one.
		assertEquals("print, !version" + NL, read.get(1).getCommand());
	}

	@Test
	void hexAcceleratorsAreConvertedAndMissingFileGivesNoMacros(@TempDir File dir) throws Exception
	{
		File ini = new File(dir, "macros.ini");
		// The leading ';' line is a comment, so only the [Reset] section yields a macro.
		java.nio.file.Files.writeString(ini.toPath(),
			"; comment\n[Reset]\nMenuItem=Reset\nAccelerator=0x552\n[IDLCommand]\n.reset\n[/IDLCommand]\n");
		ArrayList<MacroAction> read = MacrosManager.readMacros(ini.getPath());
		assertEquals(1, read.size());
		// The hex accelerator value is read back in its readable key form.
		assertEquals("Ctrl+Shift+R", read.get(0).getItem().getAccelerator());
		// A file that does not exist gives an empty list, not an exception.
		assertEquals(0, MacrosManager.readMacros(new File(dir, "none.ini").getPath()).size());
	}

	@Test
	void aCommandBlockLeftOpenRunsToTheEndOfTheFile(@TempDir File dir) throws Exception
	{
		File ini = new File(dir, "macros.ini");
		java.nio.file.Files.writeString(ini.toPath(),
			"[Reset]\nMenuItem=Reset\n[IDLCommand]\n.reset\n[/IDLCommand]\n[Tail]\nMenuItem=Tail\n[IDLCommand]\nprint, 1\n");
		ArrayList<MacroAction> read = MacrosManager.readMacros(ini.getPath());
		assertEquals(2, read.size());
		assertEquals("print, 1" + NL, read.get(1).getCommand());
	}
}
