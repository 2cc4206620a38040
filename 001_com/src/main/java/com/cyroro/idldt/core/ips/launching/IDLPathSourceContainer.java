/*
 * Resolves a source element name by treating it as a local file path, for source lookup under the
 * name !PATH. findSourceElements returns a single LocalFileStorage when the name denotes an
 * existing regular file, and otherwise the inherited empty array. The container holds no state, so
 * every instance compares equal.
 */
package com.cyroro.idldt.core.ips.launching;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.sourcelookup.ISourceContainerType;
import org.eclipse.debug.core.sourcelookup.containers.AbstractSourceContainer;
import org.eclipse.debug.core.sourcelookup.containers.LocalFileStorage;

/**
 * Source container named !PATH that looks up a source element by treating
 * its name as a local file path.
 * 
 */
public class IDLPathSourceContainer extends AbstractSourceContainer
{
	public static final String TYPE_ID = "com.cyroro.idldt.core.SourceLookup.IDLPath";
    
	/**
	 * Constructs a ID Path source container
	 * 
	 */
	public IDLPathSourceContainer()
	{
		super();
	}

	@Override
	public ISourceContainerType getType()
	{
		return getSourceContainerType(TYPE_ID);
	}

	@Override
	public Object[] findSourceElements(String name) throws CoreException
	{
		final ArrayList<LocalFileStorage> results = new ArrayList<LocalFileStorage>();

		// A relative name resolves against the process working directory, as java.io.File does.
		final File file = new File(name);
		if (file.exists() && file.isFile())
		{
			final LocalFileStorage storage = new LocalFileStorage(file);
			results.add(storage);
		}

		if (results.isEmpty())
		{
			return EMPTY;
		}

		return results.toArray();
	}

	@Override
	public String getName()
	{
		return "!PATH";
	}

    @Override
    public boolean equals(Object object)
    {
        // Equality ignores identity because the container holds no state; hashCode uses the
        // constant name, so equal instances hash alike.
        return object instanceof IDLPathSourceContainer;
    }

    @Override
    public int hashCode()
    {
        return getName().hashCode();
    }	

}
