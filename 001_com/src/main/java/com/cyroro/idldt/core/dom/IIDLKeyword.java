/*
 * Declares a routine keyword node that carries a separate variable name.
 */
package com.cyroro.idldt.core.dom;

public interface IIDLKeyword extends IIDLCUMember {

	public String getElementName();
	public String getVariableName();
	
}
