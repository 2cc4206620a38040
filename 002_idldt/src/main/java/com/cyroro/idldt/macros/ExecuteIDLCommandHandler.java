package com.cyroro.idldt.macros;

import com.cyroro.idldt.internal.ui.Messages;
import com.cyroro.idldt.ui.UIPlugin;

import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IWorkbenchWindow;

// Executes the IDL command given in the 'command' parameter,
// or "Print, !version" when no command is given.
public class ExecuteIDLCommandHandler extends AbstractHandler
{
  private MacroAction m_action;
  private static final String PARAMETER_COMMAND = "com.cyroro.idldt.ui.commands.ExecuteIDLCommand.command"; //$NON-NLS-1$
  
  public Object execute(ExecutionEvent event) throws ExecutionException
  {
    // The macro action is created on first execution and then reused, bound to the window that was
    // active at that moment.
    if (m_action == null) {
      IWorkbenchWindow ww = UIPlugin.getActiveWorkbenchWindow();
      m_action = new MacroAction(Messages.IDLMacrosCommand, ww, null);
    }
    
    // Get the value for the parameter 'command'
    Map<Object, Object> parameters = event.getParameters();
    // The cast below requires a String value. When the parameter is absent, the version query runs
    // instead.
    Object value = parameters.get(PARAMETER_COMMAND);

    String command;
    if (value != null)
      command = (String)value;
    else
      command = "Print, !version"; //$NON-NLS-1$
    m_action.setCommand(command);
    m_action.setSilent(false);
    m_action.run();
    return null;
  }

}
