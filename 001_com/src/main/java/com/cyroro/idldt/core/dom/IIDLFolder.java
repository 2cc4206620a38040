/*
 * A compilation unit container that also reports a display name.
 */
package com.cyroro.idldt.core.dom;

public interface IIDLFolder extends IIDLCompilationUnitContainer {
	public String getElementName();
}
