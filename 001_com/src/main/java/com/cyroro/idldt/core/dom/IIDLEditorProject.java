/*
 * Marker type for the editor project's compilation unit container; it adds no members.
 */
package com.cyroro.idldt.core.dom;

public interface IIDLEditorProject extends IIDLCompilationUnitContainer {

}
