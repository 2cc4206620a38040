package com.cyroro.idldt.core.ips.debugmodel;

import org.eclipse.debug.core.DebugException;

/**
 * verifyName should pass before setName is called; IDLVariableCellModifier calls them in that
 * order.
 */
public interface IRenameVariable
{


    /**
     * Sets a new name for the implementing object.
     */
    public void setName(String name) throws DebugException;
    
  
    /**
     * 
     * Returns whether the implementing object supports rename.
     * 
     * @return true if the object supports rename, false otherwise
     */
    public boolean supportsRename();
    
   

        
    /**
     * 
     * Verifies that the passed string is an acceptable name for the implementing object.
     * 
     * @param name The string to be verified
     * @return true if string is accecpted, false otherwise
     */
    public boolean verifyName(String name);

}
