/*
 * Runner that the launch delegate creates for debug mode. run only advances a sub-task through two
 * units of progress. The helpers build labels: renderProcessLabel formats the first command-line
 * element with a date-time stamp, and renderDebugTarget binds a type into a target label.
 */
package com.cyroro.idldt.core.ips.launching;

import com.cyroro.idldt.core.Messages;
import com.cyroro.idldt.core.utils.Tracer;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.debug.core.ILaunch;

/**
 * Standard Local IDL Runner.
 * 
 */
public class StandardIDLRunner implements IIDLRunner
{

	protected String renderDebugTarget(String type)
	{
		return Messages.bind(Messages.IDLRunner_TargetLabel, type);
	}

	// this is the name of the process label as seen under the debug view
	public static String renderProcessLabel(String[] cmdLine)
	{
		// The timestamp uses the default locale's MEDIUM date and time styles and is taken when
		// the label is rendered.
		String timestamp = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
				DateFormat.MEDIUM).format(
				new Date(System.currentTimeMillis()));
		// cmdLine must hold at least one element; an empty array throws
		// ArrayIndexOutOfBoundsException.
		return Messages.bind(Messages.IDLRunner_ProcessLabel, cmdLine[0],
				timestamp);
	}

	// checks that the path names an existing regular file.
	protected boolean fileExists(File path)
    {
        if (!path.exists() || !path.isFile()) return false;
        
        return true;
	}

	@Override
	public void run(ILaunch launch, IProgressMonitor monitor)
			throws CoreException
	{
		IProgressMonitor progressMonitor = monitor;
		if (progressMonitor == null)
		{
			progressMonitor = new NullProgressMonitor();
		}
		// The sub-monitor consumes one tick of the caller's monitor, such as 1 of the delegate's
		// 100, and splits it into two steps.
		IProgressMonitor subMonitor = new SubProgressMonitor(progressMonitor, 1);
		subMonitor.beginTask(
				"StandardIDLRunner.Launching_VM..._1", 2);
		subMonitor
				.subTask("StandardIDLRunner.Constructing_command_line..._2");

		subMonitor.worked(1);

		// Cancellation is checked on the parent monitor between the steps; returning here skips
		// done() on the sub-monitor.
		if (progressMonitor.isCanceled())
		{
			return;
		}

		subMonitor
				.subTask("StandardIDLRunner.Starting_IDL process...");
		Tracer.trace(Tracer.TRACE_DEBUG_MODEL2, "=StandardIDLRunner::run");
        subMonitor.worked(1);
 
        subMonitor.done();

	}

}
