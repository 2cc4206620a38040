/*
 * Handles the Edit Macros command by opening the EditMacrosDialog on the active shell.
 */
package com.cyroro.idldt.macros;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Opens the Edit Macros dialog from the Macros menu.
 */
public class EditMacrosHandler extends AbstractHandler
{
  public Object execute(ExecutionEvent event) throws ExecutionException
  {
    // getActiveShellChecked throws ExecutionException when there is no active shell, so the dialog
    // is not opened.
    new EditMacrosDialog(HandlerUtil.getActiveShellChecked(event)).open();
    return null;
  }
}
