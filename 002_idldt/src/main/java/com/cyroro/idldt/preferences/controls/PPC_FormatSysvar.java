/*
 * Sets up a PPC_Formatter for system variable formatting by supplying only a preference key and a
 * label. The superclass handles everything else.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.PPC_Formatter;
import com.cyroro.idldt.ui.Messages;

//------------------------------------------------------------------------------
/**
 *  System variable formatting control.
 */
public class PPC_FormatSysvar extends PPC_Formatter{

   //---------------------------------------------------------------------------
   /**
    * Constructor
    */
   public PPC_FormatSysvar()
   {
      // The char ':' is appended by concatenation, so a message such as Sysvars becomes the label
      // Sysvars:.
      super
         (
            "IDLDT_SYSVAR_FORMATTING", //$NON-NLS-1$
            Messages.UIPreferenceManager_Sysvars + ':'
         );
   }
//------------------------------------------------------------------------------
}
