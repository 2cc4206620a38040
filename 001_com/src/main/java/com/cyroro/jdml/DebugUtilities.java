/*
 * Prints class-loader diagnostics to standard output as "CL" lines: the current thread's context
 * loader, the system loader, or a class's loader chain walked up through its parents.
 */
package com.cyroro.jdml;

public class DebugUtilities {

    public static void printThreadClassLoader(String hint) {
        Thread t = Thread.currentThread();
        ClassLoader cl = t.getContextClassLoader();
        System.out.println("CL " + hint + " thread=" + t + " thread-cl=" + cl);
    }

    public static void printSystemClassLoader(String hint) {
        Thread t = Thread.currentThread();
        ClassLoader cl = ClassLoader.getSystemClassLoader();
        System.out.println("CL " + hint + " thread=" + t + " system-cl=" + cl);
    }

    public static void printClassLoaderHierarchy(Class clazz, String hint) {
        ClassLoader cl = clazz.getClassLoader();
        String pad = "";
        // A class loaded by the bootstrap loader has a null loader, so it skips the loop and
        // prints only the bootstrap line.
        while (cl != null) {
            System.out.println("CL class=" + clazz.getName() + " " + pad + cl);
            cl = cl.getParent();
            // Each parent level is indented three more spaces.
            pad += "   ";
        }
        System.out.println("CL " + pad + "null (bootstrap classLoader)");
    }
}
