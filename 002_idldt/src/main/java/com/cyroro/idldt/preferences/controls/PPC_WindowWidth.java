/*
 * An integer preference control for window width. It fills in the inherited prefName, labelText
 * and numCols fields directly in its constructor.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.PPC_Integer;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.jdml.ips.PlatformSupport;

//------------------------------------------------------------------------------
/**
 *  Window width preference element.
 */
public class PPC_WindowWidth extends PPC_Integer{

   //---------------------------------------------------------------------------
   /**
    * Constructor
    */
   public PPC_WindowWidth()
   {
      // On Windows the key is IDL_GR_WIN_WIDTH, and elsewhere it is IDL_GR_X_WIDTH.
      prefName = "IDL_GR_" + (PlatformSupport.isWindows() ? "WIN" : "X") + "_WIDTH"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
      labelText = Messages.PPC_WindowLayout_Width;
      // numCols is set to 5 here, matching the height control.
      numCols  = 5;
   }
}
//------------------------------------------------------------------------------
