/*
 * Receives the process proxy whose interpreter state has just changed.
 */
package com.cyroro.idldt.core.interp;

import com.cyroro.idldt.core.IIDLProcessProxy;

public interface IInterpreterStateChangeListener {
    void stateChanged(IIDLProcessProxy idl);
}
