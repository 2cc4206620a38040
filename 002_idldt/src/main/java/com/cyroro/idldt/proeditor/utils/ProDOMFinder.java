package com.cyroro.idldt.proeditor.utils;

import com.cyroro.idldt.core.dom.IDOMNode;
import com.cyroro.idldt.core.dom.IIDLDOMManager;
import com.cyroro.idldt.core.dom.IIDLRoutine;
import com.cyroro.idldt.core.internal.dom.IDLDOMManager;

/**
 * Finds routines of the active DOM by name.
 */
public class ProDOMFinder
{
	/**
	 * Flags are those of IIDLDOMManager.findRoutines; 0 finds every kind. Flags that name no
	 * source search every source. Returns null when nothing matches or there is no DOM.
	 */
	public IDOMNode[] findByName(String name, int findFlags)
	{
		IIDLDOMManager dm = IDLDOMManager.getActiveManager();
		if (dm == null)
			return null;
		int flags = findFlags;
		if (flags != 0 && (flags & IIDLDOMManager.SEARCH_ALL) == 0)
			flags |= IIDLDOMManager.SEARCH_ALL;
		IIDLRoutine[] routines = dm.findRoutines(name, flags);
		if (routines == null || routines.length == 0)
			return null;
		return routines;
	}
}
