/*
 * A boolean preference control for path collision warnings, built from a literal key and a
 * localized label.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.PPC_Boolean;
import com.cyroro.idldt.ui.Messages;

//------------------------------------------------------------------------------
public class PPC_PathCollisionWarnings extends PPC_Boolean {

   //---------------------------------------------------------------------------
   public PPC_PathCollisionWarnings() {
      // This uses the two-argument form, so no preference store is supplied.
      super(  "IDLDT_PATH_COLLISION_WARNINGS", //$NON-NLS-1$
              Messages.PPC_Path_Collision_Warnings);
   }
   //---------------------------------------------------------------------------
   public String[] getPrefName()
   {
      // This returns a one-element array holding an empty string instead of the key given to the
      // constructor.
      return new String[] {""}; //$NON-NLS-1$
   }
   //---------------------------------------------------------------------------
}
//------------------------------------------------------------------------------
