/*
 * Carries one breakpoint's state: file, line, old and new line, a flag bit set, a break-after
 * count, a condition, and the once and on-recompile switches. Only the constructor assigns fields,
 * so an instance never changes once built. The copy constructor and createDebugInfoDTO both go
 * through the main constructor and get the same normalization. The flags are tested against the
 * BKPT_FLAG_ masks.
 */
package com.cyroro.jdml;

public class DebugInfoDTO { 
  private String m_filePath;
  private int m_line;
  private int m_oldline;
  private int m_newline;
  private int m_flags;
  private boolean m_onRecompile;
  private boolean m_breakOnce;
  private String m_breakCondition;
  private int m_breakAfter;
  
  /**
   * Each mask is a single bit, so masks combine: flags 5 (ENABLE|CLEAR) makes
   * isBreakpointBeingEnabled and isBreakpointBeingCleared true and isBreakpointBeingDisabled
   * false.
   */
  public static final int BKPT_FLAG_NULL = 0;
  public static final int BKPT_FLAG_ENABLE = 1;
  public static final int BKPT_FLAG_DISABLE = 2;
  public static final int BKPT_FLAG_CLEAR = 4;
  /**
   * No query method reads this bit; callers must test getFlags() themselves.
   */
  public static final int BKPT_FLAG_ERROR = 8;

  public DebugInfoDTO(int line, int old_line, int new_line, int flags,
      int breakAfter, boolean onRecompile, boolean breakOnce, 
      String filePath, String condition) 
  {
    // An empty path or condition is stored as null, so the getters return null, never "". An empty
    // condition therefore reads the same as no condition.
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

  public DebugInfoDTO(DebugInfoDTO dto) {
    // Copying goes back through the normalizing constructor, so null path and condition values in
    // the source stay null.
    this (dto.m_line, 
        dto.m_oldline, 
        dto.m_newline,
        dto.m_flags,
        dto.m_breakAfter,
        dto.m_onRecompile,
        dto.m_breakOnce,
        dto.m_filePath,
        dto.m_breakCondition);    
  }

  public static DebugInfoDTO createDebugInfoDTO(int line, int old_line,
      int new_line, int flags, int breakAfter, boolean onRecompile,
      boolean breakOnce, String filePath, String condition)
  {
    return new DebugInfoDTO(line, old_line, new_line, flags, 
                            breakAfter, onRecompile, breakOnce, 
                            filePath, condition);
  }
  
  
  public int getLine() {
    return m_line;
  }

  public int getOldLine() {
    return m_oldline;
  }

  public int getNewLine() {
    return m_newline;
  }

  public int getFlags() {
    return m_flags;
  }
  
  public boolean isBreakpointBeingEnabled() {
    // Each query checks one bit independently; flags 3 makes both enabled and disabled true, since
    // nothing keeps them exclusive.
    if ((m_flags & BKPT_FLAG_ENABLE) == BKPT_FLAG_ENABLE) return true;
    return false;
  }
  
  public boolean isBreakpointBeingDisabled() {
    if ((m_flags & BKPT_FLAG_DISABLE) == BKPT_FLAG_DISABLE) return true;
    return false;
  }
  
  public boolean isBreakpointBeingCleared() {
    if ((m_flags & BKPT_FLAG_CLEAR) == BKPT_FLAG_CLEAR) return true;
    return false;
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
  
  public String toString() {
    StringBuilder sb = new StringBuilder();

    sb.append("DebugInfoDTO [");
    sb.append("line=");
    sb.append(getLine());
    sb.append(" file=");
    sb.append(getFilePath());
    sb.append(" old_line=");
    sb.append(getOldLine());
    sb.append(" new_line=");
    sb.append(getNewLine());
    // Flags print in hex to show the bits, e.g. flags 5 prints "flags=0x5".
    sb.append(" flags=0x");
    sb.append(Integer.toHexString(getFlags()));
    sb.append(" breakAfter=");
    sb.append(getBreakAfter());
    sb.append(" onRecompile=");
    sb.append(getOnRecompile());
    sb.append(" breakOnce=");
    sb.append(getBreakOnce());
    sb.append(" condition=");
    sb.append(getBreakCondition());
    sb.append("]");
    
    return sb.toString();
  }
}
