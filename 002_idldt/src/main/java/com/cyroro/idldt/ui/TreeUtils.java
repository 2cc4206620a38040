package com.cyroro.idldt.ui;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;

/**
 * Turns dragged data into text that IDL can take: variable names for variables, quoted paths for
 * files, text as it is.
 */
public class TreeUtils {

	/**
	 * Converts the data of a drop (text, file names, or a local selection of variables) to a
	 * string, or returns null when there is nothing to insert.
	 */
	public static String convertTransferDataToString(Object data) {
		if (data instanceof String)
			return (String) data;
		if (data instanceof String[]) {
			// file names become IDL string literals: 'a.pro', 'b.pro'
			StringBuilder sb = new StringBuilder();
			for (String file : (String[]) data) {
				if (sb.length() > 0)
					sb.append(", "); //$NON-NLS-1$
				sb.append('\'').append(file.replace("'", "''")).append('\''); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return sb.length() > 0 ? sb.toString() : null;
		}
		if (data instanceof TreeSelection) {
			String names = convertSelectionToCSVListOfVariableNames((TreeSelection) data);
			return names.length() > 0 ? names : null;
		}
		if (data instanceof IStructuredSelection) {
			StringBuilder sb = new StringBuilder();
			for (Object o : ((IStructuredSelection) data).toList()) {
				String name = variableName(o);
				if (name != null)
					sb.append(sb.length() > 0 ? ", " : "").append(name); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return sb.length() > 0 ? sb.toString() : null;
		}
		if (data instanceof ISelection)
			return null;
		return data == null ? null : data.toString();
	}

	/**
	 * Returns the IDL names of the selected variables separated by ", ". A structure field is
	 * named after its variable, as in "s.tag", and an array element as in "a[0]".
	 */
	public static String convertSelectionToCSVListOfVariableNames(TreeSelection selection) {
		StringBuilder sb = new StringBuilder();
		for (TreePath path : selection.getPaths()) {
			StringBuilder name = new StringBuilder();
			for (int i = 0; i < path.getSegmentCount(); i++) {
				String segment = variableName(path.getSegment(i));
				if (segment == null)
					continue;
				if (name.length() > 0 && !segment.startsWith("[")) //$NON-NLS-1$
					name.append('.');
				name.append(segment);
			}
			if (name.length() == 0)
				continue;
			if (sb.length() > 0)
				sb.append(", "); //$NON-NLS-1$
			sb.append(name);
		}
		return sb.toString();
	}

	private static String variableName(Object element) {
		if (!(element instanceof IVariable))
			return null;
		try {
			return ((IVariable) element).getName();
		} catch (DebugException e) {
			return null;
		}
	}
}
