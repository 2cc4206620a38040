/*
 * A boolean preference control for auto-formatting pasted text. Its constructor passes a key, a
 * localized label and the editor's preference store up to PPC_Boolean.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.PPC_Boolean;
import com.cyroro.idldt.proeditor.ProEditor;
import com.cyroro.idldt.ui.Messages;

//------------------------------------------------------------------------------
/**
 *  The auto-paste format preference control.
 */
public class PPC_AutoPasteFormat extends PPC_Boolean{

   //---------------------------------------------------------------------------
   /**
    * Constructor
    */
   public PPC_AutoPasteFormat()
   {
      // Like the code-block control, this creates a ProEditor only to reach its preference store.
      // It passes false as the third argument.
      super
         (
          "autoPasteFormat", //$NON-NLS-1$
          Messages.PPC_AutoPasteFormat,
          false,
          new ProEditor().getPrefStore()
         );
   }
//------------------------------------------------------------------------------
}
