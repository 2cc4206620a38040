/*
 * Lets a JFace cell editor change an IDLVariable's value or name in the variables view's value and
 * name columns. canModify decides whether a cell may be edited, getValue supplies its escaped
 * current text, and modify turns the edited text back into an assignment or a rename. Any other
 * element or column is not editable and yields null.
 */
package com.cyroro.idldt.core.ips.debugmodel;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.debug.internal.ui.DefaultLabelProvider;
import org.eclipse.debug.internal.ui.actions.variables.details.DetailPaneAssignValueAction;
import org.eclipse.jface.viewers.ICellModifier;

public class IDLVariableCellModifier implements ICellModifier 
{
	/*
	 * Determines if the given property can be modified for given element
	 * @see org.eclipse.jface.viewers.ICellModifier#canModify(java.lang.Object, java.lang.String)
	 */
	
	@Override
    public boolean canModify(Object element, String property) 
	{
	    // Column id compared against the property passed in by the viewer; the name column is
	    // checked only when this one does not match.
	    String VARIABLE_COLUMN_PRESENTATION_COL_VAR_VALUE = "org.eclipse.debug.ui.VARIALBE_COLUMN_PRESENTATION.COL_VAR_VALUE";
        
		if (VARIABLE_COLUMN_PRESENTATION_COL_VAR_VALUE.equals(property)) 
		{
			// Allow editing of the value only for variables.
			if (element instanceof IDLVariable) 
			{
				IDLVariable variable= (IDLVariable)element;
				// Read-only variables, multi-element arrays, structures, categories, values with
				// children and anything under a heap variable (a name starting with "<") all
				// refuse editing here.
				return variable.supportsValueModification();
			}
		}
		else
		{
		    String VARIABLE_COLUMN_PRESENTATION_COL_VAR_NAME = "org.eclipse.debug.ui.VARIALBE_COLUMN_PRESENTATION.COL_VAR_NAME";
		    if (VARIABLE_COLUMN_PRESENTATION_COL_VAR_NAME.equals(property))
            {
		        if (element instanceof IDLVariable) 
	            {
	                IDLVariable v = (IDLVariable)element;
	                // The name column is editable only while a rename is in progress on this
	                // variable, so an ordinary click on a name does not open an editor.
	                if (v.isRenaming()) return v.supportsRename();
	            }
            }
		}
		return false;
	}

	/* 
	 * Returns editor's value for given property and element.
	 * @see org.eclipse.jface.viewers.ICellModifier#getValue(java.lang.Object, java.lang.String)
	 */
	
	@Override
    public Object getValue(Object element, String property) 
	{
	    String VARIABLE_COLUMN_PRESENTATION_COL_VAR_VALUE = "org.eclipse.debug.ui.VARIALBE_COLUMN_PRESENTATION.COL_VAR_VALUE";
	    if (VARIABLE_COLUMN_PRESENTATION_COL_VAR_VALUE.equals(property)) 
		{
			if (element instanceof IDLVariable) 
			{
				IDLVariable variable= (IDLVariable)element;
				
				try {
					// Escaping lets characters such as newlines show in a single-line editor;
					// modify reverses it with encodeEsacpedChars before use.
					return DefaultLabelProvider.escapeSpecialChars(variable.getValue().getValueString());
				} catch (DebugException e) {
					// A failed value read is logged and gives null, so the editor opens with no
					// text.
					DebugUIPlugin.log(e);
					return null;
				}
			}
		}
	    else
	    {
	        String VARIABLE_COLUMN_PRESENTATION_COL_VAR_NAME = "org.eclipse.debug.ui.VARIALBE_COLUMN_PRESENTATION.COL_VAR_NAME";
            if (VARIABLE_COLUMN_PRESENTATION_COL_VAR_NAME.equals(property))
            {
                if (element instanceof IDLVariable) 
                {
                    IDLVariable variable= (IDLVariable)element;
                    return DefaultLabelProvider.escapeSpecialChars(variable.getName());
                }
            }
	    }
		return null;
	}

	/*
	 *  Modifies the value for given element and property
	 * @see org.eclipse.jface.viewers.ICellModifier#modify(java.lang.Object, java.lang.String, java.lang.Object)
	 */
	
	@Override
    public void modify(Object element, String property, Object value) 
	{
		// Comparing with the current escaped text skips any work when the user leaves the cell
		// unchanged.
		Object oldValue = getValue(element, property);
		if (!value.equals(oldValue))
		{
            String VARIABLE_COLUMN_PRESENTATION_COL_VAR_VALUE = "org.eclipse.debug.ui.VARIALBE_COLUMN_PRESENTATION.COL_VAR_VALUE";
            if (VARIABLE_COLUMN_PRESENTATION_COL_VAR_VALUE.equals(property)) 
			{
    			if (element instanceof IDLVariable && value instanceof String)	
    		    {
    			    String valueExpression = DefaultLabelProvider.encodeEsacpedChars((String) value);
                    IDLVariable variable = (IDLVariable)element;
                    
                    // Hands the shell, the variable and the decoded expression to the debug UI's
                    // shared assign-value action.
                    DetailPaneAssignValueAction.assignValue(DebugUIPlugin.getShell(), variable,
                            valueExpression);
    		    }
			}
            else
            {
                String VARIABLE_COLUMN_PRESENTATION_COL_VAR_NAME = "org.eclipse.debug.ui.VARIALBE_COLUMN_PRESENTATION.COL_VAR_NAME";
                if (VARIABLE_COLUMN_PRESENTATION_COL_VAR_NAME.equals(property))
                {
                    if (element instanceof IDLVariable && value instanceof String)
                    {
                        String valueExpression = DefaultLabelProvider.encodeEsacpedChars((String) value);
                        IDLVariable variable = (IDLVariable)element;
                        // verifyName rejects blanks, the current name, a leading digit and any
                        // character other than a letter, digit or underscore, so "2x" or "a-b" is
                        // ignored while "my_var" passes.
                        if (variable.verifyName(valueExpression))
                        {
                        	// setName queues an IDL command that moves the data with TEMPORARY and
                        	// deletes the old name, then stores the new name; a rejected name
                        	// changes nothing and shows no message.
                        	variable.setName(valueExpression);
                        }
                    }
                }
            }
		}
	}
}
