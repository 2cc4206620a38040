/*
 * Base element of the IDL debug model, reporting the model identifier "idl.debugModel" and keeping
 * a typed IDLDebugTarget so that subclasses can reach the target and its IDL process without
 * casting.
 */
package com.cyroro.idldt.debug.internal.model;

import com.cyroro.idldt.core.IIDLProcessProxy;

import org.eclipse.debug.core.model.DebugElement;
import org.eclipse.debug.core.model.IDebugTarget;

public class IDLDebugElement extends DebugElement {

	protected IDLDebugTarget m_debugTarget;
	
	public IDLDebugElement(IDLDebugTarget target) {
		super(target);
		
		// The target is also kept in this class's own field, which getDebugTarget and
		// getIDLDebugTarget both return.
		setDebugTarget(target);
	}

	public String getModelIdentifier() {
		return "idl.debugModel";
	}

	public IDebugTarget getDebugTarget() {
		return m_debugTarget;
	}

	protected void setDebugTarget(IDLDebugTarget debugTarget) {
		m_debugTarget = debugTarget;
	}
	
	public IDLDebugTarget getIDLDebugTarget() {
		return m_debugTarget;
	}
	
	public IIDLProcessProxy getIDLProcess() {
		// Delegates to the stored target, so a null target makes this call throw.
		return m_debugTarget.getIDLProcess();
	}
	
	@Override
	public Object getAdapter(Class adapter)
	{
		Object retVal = null;
		retVal = super.getAdapter(adapter);
		return retVal;
	}
	
}
