package com.cyroro.jdml.ips;

import com.cyroro.idldt.core.ips.debugmodel.IDLStackFrame;

/**
 * A container of IDL stack frames,
 * not to be confused with JDIStackFrame in Eclipse.
 */
public interface IIDLStackFrameContainer {
    /**
     * DebugElementFactory.createStackFrame calls this with each frame it creates.
     */
    public void addIDLStackFrame(IDLStackFrame v);
}
