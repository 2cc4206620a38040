/*
 * Gives an action bar push button a drop-down menu for a vis tool procedure. The action registers
 * itself as its own menu creator. Pressing the button runs a fresh DefaultAction, while the
 * drop-down rebuilds a menu holding that default entry and, when the signature has an overplot
 * command, an overplot entry. Both entries build the same comma-separated variable list from the
 * argument controls, starting at index 2. The one menu field is shared state: getMenu(Control)
 * disposes and replaces it, getMenu(Menu) returns whatever was last built, and dispose releases
 * it.
 */
package com.cyroro.idldt.toolpalette.actions;

import com.cyroro.idldt.toolpalette.ActionSig;
import com.cyroro.idldt.toolpalette.IDLVisTool;
import com.cyroro.idldt.toolpalette.internal.ui.ActionBarComposite;

import java.util.ArrayList;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;

public class ActionBarPushButtonWithMenuCommandAction extends Action implements IMenuCreator
{
    protected IDLVisTool m_visTool;
    ArrayList<Control> m_argLabels;
    protected ActionSig m_sig;
    /**
     * The drop-down menu built most recently; it is null until getMenu(Control) first runs.
     */
    protected Menu m_menu;
    
    public ActionBarPushButtonWithMenuCommandAction(IDLVisTool visTool, ArrayList<Control> argLabels,
            ActionSig sig)
    {   
        super(sig.m_procName);
        setToolTipText(sig.m_procName);
        setText(sig.m_procName);
        m_visTool = visTool;
        m_argLabels = argLabels;
        m_sig = sig;
        // Setting this action as its own menu creator is what makes the button offer a drop-down
        // that calls getMenu.
        setMenuCreator(this);      
    }
    
//  part of IMenuCreator -- called when Action bar instance is releasing us
    public void dispose()
    {      
        if (m_menu != null && !m_menu.isDisposed())
        {
            m_menu.dispose();
        }
    }
    
    
    public void run()
    {
        DefaultAction defaultAction = new DefaultAction();
        defaultAction.run();
    }
    
    
    public Menu getMenu(Control parent)
    {
        // The previous menu is disposed before a new one replaces it, so no earlier menu is left
        // undisposed when the field is overwritten.
        if (m_menu != null && !m_menu.isDisposed())
        {
            m_menu.dispose();
        }
        m_menu = new Menu(parent);                
        
        IAction action = new DefaultAction();                
        ActionContributionItem item = new ActionContributionItem(action);
        item.fill(m_menu, 0);
        
        // The overplot entry is added at index 1, below the default entry, and only when the
        // signature defines an overplot command.
        if (m_sig.m_overplotCmd != null)
        {
            action = new OverplotAction();
            item = new ActionContributionItem(action);
            item.fill(m_menu, 1);
        }                        
                
        return m_menu;       
    }
    

    /* IMenuCreator method: called on other calls than getMenu( Action Bar instance )
     * 
     */
    public Menu getMenu(Menu parent)
    {        
        // Returns the menu last built by getMenu(Control); this is null if that method has not
        // run, and it may already be disposed after dispose.
        return m_menu;
    }
    
    
    //---------------------------------------------------------------------------
       
    private class OverplotAction extends Action
    {
        public OverplotAction()
        {
            // The label is the overplot command after macro expansion with the procedure name and
            // no dialog.
            String overplotText = IDLVisTool.doMacroVariableExpansionOnStaticArgs(m_sig.m_overplotCmd, 
                    m_sig.m_procName, null/*no dialog*/);
            setText(overplotText);
            setToolTipText(overplotText);
        }
        
        public void run() //sort of like perform
        {
            StringBuffer idlVariables = new StringBuffer();

            for (int i = 2; i < m_argLabels.size(); i++)
            {
                Label label = (Label) m_argLabels.get(i);
                idlVariables.append(ActionBarComposite.getArgValue(label));
                if (i+1 < m_argLabels.size())
                {
                    idlVariables.append(", ");
                }
            }
            
            // The current iTool window is raised before the overplot command is sent.
            m_visTool.raiseCurrentIToolWindow();
            
            // The expanded overplot command takes the place of the procedure name in the call,
            // with the same variable list and static arguments.
            String overplotCmd = IDLVisTool.doMacroVariableExpansionOnStaticArgs(m_sig.m_overplotCmd, 
                    m_sig.m_procName, null/*no dialog*/);
                        
            m_visTool.createNewVisUsingVariables(overplotCmd, idlVariables.toString(), m_sig.m_staticArgs);                               
        }
    } 

    //---------------------------------------------------------------------------
    
    private class DefaultAction extends Action
    {
        public DefaultAction()
        {
            setText(m_sig.m_procName);
            setToolTipText(m_sig.m_procName);
        }

        public void run() //sort of like perform
        {
            StringBuffer idlVariables = new StringBuffer();
            // This builds the same list as OverplotAction: one value from each control from index
            // 2 on, joined by comma and space.
            for (int i = 2; i < m_argLabels.size(); i++)
            {
                Label label = (Label) m_argLabels.get(i);
                idlVariables.append(ActionBarComposite.getArgValue(label));
                if (i + 1 < m_argLabels.size())
                {
                    idlVariables.append(", ");
                }
            }

            m_visTool.createNewVisUsingVariables(m_sig.m_procName, idlVariables.toString(), m_sig.m_staticArgs);
        }        
    }
            
}
