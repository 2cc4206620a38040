/*
 * Span of source text, given as a start offset and a length.
 */
package com.cyroro.idldt.core.dom;

public interface ISourceCodeRange {

	public int getLength();
	
	public int getOffset();

}
