package com.cyroro.idldt.toolpalette.internal.ui;

import com.cyroro.idldt.toolpalette.ActionSig;
import com.cyroro.idldt.toolpalette.IDLVisTool;
import com.cyroro.idldt.toolpalette.ToolPalettePlugin;
import com.cyroro.idldt.ui.UIPlugin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.PlatformUI;

public class ExportVisToolDialog extends Dialog {
    
    // help context ID for this dialog
    protected static final String HELP_ID = "com.cyroro.idldt.toolpalette.export_tool_dialog_help";  //$NON-NLS-1$

    // message to display when our output filename is not usable
    protected static final String INVALID_OUTPUT_FILENAME = com.cyroro.idldt.toolpalette.internal.ui.Messages.ExportVisToolDialog_InvalidOutputFilename; 
    
    private static final String MSG_SELECT_AT_LEAST_ONE_ACTION_FOR_EXPORT = com.cyroro.idldt.toolpalette.internal.ui.Messages.ExportVisToolDialog_SelectAtLeastOneActionForExport; 
    
    public static final String MSG_SUPPLY_OUTPUT_FNAME = com.cyroro.idldt.toolpalette.internal.ui.Messages.ExportVisToolDialog_SupplyAValidOutputFilename; 
    
    // the normal message to display.  i.e.  when we don't want to advertise
    // an error message
    public final String MSG_NORMAL_TEXT = com.cyroro.idldt.toolpalette.internal.ui.Messages.ExportVisToolDialog_SelectActionsForExportAndExportFilename; 
    
    // constants for our mask
    public final int MASK_ACTIONS = 0;
    public final int MASK_OUTPUT_FILE = 1;

    // the extension we would give to any exported tool-palette archive
    private static final String EXPORT_FILE_EXTENSION = "vexp";
    
    // our suggestion for a filename
    private static final String DEFAULT_EXPORT_FILENAME  = "toolpalette.vexp"; //$NON-NLS-1$

    // our filename key for dialogsettings
    private static final String FILTER_PATH = "filter_path";  //$NON-NLS-1$
    
    // to save the user-selected vistool
    protected static final String CD_VISTOOL = "visTool";  //$NON-NLS-1$

    protected Image m_errorIcon = null;
    protected Image m_titleImage = null;

    protected String m_dialogTitle;
    protected Label m_messageLabel;
    protected Label m_messageImageLabel;

    protected Button m_okButton;
    
    Vector<MyToolControl> m_visToolsOnDisplay = new Vector<MyToolControl>();

    private Vector<IDLVisTool> m_visTools;
    private Vector<Integer> m_visToolShowOrder;
    
    // our key for the output filename in the 
    // error message map
    private String OUTPUT_FILENAME  = "outputFilename";  //$NON-NLS-1$
    private String SELECTED_VISTOOLS  = "selectedVisTools";  //$NON-NLS-1$
    
    // our key (name) to store in controls.
    private String CD_FIELD_NAME  = "fieldName"; //$NON-NLS-1$

    // do we have any user-stuff to validate?
    private boolean m_inputReceived = false;
    
    // need a mask for our validator
    protected BitSet m_validator = new BitSet(2);
    
    // keep a map of our error messages
    private HashMap<String, String> m_messageMap = new HashMap<String,String>();
    
    // information label about selected item
    protected Label m_itemSelectedText;

    protected Text m_exportFilenameText;
    
    protected Composite m_actionsComposite;
    protected Composite m_toolsComposite;

    // the tool control whose actions are currently shown
    protected MyToolControl m_activeToolControl=null;

    
    public ExportVisToolDialog(Shell parentShell, String dialogTitle,
            Vector<IDLVisTool> visTools, Vector<Integer> showOrder) {
        super(parentShell);
        m_dialogTitle = dialogTitle;
        m_visTools = visTools;
        m_visToolShowOrder = showOrder;
        
        // all bits on ==> all errors on
        m_validator.set(MASK_ACTIONS, MASK_OUTPUT_FILE+1,true);

        // now add messages to our messagemap
        m_messageMap.put(OUTPUT_FILENAME, ExportVisToolDialog.MSG_SUPPLY_OUTPUT_FNAME);
        m_messageMap.put(SELECTED_VISTOOLS, ExportVisToolDialog.MSG_SELECT_AT_LEAST_ONE_ACTION_FOR_EXPORT);
    }

    protected IDialogSettings getSettings()
    {
        String sectionName = "export_vistool_dialog_settings"; //$NON-NLS-1$

        IDialogSettings settings=UIPlugin.getDefault().getDialogSettings().getSection(sectionName);    
        // The section is created on first use, so callers never get null.
        if ( settings == null )
            settings = UIPlugin.getDefault().getDialogSettings().addNewSection(sectionName);
    
        return settings;
    }
        
    protected void disposeImages() {
        if ( m_errorIcon != null )
            m_errorIcon.dispose();

        if ( m_titleImage != null )
            m_titleImage.dispose();
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        if (m_dialogTitle != null)
            shell.setText(m_dialogTitle);
        // Images from createImage() are not freed by the widgets that show them, so they are
        // disposed together with the shell.
        shell.addDisposeListener(new DisposeListener() {

            @Override
            public void widgetDisposed(DisposeEvent e) {
                disposeImages();
            }
        });
    }

