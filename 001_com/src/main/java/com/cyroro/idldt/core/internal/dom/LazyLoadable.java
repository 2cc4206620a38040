package com.cyroro.idldt.core.internal.dom;

import com.cyroro.idldt.core.dom.IDOMNode;
import com.cyroro.idldt.core.dom.ILazyLoadable;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Base for nodes that may load their content later. The defaults here report unpopulated and do
 * nothing on open or close.
 */
public abstract class LazyLoadable extends DOMNode implements ILazyLoadable
{
	private static final long serialVersionUID = 1L;

	protected LazyLoadable(IDOMNode parent)
    {
    	super(parent);
    }

	/**
	 * @return true if the node is populated or created
     * @see com.cyroro.idldt.core.dom.ILazyLoadable#isPopulated()
	 */
	public boolean isPopulated()
	{
		// Subclasses that actually load content must override this.
		return false;
	}
	
    /**
     * @param progress progress monitor
     * @see com.cyroro.idldt.core.dom.ILazyLoadable#open(org.eclipse.core.runtime.IProgressMonitor)
     */
    public void open(IProgressMonitor progress)
    {
        // nothing to load by default
    }

    /**
     * @see com.cyroro.idldt.core.dom.ILazyLoadable#close()
     */
    public void close()
    {
        // nothing to release by default
    }
}
