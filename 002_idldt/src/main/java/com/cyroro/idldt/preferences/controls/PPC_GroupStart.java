/*
 * Creates a titled two-column group that the page uses as parent of the controls that follow. The
 * title comes in through setInitializationData when the extension is created and is applied by
 * setName, which must follow createControl because it writes to the group. It holds no preference:
 * its store and reset methods do nothing, and it reports one blank name and value.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.IPrefPageControl;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * Opens a titled group on an IDLDTPrefPage: the controls up to the next PPC_GroupStop are built
 * inside it. The title is the entry's "value" initialization data.
 */
public class PPC_GroupStart implements IPrefPageControl, IExecutableExtension
{
   private Group group;
   private String name;

   public void createControl(Composite parent)
   {
      group = new Group(parent, SWT.NONE);
      // Two columns, so a label and its field, as PPC_Integer lays them out, sit side by side,
      // while check boxes and radio groups take a full row.
      group.setLayout(new GridLayout(2, false));
      GridData data = new GridData(GridData.FILL_HORIZONTAL);
      data.horizontalSpan = 2;
      group.setLayoutData(data);
   }

   /**
    * The page builds the following controls into this group; it stays null until createControl
    * runs.
    */
   public Composite getControl()
   {
      return group;
   }

   public void setName()
   {
      // Without a "value" entry the group stays untitled.
      if (name != null)
         group.setText(name);
   }

   public void setInitializationData(IConfigurationElement config, String propertyName, Object data)
   {
      // Only the "value" property sets the title, and its data is cast to String.
      if ("value".equals(propertyName)) //$NON-NLS-1$
         name = (String) data;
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
