/*
 * Supplies the outline tree's icons and label text. Compilation units and routines each get one of
 * two images, which are created once in the constructor and released in dispose; all other
 * elements get no icon. Text comes from the element's name. For a routine named Class::method, the
 * class part is dropped when the compilation unit's name starts with that class followed by "__".
 * Functions also get "( )" appended. Listeners are not kept, and no property change asks for a
 * relabel.
 */
package com.cyroro.idldt.internal.ui.views;

import com.cyroro.idldt.core.dom.IDOMNode;
import com.cyroro.idldt.core.dom.IIDLCompilationUnit;
import com.cyroro.idldt.core.dom.IIDLRoutine;
import com.cyroro.idldt.ui.UIPlugin;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Image;

public class IDLOutlineLabelProvider implements ILabelProvider
{
	private static final String ICONPATH_COMPILATION_UNIT  	= "icons/pro_file.png";
	private static final String ICONPATH_PROCEDURE     	= "icons/procedure.gif";

	// icons
	private Image m_fileImage;
	private Image m_procedureImage;

	
	public IDLOutlineLabelProvider()
	{
		m_fileImage = createImage(ICONPATH_COMPILATION_UNIT);
		m_procedureImage = createImage(ICONPATH_PROCEDURE);
	}
	

	private Image createImage(String location)
	{
		ImageDescriptor id = UIPlugin.getImageDescriptor(location);
		Image image = id.createImage();

		return image;
	}
	

	public Image getImage(Object element) {
		if (element instanceof IIDLCompilationUnit)
			return m_fileImage;
		else if (element instanceof IIDLRoutine)
			return m_procedureImage;

		return null;
	}

	
	public String getText(Object element) {
		if (element instanceof IIDLRoutine) {
			IIDLRoutine routine = (IIDLRoutine)element;
			String name = routine.getElementName();

            int index = name.indexOf("::");
            // An index of 0 (name starting with "::") or -1 (no "::") leaves the name unchanged.
            if (index > 0) // class name
            {
            	// If the compilation unit's name starts with the class name
            	// followed by "__", strip the class name from the element name.
            	IIDLCompilationUnit cu = routine.getCompilationUnit();
            	if (cu != null) {
            		String cuName = cu.getElementName();
            		int idxDefine = cuName.indexOf("__");
            		// For example, the name "Foo::bar" has "::" at index 3. A unit named
            		// "foo__define" has "__" at 3. The first three characters match ignoring case,
            		// so the label becomes "::bar".
            		if (idxDefine == index) {
            			if (cuName.regionMatches(true, 0, name, 0, idxDefine)) {
            				// keep the name from the "::" on
                			name = name.substring(index, name.length());	
            			}
            		}
            	}
            }
            
			// A function routine with the example above shows as "::bar( )".
			if (routine.isFunction())
				name += "( )";
			
			return name;
		}
		else if (element instanceof IDOMNode)
		{
			IDOMNode node = (IDOMNode)element;
			return node.getElementName();
		}
		else
			return "";
	}

	
	public void addListener(ILabelProviderListener listener) 
	{
	}

	
	/**
	 * The images are owned by this provider, so they must be disposed here or the graphics
	 * resources leak.
	 */
	public void dispose() 
	{
		m_fileImage.dispose();
		m_procedureImage.dispose();
	}

	
	public boolean isLabelProperty(Object element, String property) 
	{
		return false;
	}

	
	public void removeListener(ILabelProviderListener listener) 
	{
	}
}
