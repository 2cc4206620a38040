/*
 * Holds the IDL process proxy for one launch; the launch delegate builds it and the runner reads
 * the process back from it.
 */
package com.cyroro.idldt.launching;

import com.cyroro.idldt.core.IIDLProcessProxy;

public class IDLRunConfiguration {
	
	private IIDLProcessProxy		m_idl;
	
	public IDLRunConfiguration(IIDLProcessProxy idl) {
		initialize();
		m_idl = idl;
	}

	private void initialize() {
		m_idl = null;
	}

	public IIDLProcessProxy getIDLProcess() { return m_idl; }
	public void setIDLProcess(IIDLProcessProxy idl) { m_idl = idl; }
	
	public String toString() {
		return "[IDLRunConfiguration idl="+m_idl+"]";
	}

}
