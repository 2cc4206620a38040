/*
 * Preference page that shows values held by the IDL process. createContents starts a fetch, builds
 * the controls, waits briefly for the fetch to finish and then fills each control from the store.
 * performOk collects every named control value, sends it through the shared preference object,
 * lets the base page save, and then runs or clears path collision warnings.
 */
package com.cyroro.idldt.preferences;

import com.cyroro.idldt.ui.UIPlugin;
import com.cyroro.idldt.ui.UIPreferenceManager;

import java.util.Vector;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;

public class IDLCorePrefPage extends IDLDTPrefPage
{
	@Override
	public void init(IWorkbench workbench) 
	{
		super.init(workbench);
		// The shared object is what createContents and performOk use, so init must run first.
		m_prefs = UIPreferenceManager.getIDLPreferenceObject();
	}
	
	@Override	
	protected Control createContents(Composite parent) 
	{		
		m_prefs.updatePreferences();
		
		Control base = super.createContents(parent);		
		
		if (!m_prefs.finishedFlag)
		{
			// At most 500 ms, checked every 50 ms, so up to ten sleeps; on timeout or interrupt
			// the controls are filled from whatever the store holds.
			int maxTime = 500;
			int interval = 50;
			int currentTime = 0;			
				
			while (currentTime < maxTime && !m_prefs.finishedFlag)
			{
				try
				{
					Thread.sleep(interval);
					currentTime += interval;
				}
				catch (InterruptedException e)
				{
					break;
				}
			}
		}
		
		IPreferenceStore prefStore = UIPreferenceManager.getPreferenceStore();
		for (int i = 0; i < controls.length; i++)
		{
			String[] names = controls[i].getPrefName();
			String[] values = (String[]) null;
			// A control with no names or an empty first name gets null instead of an array.
			if (names != null && names.length > 0 && names[0].length() > 0)
			{
				values = new String[names.length];
				for (int j = 0; j < names.length; j++)
				{
					values[j] = prefStore.getString(names[j]);
				}
			}
			controls[i].setValue(values);
		}
		
		return base;
	}

	@Override
	public boolean performOk() 
	{
		Vector<String> vNames = new Vector<String>(controls.length+10);
        Vector<String> vValues = new Vector<String>(controls.length+10);
        for (int i = 0; i < controls.length; i++) 
        {
          String[] name = controls[i].getPrefName();
          String[] value = controls[i].getValue();
          for (int j = 0; j < name.length; j++)
          {
        	  // Names equal to "" are skipped, so each control's value array must be at least as
        	  // long as its name array for the names that remain.
        	  if (name[j] != "")
        	  {
                  vNames.add(name[j]);
                  vValues.add(value[j]);        		  
        	  }
          }
        }
        // If nothing was collected, toArray sets the one slot of the given array to null, giving
        // {null}; setPreferenceList skips null names, so nothing is written.
        String[] names = vNames.toArray(new String[]{""});
	    String[] values = vValues.toArray(new String[]{""});

	    m_prefs.setPreferenceList(names, values);
	    // The values are stored and queued before the base page runs each control's performOk and
	    // saves the plugin preferences.
	    boolean returnValue = super.performOk();

		// If path collision warnings are enabled, run the collision detector;
		// otherwise remove all path collision warnings that may already have been added.
		if ( isPathCollisionWarningEnabled() ) 
		{
			UIPlugin.getPathCollisionDetector().runWithoutDOMUpdate();
		} 
		else 
		{
			UIPlugin.getPathCollisionDetector().removeAllWarnings();
		}

		return returnValue;
	}

	/**
	 * Helper method to retrieve the path collision warnings preference setting.
	 * 
	 * @return The state of the preference for enabling path collision warnings.
	 */
	protected boolean isPathCollisionWarningEnabled() 
	{
		IPreferenceStore store = com.cyroro.idldt.ui.UIPreferenceManager.getPreferenceStore();
		// With no store the warnings count as disabled.
		return ( store != null ) ? store.getBoolean( "IDLDT_PATH_COLLISION_WARNINGS" ) : false;
	}
}
