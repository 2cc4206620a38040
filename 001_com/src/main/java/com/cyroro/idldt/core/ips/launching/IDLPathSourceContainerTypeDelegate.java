package com.cyroro.idldt.core.ips.launching;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.debug.core.sourcelookup.containers.AbstractSourceContainerTypeDelegate;
import org.w3c.dom.Document;

/**
 * Source container type of IDLPathSourceContainer. The container has no settings of its own
 * (it always searches the current IDL path), so its memento is an empty element.
 */
public class IDLPathSourceContainerTypeDelegate extends AbstractSourceContainerTypeDelegate
{
	@Override
	public ISourceContainer createSourceContainer(String memento) throws CoreException
	{
		return new IDLPathSourceContainer();
	}

	@Override
	public String getMemento(ISourceContainer container) throws CoreException
	{
		Document document = newDocument();
		document.appendChild(document.createElement("idlPath")); //$NON-NLS-1$
		return serializeDocument(document);
	}
}
