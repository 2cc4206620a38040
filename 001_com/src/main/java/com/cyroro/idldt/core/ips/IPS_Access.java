/*
 * Loads the native idl_ips library once through a lazily created singleton and exposes the native
 * entry points as instance methods. The library is loaded in the private constructor, so get()
 * must return before any native method can be called. The entry points cover interpreter start and
 * stop, command execution, breakpoints, recall history, answers to input requests, variables,
 * preferences, locking, and GTK/GDK and GLX windowing calls that pass native handles around as
 * long values.
 */
package com.cyroro.idldt.core.ips;

import com.cyroro.jdml.ips.BreakpointDTO;
import com.cyroro.jdml.ips.IDLPreferencesDTO;
import com.cyroro.jdml.ips.IDLVariable;
import com.cyroro.jdml.ips.KeyboardEvent;
import com.cyroro.jdml.ips.RecallHistoryList;

import org.eclipse.swt.internal.gtk.GdkWindowAttr;
import org.eclipse.swt.internal.opengl.glx.XVisualInfo;
import org.eclipse.swt.widgets.Control;

public class IPS_Access {

	private IPS_Access() {

		// check for IDL_BIN
		String executableDirectory = System.getProperty("IDL_BIN");
		// When the IDL_BIN system property is set, its directory is appended to java.library.path
		// and also kept as a fallback for the load below.
		if (executableDirectory != null) {
			System.out.println("*****************************");
			System.out.println("** Loading IPS from IDL_BIN : " + executableDirectory);
			System.out.println("*****************************");
			String libPath = System.getProperty("java.library.path");
			libPath = libPath + System.getProperty("path.separator") + executableDirectory;
			System.setProperty("java.library.path", libPath);
		}

		try {
			System.loadLibrary("idl_ips");
		} catch (UnsatisfiedLinkError e) {
			// Without IDL_BIN the UnsatisfiedLinkError is rethrown unchanged, and only with
			// IDL_BIN set is a second attempt made.
			if (executableDirectory == null)
				throw e;
			// The second attempt loads the file by absolute path: mapLibraryName turns idl_ips
			// into libidl_ips.so on Linux or idl_ips.dll on Windows, which is then resolved inside
			// the IDL_BIN directory.
			System.load(new java.io.File(executableDirectory, System.mapLibraryName("idl_ips")).getAbsolutePath());
		}
	}

	/**
	 * Synchronized, so concurrent first calls build only one instance and load the library once.
	 * If the constructor throws, _instance stays null and the next call tries the load again.
	 */
	public static synchronized IPS_Access get() {
		if (_instance == null)
			_instance = new IPS_Access();

		return _instance;
	}

	private static IPS_Access _instance = null;

	public native void IPS_RegisterJava(IPS_Manager in_manager);

	public native void IPS_Start(String[] in_cmd);
	public native void IPS_Stop();
	public native void IPS_DetachRemoteClient();

	public native void IPS_ExecuteString(String in_str, boolean in_echo, boolean in_confirm, boolean in_arg4);

	/**
	 * AbstractIDLBreakpoint builds the same BreakpointDTO type and queues UpdateBreakpoint
	 * commands with the action codes 1, 2, 4 and 8 for install, remove, enable and disable.
	 */
	public native void IPS_UpdateBreakpoint(int in_action, BreakpointDTO in_breakpointDTO);

	/**
	 * This method returns nothing, so any history it provides has to come back through the passed
	 * list object. IPS_GetPreferences works the same way.
	 */
	public native void IPS_GetRecallHistory(RecallHistoryList in_history);
	public native void IPS_ClearRecallHistory();

	public native int IPS_AnswerReadIOLine(String in_line);
	public native int IPS_AnswerGetKeyboard(KeyboardEvent in_keyEvent);
	public native int IPS_AnswerModalMessage(boolean in_response);
	public native void IPS_AnswerReadProgramLine(String in_line);

	public native int IPS_RequestAbort();

	public native boolean IPS_IsQueueEmpty();

	public native IDLVariable IPS_GetVar(String in_varName);
	public native void IPS_UpdateVariableValue(long in_handle, String in_value);

	public native void IPS_SetTTYSize(int in_rows, int in_columns);

	public native void IPS_GetPreferences(IDLPreferencesDTO in_preferences);
	public native void IPS_SetPreferences(IDLPreferencesDTO in_preferences);

	public native void IPS_AtomicLock();
	public native void IPS_AtomicUnlock();

	public native int IPS_GetRenderMode();
	public native long IPS_GetHandle(Control control);
	public native long IPS_GetWindowHandle(Control control);
	public native XVisualInfo[] IPS_GetVisualInfo();
	public native void IPS_OS_gtk_widget_realize(long in_gtkWidget);
	public native long IPS_OS_GTK_WIDGET_WINDOW(long in_gtkWidget);
	public native long IPS_OS_gdk_x11_drawable_get_xdisplay(long in_gtkDrawable);
	public native long IPS_OS_gdk_screen_get_default();
	public native long IPS_OS_gdk_x11_screen_lookup_visual(
			long in_gdkScreen,
			int in_visualID);
	/**
	 * Under GLX, the context returned here is later passed to glXMakeCurrent and
	 * glXDestroyContext, each time together with a display handle such as the one from
	 * IPS_OS_gdk_x11_drawable_get_xdisplay.
	 */
	public native long IPS_GLX_glXCreateContext(
			long in_drawable,
			XVisualInfo in_info,
			long in_shareList,
			boolean in_direct);
	/**
	 * The window handle returned here is the one later passed to the show, move, resize,
	 * set_user_data and destroy calls below.
	 */
	public native long IPS_OS_gdk_window_new(
			long in_parentWindow,
			GdkWindowAttr in_attributes,
			int in_attributesMask);
	public native void IPS_OS_gdk_window_set_user_data(long in_window, long in_userData);
	public native void IPS_OS_gdk_window_set_back_pixmap(
			long in_window,
			long in_pixmap,
			boolean in_parent_relative);
	public native long IPS_OS_gdk_x11_drawable_get_xid(long in_drawable);
	public native void IPS_OS_gdk_window_show(long in_window);
	public native void IPS_OS_gdk_window_move(long in_window, int in_x, int in_y);
	public native void IPS_OS_gdk_window_resize(long in_window, int in_x, int in_y);
	public native long IPS_GLX_glXGetCurrentContext();
	public native boolean IPS_GLX_glXMakeCurrent(long in_display, long in_drawable, long in_context);
	public native void IPS_GLX_glXDestroyContext(long in_display, long in_context);
	public native void IPS_OS_gdk_window_destroy(long in_window);
	public native void IPS_SetGdkWindowAttrVisual(GdkWindowAttr in_attributes, long in_visual);
}
