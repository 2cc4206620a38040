/*
 * Connects a workbench window action to a MacroAction that runs a configured command. The command
 * comes from setInitializationData and the window from init. The MacroAction is built lazily, from
 * the action's label, on the first selectionChanged or run, and both calls are then forwarded to
 * it. Because m_command is read only at creation, configuration has to come first.
 */
package com.cyroro.idldt.actions;

import com.cyroro.idldt.macros.MacroAction;

import java.util.Hashtable;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class MacroActionDelegate implements IWorkbenchWindowActionDelegate, IExecutableExtension
{
  private IWorkbenchWindow m_window;
  private String m_command;
  private MacroAction m_action;
  
  public MacroActionDelegate() {}

  public void dispose() 
  {
  }

  public void init(IWorkbenchWindow window) 
  {
    m_window = window;
  }
  
  public void createAction(IAction action)
  {
    // Window and command are captured now, so later changes to either never reach the existing
    // MacroAction.
    m_action = new MacroAction(action.getText(), m_window, m_command);
  }

  public void selectionChanged(IAction action, ISelection selection) 
  {
    if (m_action == null)
    {
      createAction(action);
    }

    // Only the selection is forwarded; the part argument is passed as null.
    m_action.selectionChanged(null, selection);
  }

  public void run(IAction action) 
  {
    if (m_action == null)
    {
      createAction(action);
    }

    m_action.run();
  }

  public void setInitializationData(IConfigurationElement config,
      String propertyName, Object data) throws CoreException 
  {
    // A String is taken as the command and a Hashtable supplies it under "command". Null leaves
    // m_command unset, and any other type is ignored.
    if (data == null) 
    {
      return;
    } 
    else if (data instanceof String) 
    {
      m_command = (String) data;
    } 
    else if (data instanceof Hashtable) 
    {
      m_command = (String)((Hashtable)data).get("command");  //$NON-NLS-1$
    }
  }
}
