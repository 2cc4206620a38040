package com.cyroro.jdml.ips;

/**
 * A breakpoint request whose values never change after construction. Unlike DebugInfoDTO, it keeps
 * empty and null strings exactly as given.
 */
public class BreakpointDTO {
    // IPS request data

    // full file path
	private String m_filePath;

	// line in file to set a breakpoint
	private int m_line;

	// set this breakpoint on recompile of the file at line m_line
	private boolean m_onRecompile;

	// mark this breakpoint for deletion after it triggers
	private boolean m_breakOnce;

	// break only if this condition evaluates to true e.g. "i eq 3"
	// (empty for no condition)
	private String m_breakCondition;

	// set this breakpoint to stop on the Nth hit of this breakpoint
	// with N = 1, 2, 3, ...
	private int m_breakAfter;

	public BreakpointDTO(String filePath, int line, boolean onRecompile, boolean breakOnce, String condition, int breakAfter)
	{
		m_filePath = filePath;
		m_line = line;
		m_onRecompile = onRecompile;
		m_breakOnce = breakOnce;
		m_breakCondition = condition;
		m_breakAfter = breakAfter;
	}

	public int getLine(){
		return m_line;
	}

	public String getFilePath(){
		return m_filePath;
	}

	public int getBreakAfter(){
		return m_breakAfter;
	}

	public String getBreakCondition(){
		return m_breakCondition;
	}

	public boolean getBreakOnce(){
		return m_breakOnce;
	}

	public boolean getOnRecompile(){
		return m_onRecompile;
	}

	/**
	 * Only the line and file appear here; the other fields are left out.
	 */
	public String toString() {
		return new StringBuilder("BreakpointDTO [")
			.append("line=").append(getLine())
			.append(" file=").append(getFilePath())
			.append("]").toString();
	}
}
