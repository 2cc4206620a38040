/*
 * Holds an offset and length that describe a span of source text. Equality compares both values
 * against any ISourceCodeRange implementation, and the hash combines the same two values.
 */
package com.cyroro.idldt.core.internal.dom;

import com.cyroro.idldt.core.dom.ISourceCodeRange;

import java.io.Serializable;

public class SourceCodeRange implements ISourceCodeRange, Serializable {
	private static final long serialVersionUID = 1L;

	@Override
	public boolean equals(Object obj) {
		if ( this == obj ) return true;
		if ( obj instanceof ISourceCodeRange ) {
			if ( ((ISourceCodeRange) obj).getOffset() == m_offset && ((ISourceCodeRange) obj).getLength() == m_length)
				return true;
			return false;
		}
		// For objects that are not ranges this is Object.equals, an identity test that is already
		// known to be false here.
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		return 31 * m_offset + m_length;
	}

	protected int m_offset;
	protected int m_length;
	
public SourceCodeRange(int offset, int length) {
		m_offset = offset;
		m_length = length;
	}

	@Override
	public int getLength() {
		return m_length;
	}

	@Override
	public int getOffset() {
		return m_offset;
	}

}
