/*
 * An integer preference control for window height. It sets its key, label and column count through
 * inherited fields rather than through constructor arguments.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.PPC_Integer;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.jdml.ips.PlatformSupport;

//------------------------------------------------------------------------------
/**
 *   Window height preference element
 */
public class PPC_WindowHeight extends PPC_Integer{

   //---------------------------------------------------------------------------
   /**
    * Constructor
    */
   public PPC_WindowHeight()
   {
      // On Windows the key is IDL_GR_WIN_HEIGHT, and elsewhere it is IDL_GR_X_HEIGHT.
      prefName = "IDL_GR_" + (PlatformSupport.isWindows() ? "WIN" : "X") + "_HEIGHT"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
      labelText = Messages.PPC_WindowLayout_Height;
      // numCols is set to 5, the same value the window width control uses.
      numCols   = 5;
   }
}
//------------------------------------------------------------------------------
