/*
 * Sets up a PPC_Formatter for keyword formatting by supplying only a preference key and a label.
 * The superclass supplies everything else.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.PPC_Formatter;
import com.cyroro.idldt.ui.Messages;

//------------------------------------------------------------------------------
/**
 *  Keyword formatting controls.
 */
public class PPC_FormatKeyword extends PPC_Formatter{

   //---------------------------------------------------------------------------
   /**
    * Constructor
    */
   public PPC_FormatKeyword()
   {
      // The char ':' is joined onto the message by string concatenation, so Keywords would become
      // Keywords:.
      super
         (
            "IDLDT_KEYWORD_FORMATTING", //$NON-NLS-1$
            Messages.UIPreferenceManager_Keywords + ':'
         );
   }
//------------------------------------------------------------------------------
}
