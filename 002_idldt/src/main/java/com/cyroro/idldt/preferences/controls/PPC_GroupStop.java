package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.IPrefPageControl;

import org.eclipse.swt.widgets.Composite;

/**
 * Closes the group opened by the last PPC_GroupStart; IDLDTPrefPage returns to its base
 * composite. It builds no widget and holds no preference.
 */
public class PPC_GroupStop implements IPrefPageControl
{
   public void createControl(Composite parent)
   {
   }

   public void performDefaults()
   {
   }

   public void performOk()
   {
   }

   public String[] getPrefName()
   {
      return new String[] { "" }; //$NON-NLS-1$
   }

   public String[] getValue()
   {
      return new String[] { "" }; //$NON-NLS-1$
   }

   public void setValue(Object[] value)
   {
   }
}
