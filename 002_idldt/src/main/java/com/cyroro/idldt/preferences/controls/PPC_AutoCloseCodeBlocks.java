/*
 * A boolean preference control for auto-closing code blocks. Its constructor hands a key, a
 * localized label and the editor's preference store to PPC_Boolean, which does all the remaining
 * work.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.PPC_Boolean;
import com.cyroro.idldt.proeditor.ProEditor;
import com.cyroro.idldt.ui.Messages;

//------------------------------------------------------------------------------
/**
 *  The auto-close code blocks preference control.
 */
public class PPC_AutoCloseCodeBlocks extends PPC_Boolean{

   //---------------------------------------------------------------------------
   /**
    * Constructor
    */
   public PPC_AutoCloseCodeBlocks()
   {
      // A new ProEditor is built here only to fetch its preference store. The literal false goes
      // in as the third argument, between the label and the store.
      super
         (
          "autoCloseCodeBlocks", //$NON-NLS-1$
          Messages.PPC_AutoCloseCodeBlocks,
          false,
          new ProEditor().getPrefStore()
         );
   }
//------------------------------------------------------------------------------
}
