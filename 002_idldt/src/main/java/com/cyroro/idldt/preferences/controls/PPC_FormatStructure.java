/*
 * Sets up a PPC_Formatter for structure formatting by supplying only a preference key and a label.
 * Behaviour comes from the superclass.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.PPC_Formatter;
import com.cyroro.idldt.ui.Messages;

//------------------------------------------------------------------------------
/**
 *  Structure formatting control.
 */
public class PPC_FormatStructure extends PPC_Formatter {

   //---------------------------------------------------------------------------
   /**
    * Constructor
    */
   public PPC_FormatStructure()
   {
      // String concatenation appends the char ':', so a message such as Structures becomes
      // Structures:.
      super
         (
            "IDLDT_STRUCTURE_FORMATTING", //$NON-NLS-1$
            Messages.UIPreferenceManager_Structures + ':'
         );
   }
//------------------------------------------------------------------------------
}
