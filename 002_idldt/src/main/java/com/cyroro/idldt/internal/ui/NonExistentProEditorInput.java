package com.cyroro.idldt.internal.ui;

import com.cyroro.idldt.ui.UIPlugin;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.editors.text.ILocationProvider;

/**
 * Input of an untitled .pro file: "Untitled1.pro", "Untitled2.pro", ... Its text lives in a file
 * buffer on a path in the plug-in's state folder that is never written (saving asks for a real
 * location); breakpoints set before the first save are kept against that path.
 */
public class NonExistentProEditorInput implements IEditorInput, ILocationProvider
{
	private static int s_counter = 0;

	private final String m_name;
	private final IPath m_path;

	public NonExistentProEditorInput()
	{
		m_name = Messages.UntitledPrefix + (++s_counter) + ".pro"; //$NON-NLS-1$
		m_path = UIPlugin.getDefault().getStateLocation().append(m_name);
	}

	public boolean exists()
	{
		return false;
	}

	public ImageDescriptor getImageDescriptor()
	{
		return null;
	}

	public String getName()
	{
		return m_name;
	}

	public IPersistableElement getPersistable()
	{
		return null;
	}

	public String getToolTipText()
	{
		return m_name;
	}

	@SuppressWarnings("unchecked")
	public <T> T getAdapter(Class<T> adapter)
	{
		if (adapter == ILocationProvider.class)
			return (T)this;
		return null;
	}

	public IPath getPath(Object element)
	{
		return (element instanceof NonExistentProEditorInput) ? ((NonExistentProEditorInput)element).m_path : null;
	}
}
