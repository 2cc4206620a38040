/*
 * A radio-button preference for the renderer, offering Hardware and Software choices under a key
 * that depends on the platform. The constructor sets only prefName. The buttons are added later,
 * when createControl is called.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.PPC_Radio;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.jdml.ips.PlatformSupport;

import org.eclipse.swt.widgets.Composite;

//------------------------------------------------------------------------------
/**
 * The display renderer preference control.
 */
public class PPC_Renderer extends PPC_Radio{

   //---------------------------------------------------------------------------
   /**
    * Constructor
    */
   public PPC_Renderer()
   {
      // On Windows the key is IDL_GR_WIN_RENDERER, and elsewhere it is IDL_GR_X_RENDERER. Unlike
      // the layout control, this constructor sets no labelText.
      String preferenceSegment;
      if (PlatformSupport.isWindows()){
         preferenceSegment = "WIN"; //$NON-NLS-1$
      } else {
         preferenceSegment = "X"; //$NON-NLS-1$
      }
      prefName  = "IDL_GR_" + preferenceSegment  + "_RENDERER"; //$NON-NLS-1$ //$NON-NLS-2$
   }
   //---------------------------------------------------------------------------
   public void createControl(Composite parent)
   {
      // The inherited control is created first. After that the Hardware button and then the
      // Software button are added to radioBase.
      super.createControl(parent);
      createRadioButton( radioBase, Messages.PPC_Renderer_Hardware );
      createRadioButton( radioBase, Messages.PPC_Renderer_Software );
   }
}
//------------------------------------------------------------------------------
