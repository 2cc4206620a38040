/*
 * Keeps keyboard events in order in a Vector and gives indexed access to them. Every add and
 * remove traces the whole buffer for debugging, using toString.
 */
package com.cyroro.idldt.internal.ui.views;

import com.cyroro.idldt.core.utils.Tracer;
import com.cyroro.jdml.ips.KeyboardEvent;

import java.util.AbstractList;
import java.util.Vector;

/**
 * Utility wrapper class which encapsulates the type of buffer that holds
 * keyboard events.
 */
public class KeyBuffer {

	/**
	 * Each single call on this Vector is synchronized. A check followed by a get on the same index
	 * is not.
	 */
	private final AbstractList<KeyboardEvent> m_keyBuffer;

	public KeyBuffer(int initialSize) {
		m_keyBuffer = new Vector<KeyboardEvent>(initialSize);
	}
	
	public void add(KeyboardEvent e) {
		m_keyBuffer.add(e);
		Tracer.trace(Tracer.IS_DEBUGGING, "add: " + this);
	}
	
	public boolean isEmpty() {
		return m_keyBuffer.isEmpty();
	}
	
	public void remove(int i) {
		m_keyBuffer.remove(i);
		Tracer.trace(Tracer.IS_DEBUGGING, "rem: " + this);
	}
	
	public KeyboardEvent get(int i) {
		return m_keyBuffer.get(i);
	}

	public int size() {
		return m_keyBuffer.size();
	}
	
	@Override
	public String toString() {
		String s = "[KeyBuffer: ";
		int size = size();
		if(size == 0) {
			s += "empty]";
			return s;
		}
		for(int i = 0; i < size; i++) {
			KeyboardEvent e = get(i);
			char c = e.getCharacter();
			// Codes 32 to 127 print as the character itself. A tab (9) prints as "0x9" and a
			// newline (10) as "0xa".
			if(c > 31 && c < 128) {
				s += c;
			} else {
				s += "0x" + Integer.toHexString(c);
			}
			s += " ";
		}
		s += "]";
		return s;
	}
}
