/*
 * Declares GLX and GL calls with fixed results: glXMakeCurrent always reports success, the int
 * calls return 0, and the void calls do nothing, which leaves the params array given to
 * glGetIntegerv unchanged.
 */
package org.eclipse.swt.internal.opengl.glx;

public class GLX {
	
	//stubs
	
	public static final boolean glXMakeCurrent (int dpy, int drawable, int ctx) {
		return true;
	}
	
	public static final int glXCreateContext (int dpy, XVisualInfo vis, int shareList, boolean direct) {
		return 0;
	}
	
	public static final void glViewport (int x, int y, int width, int height) { }
	
	public static final void glGetIntegerv (int pname, int[] params) {
	}
	
	public static final void glXDestroyContext (int dpy, int ctx) { }
	
	public static final int glXGetCurrentContext () {
		return 0;
	}
	
	public static final int GL_VIEWPORT = 0xBA2;

	
}
