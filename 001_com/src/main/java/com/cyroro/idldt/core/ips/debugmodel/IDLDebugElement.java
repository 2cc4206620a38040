package com.cyroro.idldt.core.ips.debugmodel;

import org.eclipse.debug.core.model.DebugElement;
import org.eclipse.debug.core.model.IDebugTarget;

/**
 * The base element for IDL debug elements such as target, thread, stackframe, variable
 */

public class IDLDebugElement extends DebugElement 
{
    /**
     * Kept as IDLDebugTarget so getIDLDebugTarget needs no cast; getDebugTarget returns this
     * field, so setDebugTarget changes what both report.
     */
    protected IDLDebugTarget m_debugTarget;
    
    /**
     * Constructor for IDLDebugElement.
     */
    public IDLDebugElement(IDLDebugTarget target) {
        super(target);
        setDebugTarget(target);
    }
    
    /**
     * @see IDebugElement#getModelIdentifier()
     */
    public String getModelIdentifier() {
        // Must stay equal to the identifier used for IDL breakpoints and by IDLBreakpointManager.
        return "idl.debugModel"; //$NON-NLS-1$
    }
    
    /*
     * @see IDebugElement#getDebugTarget()
     */
    public IDebugTarget getDebugTarget() {
        return m_debugTarget;
    }
    
    /**
     * Set the debug target for this debug element. Subclasses which override
     * <code>getDebugTarget()</code> should call this method passing in the debug target
     * for which the element is being created.
     */    
     protected void setDebugTarget( IDLDebugTarget debugTarget) {
         m_debugTarget = debugTarget;
     }   
     
     public IDLDebugTarget getIDLDebugTarget()
     {
         return m_debugTarget;
     }
     
     /* (non-Javadoc)
      * @see org.eclipse.core.runtime.PlatformObject#getAdapter(java.lang.Class)
      */
     @SuppressWarnings("unchecked")
     public Object getAdapter(Class adapter) {
         // Delegates entirely to the superclass; no IDL-specific adapters are added here.
         Object retVal = null;
         retVal = super.getAdapter(adapter);
         return retVal;
     }
}
