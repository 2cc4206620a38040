/*
 * Callback that receives the DOM manager whenever the IDL DOM changes.
 */
package com.cyroro.idldt.core.dom;

public interface IIDLDOMListener {

	public void IDLDOMChanged(IIDLDOMManager domManager);

}
