/*
 * Shows a class's members as a table fed from an array or collection of Member rows. A label
 * provider chooses each row's text, icon, color and font from its flags. Functions get "( )"
 * appended, inherited rows use the qualifier color, and rows defined elsewhere use the italic
 * default font.
 */
package com.cyroro.idldt.hierarchy;

import com.cyroro.idldt.core.dom.IIDLRoutine;
import com.cyroro.idldt.ui.UIPlugin;

import org.eclipse.jface.preference.JFacePreferences;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * The members list of the hierarchy view. Its input is a list of Member. Inherited members are
 * grayed; members defined in another file are shown in italics. Functions end in "( )".
 */
public class MembersViewer extends TableViewer {

    public MembersViewer(Composite parent, int style) {
        super(parent, style);
        // ArrayContentProvider takes either an array or a collection as input and shows its
        // elements in order.
        setContentProvider(ArrayContentProvider.getInstance());
        setLabelProvider(new MemberLabelProvider());
    }

    private static class MemberLabelProvider extends LabelProvider implements IColorProvider, IFontProvider {
        /**
         * The field and routine icons are created with the provider and released in its dispose;
         * the color and font used below come from JFace registries, which own them.
         */
        private Image _fieldImg = UIPlugin.getImageDescriptor("icons/field.gif").createImage(); //$NON-NLS-1$
        private Image _routineImg = UIPlugin.getImageDescriptor("icons/procedure.gif").createImage(); //$NON-NLS-1$

        @Override
        public String getText(Object element) {
            Member m = (Member) element;
            String name = m.getName();
            // Only routines that are functions get the suffix: a function named "area" shows as
            // "area( )", a procedure keeps its bare name, and fields never get one.
            if (m.getCUMember() instanceof IIDLRoutine && ((IIDLRoutine) m.getCUMember()).isFunction()) {
                name += "( )"; //$NON-NLS-1$
            }
            return name;
        }

        @Override
        public Image getImage(Object element) {
            // Any member that is not a field is drawn with the routine icon.
            return ((Member) element).isField() ? _fieldImg : _routineImg;
        }

        @Override
        public Color getForeground(Object element) {
            // A null color leaves the table's default foreground for the class's own members.
            return ((Member) element).isInherited() ? JFaceResources.getColorRegistry().get(JFacePreferences.QUALIFIER_COLOR) : null;
        }

        @Override
        public Color getBackground(Object element) {
            return null;
        }

        @Override
        public Font getFont(Object element) {
            // Null keeps the default font for members defined in the opened file.
            return ((Member) element).isSeparate() ? JFaceResources.getFontRegistry().getItalic(JFaceResources.DEFAULT_FONT) : null;
        }

        @Override
        public void dispose() {
            // Only the two created images are disposed here; the registry color and font must not
            // be.
            _fieldImg.dispose();
            _routineImg.dispose();
            super.dispose();
        }
    }
}
