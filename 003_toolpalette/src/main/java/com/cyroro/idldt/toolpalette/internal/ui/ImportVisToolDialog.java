/*
 * Wraps an SWT file dialog for choosing .vexp files to import, and remembers the folder last
 * browsed. The constructor sets the title, filter and a start folder read from a named
 * dialog-settings section. open() shows the dialog, then saves the folder it ended on, so the next
 * dialog starts there.
 */
package com.cyroro.idldt.toolpalette.internal.ui;

import com.cyroro.idldt.toolpalette.ToolPalette2IDLComms;
import com.cyroro.idldt.ui.UIPlugin;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

public class ImportVisToolDialog 
{
    private static final String FILTER_PATH = "filter_path";  //$NON-NLS-1$
    protected static final String VEXP_FILTER_EXTENSION = "*.vexp"; //$NON-NLS-1$
    
    FileDialog m_dlg;
    
    public ImportVisToolDialog(Shell parent, int style)
    {
        m_dlg = new FileDialog(parent, style);
        m_dlg.setText(Messages.ImportVisToolDialog_ImportToolsAndActions);
        m_dlg.setFilterPath(getLastFilterPath());
        
        String[] filterExtensions = {VEXP_FILTER_EXTENSION};
    	String[] filterNames = {Messages.ImportVisToolDialog_VisMgrExportFiles + VEXP_FILTER_EXTENSION};
    	
		m_dlg.setFilterExtensions(filterExtensions);
		m_dlg.setFilterNames(filterNames);
    }

    protected String getLastFilterPath() 
    {
        String lastFilterPath = getSettings().get(FILTER_PATH);
        // With no stored path yet, start in the application user directory from
        // ToolPalette2IDLComms.
        if (lastFilterPath == null) 
        {
            lastFilterPath = ToolPalette2IDLComms.getAppUserDirectory();
        }
        return lastFilterPath;
    }
    
    
    protected IDialogSettings getSettings()
    {
        String sectionName = "import_vistool_dialog_settings"; //$NON-NLS-1$
        IDialogSettings settings = UIPlugin.getDefault().getDialogSettings().getSection(sectionName);
        // The section is added on first use, so later calls find and reuse it.
        if (settings == null) 
        {
            settings = UIPlugin.getDefault().getDialogSettings().addNewSection(sectionName);
        }
        return settings;
    }
    
    public String open()
    {
        String returnStr = m_dlg.open();
        // The path is saved even when the user cancels and open() returns null.
        getSettings().put(FILTER_PATH, m_dlg.getFilterPath());
        return returnStr;
    }
}
