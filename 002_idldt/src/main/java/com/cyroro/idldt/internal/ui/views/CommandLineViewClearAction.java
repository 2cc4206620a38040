/*
 * Toolbar action that clears the command line view it was built with. Its label and tooltip share
 * one localized string, and running it only calls the view's clear method.
 */
package com.cyroro.idldt.internal.ui.views;

import com.cyroro.idldt.internal.ui.Messages;
import com.cyroro.idldt.ui.UIPlugin;

import org.eclipse.jface.action.Action;

public class CommandLineViewClearAction extends Action
{
  CommandLineView m_view;
  
  public CommandLineViewClearAction(CommandLineView view)
  {
    m_view = view;
    String txt = Messages.CommandLineView_ClearCommandLine;
    setText(txt);
    setToolTipText(txt);
    setImageDescriptor(UIPlugin.getImageDescriptor("icons/clear_document.gif")); //$NON-NLS-1$
  }
    
  public void dispose() {
  }
  
  
  public void run()
  {
    m_view.clear();
  }


}
