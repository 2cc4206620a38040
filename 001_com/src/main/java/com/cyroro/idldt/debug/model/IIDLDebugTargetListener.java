/*
 * Callbacks notified when a debug target resumes, suspends or terminates.
 */
package com.cyroro.idldt.debug.model;

public interface IIDLDebugTargetListener {
	
	public void targetResumed();
	public void targetSuspended();
	public void targetTerminated();

}
