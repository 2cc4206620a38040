/*
 * Declares GTK and GDK names with empty bodies: each int constant is zero, each void method does
 * nothing and each int method returns 0. Callers compile and run against these names, but no
 * native window or display is ever created.
 */
package org.eclipse.swt.internal.gtk;

public class OS {
	
	// Stubs
	
	// GDK STUB	
	public static final int GDK_KEY_PRESS_MASK = 0;
	public static final int GDK_KEY_RELEASE_MASK = 0;
	public static final int GDK_FOCUS_CHANGE_MASK = 0;
	public static final int GDK_POINTER_MOTION_MASK = 0;
    public static final int GDK_BUTTON_PRESS_MASK = 0;
	public static final int GDK_BUTTON_RELEASE_MASK = 0;
	public static final int GDK_ENTER_NOTIFY_MASK = 0;
	public static final int GDK_LEAVE_NOTIFY_MASK = 0;
	public static final int GDK_EXPOSURE_MASK = 0;
	public static final int GDK_VISIBILITY_NOTIFY_MASK = 0;
	public static final int GDK_POINTER_MOTION_HINT_MASK = 0;	
	
    public static final void gtk_widget_realize(int widget) {}
    
    public static int GTK_WIDGET_WINDOW (int widget) {
        return 0;
    }
    
    public static final int gdk_x11_drawable_get_xdisplay(int drawable) { return 0; }
    
    public static final int gdk_screen_get_default() { return 0; }
    
    public static final void gdk_window_set_user_data(int window, int user_data) {}
    
    public static final int GDK_WA_VISUAL = 0;
    public static final int GDK_WINDOW_CHILD = 0;
    
    /**
     * The attributes object and mask are ignored, so a caller checking for a zero handle sees one
     * on every call.
     */
    public static final int gdk_window_new (int parent, GdkWindowAttr attributes, int attributes_mask) {
        return 0;
    }
    
    public static final void gdk_window_set_back_pixmap(int window, int pixmap, boolean parent_relative) {}

    /**
     * Returns 0 for any drawable, so any window id passed on to other code is zero.
     */
    public static final int gdk_x11_drawable_get_xid (int drawable) {
        return 0;
    }
    
    public static final void gdk_window_show (int window) {}
    
    public static final void gdk_window_move (int window, int x, int y) {}
    
    public static final void gdk_window_resize (int window, int width, int height) {}
    
    public static final int gdk_x11_screen_lookup_visual (int screen, int xvisualid) { return 0; } 
    
    public static final void gdk_window_destroy(int window) {}
    
}
