/*
 * Subtype of IIDLCUMember that adds no members of its own.
 */
package com.cyroro.idldt.core.dom;

public interface IIDLSysVar extends IIDLCUMember {
}
