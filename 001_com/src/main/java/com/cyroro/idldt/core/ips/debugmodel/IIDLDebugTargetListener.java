/*
 * Callback interface with three no-argument notifications: target resumed, suspended and
 * terminated.
 */
package com.cyroro.idldt.core.ips.debugmodel;

public interface IIDLDebugTargetListener {
	
	public void targetResumed();
	public void targetSuspended();
	public void targetTerminated();

}
