package com.cyroro.idldt.internal.ui;

import com.cyroro.idldt.core.ips.IPS;

import org.eclipse.core.runtime.IPath;
import org.eclipse.ui.IEditorLauncher;

public class SavFileLauncher 
	implements IEditorLauncher 
{
	/**
	 * Opens a .sav file by sending its OS path to the IDL session as a queued command.
	 */
	public void open(IPath file) 
	{
		String filename = file.toOSString();

		// Double single quotes so the path stays a valid IDL string literal
		filename = filename.replaceAll("'", "''");
		IPS.commands().queueSilentExecuteString("_IDLitOpenSAV, '" + filename + "'");
	}
}
