/*
 * Moves IDL preferences between the local preference store and the IPS command queue, in a
 * direction fixed at construction. In fetch mode process() requests the preferences into a DTO,
 * copies each entry into the store and then raises the owner's finishedFlag; otherwise it packs
 * the collected name/value pairs into the DTO and queues a set request.
 */
package com.cyroro.idldt.preferences;

import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.ips.messages.javatoidl.CommandSet;
import com.cyroro.idldt.ui.UIPreferenceManager;
import com.cyroro.jdml.ips.IDLPreferencesDTO;

import java.util.Vector;

import org.eclipse.jface.preference.IPreferenceStore;

public class IDLCorePrefCommandSet extends CommandSet
{
	IDLCorePreferences m_prefObj;
	private Vector<String> m_commands;
	private Vector<Object> m_values;
	
	/**
	 * True selects fetch mode; m_values is created only when it is false, so addCommand(name,
	 * value) needs a set built with fetch false.
	 */
	private boolean getPrefs;
	
	IDLPreferencesDTO prefs;

	public IDLCorePrefCommandSet(IDLCorePreferences prefObj)
	{
		this(prefObj, true);
	}
	
	public IDLCorePrefCommandSet(IDLCorePreferences prefObj, boolean fetch)
	{
		m_prefObj = prefObj;
		m_commands = new Vector<String>(10,10);
		getPrefs = fetch;
		
		if (!getPrefs)
		{		
			m_values = new Vector<Object>(10,10);
		}
	}
	
	public void addCommand(String name, Object value)
	{
		m_commands.add(name);
		m_values.add(value);
	}
	
	@Override
	public void process()
	{
		prefs = new IDLPreferencesDTO();
		
		
		if (getPrefs)
		{
			IPS.commands().queueGetIDLPreferences(prefs);
			
			IPreferenceStore prefStore = UIPreferenceManager.getPreferenceStore();
			String pref;
			String name;
			String value;
			int space;
			String oldvalue;
			for (int i = 0; i < prefs.getNumPrefs(); i++)
			{
				pref = prefs.getPref(i);
				// Each entry is split at its first space, so "NAME a b" gives name "NAME" and
				// value "a b"; an entry needs a space, because an index of -1 makes substring
				// throw.
				space = pref.indexOf(' ');
				name = pref.substring(0, space);
				value = pref.substring(space+1);
				
				oldvalue = prefStore.getString(name);
				
				// Store a reported "1" as "true" when the existing value is a boolean
				if ((oldvalue.equals(Boolean.toString(false)) || oldvalue.equals(Boolean.toString(true))) && value.equals("1"))
				{
					value = Boolean.toString(true);
				}
				
				prefStore.setValue(name, value);
			}
			
			// Raised only after every entry is in the store, so code polling this flag then reads
			// the fetched values.
			m_prefObj.finishedFlag = true;
		}
		else 
		{
			for (int i = 0; i < m_commands.size(); i++)
			{
				// Each pair becomes one "name value" string from the value's toString(), the
				// layout the fetch branch splits.
				prefs.addPref(m_commands.get(i) + " " + (m_values.get(i).toString()));				
			}
			
			IPS.commands().queueSetIDLPreferences(prefs);
		}
	}
}
