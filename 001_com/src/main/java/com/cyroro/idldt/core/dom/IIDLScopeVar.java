/*
 * Subtype of IIDLCUMember that declares no members of its own.
 */
package com.cyroro.idldt.core.dom;

public interface IIDLScopeVar extends IIDLCUMember {
}
