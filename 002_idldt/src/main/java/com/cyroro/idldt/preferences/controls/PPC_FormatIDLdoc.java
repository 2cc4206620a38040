/*
 * Sets up a PPC_Formatter for IDLdoc tag formatting by supplying only a preference key and a
 * label. All widget and storage behaviour comes from the superclass.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.PPC_Formatter;
import com.cyroro.idldt.ui.Messages;

//------------------------------------------------------------------------------
/**
 *   IDLDoc tag formatting controls.
 */
public class PPC_FormatIDLdoc extends PPC_Formatter{

   //---------------------------------------------------------------------------
   /**
    * Constructor
    */
   public PPC_FormatIDLdoc()
   {
      // The char ':' is appended by string concatenation, so a message such as Tags becomes the
      // label Tags:.
      super
         (
            "IDLDT_IDLDOC_FORMATTING", //$NON-NLS-1$
            Messages.UIPreferenceManager_IDLdocTags + ':'
         );
   }
//------------------------------------------------------------------------------
}
