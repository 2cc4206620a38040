/*
 * Tests of ToolCatalogParser against the system catalog read from the class path and a user
 * catalog file in a temporary folder. The Parser subclass overrides the two locations so the tests
 * touch no real install or user area. The second test changes tools, actions and tool show order,
 * writes the user catalog, and reads it back with a fresh parser. A fresh parser merges the user
 * catalog with the system one.
 */
package com.cyroro.idldt.toolpalette;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The shipped system catalog, and user changes written to the user catalog and read back. */
class ToolCatalogParserTest
{
	/**
	 * JUnit makes a new folder for each test method, so every test starts with no user catalog.
	 * The reloaded parser in the second test uses the same instance's folder.
	 */
	@TempDir
	Path userDir;

	/** Reads the shipped catalog from the class path and keeps the user catalog in userDir. */
	class Parser extends ToolCatalogParser
	{
		@Override
		protected InputStream getSystemCatalogFile()
		{
			// The catalog is looked up by name at the class path root, so the test resources must
			// hold a file named CATALOG_FNAME.
			return getClass().getResourceAsStream("/" + CATALOG_FNAME);
		}

		@Override
		protected String getUserCatalogFilename()
		{
			// The user catalog has the same file name as the system one, but lives in the
			// temporary folder.
			return userDir.resolve(CATALOG_FNAME).toString();
		}
	}

	@Test
	void shippedCatalogListsTheITools()
	{
		Parser parser = new Parser();
		// With no user catalog yet, only the four tools of the system catalog are read.
		Vector<IDLVisTool> tools = parser.getVisTools();

		String[] names = tools.stream().map(IDLVisTool::getToolName).toArray(String[]::new);
		assertArrayEquals(new String[] { "iPlot", "iImage", "iContour", "iSurface" }, names);
		// The show order holds indices into the tools vector, not names.
		assertEquals(Arrays.asList(0, 1, 2, 3), parser.getVisToolShowOrder());

		IDLVisTool iPlot = tools.get(0);
		assertTrue(iPlot.isSystemDefined());
		assertFalse(iPlot.isShowOrderCustomized());
		ActionSig scatter = iPlot.getActionSig("scatter plot");
		assertEquals("IPLOT", scatter.m_procName);
		assertEquals("x, y", scatter.getCommaDelimitedArgNames());
		assertEquals("/SCATTER", scatter.m_staticArgs);
		// The overplot command is kept as written in the catalog, in its original case.
		assertEquals("iPlot, /OVERPLOT", scatter.m_overplotCmd);
	}

	@Test
	void userChangesAreSavedAndReloaded()
	{
		Parser parser = new Parser();
		Vector<IDLVisTool> tools = parser.getVisTools();
		Vector<Integer> showOrder = parser.getVisToolShowOrder();

		// a user tool shown first, an added action on iImage, iSurface hidden
		IDLVisTool myTool = new IDLVisTool("My Tool", 1, null);
		myTool.addActionSignature(ActionSig.ActionType.ITOOL, 1, "iVolume", null,
				new ArrayList<String>(Arrays.asList("vol")), null, "A volume", "Volume", null);
		tools.add(myTool);
		// Index 4 is the new tool's position at the end of the vector; inserting it at 0 makes the
		// tool shown first.
		showOrder.add(0, 4);
		// Integer.valueOf makes this remove the value 3 (iSurface), not the element at position 3,
		// which remove(int) would drop.
		showOrder.remove(Integer.valueOf(3));
		IDLVisTool iImage = tools.get(1);
		iImage.addActionSignature(ActionSig.ActionType.ITOOL, 1, "iImage", null,
				new ArrayList<String>(Arrays.asList("image")), "/NO_SAVEPROMPT", null, "My Image", null);
		parser.writeUserCatalog(null, tools, showOrder);
		assertTrue(new File(parser.getUserCatalogFilename()).exists());

		// A second parser reads the file just written, as a later session would.
		Parser reloaded = new Parser();
		Vector<IDLVisTool> again = reloaded.getVisTools();
		assertEquals(5, again.size());
		Vector<Integer> order = reloaded.getVisToolShowOrder();
		// iSurface stays hidden after the reload, and the user tool keeps its place at the front.
		assertEquals(Arrays.asList(4, 0, 1, 2), order);
		// The user tool is shown first but is stored after the four system tools in the vector.
		IDLVisTool myAgain = again.get(4);
		assertEquals("My Tool", myAgain.getToolName());
		assertFalse(myAgain.isSystemDefined());
		// The procedure name is read back in upper case, although it was given as "iVolume".
		assertEquals("IVOLUME", myAgain.getActionSig("Volume").m_procName);
		IDLVisTool imageAgain = again.get(1);
		assertTrue(imageAgain.isShowOrderCustomized());
		// Adding an action marks iImage's order as customized, and the added action is read back
		// at show index 2 as user-defined with its static arguments.
		assertEquals(2, imageAgain.getActionBarShowIndexNumber("My Image"));
		assertTrue(imageAgain.getActionSig("My Image").isUserDefined());
		assertEquals("/NO_SAVEPROMPT", imageAgain.getActionSig("My Image").m_staticArgs);
	}
}
