package com.cyroro.idldt.ui;

import org.eclipse.swt.widgets.CoolItem;

/**
 * Told about cool items added to a cool bar after it was first managed.
 */
public interface ICoolBarListener {
	void handleNewCoolItem(CoolItem coolItem);
}
