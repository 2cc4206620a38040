/*
 * Contract for content that is opened with a progress monitor, closed again, and asked whether it
 * is populated.
 */
package com.cyroro.idldt.core.dom;

import org.eclipse.core.runtime.IProgressMonitor;

public interface ILazyLoadable {
	
	void open(IProgressMonitor pm);
	void close();
	boolean isPopulated();

}
