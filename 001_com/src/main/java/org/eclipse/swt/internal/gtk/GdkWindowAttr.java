package org.eclipse.swt.internal.gtk;

/**
 * Plain mutable holder. Fields start at 0 and nothing here checks them.
 */
public class GdkWindowAttr {
    /**
     * width of window
     */
    public int width;
    
    /**
     * height of window
     */
    public int height;
   
    /**
     * type of event mask 
     */
    public int event_mask;
    
    /**
     * type of window 
     */
    public int window_type;
   
    /**
     * visual for window 
     */
    public int visual;
        
}
