/*
 * Declares an IDL structure node that creates and looks up its fields and properties, and names
 * the superclasses it inherits from. It reports whether it is named or a class, gives its file
 * name, and carries a flag for being left out of class-name lists.
 */
package com.cyroro.idldt.core.dom;

public interface IIDLStructure extends IIDLCUMember {

	public String getElementName();

	public IIDLField createField(String fieldName, String initialValue, boolean inherit, String inheritedStructure, int start, int length, int nameOffset, int nameLength);

	public IIDLField getField(String fieldName);
	
	public IIDLField [] getFields();
	
	public boolean inherits();

	public String[] getSuperclassNames();
	
	public IIDLStructure[] getTypes();
	
	public boolean isNamed();
	
	public boolean isClass();
	
	public void setClass(boolean isClass);

	public String getFilename();

	public IIDLProperty createProperty(String propertyName, String className, int start, int length, int nameOffset, int nameLength, boolean useInContentAssist);

	public IIDLProperty[] getProperties();

	public boolean isExcludedFromClassList();

	public void setExcludedFromClassList(boolean excluded);
	
}
