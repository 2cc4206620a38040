/*
 * Offers two ways to reset the IDL session from the command line view: a plain reset and a full
 * reset. Clicking the button runs the plain reset, while the button's drop-down menu, built by
 * getMenu, lists both. Each reset can first ask for confirmation, controlled by a preference that
 * the dialog's toggle can switch off. It then queues a command for the IDL process and echoes that
 * command into the output log after the current prompt.
 */
package com.cyroro.idldt.internal.ui.views;

import com.cyroro.idldt.core.ips.IIPSProxy;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.internal.ui.Messages;
import com.cyroro.idldt.ui.UIPlugin;
import com.cyroro.idldt.ui.UIPreferenceManager;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.PlatformUI;

public class CommandLineViewResetSessionAction extends Action implements
    IMenuCreator
{
  CommandLineView _view;
  private Menu _menu;

  public CommandLineViewResetSessionAction(CommandLineView view)
  {
    _view = view;
    setText(Messages.CommandLineView_ResetMenuText);
    setToolTipText(Messages.CommandLineView_ResetToolTip);
    setImageDescriptor(UIPlugin
        .getImageDescriptor("icons/reset.gif")); //$NON-NLS-1$
    // Registering itself as menu creator gives the button a drop-down whose contents come from
    // getMenu(Control).
    setMenuCreator(this);
  }

  /**
   * Releases the drop-down menu if one was built; clearing the field makes a second call do
   * nothing.
   */
  public void dispose()
  {
    if (_menu != null) {
      _menu.dispose();
      _menu = null;
    }
  }

  public void run()
  {
    // A plain click performs the ordinary reset; the full reset can only be reached from the
    // drop-down.
    new ResetAction().run();
  }

  /**
   * Rebuilds the menu on every call and disposes the previous one first, so only one native menu
   * is held at a time. The items are filled at index 0 and 1, so the plain reset is listed above
   * the full reset.
   */
  public Menu getMenu(Control parent)
  {
    if (_menu != null) {
      _menu.dispose();
    }
    _menu = new Menu(parent);

    IAction resetAction = new ResetAction();
    ActionContributionItem reset = new ActionContributionItem(resetAction);
    reset.fill(_menu, 0);

    IAction fullResetAction = new FullResetAction();
    ActionContributionItem fullReset = new ActionContributionItem(fullResetAction);
    fullReset.fill(_menu, 1);
    
    return _menu;
  }

  /**
   * Builds nothing here; it returns the menu from the last getMenu(Control) call, or null if there
   * has been none.
   */
  public Menu getMenu(Menu parent)
  {
    return _menu;
  }

  private class ResetAction extends Action
  {
    public ResetAction()
    {
      setText(Messages.CommandLineView_ResetMenuText);
      setToolTipText(Messages.CommandLineView_ResetToolTip);
    }

    public void run()
    {
      IPreferenceStore ps = UIPreferenceManager.getPreferenceStore();
      // When this preference is true the confirmation dialog appears; ticking its toggle stores
      // the answer under the same key, so later resets can run without asking.
      boolean btmp = ps.getBoolean("IDLDT_COMMAND_LINE_CONFIRM_RESET"); //$NON-NLS-1$
      boolean doit = true;
      if (btmp) {
        MessageDialogWithToggle dlg = MessageDialogWithToggle.openOkCancelConfirm(
            PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
            Messages.CommandLineView_ResetConfirmTitle, 
            Messages.CommandLineView_ResetConfirmMessage,
            Messages.CommandLineView_DontAskMeAgain, false, ps,
            "IDLDT_COMMAND_LINE_CONFIRM_RESET"); //$NON-NLS-1$
        // Only OK proceeds; Cancel or closing the dialog leaves doit false.
        doit = (dlg.getReturnCode() == Window.OK);
      }
      if (doit) {
        IIPSProxy process = _view.getIDLProcessProxy();
        // Nothing is sent when the view has no IDL process proxy.
        if (process != null){
            IPS.commands().queueSilentExecuteString(".RESET_SESSION", true); //$NON-NLS-1$
            // The echo shows the command in the log's input stream with the prompt in front, as if
            // the user had typed it.
            process.getLogWindowHandler().echoAfterPrompt(".RESET_SESSION"); //$NON-NLS-1$
    	  }
      }
    }
  }
  
  /**
   * Follows the same steps as ResetAction but uses its own confirmation key and the full reset
   * command, so the two confirmations can be turned off independently.
   */
  private class FullResetAction extends Action
  {
    public FullResetAction()
    {
      setText(Messages.CommandLineView_FullResetMenuText);
      setToolTipText(Messages.CommandLineView_FullResetToolTip);
    }

    public void run()
    {
      IPreferenceStore ps = UIPreferenceManager.getPreferenceStore();
      boolean btmp = ps.getBoolean("IDLDT_COMMAND_LINE_CONFIRM_FULL_RESET"); //$NON-NLS-1$
      boolean doit = true;
      if (btmp) {
        MessageDialogWithToggle dlg = MessageDialogWithToggle.openOkCancelConfirm(
            PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
            Messages.CommandLineView_FullResetConfirmTitle, 
            Messages.CommandLineView_FullResetConfirmMessage,
            Messages.CommandLineView_DontAskMeAgain, false, ps,
            "IDLDT_COMMAND_LINE_CONFIRM_FULL_RESET"); //$NON-NLS-1$
        doit = (dlg.getReturnCode() == Window.OK);
      }
      if (doit) {
        IIPSProxy process = _view.getIDLProcessProxy();
        if (process != null){
          IPS.commands().queueSilentExecuteString(".FULL_RESET_SESSION", true); //$NON-NLS-1$
          process.getLogWindowHandler().echoAfterPrompt(".FULL_RESET_SESSION"); //$NON-NLS-1$
        }
      }
    }
  }

}
