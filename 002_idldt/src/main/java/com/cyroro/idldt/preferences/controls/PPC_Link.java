package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.IPrefPageControl;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.dialogs.PreferencesUtil;

// ------------------------------------------------------------------------------
/**
 * An IDE-local element that creates an link to another preference page.
 */
public class PPC_Link implements IPrefPageControl, IExecutableExtension
{
   Link link;
   private String text;
   String page;
   // ---------------------------------------------------------------------------
   /**
    * Creates the link to the configured preference page.
    */
   public void createControl(Composite parent)
   {
      // If we don't have both a page and a title, don't make the link...
      if (text == null || page == null) {
         // Without both a title and a page, no widget is created and link stays null.
         return;
      }
      // Create the base object, using a standard group layout.
      Composite base = new Composite(parent, SWT.NONE);
      // GridData requires the parent to use a GridLayout. horizontalSpan 2 lets the link stretch
      // across two parent columns.
      GridData d = new GridData();
      d.horizontalAlignment = SWT.FILL;
      d.horizontalSpan = 2;
      base.setLayoutData(d);
      // All margins are zero except a 4-pixel gap above the link.
      GridLayout gL = new GridLayout();
      gL.numColumns = 1;
      gL.marginWidth = 0;
      gL.marginHeight = 0;
      gL.marginTop = 4;
      base.setLayout(gL);
      // Create the link. If anyone clicks it, show the linked-to page.
      link = new Link(base, SWT.NONE);
      // The <A> tags make the whole text the clickable part of the SWT Link.
      link.setText("<A>" + text + "</A>"); //$NON-NLS-1$ //$NON-NLS-2$
      link.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent e)
         {
            // page is passed as the preference page id, with null for the displayed ids and the
            // data.
            PreferencesUtil.createPreferenceDialogOn(link.getShell(), page, null,
                  null);
         }
      });
   }
   // ---------------------------------------------------------------------------
   public void performDefaults()
   {
   }
   /**
    * Neither performDefaults nor performOk stores anything, because this control holds no
    * preference.
    */
   public void performOk()
   {
   }
   // ---------------------------------------------------------------------------
   /**
    * Initializes this object with the data from the extension point's configuration
    * element.
    */
   public void setInitializationData(IConfigurationElement config,
         String propertyName, Object data) throws CoreException
   {
      // This runs once per property. value sets the text, link sets the page id, and other names
      // are ignored. Each cast throws if data is not a String.
      if ("value".equals(propertyName)) { //$NON-NLS-1$
         text = (String) data;
      }
      if ("link".equals(propertyName)) { //$NON-NLS-1$
         page = (String) data;
      }
   }
   // ---------------------------------------------------------------------------
   public String[] getPrefName()
   {
      // Both arrays hold one blank entry, so the name and value lengths match.
      return new String[] { "" }; //$NON-NLS-1$
   }
   public String[] getValue()
   {
      return new String[] { "" }; //$NON-NLS-1$
   }
   public void setValue(Object[] values)
   {
   }
   // ---------------------------------------------------------------------------
}
// ------------------------------------------------------------------------------
