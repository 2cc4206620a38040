/*
 * A boolean preference control with the stay-on-top label. Its key comes from the shared constant
 * UIPreferenceManager.IDL_GR_ONTOP instead of a literal.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.PPC_Boolean;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.ui.UIPreferenceManager;

//------------------------------------------------------------------------------
/**
 *  On top preference element.
 */
public class PPC_OnTop extends PPC_Boolean{

   //---------------------------------------------------------------------------
   /**
    * Constructor
    */
   public PPC_OnTop()
   {
      // This uses the two-argument PPC_Boolean constructor, so no preference store is passed here.
      super( UIPreferenceManager.IDL_GR_ONTOP, Messages.PPC_OnTop_StayOnTop );
   }
//------------------------------------------------------------------------------
}
