/*
 * Pairs a path string with an int kind code, such as ADDED or REMOVED below, exposed through
 * getters only.
 */
package com.cyroro.idldt.core.internal.projects;

public class PathDelta {
	
	public static final int ADDED = 1;
	public static final int REMOVED = 2;
	private String m_path;
	private int m_kind;
	
	public PathDelta(String path, int kind) {
		m_path = path;
		m_kind = kind;
	}
	
	public String getPath() {
		return m_path;
	}
	
	public int getKind() {
		return m_kind;
	} 
}
