/*
 * Compilation-unit member with a name and a flag for whether content assist uses it.
 */
package com.cyroro.idldt.core.dom;

public interface IIDLProperty extends IIDLCUMember {

	public String getElementName();
	
	public boolean useInContentAssist();

}
