/*
 * Maps toolbar action ids to an image file name and a label text, held in one static table that
 * every ButtonInfo shares. The first call to get() builds the single instance, and building it
 * fills the table with value objects made by the two-argument constructor. Lookups by id return
 * null when the id has no entry.
 */
package com.cyroro.idldt.ui;

import java.util.HashMap;

class ButtonInfo 
{
  /**
   * Static, so it is filled once by the no-argument constructor and then read through whatever
   * instance get() returns.
   */
  protected static HashMap<String,ButtonInfo> m_map = new HashMap<String,ButtonInfo>();
  protected String m_imgName;
  protected String m_text;
  protected static ButtonInfo m_instance;

  /**
   * Fills m_map. The keys are action ids, except pause and resume, which are keyed by the same
   * ToolBarImageMgr text that serves as their label.
   */
  protected ButtonInfo()
  {
    m_map.put("com.cyroro.idldt.ui.actions.Open", new ButtonInfo("open.png", Messages.ToolBar_Open));
    m_map.put("com.cyroro.idldt.ui.actions.NewUntitledProWizard", new ButtonInfo("new_file.png", Messages.ToolBar_NewFile));
    m_map.put("com.cyroro.idldt.ui.actions.NewProjectWizard", new ButtonInfo("new_project.png", Messages.ToolBar_NewProject));
    m_map.put("save", new ButtonInfo("save.png", Messages.ToolBar_Save));
    m_map.put("print", new ButtonInfo("print.png", Messages.ToolBar_Print));
    m_map.put("stepinto", new ButtonInfo("step_into.png", Messages.ToolBar_In));
    m_map.put("stepover", new ButtonInfo("step_over.png", Messages.ToolBar_Over));
    m_map.put("stepreturn", new ButtonInfo("step_out.png", Messages.ToolBar_Out));
    m_map.put("com.cyroro.idldt.ui.actions.run.compile", new ButtonInfo("compile.png", Messages.CompileAction_MenuItem));
    m_map.put("com.cyroro.idldt.ui.actions.run.stop", new ButtonInfo("stop.png", Messages.ToolBar_Stop));
    m_map.put("com.cyroro.idldt.toolbar.RunPauseResume", new ButtonInfo("run.png", Messages.RunAction_ToolBarItem));
    // Key and label are the same string, so a lookup by that text finds this entry.
    m_map.put(ToolBarImageMgr.PAUSE_TXT, new ButtonInfo("pause.png",ToolBarImageMgr.PAUSE_TXT));
    m_map.put(ToolBarImageMgr.RESUME_TXT, new ButtonInfo("resume.png",ToolBarImageMgr.RESUME_TXT));
    m_map.put("reset", new ButtonInfo("reset.png", Messages.ToolBar_Reset));
    m_map.put("com.cyroro.idldt.ui.actions.undo", new ButtonInfo("undo.png", Messages.ToolBar_Undo));
    m_map.put("com.cyroro.idldt.ui.actions.redo", new ButtonInfo("redo.png", Messages.ToolBar_Redo));
    m_map.put("com.cyroro.idldt.ui.actions.cut", new ButtonInfo("cut.png", Messages.ToolBar_Cut));
    m_map.put("com.cyroro.idldt.ui.actions.copy", new ButtonInfo("copy.png", Messages.ToolBar_Copy));
    m_map.put("com.cyroro.idldt.ui.actions.paste", new ButtonInfo("paste.png", Messages.ToolBar_Paste));
    m_map.put("com.cyroro.idldt.ui.actions.search", new ButtonInfo("search.png", Messages.ToolBar_Search));
    m_map.put("forwardHistory", new ButtonInfo("forward.png", Messages.ToolBar_Forward));
    m_map.put("backardHistory", new ButtonInfo("back.png", Messages.ToolBar_Back));
  }
  
  static ButtonInfo get()
  {
      // The first call creates the instance and with it fills m_map. Later calls return the stored
      // instance, so the entries are added only once.
      if(m_instance == null)
          m_instance = new ButtonInfo();
      
      return m_instance;
  }
  
  /**
   * Only stores the two fields and does not touch m_map, so making the table's values does not
   * recurse into filling it.
   */
  ButtonInfo(String imageName, String txtString) { m_imgName = imageName; m_text = txtString; }
  
  public String getImageName(String id)
  {
      // For an unknown id, m_map.get returns null and reading the field throws. The catch turns
      // that into a null result, so getImageName("missing") gives null.
      try { return m_map.get(id).m_imgName; } catch(Exception e) { return null; }
  }
  
  public String getText(String id)
  {
      try { return m_map.get(id).m_text; } catch(Exception e) { return null; }
  }
}
