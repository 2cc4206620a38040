package com.cyroro.idldt.toolpalette.internal.ui;

import com.cyroro.idldt.toolpalette.views.ToolPaletteView;
import com.cyroro.idldt.ui.IDLViewUtilities;

import org.eclipse.core.runtime.IPath;
import org.eclipse.ui.IEditorLauncher;

/**
 * Opens an exported tool file by handing it to the tool palette view as a pending import.
 */
public class VexpFileLauncher implements IEditorLauncher
{
	public VexpFileLauncher()
	{
	}

	//*****************************************************************************************
	//*****************************************************************************************
	@Override
	public void open(IPath file)
	{
		String importFilename = file.toOSString();
		ToolPaletteView vpv = ToolPaletteView.getInstance();

		// An existing view is asked to repopulate; otherwise the view is opened by its id. The
		// import is registered with the view afterwards and runs once the population is done.
		if (vpv==null)
		{
			IDLViewUtilities.showView("com.cyroro.idldt.toolpalette.views.ToolPaletteView", 2);
		}
		else
		{
			vpv.schedulePopulateToolPaletteJob();
		}
		ToolPaletteView.getInstance().registerImport(importFilename);
	}
}
