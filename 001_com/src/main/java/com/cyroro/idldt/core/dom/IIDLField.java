/*
 * Declares a structure field node with its initial value and inheritance details.
 */
package com.cyroro.idldt.core.dom;

public interface IIDLField extends IIDLCUMember {

	public String getElementName();
	public String getInitialValue();
	public boolean isInherit();
	public String getInheritedStructure();
	
}
