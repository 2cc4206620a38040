/*
 * Marker type for a path-based compilation unit container; it adds no members.
 */
package com.cyroro.idldt.core.dom;

public interface IIDLPathFolder extends IIDLCompilationUnitContainer {

}
