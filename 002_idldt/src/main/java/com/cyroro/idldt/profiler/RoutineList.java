/*
 * Asks IDL to write a profiler report to a temporary file, then parses it into Routine rows and
 * derives column maximums for the ProfilerView table. refreshResults clears the list, queues a
 * synchronous silent Profiler command and then calls commandFinished itself, which reads the file,
 * deletes it, recomputes the maximums and asks the view to refresh on the UI thread. A view must
 * be given through refreshResults before commandFinished does anything.
 */
package com.cyroro.idldt.profiler;

import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.ips.messages.javatoidl.SilentExecuteString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.ui.PlatformUI;

public class RoutineList
{

	/**
	 * Routines in insertion order; the view reads them only through getRoutines.
	 */
	public LinkedList<Routine> routines;

	/**
	 * Largest values across routines with a nonzero count, recomputed by updateMaximums after each
	 * load.
	 */
	public int maxCount;
	public double maxTimeSelf;
	public double maxTimeChildren;
	public double maxTimeSelfHit;
	public double maxTimeChildrenHit;

	/**
	 * Report path, built on the first refresh and reused afterwards.
	 */
	private String m_tmpfile = null;
	ProfilerView m_view = null;

	public RoutineList()
	{

		routines = new LinkedList<Routine>();
	}

	public boolean add(Routine routine)
	{

		boolean ok;

		ok = routines.add(routine);

		return ok;
	}

	public boolean remove(Routine routine)
	{

		boolean ok;

		ok = routines.remove(routine);

		return ok;
	}

	/**
	 * Collections.binarySearch gives a meaningful index only when the list is sorted by name; a
	 * miss returns -(insertion point)-1.
	 */
	public int findRoutine(String name)
	{

		Routine routine = new Routine();
		routine.setName(name);
		return Collections.binarySearch(routines,routine);
	}

	/**
	 * Clear the profile results
	 *
	 */
	public void clearResults()
	{
		routines.clear();
	}

	/**
	 * Have IDL write a profiler report to a temporary file and load it
	 */
	public void refreshResults(ProfilerView view)
	{
		m_view = view; // For callback when the command is in.
		clearResults();

		if (m_tmpfile == null) {

			// A separator is added only when missing, so "/tmp" and "/tmp/" both give
			// "/tmp/idlWorkbenchProfiler.txt".
			m_tmpfile = System.getProperty("java.io.tmpdir");
			if (m_tmpfile.length() > 0) {
			    if (m_tmpfile.charAt(m_tmpfile.length()-1) != File.separatorChar) m_tmpfile += File.separatorChar;
			}
			m_tmpfile += "idlWorkbenchProfiler.txt";
		}

		String cmd = "Profiler,/REPORT,FILENAME=\"" + m_tmpfile + '"';
		// Synchronous execution is set so the report file can exist when commandFinished runs
		// right after queueing.
		SilentExecuteString c = new SilentExecuteString(cmd) {{
		      _updateDebugModel = false;
		      _synchronous = true;
		  }};

		// Execute the command
		IPS.commands().queueCommand(c);
		commandFinished();
	}

	private void updateMaximums()
	{
		Iterator<Routine> i = routines.iterator();
		maxCount = 0;
		maxTimeSelf = 0;
		maxTimeChildren = 0;
		maxTimeSelfHit  = 0;
		maxTimeChildrenHit = 0;
		while (i.hasNext()) {
			Routine routine = i.next();
			int count = routine.getCount();
			// Skipping zero counts keeps the per-hit divisions below from dividing by zero.
			if (count == 0) continue;
			if (count > maxCount) maxCount = count;
			double timeSelf = routine.getTimeSelf();
			if (timeSelf > maxTimeSelf) maxTimeSelf = timeSelf;
			double timeChildren = routine.getTimeChildren();
			if (timeChildren > maxTimeChildren) maxTimeChildren = timeChildren;
			if (count > 0) {
				// For example, 2.0 seconds self time over 4 calls gives 0.5 per hit.
				double timeSelfHit = timeSelf / (double) count;
				if (timeSelfHit > maxTimeSelfHit) maxTimeSelfHit = timeSelfHit;
				double timeChildrenHit = timeChildren / (double) count;
				if (timeChildrenHit > maxTimeChildrenHit) maxTimeChildrenHit = timeChildrenHit;
			}
		}
	}

	public List<Routine> getRoutines()
	{
		// Callers get a read-only view, so changes go through add and remove.
		return Collections.unmodifiableList(routines);
	}

	private void closeQuietly(FileInputStream fis)
	{
		try {
			fis.close();
		}
		catch (IOException ex) {
		}
	}

	public void commandStarted()
	{
	}

	public void commandFinished()
	{
        // Nothing is loaded until refreshResults has supplied a view.
        if (m_view == null) return;
        // Open the file
        String line = "";
        FileInputStream fis;
        try {
        	fis = new FileInputStream (m_tmpfile);
        }
        catch (FileNotFoundException ex) {
           	ex.printStackTrace();
           	return;
        }
        InputStreamReader isr = new InputStreamReader(fis);
        LineNumberReader lnr = new LineNumberReader(isr);

         // Parse the situation/time data from the first header lines
         // Some fields are not handled at the moment.
         String date;
         try {
        	 // Three header lines are read before the data; only the second, the date, is kept for
        	 // the status line.
        	 line = lnr.readLine();  // Version and date information for profiler database, etc.
        	 date = lnr.readLine();			 // Date and time, date(),systime()
        	 line = lnr.readLine();
        }
        catch (IOException ex) {
        	ex.printStackTrace();
        	closeQuietly(fis);
        	return;
        }

        try {
        while (true) {
        	// Read one routine per line
        	try {
				line = lnr.readLine();
	        }
	        catch (IOException ex) {
	        	ex.printStackTrace();
	        	break;
	        }
	        if (line == null) break;

	        // Fields are fixed-length.  They should be broken on character positions, but
	        // we'll try whitespace-separation to see how that goes.
	        String[] fields = line.split("\\s+");
	        if (fields.length < 6) continue;
			String name = fields[5];
			// The profiler's own entry is left out of the results.
			if ("PROFILER".compareTo(name) == 0) continue;
	        int count = Integer.parseInt(fields[1]);
	        double self = Double.parseDouble(fields[2]);
	        double children = Double.parseDouble(fields[3]);
	        boolean isSystem = Integer.parseInt(fields[4]) == 1;

			// No lookup of existing entries; every routine is inserted at the head
	        int row = -1;
	        // With row fixed at -1 this branch is never taken, and -(row+1) is 0, so each routine
	        // goes to the head and the list ends up in reverse file order.
	        if (row >= 0) {
	           	Routine routine = routines.get(row);
	           	routine.setCount(count);
	           	routine.setTimeSelf(self);
	           	routine.setTimeChildren(children);
	        }
	        else
	        	routines.add(-(row+1), new Routine(name, isSystem, count, self, children));
		}
        }
        catch (RuntimeException ex) {
        	// A bad number makes parsing throw; the stream is closed before the exception
        	// propagates.
        	closeQuietly(fis);
        	throw ex;
        }

        // Cleanup
        try {
        	fis.close();
        	File f = new File(m_tmpfile);
        	f.delete();
        }
        catch (IOException ex) {
        }

        updateMaximums();

        // Status line and table updates run on the display thread through asyncExec.
        PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					m_view.getViewSite().getActionBars().getStatusLineManager().setMessage(date);
					m_view.refresh(true);
				}
		});
	}
}
