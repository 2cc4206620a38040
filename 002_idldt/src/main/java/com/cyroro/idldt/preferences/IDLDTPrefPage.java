/*
 * Generic preference page whose controls come from extension data. setInitializationData creates
 * one control per numbered entry by class name, passes it its value and link, and links boolean
 * controls to the booleans they list as dependents. createContents lays the controls out in a
 * two-column grid, nesting them inside groups, and performOk and performDefaults hand off to each
 * control in order.
 */
package com.cyroro.idldt.preferences;

import com.cyroro.idldt.preferences.controls.PPC_GroupStart;
import com.cyroro.idldt.preferences.controls.PPC_GroupStop;
import com.cyroro.idldt.ui.UIPlugin;
import com.cyroro.jdml.ips.PlatformSupport;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

public class IDLDTPrefPage extends PreferencePage implements
		IWorkbenchPreferencePage, IExecutableExtension {

	/**
	 * Filled only by setInitializationData and trimmed to the controls actually created; every
	 * other method loops over it.
	 */
	protected IPrefPageControl[] controls;
	protected IDLCorePreferences m_prefs;
	protected String helpContextId = null;
	protected Button defButton;
	
	public IDLDTPrefPage() {}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	public void init(IWorkbench workbench) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.preference.PreferencePage#createContents(org.eclipse.swt.widgets.Composite)
	 */
	protected Control createContents(Composite parent) 
	{
		Composite base = new Composite(parent, SWT.NONE);
		if (helpContextId != null) {
			PlatformUI.getWorkbench().getHelpSystem().setHelp(getControl(), helpContextId);
		}

		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		base.setLayout(gridLayout);

		// Controls after a group start are created inside that group's composite until a group
		// stop returns to the base.
		Composite currentBase = base;
		for (int i = 0; i < controls.length; i++) {
			controls[i].createControl(currentBase);
			if (controls[i] instanceof PPC_GroupStart) {
				currentBase = ((PPC_GroupStart) controls[i]).getControl();
				((PPC_GroupStart) controls[i]).setName();
			}
			if (controls[i] instanceof PPC_GroupStop) {
				currentBase = base;
			}
		}

		// The hidden 1x1 button is made the shell's default button, so Enter on this page selects
		// it rather than another default button.
		defButton = new Button(base, SWT.NONE);
		defButton.setSize(1,1);
		defButton.setVisible(false);
		defButton.getShell().setDefaultButton(defButton);
		
		for (int i = 0; i < controls.length; i++)
		{
			// Every control gets null first; subclasses such as the core page then set the real
			// values.
			controls[i].setValue(null);
		}
		
		return base;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.preference.IPreferencePage#performOk()
	 */
	public boolean performOk() {

		for (int i = 0; i < controls.length; i++)
			controls[i].performOk();

		// The plugin preferences are saved after every control has written its value; the method
		// always returns true.
		UIPlugin.getDefault().savePluginPreferences();

		return true;
	}

	/**
	 * Resets all controls to their default values.
	 */
	protected void performDefaults() {
		for (int i = 0; i < controls.length; i++) {
			controls[i].performDefaults();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.IExecutableExtension#setInitializationData(org.eclipse.core.runtime.IConfigurationElement,
	 *      java.lang.String, java.lang.Object)
	 */
	@SuppressWarnings("unchecked")
	public void setInitializationData(IConfigurationElement config,
			String propertyName, Object data) throws CoreException {
		// Only continue if we have a proper object.
		if (data == null)
			return;
		// Data that is not a Hashtable leaves controls unset.
		if (!(data instanceof Hashtable))
			return;

		// Create all controls.
		int size = ((Hashtable) data).size();
		int cnt = 0; // number of our (success-)fully created controls.
		Object helpContextIdObj = ((Hashtable) data).get("helpContextId");
		
		if ( helpContextIdObj != null ) {
			helpContextId = (String) helpContextIdObj;
			// The help ID key is not a control, so it is removed from the count.
			size--;
		}
		controls = new IPrefPageControl[size];
		for (int i = 0; i < size; i++) {
			String className = (String) ((Hashtable) data).get(Integer
					.toString(i));
					
			String value =  (String) ((Hashtable) data).get(Integer.toString(i) + ".value");
			String link =  (String) ((Hashtable) data).get(Integer.toString(i) + ".link");
			String dependents =  (String) ((Hashtable) data).get(Integer.toString(i) + ".dependents");
			
			// For the Colors and Fonts link on Linux with an "el5" OS version and English locale,
			// the entry's label is replaced with a fixed English text.
			if ("org.eclipse.ui.preferencePages.ColorsAndFonts".equals(link)) {
				if (PlatformSupport.isLinux()&&System.getProperty("os.version").contains("el5")) {					
					if("en".equals(Locale.getDefault().getLanguage())) {
						value = "Configure Colors and fonts...";
					}
				}
				
			}
			
			try {
				Class controlClass = Class
						.forName("com.cyroro.idldt.preferences.controls."
								+ className, true, Thread.currentThread().getContextClassLoader());
				// Any failure to load or create the class skips this index without advancing cnt,
				// so created controls stay packed at the front of the array.
				controls[cnt] = (IPrefPageControl) controlClass.newInstance();
			} catch (Exception e) {
				// skip entries whose control class cannot be created
				continue;
			}
			
			if (controls[cnt] instanceof PPC_Boolean) {
				PPC_Boolean boolControl = (PPC_Boolean) controls[cnt];
				// A boolean control's name is its index as a string, the same string other entries
				// list in their dependents.
				boolControl.setParmName(Integer.toString(i));
			}
			
			if (dependents != null && controls[cnt] instanceof PPC_Boolean) {
				PPC_Boolean boolControl = (PPC_Boolean) controls[cnt];					
				
				// Dependents are split on whitespace, so "2 5" names the controls at indices 2 and
				// 5.
				StringTokenizer tokenizer = new StringTokenizer(dependents);
				ArrayList tokens = new ArrayList();
				while(tokenizer.hasMoreTokens()) {
					tokens.add(tokenizer.nextToken());
				}			
				
				String[] deps = (String[])tokens.toArray(new String[tokens.size()]);										
				boolControl.setDependents(deps);
			}
			
			if ((controls[cnt] instanceof IExecutableExtension)) {
				IExecutableExtension extension = (IExecutableExtension) controls[cnt];
				if (value != null)
					extension.setInitializationData(config, "value", value);
				
				if (link != null)
					extension.setInitializationData(config, "link", link);
			}
			cnt++;
		}
		// For example, table {"0": class, "0.value": text, "helpContextId": id} gives size 2;
		// index 1 has no class, so cnt is 1 and the array is cut to one control.
		if (cnt != size)
		{
			IPrefPageControl[] tmp = new IPrefPageControl[cnt];
			for (int i = 0; i < cnt; i++)
				tmp[i] = controls[i];
			controls = tmp;
		}

		// Dependents are turned into control objects only after all controls exist, so a control
		// can name one that comes after it.
		for( int i = 0; i < controls.length; i++ ) {
			if( controls[i] instanceof PPC_Boolean ) {			
				PPC_Boolean boolControl = (PPC_Boolean) controls[i];
				String[] strDeps = boolControl.getStrDependents();
				
				if( strDeps != null ) {
					ArrayList deps = new ArrayList();
					 
					for( int j = 0; j < controls.length; j++ ) {
						if( controls[j] instanceof PPC_Boolean ) {
							PPC_Boolean otherControl = (PPC_Boolean) controls[j];
							String parmName = otherControl.getParmName();
							
							for( int k = 0; k < strDeps.length; k++ ) {
								// Index names are matched case-insensitively; a name matching no
								// boolean control is dropped.
								if( parmName != null && parmName.equalsIgnoreCase(strDeps[k]) ) {
									deps.add( otherControl );
								}
							}
						}					
					}
					
					boolControl.setDependents((PPC_Boolean[])deps.toArray(new PPC_Boolean[deps.size()]));
				}
			}
		}				
		
	}
}
