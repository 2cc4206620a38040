/*
 * A boolean preference control for auto-visualizing images on open. It is built with the
 * two-argument PPC_Boolean constructor, so no preference store is given.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.PPC_Boolean;
import com.cyroro.idldt.ui.Messages;

//------------------------------------------------------------------------------
public class PPC_AutoVisImagesOnOpen extends PPC_Boolean 
{
   //---------------------------------------------------------------------------
   /**
    * Constructor
    */
   public PPC_AutoVisImagesOnOpen()
   {
      // Only the key and the localized label are passed here.
      super( "IDLDT_AUTOVIS_IMAGES_ON_OPEN", Messages.PPC_AutoVisImagesOnOpen ); //$NON-NLS-1$
   }
   //---------------------------------------------------------------------------
   public String[] getPrefName() {
      // This replaces the inherited name list with one empty string rather than the key given to
      // the constructor.
      return new String[]{""};    //$NON-NLS-1$
   }
//------------------------------------------------------------------------------
}
