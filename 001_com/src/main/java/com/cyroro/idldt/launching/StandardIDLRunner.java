/*
 * Runs a debug-mode launch by attaching a new IDL debug target to an IDL process that is already
 * running, rather than starting one. run takes the process from the run configuration, replacing
 * the one given to the constructor, creates the target for the launch and registers it with the
 * process. Progress is reported on a one-unit share of the caller's monitor.
 */
package com.cyroro.idldt.launching;

import com.cyroro.idldt.core.IDLDTCorePlugin;
import com.cyroro.idldt.core.IIDLProcessProxy;
import com.cyroro.idldt.core.Messages;
import com.cyroro.idldt.core.utils.Tracer;
import com.cyroro.idldt.debug.internal.model.IDLDebugTarget;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.debug.core.ILaunch;

/**
 * basic IIDLRunner. Creates an IDL debug target for the IDL process of the run configuration.
 */
public class StandardIDLRunner implements IIDLRunner {
	
	protected IIDLProcessProxy m_idl;
		
	public StandardIDLRunner(IIDLProcessProxy process) {
		m_idl = process;
	}
	
	protected String renderDebugTarget(String id) {
		return Messages.bind(Messages.IDLRunner_TargetLabel, id);
	}

	public static String renderProcessLabel(String[] commandLine) {
		// The label joins the first command-line element with the current date and time in medium
		// format; commandLine must hold at least one element.
		String timestamp= DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date(System.currentTimeMillis()));		
		return Messages.bind(Messages.IDLRunner_ProcessLabel, commandLine[0], timestamp);
	}

	protected boolean fileExists(File file) {
		if (file.exists() && file.isFile()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Attaches a new debug target to the IDL process taken from the run configuration.
	 */
	
	public void run(IDLRunConfiguration config, ILaunch launch, IProgressMonitor theMonitor) throws CoreException {
		IProgressMonitor monitor= theMonitor;
		if (monitor == null) {
			monitor= new NullProgressMonitor();
		}
		m_idl = config.getIDLProcess();
		Tracer.trace(Tracer.TRACE_DEBUG_MODEL2, "idl="+m_idl);
		
		IProgressMonitor subMonitor= new SubProgressMonitor(monitor,1);
		subMonitor.beginTask("StandardIDLRunner.Launching_VM..._1", 2);
		subMonitor.subTask("StandardIDLRunner.Constructing_command_line..._2");

		subMonitor.worked(1);
		
		// Cancellation is read from the parent monitor and returns before any target exists,
		// without calling done on the sub-monitor.
		if (monitor.isCanceled()) {
			return;
		}
		
		subMonitor.subTask("StandardIDLRunner.Starting_IDL process...");
		Tracer.trace(Tracer.TRACE_DEBUG_MODEL2, "=StandardIDLRunner::run");
		
		// Target and process end up referencing each other: the constructor receives the process,
		// and setDebugTarget hands the target back to it.
		IDLDebugTarget target = new IDLDebugTarget(launch, m_idl);
		m_idl.setDebugTarget(target);
	
		subMonitor.worked(1);
		subMonitor.done();
	}
	
	/**
	 * Wraps message, cause and code in an error status under the core plugin identifier.
	 */
	protected void throwException(String message, Throwable exception, int code) throws CoreException {
		throw new CoreException(new Status(IStatus.ERROR, IDLDTCorePlugin.getPluginIdentifier(), code, message, exception));
	}

}
