/*
 * Hooks into the Eclipse 4 workbench lifecycle so that IPS management starts once the application
 * context has been created.
 */
package com.cyroro.idldt.core.lifecycle;

import com.cyroro.idldt.core.ips.IPS_Manager;

import org.eclipse.e4.ui.workbench.lifecycle.PostContextCreate;

public class LifecycleManager {

	@PostContextCreate
	public void postContextCreate(){
        // start IPS management
		IPS_Manager.start();
	}
}
