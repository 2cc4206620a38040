/*
 * Preference page with two tabs, one template editor for routine comments and one for file
 * comments. Both editors are static, so every page instance and the static getters share the same
 * templates and settings. createContents builds a tab folder with a gradient selection color, puts
 * one editor in each tab and adds the routine editor's extra controls below; OK, defaults and init
 * are passed to both editors.
 */
package com.cyroro.idldt.preferences;

import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.ui.UIPlugin;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

public class IDLdocPrefPage extends PreferencePage implements
		IWorkbenchPreferencePage {

	private Button m_defButton;
	/**
	 * Built once when the class loads with argument 0 for routines and 1 for files, and kept for
	 * the life of the class.
	 */
	private static IDLdocPrefPageTemplateEditor m_routineEditor = new IDLdocPrefPageTemplateEditor(0);
	private static IDLdocPrefPageTemplateEditor m_fileEditor = new IDLdocPrefPageTemplateEditor(1);
	
	public IDLdocPrefPage() 
	{
		super();
	}

	public IDLdocPrefPage(String title) 
	{
		super(title);
	}

	public IDLdocPrefPage(String title, ImageDescriptor image) 
	{
		super(title, image);
	}
	
	private RGB lighten(RGB color, float amount) 
	{
	    float hsb[] = color.getHSB();
	    // Brightness is scaled by 1 + amount and clamped to 0..1: 0.5 with 0.03 gives 0.515.
	    float brightness = hsb[2]+ (hsb[2] * amount);
	    if (brightness < 0f) brightness = 0f;
	    if (brightness > 1f) brightness = 1f;
	    return new RGB(hsb[0], hsb[1], brightness);
	}

	protected Control createContents(Composite parent)
	{
		Composite base = new Composite(parent, SWT.NONE);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(getControl(), "com.cyroro.idldt.ui.preferences_idldoc");

		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		base.setLayout(gridLayout);
		
		CTabFolder folder = new CTabFolder(base, SWT.NONE);
		folder.setSimple(false);
		Display display = base.getDisplay();
		// This color is created here rather than taken from the system, so it must be disposed;
		// the folder's dispose listener does that.
		final Color startColor = new Color(display, lighten(display.getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW).getRGB(), 0.03f));
		folder.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e)
			{
				startColor.dispose();
			}
		});
		// Four colors with stops at 25, 50 and 100 percent, drawn vertically, run from the
		// lightened shadow through the system shadow to the dark shadow.
		folder.setSelectionBackground(
			 new Color[] {startColor, 
			 display.getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW), 
			 display.getSystemColor(SWT.COLOR_WIDGET_DARK_SHADOW), 
			 display.getSystemColor(SWT.COLOR_WIDGET_DARK_SHADOW)}, 
			 new int[] {25, 50, 100}, true );
		folder.setSelectionForeground(display.getSystemColor(SWT.COLOR_WHITE));
		
		GridData data = new GridData();
		data.horizontalAlignment = GridData.FILL;
		// Spanning both columns and grabbing spare space lets the folder fill the page width and
		// height.
		data.horizontalSpan = 2;
		data.grabExcessHorizontalSpace = true;
		data.grabExcessVerticalSpace = true;
		data.verticalAlignment = GridData.FILL;
		folder.setLayoutData(data);
		
		CTabItem item = new CTabItem(folder, SWT.NONE);
		item.setText(Messages.IDLdocPrefPage_RoutineComments);
		item.setControl(m_routineEditor.createContents(folder));

		item = new CTabItem(folder, SWT.NONE);
		item.setText(Messages.IDLdocPrefPage_FileComments);
		item.setControl(m_fileEditor.createContents(folder));

		folder.setSelection(0);
		// These controls go on the base below the folder, not inside a tab.
		m_routineEditor.createAdditionalContentsOnBase(base);

		// The hidden default button makes Enter select it rather than another default button of
		// the shell.
		m_defButton = new Button(base, SWT.NONE);
		m_defButton.setSize(1,1);
		m_defButton.setVisible(false);
		m_defButton.getShell().setDefaultButton(m_defButton);
		
		return base;
	}
	
	public void init(IWorkbench workbench) 
	{
		// Both editors get their default templates before any page content is built.
		m_fileEditor.initDefaultTemplate();
		m_routineEditor.initDefaultTemplate();
	}

	public static void enableContentAssistAutoInsert(boolean value) 
	{
		m_routineEditor.enableContentAssistAutoInsert(value);
		m_fileEditor.enableContentAssistAutoInsert(value);
	}

	public static String getRoutineTemplate() 
	{
		return m_routineEditor.getTemplate();
	}

	public static String getFileTemplate() 
	{
		return m_fileEditor.getTemplate();
	}

	public static String getRoutineCommentInsertionPosition() 
	{
		return m_routineEditor.getRoutineCommentInsertionPosition();
	}
	
	public boolean performOk()
	{
	      m_routineEditor.performOk();
	      m_fileEditor.performOk();
	      // Both editors write their values before the plugin preferences are saved; the page
	      // always returns true.
	      UIPlugin.getDefault().savePluginPreferences();
	      return true;
	}

	public void performDefaults()
	{
		m_fileEditor.performDefaults();
		m_routineEditor.performDefaults();
	}
	
	public boolean performCancel()
	{
		return super.performCancel();
	}

	public void applyData(Object data)
	{
		super.applyData(data);
	}
}
