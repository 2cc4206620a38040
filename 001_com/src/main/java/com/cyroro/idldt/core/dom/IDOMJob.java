/*
 * Declares a unit of DOM work that reports whether it parses or writes, and whose execute may be
 * interrupted.
 */
package com.cyroro.idldt.core.dom;

public interface IDOMJob {
	
	public boolean isParseJob();
	
	public boolean isWriter();
	
	public void execute() throws InterruptedException;

}
