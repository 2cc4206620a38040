/*
 * Models a named property node in the IDL document tree, reusing the inherited member handling of
 * parent, name and source ranges. It adds one flag, fixed at construction, which
 * useInContentAssist returns unchanged.
 */
package com.cyroro.idldt.core.internal.dom;

import com.cyroro.idldt.core.dom.IDOMNode;
import com.cyroro.idldt.core.dom.IIDLProperty;

public class IDLProperty extends IDLCUMember implements IIDLProperty {
    private static final long serialVersionUID = 1L;
    /**
     * Set only in the constructor and never changed afterwards.
     */
    private boolean m_useInContentAssist;

    public IDLProperty(IDOMNode parent, String name, int offset, int length,
            int nameOffset, int nameLen, boolean useInContentAssist) 
    throws IllegalArgumentException {
        // Range validation is left to the superclass, which may throw the declared
        // IllegalArgumentException.
        super(parent, name, offset, length, nameOffset, nameLen);
        m_useInContentAssist = useInContentAssist;
    }

    /* (non-Javadoc)
     * @see com.cyroro.idldt.core.dom.IDOMNode#getElementDebugName()
     */
    @Override
    public String getElementDebugName() {
        // Debug label differs from the format toString builds.
        return "Property: " + getElementName(); //$NON-NLS-1$
    }

    /* (non-Javadoc)
     * @see com.cyroro.idldt.core.dom.IDOMNode#getElementType()
     */
    @Override
    public int getElementType() {
        return 10;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "Property '" + m_name + "'";
    }
    
    /* (non-Javadoc)
     * @see com.cyroro.idldt.core.dom.IIDLProperty#useInContentAssist()
     */
    @Override
    public boolean useInContentAssist()
    {
        return m_useInContentAssist;
    }

}