    /**
     * Sums the selected actions over all displayed tools. Any count above zero clears the actions
     * bit and its message, and zero sets both again. Being called counts as user input, so any
     * error now shows in the message area.
     */
    protected void validateTotalActionExportCount()
    {
        // getting more serious.....
        m_inputReceived = true;
        
        int totalCount =0;
        
        for ( MyToolControl tc : m_visToolsOnDisplay )
        {
            totalCount += tc.getNumActionsToExport();
        }
        
        // make sure we have at least one action to export
        if ( totalCount > 0 )
        {
            m_validator.set(MASK_ACTIONS,false);
            if ( m_messageMap.containsKey(SELECTED_VISTOOLS))
                m_messageMap.remove(SELECTED_VISTOOLS);
        }
        else
        {
            m_validator.set(MASK_ACTIONS,true);
            m_messageMap.put(SELECTED_VISTOOLS, ExportVisToolDialog.MSG_SELECT_AT_LEAST_ONE_ACTION_FOR_EXPORT);
        }
        
        setOkayButtonEnablement();
    }
    
    // Useful for single-field validation (i.e., filename fields)
    protected void validateInput(Text text)
    {
        // getting more serious.....
        m_inputReceived = true;
        
        String fieldName = (String)text.getData(CD_FIELD_NAME);
        String value = text.getText().trim();
        // Only the output filename field has a check. A set bit means the current text is not a
        // usable output path.
        if ( fieldName.equalsIgnoreCase(OUTPUT_FILENAME))
        {
            m_validator.set(MASK_OUTPUT_FILE, !validOutputFilename(value));
        }
        
        setOkayButtonEnablement();
    }
    
    /**
     * remove any message about the output filename from our message map
     */
    private void removeAllMessagesAboutOutputDestination()
    {
        if ( m_messageMap.containsKey(OUTPUT_FILENAME))
            m_messageMap.remove(OUTPUT_FILENAME);
    }
    
    /**
     * This probes whether the path can be used as an output file. A directory is rejected, and an
     * existing file is accepted. Otherwise the file is created and deleted again right away, so
     * each check of a new name touches the disk. Any exception's localized message becomes the
     * error text. The message for OUTPUT_FILENAME is cleared first, so at most one entry for it
     * remains.
     */
    private boolean validOutputFilename(String value)
    {
        boolean bRet=true;
        removeAllMessagesAboutOutputDestination();
        
        try
        {
            File file = new File(value);
            if ( file.isDirectory())
            {
                bRet = false;
                m_messageMap.put(OUTPUT_FILENAME, ExportVisToolDialog.INVALID_OUTPUT_FILENAME);
            }
            // mebbe they picked their own file and it exists
            else if ( file.exists())
            {
                bRet = true;
            }
            // if we can create the file -- then so be it!
            else
            {
                String s = file.getName();
                if ( s == null )
                {
                    bRet = false;
                    m_messageMap.put(OUTPUT_FILENAME, ExportVisToolDialog.INVALID_OUTPUT_FILENAME);
                }
                else if ( file.createNewFile())
                {
                    file.delete();
                }
                // cannot create the file?
                else
                {
                    bRet = false;
                    m_messageMap.put(OUTPUT_FILENAME, ExportVisToolDialog.INVALID_OUTPUT_FILENAME);
                }
            }
        }
        catch ( Exception e )
        {
            bRet = false;
            m_messageMap.put(OUTPUT_FILENAME, e.getLocalizedMessage());
        }
        
        return bRet;
    }
    
    protected Image getErrorIcon() {
        // The icon is created once and cached. disposeImages() frees it when the shell is
        // disposed.
        if (m_errorIcon == null) {

            URL url = FileLocator.find(ToolPalettePlugin.getDefault().getBundle(),
                        new Path("icons/stop.png"),  //$NON-NLS-1$
                        null);
            m_errorIcon = ImageDescriptor.createFromURL(url).createImage();
        }

        // just return the image
        return m_errorIcon;
    }
    
    protected void updateMessage(boolean bAllGood) {

        m_messageLabel.setForeground(m_messageLabel.getDisplay().getSystemColor(
                SWT.COLOR_BLACK));

        // only update the message if we have actual user input edits
        if (bAllGood == false && m_inputReceived ) {
            m_messageLabel.setText(getErrorMessage());
            m_messageImageLabel.setImage(getErrorIcon());
        } else {
            m_messageLabel.setText(MSG_NORMAL_TEXT);
            m_messageImageLabel.setImage(null);
        }
        
        // Goes up from the label through msgComposite and c to titleAreaComposite. Laying that out
        // lets a longer or shorter message and the icon resize the title area. This depends on the
        // nesting built in createTitleArea().
        m_messageLabel.getParent().getParent().getParent().layout(true);
    }

    /**
     * The map is a HashMap, so "first" means whichever value its iteration order gives. When both
     * errors are present, the one shown is not fixed by insertion order. With no messages, the
     * result is an empty string.
     */
    protected String getErrorMessage()
    {
        // we return the first message we see in our map
        String message = "";  //$NON-NLS-1$
        Iterator iterator = m_messageMap.values().iterator();
        if ( iterator.hasNext() )
        {
            String m = (String)iterator.next();
            message = m;
        }
        return message;
    }
    
    /**
     * Sets the enablement of the OK button based on the current
     * validation state.
     */
    protected void setOkayButtonEnablement() {

        // This is called while createDialogArea() runs, which is before
        // createButtonsForButtonBar() has made the OK button. In that case it returns without
        // touching the message labels. createButtonsForButtonBar() calls it again once the button
        // exists.
        if (m_okButton == null || m_okButton.isDisposed())
            return;
        
        // we need for all of our inputs to be okay...
        if ( m_validator.isEmpty() )
        {
            m_okButton.setEnabled(true);
            updateMessage(true);
        }
        else
        {
            m_okButton.setEnabled(false);
            updateMessage(false);
        }
    }

