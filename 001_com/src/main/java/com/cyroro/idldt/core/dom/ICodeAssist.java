/*
 * Declares a lookup that returns the DOM nodes selected by an offset and a length.
 */
package com.cyroro.idldt.core.dom;

public interface ICodeAssist {

  public IDOMNode[] codeSelect(int offset, int length);

}
