/*
 * A radio-button preference for window layout that is active only on Windows. The constructor
 * picks a key that depends on the platform. Every overridden method checks
 * PlatformSupport.isWindows() first. On Windows each one defers to PPC_Radio. On other platforms
 * createControl builds nothing, performOk, performDefaults and setValue do nothing, and
 * getPrefName and getValue each return a single empty string.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.PPC_Radio;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.jdml.ips.PlatformSupport;

import org.eclipse.swt.widgets.Composite;

//---------------------------------------------------------------------------
/**
 *  The MDI window layout preference element.
 */
public class PPC_Layout extends PPC_Radio
{

   //---------------------------------------------------------------------------
   /**
    * Constructor
    */
   public PPC_Layout()
   {
      // On Windows prefName becomes IDL_GR_WIN_LAYOUT. Elsewhere it becomes IDL_GR_X_LAYOUT.
      String preferenceSegment;
      if (PlatformSupport.isWindows()){
         preferenceSegment = "WIN"; //$NON-NLS-1$
      } else {
         preferenceSegment = "X"; //$NON-NLS-1$
      }
      
      prefName  = "IDL_GR_" + preferenceSegment + "_LAYOUT"; //$NON-NLS-1$ //$NON-NLS-2$
      labelText = Messages.PPC_Layout_Layout;
   }
   //---------------------------------------------------------------------------
   /**
    * The Cascade and Tile options are Windows-only.
    */
   public void createControl(Composite parent) {
      // Off Windows no widgets are created. The matching guards in the methods below keep each of
      // them from calling into PPC_Radio for controls that were never built.
      if(!PlatformSupport.isWindows()) return;
      super.createControl(parent);
      // The buttons go into the inherited radioBase only after super.createControl has run. Tile
      // is created first and Cascade second.
      createRadioButton( radioBase, Messages.PPC_Layout_Tile     );
      createRadioButton( radioBase, Messages.PPC_Layout_Cascade  );
   }
   //---------------------------------------------------------------------------
   public String[] getPrefName() {
      // On other platforms this returns a one-element array holding an empty string, and getValue
      // below does the same.
      if(!PlatformSupport.isWindows()) return new String[]{""}; //$NON-NLS-1$
      return super.getPrefName();
   }
   //---------------------------------------------------------------------------
   public String[] getValue() {
      if(!PlatformSupport.isWindows()) return new String[]{""}; //$NON-NLS-1$
      return super.getValue();
   }
   //---------------------------------------------------------------------------
   public void performOk() {
      if(!PlatformSupport.isWindows()) return;
      super.performOk();
   }
   //---------------------------------------------------------------------------
   public void performDefaults() {
      if(!PlatformSupport.isWindows()) return;
      super.performDefaults();
   }
   //---------------------------------------------------------------------------
   public void setValue(Object[] val) {
      if(!PlatformSupport.isWindows()) return;
      super.setValue(val);
   }
}
//------------------------------------------------------------------------------