    protected void addValidateModifier(Object obj)
    {
        if ( obj instanceof Text )
        {
            Text text = (Text)obj;
            
            text.addListener(SWT.Modify, new Listener() {
                public void handleEvent(Event e) {
                    validateInput((Text) e.widget);
                }
            });
        }
    }
    
    protected void createTitleArea(Composite parent) {
        Composite titleAreaComposite = new Composite(parent, SWT.BORDER);
        GridData gd = new GridData(SWT.FILL, SWT.CENTER, true,false, 2, 1);
        titleAreaComposite.setLayoutData(gd);
        titleAreaComposite.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));
        GridLayout gl = new GridLayout(2, false);
        gl.marginHeight = 0;
        gl.marginWidth = 0;
        titleAreaComposite.setLayout(gl);
        titleAreaComposite.setBackgroundMode(SWT.INHERIT_FORCE);

        // need area for dialog title
        Composite c = new Composite(titleAreaComposite, SWT.NONE);
        c.setBackgroundMode(SWT.INHERIT_FORCE);
        gl = new GridLayout(1, false);
        gl.marginHeight = 0;
        gl.marginWidth = 0;
        c.setLayout(gl);
        Label l = new Label(c, SWT.NONE);
        l.setText(m_dialogTitle);
        LabelUtils.makeLabelBold(l);
        LabelUtils.makeLabelHeightChange(l, 2);
        
        gd = new GridData();
        gd.horizontalIndent = 5;
        gd.verticalIndent = 3;
        l.setLayoutData(gd);

        // need area for error image
        Composite msgComposite = new Composite(c, SWT.NONE);
        gl = new GridLayout(2, false);
        gl.marginHeight = 0;
        gl.marginWidth = 0;
        msgComposite.setLayout(gl);
        gd = new GridData();
        gd.horizontalIndent = 3;
        gd.verticalIndent = 5;
        msgComposite.setLayoutData(gd);

        // place the error image
        m_messageImageLabel = new Label(msgComposite, SWT.NONE);
        m_messageImageLabel.setImage(null);

        // place message here
        m_messageLabel = new Label(msgComposite, SWT.NONE);

        // need area for my image
        l = new Label(titleAreaComposite, SWT.NONE);
        URL url = FileLocator.find(ToolPalettePlugin.getDefault().getBundle(),
                    new Path("icons/export_dialog.png"),  //$NON-NLS-1$
                    null);
        m_titleImage = ImageDescriptor.createFromURL(url).createImage();
        l.setImage(m_titleImage);

        // The image spans two rows and grabs the extra space, so it stays right-aligned beside the
        // title and the message.
        l.setLayoutData(new GridData(
                SWT.RIGHT, SWT.CENTER,
                true,
                true,// grab excess vertical space
                1, 2));

    }
    
    /**
     * Initialize our dialog with standard widgets and properly layout them
     * 
     * @param parent
     *            The parent composites
     * @return Control
     */

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);

        // layout 2 columns
        GridLayout gl = new GridLayout(2, false);
        composite.setLayout(gl);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // The title area creates the message labels, so it has to exist before any validation
        // tries to update them.
        createTitleArea(composite);

        // create our tool picker area
        createActionSelectionGroup(composite);

        // create our area for exported filename
        createExportFileDestinationGroup(composite);

        applyDialogFont(composite);

        setOkayButtonEnablement();
        
        // This installs the Help listener that helpPressed() searches for.
        PlatformUI.getWorkbench().getHelpSystem().setHelp(composite, HELP_ID);

        return composite;
    }

    private void createExportFileDestinationGroup(Composite composite) {
        // create our export filename area
        Group group = new Group(composite, SWT.NONE);
        group.setText(Messages.ExportVisToolDialog_ExportFileName);
        GridLayout gl = new GridLayout(1,false);
        group.setLayout(gl);
        GridData gd = new GridData(SWT.FILL, SWT.NONE, true,false, 2, 1);
        group.setLayoutData(gd);
        
        // we need our controls -- one row, with the text widget at the left and
        // the browse button on the right
        Composite c = new Composite(group, SWT.NONE);
        gl = new GridLayout(2,false);
        gl.marginWidth = 0;
        c.setLayout(gl);
        gd = new GridData(SWT.FILL, SWT.NONE, true,false, 1, 1);
        gd.horizontalIndent = 0;
        c.setLayoutData(gd);
        
        m_exportFilenameText = new Text(c, SWT.BORDER );
        // now add a modify listener
        addValidateModifier(m_exportFilenameText);
        // validateInput() reads this key from the widget's data to decide which check to run. The
        // Modify listener first fires on the setText() of the suggested name further down, so this
        // setData() must stay before that setText().
        m_exportFilenameText.setData(CD_FIELD_NAME, OUTPUT_FILENAME);

        m_exportFilenameText.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true,false, 1, 1));
        
        m_exportFilenameText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,false, 1, 1));   
        
        Button browse = new Button(c, SWT.PUSH);
        browse.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false,false, 1, 1));
        browse.setText(Messages.ExportVisToolDialog_Browse);
        browse.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {

                FileDialog dialog = new FileDialog(browse.getShell(),
                        SWT.SAVE);
                dialog.setText(Messages.ExportVisToolDialog_Save); 
                // filter on '*.vexp'
                dialog.setFilterExtensions(new String[] { "*.*", "*."+EXPORT_FILE_EXTENSION }); //$NON-NLS-1$ //$NON-NLS-2$
                dialog.setFilterNames(new String[] {
                        Messages.ExportVisToolDialog_AllFiles,
                        (new StringBuilder().append(EXPORT_FILE_EXTENSION.toUpperCase())).append(" (*.").append(EXPORT_FILE_EXTENSION).append(")").toString() }); 

                dialog.setFilterPath(getFilterpathForBrowseDialog());
                dialog.setFileName(getFilenameForBrowseDialog());

                String file = dialog.open();
                // A cancelled dialog returns null and leaves the text unchanged. Setting the text
                // fires Modify, which re-validates the new path.
                if (file != null && file.length() > 0)
                    m_exportFilenameText.setText(file);

                // save the dialog's filter path as the new default
                // filter path
                String filterPath = dialog.getFilterPath();
                // The filter path is saved even when the dialog was cancelled.
                getSettings().put(FILTER_PATH, filterPath);
            }
            
            // Only the last segment of the current text is offered, and the folder comes from the
            // filter path. For example, "/data/exports/mytools" gives "mytools.vexp", and an empty
            // field gives DEFAULT_EXPORT_FILENAME.
            private String getFilenameForBrowseDialog()
            {
                String fileName;
                
                // if we have a previously specified file-name, then keep the filename but move 
                // it to the FilterPath area (since our save browse lets us pick our own file)
                String possName = m_exportFilenameText.getText().trim();
                if ( possName != null )
                {
                    File f = new File(possName);
                    possName = f.getName();
                    
                    if ( possName == null || possName.trim().length() == 0 )
                        possName = ExportVisToolDialog.DEFAULT_EXPORT_FILENAME;
                    // with proper extension, please
                    if ( !possName.toLowerCase().endsWith("."+EXPORT_FILE_EXTENSION)) //$NON-NLS-1$
                        possName = possName + "."+EXPORT_FILE_EXTENSION; //$NON-NLS-1$
                    fileName = possName;
                }
                else
                    fileName = ExportVisToolDialog.DEFAULT_EXPORT_FILENAME; 
                
                return fileName;
            }
        });
        
        // add a small suggestion to start with......
        String fileSep = System.getProperty("file.separator");  //$NON-NLS-1$
        // For example, a saved filter path "/home/u" gives "/home/u/toolpalette.vexp" on a system
        // whose separator is "/".
        String defaultName = getFilterpathForBrowseDialog() + fileSep + ExportVisToolDialog.DEFAULT_EXPORT_FILENAME;
        m_exportFilenameText.setText(defaultName);
        validateInput(m_exportFilenameText);
        // validateInput() above sets m_inputReceived, but the suggested filename is not a user
        // edit. Resetting the flag keeps the message area on MSG_NORMAL_TEXT until the user
        // actually changes something. It also has to come after validateInput(), or that call
        // would set the flag again.
        m_inputReceived = false;
    }
    
    protected String getFilterpathForBrowseDialog()
    {
        String filterPath = getSettings().get(FILTER_PATH); 
        // Falls back to the user's home directory until a browse has saved a filter path.
        if ( filterPath == null )
            filterPath = System.getProperty("user.home");   //$NON-NLS-1$
        
        return filterPath;
    }
    
    /**
     * @param parentGroup the group that holds the actions list
     */
    protected void createScrolledCompositeOfActions(Group parentGroup)
    {
        final ScrolledComposite sc = new ScrolledComposite(parentGroup, 
                SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL); 

        sc.setLayout(new GridLayout(1,false));
        sc.setLayoutData(new GridData(SWT.FILL, SWT.FILL, 
                true,true,1,1));
        Color listBg = sc.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND);
        sc.setBackground(listBg);

        m_actionsComposite = new Composite(sc, SWT.NONE);
        GridLayout gl = new GridLayout(1,false);
        gl.verticalSpacing=0;
        m_actionsComposite.setLayout(gl);
        m_actionsComposite.setBackground(listBg);
        m_actionsComposite.setBackgroundMode(SWT.INHERIT_FORCE);
        
        sc.setContent(m_actionsComposite);
    }
    
    /**
     * @param parentGroup the group that holds the select/deselect buttons
     */
    protected void createSelectAllDeselectAllComposite(Group parentGroup)
    {
        Composite c = new Composite(parentGroup, SWT.NONE);
        c.setLayout(new GridLayout(2,false));
        c.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER,false,false,2,1));
        
        Button b = new Button(c,SWT.NONE);
        b.setText(Messages.ExportVisToolDialog_SelectAll);
        b.addListener(SWT.Selection, new Listener(){

            public void handleEvent(Event event)
            {
                // select all, please
                for ( MyToolControl tc : m_visToolsOnDisplay)
                {
                    tc.setSelection(true);
                }
            }
        });
        
        b = new Button(c,SWT.NONE);
        b.setText(Messages.ExportVisToolDialog_DeselectAll);
        b.addListener(SWT.Selection, new Listener(){

            public void handleEvent(Event event)
            {
                // deselect all, please
                for ( MyToolControl tc : m_visToolsOnDisplay)
                {
                    tc.setSelection(false);
                }
            }
        });
        
    }
    
    /**
     * @param parentGroup the group that holds the tools list
     */
    protected void createScrolledCompositeOfTools(Group parentGroup)
    {
        final ScrolledComposite sc = new MyScrolledComposite(parentGroup, 
                SWT.BORDER | SWT.V_SCROLL); 

        sc.setLayout(new GridLayout(1,false));
        m_toolsComposite = new Composite(sc, SWT.NONE);
        GridLayout gl = new GridLayout(1,false);
        gl.marginHeight=0;
        gl.verticalSpacing=0;
        gl.marginWidth=0;  // because our checkbox hs a little bit before it
        m_toolsComposite.setLayout(gl);
        Color listBg = sc.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND);
        m_toolsComposite.setBackground(listBg);
        sc.setBackground(listBg);
        
        //
        // adding a vert-grab on the scrolled composite (putting the vert-grab on the 
        // inner composite SEEMS to allow the scrolledcomposite to grow to the verticalBind
        // size of its specified size, but the outerscrolledcomposite never really gets a 
        // correct vertical-bind
        //
        sc.setLayoutData(new GridData(SWT.LEFT, SWT.FILL,
                false,true,1,1));
        populateToolsComposite();
        sc.setContent(m_toolsComposite);
    }
    
    
    /**
     * @param composite the dialog area composite
     */
    protected void createActionSelectionGroup(Composite composite)
    {
        // create our tool-action selection area
        Group group = new Group(composite, SWT.NONE);
        group.setText(Messages.ExportVisToolDialog_SelectActionsToExport);
        GridLayout gl = new GridLayout(2,false);
        gl.marginHeight=0;
        group.setLayout(gl);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true,true, 2, 1);
        group.setLayoutData(gd);
        
        //
        // scrolledcomposite for both the tools and the actions
        //
        createScrolledCompositeOfTools(group);
        // The actions composite must exist before any showActions() call, because showActions()
        // clears and refills it. The tools list is filled earlier, but it only builds controls and
        // does not show actions.
        createScrolledCompositeOfActions(group);
        createSelectAllDeselectAllComposite(group);
        
        // by default, automatically select/show our first vistool's actions
        if ( m_visToolsOnDisplay.size() > 0 )
        {
            MyToolControl vt = m_visToolsOnDisplay.get(0);
            vt.showActions();
        }
    }
    
    
    protected void populateToolsComposite()
    {
        // Each show-order entry is an index into m_visTools. Tools without user-defined actions
        // get no control, so m_visToolsOnDisplay can be shorter than the show order, and may be
        // empty.
        for ( int i=0; i<m_visToolShowOrder.size(); i++)
        {
            Integer idx = m_visToolShowOrder.get(i);
            IDLVisTool vt = m_visTools.get(idx);
            
            // only need to get excited about this vistool if it has user-defined actions
            if ( vt.getUserDefinedActions().size() > 0 )
            {
                MyToolControl tc = new MyToolControl(m_toolsComposite, vt);
                tc.setLayoutData(new GridData(SWT.FILL,
                        SWT.NONE,true,false,1,1));
                m_visToolsOnDisplay.add(tc);
            }
        }
        // get our size correct
        m_toolsComposite.setSize(m_toolsComposite.computeSize(-1, -1));
    }
    
    /**
     * @param parentGroup the group that holds the select/deselect buttons
     */
    protected void createSelectAllComposite(Group parentGroup)
    {
        Composite c= new Composite(parentGroup, SWT.NONE); 
        GridLayout gl = new GridLayout(3,false);
        gl.marginHeight = 0;
        gl.marginWidth = 0;
        c.setLayout(gl);
        c.setLayoutData(new GridData(SWT.FILL,SWT.NONE,true,false,1,1));
        
        Button b = new Button(c, SWT.PUSH);
        b.setText(Messages.ExportVisToolDialog_SelectAll);
        b = new Button(c, SWT.PUSH);
        b.setText(Messages.ExportVisToolDialog_DeselectAll);
        Composite c2 = new Composite(c, SWT.NONE);
        c2.setLayoutData(new GridData(SWT.RIGHT, SWT.NONE,true,false,1,1));
        gl = new GridLayout(2,false);
        gl.marginWidth=2;
        c2.setLayout(gl);

    }

    /*
     * Clears all information in the action composite
     * 
     */
    void clearActionComposite()
    {
        // All rows are disposed before showActions() builds the rows for the newly active tool.
        Control[] kids = m_actionsComposite.getChildren();
        for (int i=0;i<kids.length;i++)
        {
            if ( kids[i].isDisposed() == false )
                kids[i].dispose();
        }

        m_actionsComposite.layout();
    }

    
    /*
     * Return true if the dialog should be resizable.
     * 
     * @return boolean true if resizable
     */
    protected boolean isResizable() {
        return true;
    }
     
    /**
     * Closes with OK only when the export succeeded. On failure, the dialog and the user's
     * selections stay in place.
     */
    @Override
    protected void okPressed()
    {
        boolean exportSuccess = doArchiveExport();
        if ( exportSuccess )
        {
            setReturnCode(Window.OK);
            close();
        }
    }
    
    protected boolean doArchiveExport()
    {
        boolean success = true;
        
        // build up our list of items to export please
        Vector<IDLVisTool> toolsToExport = getVectorOfToolsToExport();
        
        // get a pointer to our outputfilename
        String outFileName = m_exportFilenameText.getText().trim();
        
        // fix up the extension if it's still missing
        if ( !outFileName.toLowerCase().endsWith("."+ExportVisToolDialog.EXPORT_FILE_EXTENSION)) //$NON-NLS-1$
            outFileName = outFileName + "."+EXPORT_FILE_EXTENSION; //$NON-NLS-1$
        
        // manual validation -- it'd be nice to have all of these be caught by message area
        File file = new File(outFileName);
        // Every early return leaves the dialog open so the user can pick another file. The
        // existing file is deleted only after the user agrees to overwrite it.
        if ( file.exists())
        {
            Shell shell = m_exportFilenameText.getShell();
            // not writeable?
            if ( file.canWrite() == false )
            {
                int style = SWT.ICON_ERROR | SWT.OK;
                MessageBox box= new MessageBox(shell, style);
                box.setMessage(Messages.ExportVisToolDialog_UnableToWriteToOutputFileChooseAnother);
                box.setText(Messages.ExportVisToolDialog_UnableToCreateOutputFile);
                 box.open();
                 return false;
            }
            // so, it exists and we can write to it.... is it okay to overwrite?
            int style = SWT.ICON_QUESTION | SWT.YES | SWT.NO;
            MessageBox box= new MessageBox(shell, style);
            box.setMessage(Messages.ExportVisToolDialog_OkayToOverwriteQuestion);
            box.setText(Messages.ExportVisToolDialog_FileExists);
            int response = box.open();
            if ( response == SWT.NO /* NOT okay */)
                return false;
            
            // do the deletion now, then continue on.....
            file.delete();
        }
        
        // NOTE: any problem during the export is reported to the user
        // by executeExportOperation
        success = executeExportOperation(new ToolPaletteExportOperation(toolsToExport, outFileName));
        return success;
    }
    
    
    /**
     * @return a copy of each displayed tool holding only its selected actions
     */
    private Vector<IDLVisTool> getVectorOfToolsToExport()
    {
        Vector<IDLVisTool> toolsToExport = new Vector<IDLVisTool>();
        
        // collect the selected actions of each of our tools
        for ( MyToolControl t : m_visToolsOnDisplay )
        {
            
            if ( t.getNumActionsToExport()>0 )
            {
                //create a new IDLVistool, save off only our selected actions, and add it to 
                // our export list please.....
                IDLVisTool vt= new IDLVisTool(t.getToolName(), t.getType(), t.getIconFile());
                Vector<ActionSig>actionsToExport = t.getActionsToExport();
                for ( ActionSig sig : actionsToExport)
                {
                    vt.addActionSignature(
                            sig.m_actionType,
                            sig.m_sigSystemOrUser,
                            sig.m_procName,
                            sig.m_overplotCmd,
                            sig.m_argNames,
                            sig.m_staticArgs,
                            sig.m_desc, sig.m_title, null);
                }
                
                toolsToExport.add(vt);
            }
        }
        return toolsToExport;
    }
    
    /*
     * Runs the export operation in a cancelable ProgressMonitor dialog and
     * reports any problems to the user.
     * 
     */
    protected boolean executeExportOperation(ToolPaletteExportOperation op) {

        try {

            ProgressMonitorDialog exportWorker = new ProgressMonitorDialog(
                    getShell());
            // Runs in a forked thread with a cancel button. A cancel arrives as
            // InterruptedException and an exception thrown by the operation arrives as
            // InvocationTargetException. Both return false.
            exportWorker.run(true, true, op);

        } catch (InterruptedException e) {
            // canceled by user
            return false;
        } catch (InvocationTargetException e) {
            MessageBox box= new MessageBox(this.getShell(), SWT.ICON_ERROR | SWT.OK);
            Throwable target = e.getTargetException();
            box.setMessage(target.getLocalizedMessage() != null ? target.getLocalizedMessage() : target.toString());
            box.setText(Messages.ExportVisToolDialog_ExportProblems);
            box.open();
            return false;
        }

        // A run can finish without throwing and still report problems through its status. Those
        // problems are shown in an error dialog and count as failure.
        IStatus status = op.getStatus();
        if (status.isOK() == false) {
            ErrorDialog.openError(getShell(),
                    Messages.ExportVisToolDialog_ExportProblems, null, status);
            return false;
        }

        return true;
    }


    /**
     * Add buttons to the dialog's button bar.
     * 
     * @param parent
     *            the button bar composite
     */
    protected void createButtonsForButtonBar(Composite parent) {
        m_okButton = createButton(parent, IDialogConstants.OK_ID,
                IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID,
                IDialogConstants.CANCEL_LABEL, false);
        setOkayButtonEnablement();
    }

    /**
     * Override super's makeup of this file. Changed the layout to allow for the
     * help image to not be 'squished' when the dialog is reduced in size. This
     * will place the image at the left and the buttons to the right (and
     * all items will not grab too much space in the process).
     * 
     */
    @Override
    protected Control createButtonBar(Composite parent) {
        Composite compTop = new Composite(parent, SWT.NONE);
        compTop.setFont(parent.getFont());

        // SuperClass uses a 2-column grid with equal columns....
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        layout.makeColumnsEqualWidth = true;
        layout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
        layout.marginHeight = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
        layout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
        layout.verticalSpacing = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_SPACING);
        compTop.setLayout(layout);
        compTop.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1,
                1));

        // because we have a helpbutton to setup
        Image helpImage = JFaceResources.getImage(DLG_IMG_HELP);
        if (helpImage != null)
            createHelpImageButton(compTop, helpImage);

        // in the new componsite, we have one button for help and one for
        // 'ok/cancel'.
        Composite composite = new Composite(compTop, SWT.NONE);
        layout = new GridLayout();
        // Zero on purpose: createButton() in the JFace Dialog adds one column to the parent's
        // GridLayout for each button it creates. After OK and Cancel the count ends at two, one
        // per button.
        layout.numColumns = 0;
        layout.makeColumnsEqualWidth = true;
        layout.marginWidth = 1;
        layout.marginHeight = 1;
        layout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
        layout.verticalSpacing = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_SPACING);
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true,
                false, 1, 1));
        composite.setFont(parent.getFont());
        createButtonsForButtonBar(composite);
        return composite;
    }
    
    /**
     * this is the opposite of 'createbutton()' in that 1) it makes an image
     * button 2) it does not manage the default button (setDefaultButton) 3) it
     * is not 'recreatable'/reusable
     * 
     * @param parent
     *            The button bar for the dialog
     * 
     */
    private ToolBar createHelpImageButton(Composite parent, Image image) {

        ToolBar toolBar = new ToolBar(parent, SWT.FLAT | SWT.NO_FOCUS);
        toolBar.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

        // get our hand cursor
        final Cursor cursor = new Cursor(parent.getDisplay(), SWT.CURSOR_HAND);
        toolBar.setCursor(cursor);

        toolBar.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                cursor.dispose();
            }
        });

        ToolItem item = new ToolItem(toolBar, SWT.NULL);
        item.setImage(image);
        item.setToolTipText(JFaceResources.getString("helpToolTip")); //$NON-NLS-1$
        item.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                helpPressed();
            }
        });

        return toolBar;
    }
    
    /**
     * Called when the help image button is pressed. Sends a help event to the
     * focus control, or to the nearest of its parents that listens for help.
     */
    void helpPressed() {
        if (getShell() != null) {
            Control control = getShell().getDisplay().getFocusControl();
            while (control != null) {
                if (control.isListening(SWT.Help)) {
                    control.notifyListeners(SWT.Help, new Event());
                    return;
                }
                control = control.getParent();
            }
        }
    }

    /*
     * Extend the org.eclipse.swt.custom.ScrolledComposite API, to give us only
     * a maximum sized height....
     */
    protected class MyScrolledComposite extends ScrolledComposite
    {
        public MyScrolledComposite(Composite parent, int style)
        {
            super(parent, style);
        }

        /*
         * Use the children's size, but never more than 600 pixels of height.
         * 
         * If we have no children, then we take up no space.
         */
        @Override
        public Point computeSize(int wHint, int hHint, boolean changed)
        {
            Control[] kids = this.getChildren();
            // With no tool controls (no tool has user-defined actions), the list takes up no
            // space.
            if (  kids == null || kids.length == 0)
            {
                return new Point(0,0);                    
            }
            //
            Point size = super.computeSize(wHint, hHint, changed);
            // Height is capped at 600 pixels. Width and any smaller height come from the
            // superclass, and the vertical scrollbar covers the rest.
            size.y = size.y > 600 ? 600 : size.y;
            return size;
        }

    };
    
    /*
     * Repesents a 'tool' in the scrolled composite
     */
    protected class MyToolControl extends Composite
    {
        private static final String INDEX = "Index"; //$NON-NLS-1$
        IDLVisTool m_vt;
        Button m_checkBox;
        ToolItem m_toolItem;
        
        Vector<ActionSig> m_userDefinedActions;
        /**
         * This runs parallel to m_userDefinedActions. Entry i tells whether action i is selected
         * for export, and every entry starts false. The state lives here rather than in the action
         * checkboxes, because those are disposed and rebuilt each time another tool is shown.
         */
        boolean[] m_actionState; 
        
        public MyToolControl(Composite parent, IDLVisTool vt)
        {
            super(parent, SWT.NONE);
            GridLayout gl = new GridLayout(3,false);
            gl.marginHeight = 0;
            gl.marginWidth = 0;
            gl.horizontalSpacing = 0;
            this.setLayout(gl);

            m_vt = vt;
            m_userDefinedActions = m_vt.getUserDefinedActions();
            // easy to initialize to 'all false'
            m_actionState = new boolean[m_userDefinedActions.size()];
            createControl();
        }
        
        public void setSelection(boolean b)
        {
            // A programmatic setSelection() does not fire an SWT Selection event, so the checkbox
            // listener is not run. The action states and validation are updated explicitly on the
            // next line. After Select/Deselect All, the last tool in the list is the one left
            // shown and highlighted, because each call ends with showActions().
            m_checkBox.setSelection(b);
            selectedCheckboxAction(b);
            showActions();
        }
        
        public Vector<ActionSig> getActionsToExport()
        {
            Vector<ActionSig> vec = new Vector<ActionSig>();
            for ( int i=0; i<m_actionState.length;i++)
                if ( m_actionState[i])
                    vec.add(m_userDefinedActions.get(i));
            return vec;
        }
        
        public String getIconFile()
        {
            return m_vt.getIconFilename();
        }
        
        // 1 for a user-defined tool, 0 for a system-defined one
        public int getType()
        {
            int type =1;
            if ( m_vt.isSystemDefined())
                type = 0;
            
            return type;
        }
        
        public String getToolName()
        {
            return m_vt.getToolName();
        }
        
        public int getNumActionsToExport()
        {
            int count=0;
            for (int i=0;i<m_actionState.length;i++)
                if ( m_actionState[i])
                    count++;
            return count;
        }

        protected void createControl()
        {
            ToolBar tb = new ToolBar(this, SWT.HORIZONTAL);
            tb.setLayoutData(new GridData(SWT.LEFT, 
                    SWT.CENTER,false,false,1,1));
            m_toolItem = new ToolItem(tb, SWT.PUSH);
            m_toolItem.setImage(m_vt.getLargeImage());
            
            // if we select the tool-item, we get all excited and call for the actions to be shown...
            m_toolItem.addListener(SWT.Selection, new Listener()
            {
                public void handleEvent(Event event)
                {
                    showActions();
                }
            });
            
            // make a checkbox with a label
            m_checkBox = new Button(this, SWT.CHECK);
            m_checkBox.setLayoutData(new GridData(SWT.LEFT, 
                    SWT.CENTER,false,false,1,1));
            m_checkBox.addListener(SWT.Selection, new Listener(){

                public void handleEvent(Event event)
                {
                    selectedCheckboxAction(m_checkBox.getSelection());
                    showActions();
                }
                
            });
            
            Label checkBoxLabel = new Label(this, SWT.NONE);
            GridData gd = new GridData(SWT.LEFT, 
                    SWT.CENTER,false,false,1,1);
            gd.horizontalIndent = 3;
            checkBoxLabel.setLayoutData(gd);
            checkBoxLabel.setText(m_vt.getToolName());
            checkBoxLabel.addListener(SWT.MouseUp, new Listener()
            {
                public void handleEvent(Event event)
                {
                    showActions();
                }
                
            });
            
            setBackgroundMode(SWT.INHERIT_FORCE);
            unhighlight();
        }
        
        protected void selectedCheckboxAction(boolean checkBoxSelection)
        {
            // do we check or uncheck all of the actions?
            for (int i=0;i<m_actionState.length;i++)
            {
                m_actionState[i]= checkBoxSelection; 
            }
            
            // alert the masses to the selections..... everyone...... please
            ExportVisToolDialog.this.validateTotalActionExportCount();
        }

        /**
         * The master checkbox is checked when at least one action is selected and cleared when
         * none is. It does not show a partial state.
         */
        protected void updateMasterCheckboxIfNeeded()
        {
            m_checkBox.setSelection(false);
            for (int i=0;i<m_actionState.length;i++)
            {
                if ( m_actionState[i])
                {
                    m_checkBox.setSelection(true);
                    break;
                }
            }
            
            // alert the masses to the selections..... everyone...... please
            ExportVisToolDialog.this.validateTotalActionExportCount();
        }

        protected void unhighlight()
        {
            this.setBackground(this.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
        }
        
        protected void highlight()
        {
            this.setBackground(this.getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION));
        }
        
        /**
         * Only one tool control is highlighted at a time. The previous one is unhighlighted before
         * this one becomes m_activeToolControl.
         */
        public void showActions()
        {
            // first, remove focus
            if ( ExportVisToolDialog.this.m_activeToolControl != null )
                ExportVisToolDialog.this.m_activeToolControl.unhighlight();
            
            // now, set ourselves to be selected please
            ExportVisToolDialog.this.m_activeToolControl = this;
            this.highlight();
            
            // blow away contents of existing scrolledcomposite
            ExportVisToolDialog.this.clearActionComposite();
            
            // now add actions to the display
            int i=0;
            for ( ActionSig action : m_userDefinedActions)
            {
                // i counts in the same order as m_userDefinedActions, so button i reflects and
                // later writes m_actionState[i].
                Button b = createActionItemInScrolledComposite(action, i);
                b.setSelection(m_actionState[i++]);
            }
            
            // force the size, please
            ExportVisToolDialog.this.m_actionsComposite.setSize(ExportVisToolDialog.this.m_actionsComposite.computeSize(-1,-1));
            ExportVisToolDialog.this.m_actionsComposite.layout(true);
        }

        /**
         * @param action the action to show
         * @param index the action's position in our action state
         * @return the checkbox created for the action
         */
        protected Button createActionItemInScrolledComposite(ActionSig action, int index)
        {
            Composite c = new Composite(ExportVisToolDialog.this.m_actionsComposite, SWT.NONE);
            GridLayout gl = new GridLayout(2,false);
            gl.marginHeight = 0;
            c.setLayout(gl);
            c.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true,1,1));

            Button b = new Button(c, SWT.CHECK);
            b.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true,1,1));
            /*
             * Do our best to have some type of 'title' in here....
             */
            String actionTitle = action.m_title;
            // A null or empty title is shown as "No Title", so the checkbox never has a blank
            // label.
            if ( actionTitle == null ||  actionTitle.length() == 0 )
                actionTitle = "No Title";
            b.setText(actionTitle);
            
            c.setSize(c.computeSize(-1,-1));

            // The listener below uses this stored index to find the entry in m_actionState the
            // button controls.
            b.setData(INDEX, new Integer(index));

            b.setToolTipText(buildToolTip(action));
            // add selection listener please
            b.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event event) {
                    Button b = (Button)event.widget;
                    Integer index = (Integer)b.getData(INDEX);
                    
                    // set the state of this action 
                    m_actionState[index.intValue()] = b.getSelection();
                    updateMasterCheckboxIfNeeded();
                }
            });

            return b;
        }
        
        /**
         * @param action the action to describe
         * @return the procedure name followed by its arguments
         */
        private String buildToolTip(ActionSig action)
        {
            StringBuilder sb = new StringBuilder();
            // For example, procedure "myproc" with args "x, y" and static args "/ylog" gives
            // "myproc, x, y, /ylog". The empty parts are left out.
            sb.append( action.m_procName);
            String parms = action.getCommaDelimitedArgNames();
            if ( parms != null && parms.trim().length()> 0 ){
                sb.append(", ").append(parms); //$NON-NLS-1$
            }
            String sargs = action.m_staticArgs;
            if ( sargs != null && sargs.trim().length() > 0 ){
                sb.append(", ").append(sargs); //$NON-NLS-1$
            }
            return sb.toString();
        }
        
    }
}
