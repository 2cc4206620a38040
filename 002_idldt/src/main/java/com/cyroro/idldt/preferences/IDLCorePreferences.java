/*
 * Keeps the preferences held by the IDL process in step with the local preference store. Once the
 * IPS server is ready, a background job fetches them; updatePreferences fetches again on request,
 * and setPreferenceList writes values locally and queues them to be set. finishedFlag tells
 * waiting pages when a fetch has filled the store.
 */
package com.cyroro.idldt.preferences;

import com.cyroro.idldt.core.ServerReadyListener;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.ui.UIPreferenceManager;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.IPreferenceStore;

public class IDLCorePreferences implements ServerReadyListener
{
	public volatile boolean finishedFlag;

	public IDLCorePreferences()
	{
		// Checking readiness and registering under the same lock as serverReady keeps a single
		// start-up path: run at once if initialized, otherwise wait for the callback.
		synchronized (this) {
			if (IPS.proxy().isInitialized()) {
				serverReady();
			} else {
				IPS.proxy().addServerReadyListener(this);
			}
		}
	}
	
	public void updatePreferences()
	{
		// Cleared before queueing, so pollers wait for this fetch; when the name list is null
		// nothing is queued and the flag stays false.
		finishedFlag = false;
		IDLCorePrefCommandSet cSet = new IDLCorePrefCommandSet(this);
		String[] prefs = UIPreferenceManager.getIDLPreferences();
		if (prefs == null)
		{
			return;
		}
		for (int i = 0; i < prefs.length; i++)
		{
			cSet.addCommand(prefs[i]);
		}
		
		IPS.commands().queueCommand(cSet);
	}
	
	public void setPreferenceList(String[] names, Object[] values)
	{
		IDLCorePrefCommandSet cSet = new IDLCorePrefCommandSet(this, false);
		
		IPreferenceStore prefStore = UIPreferenceManager.getPreferenceStore();
		for (int i = 0; i < names.length; i++)
		{
			if (names[i] != null && !names[i].equals(""))
			{
				cSet.addCommand(names[i], values[i]);
				// Values must be Strings here because of the cast; the store is updated at once
				// while the IPS write is only queued.
				prefStore.setValue(names[i], (String)values[i]);
			}
		}
		
		IPS.commands().queueCommand(cSet);
	}
	
	public void setPreferenceList(String name, Object value)
	{
		setPreferenceList(new String[]{name}, new Object[]{value});
	}

	public synchronized void serverReady() 
	{
		Job job = new Job("initializing preferences") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				updatePreferences();
				return Status.OK_STATUS;
			}
		};
		// A short-priority system job keeps the fetch off the caller's thread and out of the
		// progress view.
		job.setPriority(Job.SHORT);
	    job.setSystem(true);
	    job.schedule();
	}
}
