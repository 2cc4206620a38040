/*
 * Source container that treats the requested source name as a file-system path and returns a local
 * file storage only when that path names an existing regular file.
 */
package com.cyroro.idldt.launching;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.sourcelookup.ISourceContainerType;
import org.eclipse.debug.core.sourcelookup.containers.AbstractSourceContainer;
import org.eclipse.debug.core.sourcelookup.containers.LocalFileStorage;

public class IDLPathSourceContainer extends AbstractSourceContainer {
	
	public static final String TYPE_ID = "com.cyroro.idldt.core.SourceLookup.IDLPath"; //$NON-NLS-1$
	
	@Override
	public String getName() {
		return "!PATH";
	}
	
	@Override
	public ISourceContainerType getType() {
		return getSourceContainerType(TYPE_ID);
	}
	
	/**
	 * Any two instances are equal whatever their state; hashing the constant name keeps hashCode
	 * consistent with that rule.
	 */
	@Override
	public boolean equals(Object obj) {
		return (obj instanceof IDLPathSourceContainer);
	}
	
	@Override
	public int hashCode() {
		return getName().hashCode();
	}
		
	@Override
	public Object[] findSourceElements(String name) throws CoreException {
			ArrayList<LocalFileStorage> sources = new ArrayList<LocalFileStorage>();
			// The name is used as given, so a relative name resolves against the working
			// directory; a directory or missing path yields EMPTY.
			File file = new File(name);
			
			if (file.exists() && file.isFile()) {
				sources.add(new LocalFileStorage(file));
			}
			
			if (sources.isEmpty()) {
				return EMPTY;
		}
		
		return sources.toArray();
	}
}
