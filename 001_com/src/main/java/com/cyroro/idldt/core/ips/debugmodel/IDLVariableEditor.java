package com.cyroro.idldt.core.ips.debugmodel;

import org.eclipse.debug.internal.ui.viewers.model.provisional.IElementEditor;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * Element editor of IDL variables in the variables view: a text cell, edited through
 * IDLVariableCellModifier (value and name columns).
 */
@SuppressWarnings("restriction")
public class IDLVariableEditor implements IElementEditor
{
	private final ICellModifier m_cellModifier = new IDLVariableCellModifier();

	@Override
	public CellEditor getCellEditor(IPresentationContext context, String columnId, Object element, Composite parent)
	{
		return new TextCellEditor(parent);
	}

	@Override
	public ICellModifier getCellModifier(IPresentationContext context, Object element)
	{
		return m_cellModifier;
	}
}
