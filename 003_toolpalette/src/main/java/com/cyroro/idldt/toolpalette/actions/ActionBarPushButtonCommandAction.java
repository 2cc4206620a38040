/*
 * Runs a vis tool procedure from an action bar push button. The button's text and tooltip are the
 * signature's procedure name. Each run reads a value from each argument control, joins them into
 * one comma-separated list, and passes that list with the signature's static arguments to the vis
 * tool.
 */
package com.cyroro.idldt.toolpalette.actions;

import com.cyroro.idldt.toolpalette.ActionSig;
import com.cyroro.idldt.toolpalette.IDLVisTool;
import com.cyroro.idldt.toolpalette.internal.ui.ActionBarComposite;

import java.util.ArrayList;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class ActionBarPushButtonCommandAction extends Action
{
	protected IDLVisTool m_visTool;
	ArrayList<Control> m_argLabels;
	protected ActionSig m_sig;
	
	public ActionBarPushButtonCommandAction(IDLVisTool visTool, ArrayList<Control> argLabels,
			ActionSig sig)
	{
		super(sig.m_procName);
    	setToolTipText(sig.m_procName);
    	setText(sig.m_procName);
    	m_visTool = visTool;
    	m_argLabels = argLabels;
    	m_sig = sig;		
	}
	
	public void run()
	{
		StringBuffer idlVariables = new StringBuffer();
		// Controls before index 2 are skipped and each later one is cast to Label, so any other
		// control type there throws. With five controls the values at 2, 3 and 4 become "a, b, c";
		// with two or fewer the list is empty.
		for (int i = 2; i < m_argLabels.size(); i++)
		{
		    Label label = (Label) m_argLabels.get(i);
		    idlVariables.append(ActionBarComposite.getArgValue(label));
		    if (i+1 < m_argLabels.size())
		    {
		        idlVariables.append(", ");
		    }
		}											
		
		m_visTool.createNewVisUsingVariables(m_sig.m_procName, idlVariables.toString(), m_sig.m_staticArgs);				
	}

}
