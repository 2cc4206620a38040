/*
 * Declares a routine parameter node that adds nothing beyond its element name.
 */
package com.cyroro.idldt.core.dom;

public interface IIDLParameter extends IIDLCUMember {

	public String getElementName();
	
}
