/*
 * Carries a single visual id, which glXCreateContext accepts but ignores.
 */
package org.eclipse.swt.internal.opengl.glx;

public class XVisualInfo {
    public int visualid;

}
