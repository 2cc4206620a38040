/*
 * Holds one breakpoint's settings: file path, line, recompile and break-once flags, condition and
 * break-after count. They are set once by the constructor and read back through getters, and
 * toString reports only the line and file.
 */
package com.cyroro.jdml;

/**
 * Transfer object class that hold the set of items associated with a breakpoint.
 */
public class BreakpointDTO {
	//Specific operations for the Breakpoint methods.
	int OP_ENABLE = 1;
	int OP_DISABLE = 2;
	int OP_CLEAR = 4;
	
	private String m_filePath;
	private int  m_line;
	private boolean m_onRecompile;
	private boolean m_breakOnce;
	private String m_breakCondition;
	private int m_breakAfter;
	
	public BreakpointDTO(String filePath, int line, boolean onRecompile, boolean breakOnce, String condition, int breakAfter) {
		m_filePath = filePath;
		m_line = line;
		m_onRecompile = onRecompile;
		m_breakOnce = breakOnce;
		m_breakCondition = condition;
		m_breakAfter = breakAfter;
	}
	
	public int getLine() {
		return m_line;
	}
	public String getFilePath() {
		return m_filePath;
	}
	public int getBreakAfter() {
		return m_breakAfter;
	}
	public String getBreakCondition() {
		return m_breakCondition;
	}
	public boolean getBreakOnce() {
		return m_breakOnce;
	}
	public boolean getOnRecompile() {
		return m_onRecompile;
	}
	
	@Override
	public String toString() {
		// This prints only the line and file, for example "BreakpointDTO [line=12 file=a.src]"; a
		// null path shows as "null".
		StringBuilder dto = new StringBuilder("BreakpointDTO [");
		dto.append("line=").append(getLine());
		dto.append(" file=").append(getFilePath());
		dto.append("]");
		return dto.toString();
	}
}
