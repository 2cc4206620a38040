/*
 * Sets up a PPC_Formatter for structure field formatting by supplying only a preference key and a
 * label. The inherited code does the rest.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.PPC_Formatter;
import com.cyroro.idldt.ui.Messages;

//------------------------------------------------------------------------------
/**
 *  Structure field formatting element.
 */
public class PPC_FormatStructField extends PPC_Formatter{

   //---------------------------------------------------------------------------
   /**
    * Constructor
    */
   public PPC_FormatStructField()
   {
      // The ':' is added through string concatenation, so a message such as Fields turns into the
      // label Fields:.
      super
         (
            "IDLDT_STRUCT_FIELD_FORMATTING", //$NON-NLS-1$
            Messages.UIPreferenceManager_StructureFields + ':'
         );
   }
//------------------------------------------------------------------------------
}
