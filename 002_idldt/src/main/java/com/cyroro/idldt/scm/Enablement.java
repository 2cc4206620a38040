package com.cyroro.idldt.scm;

import com.cyroro.idldt.ui.UIPlugin;

import java.util.Set;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.State;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;

/**
 * Which parts of the full Eclipse workbench the user has turned on: the enabled activities, and
 * whether the perspective bar is to be shown.
 */
public class Enablement {
	/** Command whose toggle state mirrors the perspective bar. */
	public static final String TOGGLE_PERSPECTIVE_BAR_COMMAND = "com.cyroro.idldt.ui.commands.TogglePerspectiveBar"; //$NON-NLS-1$
	private static final String PREF_PERSPECTIVE_BAR = "IdlDTPlugin-Perspective-Bar-Toggled"; //$NON-NLS-1$
	private static Enablement s_instance;

	public static synchronized Enablement get() {
		if (s_instance == null)
			s_instance = new Enablement();
		return s_instance;
	}

	public Set<?> getEnabledActivities() {
		return PlatformUI.getWorkbench().getActivitySupport().getActivityManager().getEnabledActivityIds();
	}

	public boolean isPerspectiveBarToggled() {
		return UIPlugin.getDefault().getPreferenceStore().getBoolean(PREF_PERSPECTIVE_BAR);
	}

	/**
	 * Records whether the perspective bar is shown, and sets the toggle state of the perspective
	 * bar command to match.
	 */
	public void setTogglePerspectiveBarCommand(boolean on) {
		UIPlugin.getDefault().getPreferenceStore().setValue(PREF_PERSPECTIVE_BAR, on);
		ICommandService service = PlatformUI.getWorkbench().getService(ICommandService.class);
		Command command = service == null ? null : service.getCommand(TOGGLE_PERSPECTIVE_BAR_COMMAND);
		State state = command == null ? null : command.getState("org.eclipse.ui.commands.toggleState"); //$NON-NLS-1$
		if (state != null)
			state.setValue(Boolean.valueOf(on));
	}
}
