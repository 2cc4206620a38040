/*
 * Opens the given file by handing its path to ToolPalette2IDLComms.callIOpen, acting as an Eclipse
 * editor launcher.
 */
package com.cyroro.idldt.toolpalette.internal.ui;

import com.cyroro.idldt.toolpalette.ToolPalette2IDLComms;

import org.eclipse.core.runtime.IPath;
import org.eclipse.ui.IEditorLauncher;

public class IDLiOpenLauncher implements IEditorLauncher
{
	public void open(IPath file) 
	{
		ToolPalette2IDLComms.callIOpen(file);
	}
}
