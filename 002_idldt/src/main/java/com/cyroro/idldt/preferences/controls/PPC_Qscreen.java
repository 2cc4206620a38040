/*
 * A boolean preference control for the QScreen size setting. Its key depends on whether the code
 * runs on Windows.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.PPC_Boolean;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.jdml.ips.PlatformSupport;

//------------------------------------------------------------------------------
/**
 *   The QScreen size preference element.
 */
public class PPC_Qscreen extends PPC_Boolean{

   //---------------------------------------------------------------------------
   /**
    * Constructor
    */
   public PPC_Qscreen()
   {
      // The key is built inline inside the super call because no statement may run before it. On
      // Windows the key is IDL_GR_WIN_QSCREEN, and elsewhere it is IDL_GR_X_QSCREEN.
      super
         (
            "IDL_GR_" + //$NON-NLS-1$
               (PlatformSupport.isWindows() ? "WIN" : "X") //$NON-NLS-1$ //$NON-NLS-2$
               + "_QSCREEN", //$NON-NLS-1$
            Messages.PPC_WindowLayout_QScreenSize
         );
   }
}
//------------------------------------------------------------------------------
