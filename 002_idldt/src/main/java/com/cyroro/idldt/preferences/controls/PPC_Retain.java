/*
 * A radio-button preference for retain mode, offering None, System and IDL choices under a key
 * that depends on the platform. The constructor sets only prefName. createControl adds the
 * buttons.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.PPC_Radio;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.jdml.ips.PlatformSupport;

import org.eclipse.swt.widgets.Composite;

//------------------------------------------------------------------------------
public class PPC_Retain extends PPC_Radio
{
   //---------------------------------------------------------------------------
   /**
    * Constructor
    */
   public PPC_Retain() {
      // On Windows the key is IDL_GR_WIN_RETAIN, and elsewhere it is IDL_GR_X_RETAIN. This
      // constructor sets no labelText.
      String preferenceSegment;
      if (PlatformSupport.isWindows()){
         preferenceSegment = "WIN"; //$NON-NLS-1$
      } else {
         preferenceSegment = "X"; //$NON-NLS-1$
      }
      
      prefName  = "IDL_GR_" + preferenceSegment + "_RETAIN"; //$NON-NLS-1$ //$NON-NLS-2$
   }
   //---------------------------------------------------------------------------
   public void createControl(Composite parent) {
      // super.createControl runs before any button is made. Then None, System and IDL are added to
      // radioBase in that order.
      super.createControl(parent);
      createRadioButton( radioBase, Messages.PPC_Retain_None   );
      createRadioButton( radioBase, Messages.PPC_Retain_System );
      createRadioButton( radioBase, Messages.PPC_Retain_IDL    );
   }
}
//------------------------------------------------------------------------------
