/*
 * Lets a variables view edit IDL variables in place: canModify decides which column of which
 * element may be edited, getValue supplies the escaped text the editor starts from, and modify
 * decodes the edited text and applies it. Value edits go through the debug UI's assign-value
 * action, while name edits are checked by verifyName and then passed to setName. A name cell is
 * editable only after setRenaming(true) has been called on the variable.
 */
package com.cyroro.idldt.debug.internal.model;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.debug.internal.ui.DefaultLabelProvider;
import org.eclipse.debug.internal.ui.actions.variables.details.DetailPaneAssignValueAction;
import org.eclipse.jface.viewers.ICellModifier;

/**
 * Cell modifier for IDL variables that handles editing values and
 * renaming variables.
 */
public class IDLVariableCellModifier implements ICellModifier
{

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.ICellModifier#canModify(java.lang.Object, java.lang.String)
     */
    public boolean canModify(Object element, String property)
    {
        // Property ids are compared exactly as written; any other property, or an element that is
        // not an IDLVariable, ends at the final false.
        if ("org.eclipse.debug.ui.VARIALBE_COLUMN_PRESENTATION.COL_VAR_VALUE".equals(property)) //$NON-NLS-1$
        {
            if (element instanceof IDLVariable)
                return ((IDLVariable) element).supportsValueModification();
        }
        else if ("org.eclipse.debug.ui.VARIALBE_COLUMN_PRESENTATION.COL_VAR_NAME".equals(property)) //$NON-NLS-1$
        {
            if (element instanceof IDLVariable)
            {
                IDLVariable v = (IDLVariable)element;
                // Even with renaming requested, supportsRename refuses while the thread is
                // debugging, and for nested, system, common-block or placeholder variables.
                if (v.isRenaming())
                    return ((IDLVariable)element).supportsRename();
            }
        }
        return false;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.ICellModifier#getValue(java.lang.Object, java.lang.String)
     */
    public Object getValue(Object element, String property)
    {
        if ("org.eclipse.debug.ui.VARIALBE_COLUMN_PRESENTATION.COL_VAR_VALUE".equals(property)) //$NON-NLS-1$
        {
            if (element instanceof IDLVariable)
            {
                IDLVariable variable = (IDLVariable) element;
                try
                {
                    // Escaped here so that modify, which decodes escapes, compares the edited text
                    // against the same form.
                    return DefaultLabelProvider.escapeSpecialChars(variable.getValue().getValueString());
                }
                catch (DebugException e)
                {
                    // After logging, control falls through to return null, so the editor gets no
                    // starting text.
                    DebugUIPlugin.log(e);
                }
            }
        }
        else if ("org.eclipse.debug.ui.VARIALBE_COLUMN_PRESENTATION.COL_VAR_NAME".equals(property)) //$NON-NLS-1$
        {
            if (element instanceof IDLVariable)
            {
                IDLVariable variable = (IDLVariable) element;
                return DefaultLabelProvider.escapeSpecialChars(variable.getName());
            }
        }
        return null;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.ICellModifier#modify(java.lang.Object, java.lang.String, java.lang.Object)
     */
    public void modify(Object element, String property, Object value)
    {
        Object oldValue = getValue(element, property);
        // Unchanged text skips the round trip, so leaving a cell without editing assigns or
        // renames nothing on the IDL process.
        if (!value.equals(oldValue))
        {
            if ("org.eclipse.debug.ui.VARIALBE_COLUMN_PRESENTATION.COL_VAR_VALUE".equals(property)) //$NON-NLS-1$
            {
                if (element instanceof IDLVariable && value instanceof String)
                {
                    String valueExpression = DefaultLabelProvider.encodeEsacpedChars((String)value);
                    IDLVariable variable = (IDLVariable) element;
                    DetailPaneAssignValueAction.assignValue(DebugUIPlugin.getShell(), variable, valueExpression);
                }
            }
            else if ("org.eclipse.debug.ui.VARIALBE_COLUMN_PRESENTATION.COL_VAR_NAME".equals(property)) //$NON-NLS-1$
            {
                if (element instanceof IDLVariable && value instanceof String)
                {
                    String valueExpression = DefaultLabelProvider.encodeEsacpedChars((String)value);
                    IDLVariable variable = (IDLVariable) element;
                    // A rejected name (empty after trimming, equal to the current name, starting
                    // with a digit, or holding characters other than letters, digits and
                    // underscore) is dropped silently; an accepted one reaches setName untrimmed.
                    if (variable.verifyName(valueExpression))
                        variable.setName(valueExpression);
                }
            }
        }
    }
}
