package com.cyroro.jdml.ips;

public class DebugInfoDTO {
    // IPS request data

    // full file path
	private String m_filePath;

	// line in file to set a breakpoint.
	private int m_line;

	// old line number for tracking adjustments in the line numbers during
	// recompiles and breakpoints.
	private int m_oldline;

	// new line number for tracking adjustments in the line numbers during
	// recompiles and breakpoints.
	private int m_newline;

	// flags representing how to handle adding/removing breakpoints
	private int m_flags;

	// set this breakpoint via ON_RECOMPILE at line m_line
	private boolean m_onRecompile;

	// mark this breakpoint for deletion after it triggers
	private boolean m_breakOnce;

	// break only if this condition evaluates to true e.g. "i eq 3"
	// (empty for no condition)
	private String m_breakCondition;

	// set this breakpoint to stop on the Nth hit of this breakpoint
	// with N = 1, 2, 3, ...
	private int m_breakAfter;

	/**
	 * The argument order differs from BreakpointDTO: ints first, then booleans, then the path and
	 * condition.
	 */
	public DebugInfoDTO(
			int line,
			int old_line,
			int new_line,
			int flags,
			int breakAfter,
			boolean onRecompile,
			boolean breakOnce,
			String filePath,
			String condition)
	{
		// Make internal copies. Transform zero-length string to null.
		if (filePath != null && !filePath.equals(""))
			m_filePath = new String(filePath);
		else
			m_filePath = null;

		if (condition != null && !condition.equals(""))
			m_breakCondition = new String(condition);
		else
			m_breakCondition = null;

		m_line = line;
		m_oldline = old_line;
		m_newline = new_line;
		m_flags = flags;
		m_onRecompile = onRecompile;
		m_breakOnce = breakOnce;
		m_breakAfter = breakAfter;
	}

	/**
	 * Copy constructor -- Does a deep copy
	 * @param dto
	 */
	public DebugInfoDTO(DebugInfoDTO dto)
	{
		// Reusing the main constructor re-applies the empty-to-null rule. A null dto throws
		// NullPointerException.
		this(
				dto.m_line,
				dto.m_oldline,
				dto.m_newline,
				dto.m_flags,
				dto.m_breakAfter,
				dto.m_onRecompile,
				dto.m_breakOnce,
				dto.m_filePath,
				dto.m_breakCondition);
	}

	/**
	 * Same result as calling the constructor directly.
	 */
	public static DebugInfoDTO createDebugInfoDTO(
			int line,
			int old_line,
			int new_line,
			int flags,
			int breakAfter,
			boolean onRecompile,
			boolean breakOnce,
			String filePath,
			String condition)
	{
		return new DebugInfoDTO(
				line, old_line, new_line, flags, breakAfter,
				onRecompile, breakOnce, filePath, condition);
	}

	public int getLine(){
		return m_line;
	}

	public int getOldLine(){
		return m_oldline;
	}

	public int getNewLine(){
		return m_newline;
	}

	public int getFlags(){
		return m_flags;
	}
	
	// Whether the IPS should set the breakpoint enabled.
	public boolean isBreakpointBeingEnabled() {
		// The flag bits are independent: 0x2 clear, 0x4 enable, 0x8 disable. For example, flags
		// 0xC reports both enabling and disabling.
		if ((m_flags & 0x4/*BKPT_FLAGS_ENABLE*/) == 0x4) {
			return true;
		}
		else {
			return false;
		}
	}
	
	// Whether the IPS should set the breakpoint disabled.
	public boolean isBreakpointBeingDisabled() {
		if ((m_flags & 0x8/*BKPT_FLAGS_DISABLE*/) == 0x8) {
			return true;
		}
		return false;
	}
	
	// Whether the IPS should clear the breakpoint.
	public boolean isBreakpointBeingCleared() {
		if ((m_flags & 0x2/*BKPT_FLAGS_CLEAR*/) == 0x2) {
			return true;
		}
		return false;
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
	 * Flags print in hex, so flags 6 shows as 0x6 (clear and enable).
	 */
	public String toString() {
		return new StringBuilder("DebugInfoDTO [")
			.append("line=").append(getLine())
			.append(" file=").append(getFilePath())
			.append(" old_line=").append(getOldLine())
			.append(" new_line=").append(getNewLine())
			.append(" flags=0x").append(Integer.toHexString(getFlags()))
			.append(" breakAfter=").append(getBreakAfter())
			.append(" onRecompile=").append(getOnRecompile())
			.append(" breakOnce=").append(getBreakOnce())
			.append(" condition=").append(getBreakCondition())
			.append("]").toString();
	}
}
