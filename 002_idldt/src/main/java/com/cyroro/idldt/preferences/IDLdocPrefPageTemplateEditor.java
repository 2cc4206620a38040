/*
 * Builds an editable, syntax-coloured source viewer on a preference page for one IDLdoc comment
 * template, either the routine type or the file type, chosen at construction. getTemplate loads
 * the text from the preference store and replaces the stored sentinel "default" with text read
 * from a template file bundled in the plug-in. performOk writes the viewer text back, and for the
 * routine type also writes the above/below placement taken from the radio buttons; performDefaults
 * puts the bundled text back. The class listens to the UI preference store so that tab width,
 * spaces-for-tabs and colour changes are applied while the page is open. createContents must run
 * before createAdditionalContentsOnBase, performOk or performDefaults, because those methods use
 * the viewer, the store and the routine position that it sets up.
 */
package com.cyroro.idldt.preferences;

import com.cyroro.idldt.proeditor.pro.ProCodeScanner;
import com.cyroro.idldt.proeditor.utils.ProColorProvider;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.ui.UIPreferenceManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.bindings.TriggerSequence;
import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.DefaultLineTracker;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextViewerExtension7;
import org.eclipse.jface.text.IUndoManager;
import org.eclipse.jface.text.TabsToSpacesConverter;
import org.eclipse.jface.text.TextViewerUndoManager;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.keys.IBindingService;
import org.osgi.framework.Bundle;

public class IDLdocPrefPageTemplateEditor implements IPropertyChangeListener
{
    // Values for m_type
    public static final int ROUTINE_TYPE = 0;
    public static final int FILE_TYPE = 1;

    protected String INSERT_TEMPLATE_VARIABLE_TEXT = Messages.IDLdocPrefPageTemplateEditor_InsertVariable;

    /**
     * Holds the bundled default text; it stays null until initDefaultTemplate runs, which
     * getTemplate does on first use.
     */
    private String DEFAULT_TEMPLATE = null;

    private IPreferenceStore m_preferenceStore;
    private SyntaxColorSourceViewerConfiguration m_sourceViewerConfig;
    /**
     * Field initializers run before the constructor body, so the binding is looked up once per
     * instance and is not refreshed if the user changes key bindings later.
     */
    private KeyStroke m_contentAssistKeyStroke = getContentAssistKeyStroke();

    // private variables
    int m_type; // what type of comment are we editing here?
    SourceViewer m_viewer; //source viewer for displaying editable comment template
    ProCodeScanner m_scanner;
    ProColorProvider m_provider;
    StyledText m_text;
    Button m_InsertVariableButton; //Button for adding template variables

    // Declaration Cursor Placement Buttons
    Button m_aboveButton;
    Button m_belowButton;
    /**
     * Holds "above" or "below"; any value other than "above", compared without case, selects the
     * below button.
     */
    String m_routinePosition;

    // Context Menu Actions
    Action m_cutAction;
    Action m_copyAction;
    Action m_pasteAction;
    Action m_undoAction;
    Action m_redoAction;
    Action m_selectAllAction;
    Action m_insertTemplateVariableAction;

    public IDLdocPrefPageTemplateEditor (int type)
    {
        m_type = type;
    }

    public Composite createContents(Composite parent)
    {
        Composite base = new Composite(parent, SWT.NONE);
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 2;
        base.setLayout(gridLayout);

        // No vertical ruler is passed, so the viewer shows only the text area.
        m_viewer = new SourceViewer(base, null, SWT.BORDER |
                                                  SWT.V_SCROLL );
        m_viewer.setDocument( new Document() );

        //set up source viewer configuration to get highlighting and tab color highlighting working
        m_provider = new ProColorProvider(m_preferenceStore);
        m_scanner = new ProCodeScanner(m_provider);
        // The configuration chosen here is also what the tab converter and the indent prefixes
        // read later, and enableContentAssistAutoInsert reaches it too.
        if (m_type == ROUTINE_TYPE ) {
            m_sourceViewerConfig = new SyntaxColorSourceViewerConfiguration( m_scanner );
        }
        else //FILE_TYPE
        {
            m_sourceViewerConfig = new SyntaxColorSourceViewerConfiguration( m_scanner, true );
        }
        m_viewer.configure(m_sourceViewerConfig);

        //add context menu
        addContextMenus();

        //add verify key listener to handle the content assist and undo/redo keys
        m_viewer.prependVerifyKeyListener( new VerifyKeyListener() {
            public void verifyKey (VerifyEvent event)
            {
                handleVerifyKeyPressed(event);
            } } );

        //apply the current tab width and spaces-for-tabs preference
        IPreferenceStore store = UIPreferenceManager.getPreferenceStore();
        // With no UI store, the widget keeps its own default tab width.
        if (store != null)
            m_viewer.getTextWidget().setTabs(store.getInt("IDLDT_TAB_WIDTH")); //$NON-NLS-1$
        if (isTabsToSpacesConversionEnabled())
            installTabsToSpacesConverter();

        //add text work area
        m_text = m_viewer.getTextWidget();
        GridData data = new GridData();
        data.horizontalAlignment = GridData.FILL;
        data.horizontalSpan = 2; //2 columns wide for text view
        data.grabExcessHorizontalSpace = true;
        data.grabExcessVerticalSpace = true;
        data.verticalAlignment = GridData.FILL;
        m_text.setFont( JFaceResources.getTextFont() );
        m_text.setLayoutData( data );

        //Set comment text into text view
        setTemplateText( getTemplate() );

        // Template Variable Button
        m_InsertVariableButton = new Button( base, SWT.NONE );
        data = new GridData();
        m_InsertVariableButton.setLayoutData( data );
        m_InsertVariableButton.setText(INSERT_TEMPLATE_VARIABLE_TEXT + "..."); //$NON-NLS-1$
        m_InsertVariableButton.addSelectionListener( new SelectionListener () {
            public void widgetSelected (SelectionEvent e) {
            	// Focus moves to the text first so that the proposal popup opens at the caret of
            	// the text widget and not at the button.
            	m_viewer.getTextWidget().setFocus();
            	m_viewer.doOperation( ISourceViewer.CONTENTASSIST_PROPOSALS );
            }
            public void widgetDefaultSelected (SelectionEvent e) {}
        });

        // Add a change listener to be notified when colors are changed
        UIPreferenceManager.getPreferenceStore().addPropertyChangeListener(this);

        return base;
    }

    public void enableContentAssistAutoInsert(boolean value)
    {
        // m_sourceViewerConfig is created in createContents, so calling this earlier throws a
        // NullPointerException.
        m_sourceViewerConfig.enableContentAssistAutoInsert( value );
    }

    public void createAdditionalContentsOnBase (Composite base)
    {
        // The file type adds no controls.
        if (m_type == ROUTINE_TYPE)
        {
            //Add buttons for cursor placement in code for comments
            Composite group = new Composite(base, SWT.NONE);
            group.setLayout(new RowLayout());

            Label label = new Label(group, SWT.NULL);
            label.setText(Messages.IDLdocPrefPageTemplateEditor_AddComments + ": "); //$NON-NLS-1$

            String declaration = Messages.IDLdocPrefPageTemplateEditor_Declaration;

            m_aboveButton = new Button(group, SWT.RADIO);
            m_aboveButton.setText(Messages.IDLdocPrefPageTemplateEditor_Above + " " + declaration); //$NON-NLS-1$

            m_belowButton = new Button(group, SWT.RADIO);
            m_belowButton.setText(Messages.IDLdocPrefPageTemplateEditor_Below + " " + declaration); //$NON-NLS-1$

            // This reads m_routinePosition, which must already have been loaded by getTemplate
            // through initDefaultTemplate during createContents.
            updateRoutinePositionRadioButtons();
        }
    }

    // Create the Context Menu for this viewer
    private void addContextMenus ()
    {
        // Create the Undo Context menu
        final IUndoManager undoManager = new TextViewerUndoManager( 25 );
        undoManager.connect( m_viewer );
        m_viewer.setUndoManager( undoManager );

        m_undoAction = new Action( )
        {
            @Override
            public void run ()
            {
                m_viewer.doOperation( ITextOperationTarget.UNDO );
            }
        };
        m_undoAction.setText( Messages.IDLdocPrefPageTemplateEditor_UndoTyping );
        m_undoAction.setToolTipText( Messages.IDLdocPrefPageTemplateEditor_UndoTyping );

        m_redoAction = new Action( )
        {
            @Override
            public void run ()
            {
                m_viewer.doOperation( ITextOperationTarget.REDO );
            }
        };
        m_redoAction.setText( Messages.IDLdocPrefPageTemplateEditor_RedoTyping );
        m_redoAction.setToolTipText( Messages.IDLdocPrefPageTemplateEditor_RedoTyping );

        m_cutAction = new Action( )
        {
            @Override
            public void run ()
            {
                m_viewer.doOperation( ITextOperationTarget.CUT );

            }
        };
        m_cutAction.setText( Messages.CommandLineView_CutText );
        m_cutAction.setToolTipText( Messages.CommandLineView_CutText );

        m_copyAction = new Action( )
        {
            @Override
            public void run ()
            {
                m_viewer.doOperation( ITextOperationTarget.COPY );
            }
        };
        m_copyAction.setText( Messages.CommandLineView_CopyText );
        m_copyAction.setToolTipText( Messages.CommandLineView_CopyText );

        m_pasteAction = new Action( )
        {
            @Override
            public void run ()
            {
                m_viewer.doOperation( ITextOperationTarget.PASTE );
            }
        };
        m_pasteAction.setText( Messages.CommandLineView_PasteText );
        m_pasteAction.setToolTipText( Messages.CommandLineView_PasteText );

        m_selectAllAction = new Action( )
        {
            @Override
            public void run ()
            {
                m_viewer.doOperation( ITextOperationTarget.SELECT_ALL );
            }
        };
        String text = Messages.IDLdocPrefPageTemplateEditor_SelectAll;
        m_selectAllAction.setText( text );
        m_selectAllAction.setToolTipText( text );

        m_insertTemplateVariableAction = new Action( )
        {
            @Override
            public void run ()
            {
            	m_viewer.doOperation( ISourceViewer.CONTENTASSIST_PROPOSALS );
            }
        };
        m_insertTemplateVariableAction.setText( INSERT_TEMPLATE_VARIABLE_TEXT + "..." ); //$NON-NLS-1$
        m_insertTemplateVariableAction.setToolTipText( INSERT_TEMPLATE_VARIABLE_TEXT );

        // Only undo, redo, cut and copy have their enablement refreshed, and only after a
        // selection change; paste, select all and insert variable stay in their default enabled
        // state.
        m_viewer.addPostSelectionChangedListener( new ISelectionChangedListener()
        {
            @SuppressWarnings("synthetic-access")
            public void selectionChanged(SelectionChangedEvent event)
            {
                m_undoAction.setEnabled( ( undoManager.undoable() ) );
                m_redoAction.setEnabled( ( undoManager.redoable() ) );

                boolean canDoModification = m_viewer.canDoOperation( ITextOperationTarget.CUT );
                m_cutAction.setEnabled( canDoModification );

                boolean canDoCopy = m_viewer.canDoOperation( ITextOperationTarget.COPY );
                m_copyAction.setEnabled( canDoCopy );
            }
        } );

        // Hook to the Context Menus of the text viewer
        hookContextMenu( m_viewer );
    }

    private void hookContextMenu (Viewer viewer)
    {
        // Set up context menu manager
        MenuManager menuMgr = new MenuManager( "#PopupMenu" ); //$NON-NLS-1$
        // The menu is emptied each time it opens and then refilled by fillContextMenu, so the
        // items never pile up as duplicates.
        menuMgr.setRemoveAllWhenShown( true );
        menuMgr.addMenuListener( new IMenuListener()
        {
            @SuppressWarnings("synthetic-access")
            public void menuAboutToShow(IMenuManager manager)
            {
                fillContextMenu( manager );
            }
        } );

        Menu menu = menuMgr.createContextMenu( viewer.getControl() );
        viewer.getControl().setMenu( menu );
    }

    /**
     * Each opening of the menu adds the same action instances again, so their enablement state is
     * kept across openings.
     */
    void fillContextMenu (IMenuManager manager)
    {
        manager.add( m_undoAction );
        manager.add( m_redoAction );
        manager.add( new Separator( ) );
        manager.add( m_cutAction );
        manager.add( m_copyAction );
        manager.add( m_pasteAction );
        manager.add( m_selectAllAction );
        manager.add( new Separator( ) );
        manager.add( m_insertTemplateVariableAction );

        // Other plug-ins can contribute their actions here
        manager.add( new Separator( "additions" ) ); //$NON-NLS-1$
    }

    void handleVerifyKeyPressed (VerifyEvent event)
    {
        // If there has already been a de-activation of verify key, then we must return immediately
        if (!event.doit)
            return;

        // If the keys match the key stroke for context assist, then display the proposals
        if (event.stateMask == m_contentAssistKeyStroke.getModifierKeys() &&
            event.keyCode == m_contentAssistKeyStroke.getNaturalKey() )
        {
            m_viewer.doOperation( ISourceViewer.CONTENTASSIST_PROPOSALS );
            event.doit = false;
            return;
        }

        // Check for specific operation
        if (event.stateMask != SWT.MOD1)
            return;
        switch( event.character )
        {
            case '\u001a':  // CTRL+Z
                m_viewer.doOperation( ITextOperationTarget.UNDO );
                event.doit = false;
                break;

            case '\u0019':  // CTRL+Y
                m_viewer.doOperation( ITextOperationTarget.REDO );
                event.doit = false;
                break;

            default:
                return;
        }
    }

    private String getTemplateFromPreferenceStore()
    {
        String template;

        if (m_type == ROUTINE_TYPE)
        {
            template = m_preferenceStore.getString( "IDLDT_IDLDOC_ROUTINE_TEMPLATE" ); //$NON-NLS-1$
        }
        else
        {
            template = m_preferenceStore.getString( "IDLDT_IDLDOC_FILE_TEMPLATE" ); //$NON-NLS-1$
        }

        // The store returns an empty string for a missing key, never null, so this comparison is
        // safe to make; any value other than the sentinel is used exactly as stored.
        if (template.equals( "default" )) //$NON-NLS-1$
        {
            template = DEFAULT_TEMPLATE;
        }

        return template;
    }

    public String getTemplate ()
    {
        if (DEFAULT_TEMPLATE == null)
            this.initDefaultTemplate();

        String template = getTemplateFromPreferenceStore();

        // Trimming here means the single-space fallback from a missing template file comes back as
        // an empty string.
        return template.trim();
    }

    public String getRoutineCommentInsertionPosition ()
    {
        // The value is read once and cached; performOk and performDefaults update the cached copy
        // directly.
        if (m_routinePosition == null)
            m_routinePosition = m_preferenceStore.getString( "IDLDT_IDLDOC_ROUTINE_POSITION" ); //$NON-NLS-1$

        return m_routinePosition;
    }

    /**
     * The public entry point fills in the store when none was set, records the routine position
     * for the routine type, and loads the matching bundled file.
     */
    public void initDefaultTemplate ()
    {
        if (m_preferenceStore == null)
            m_preferenceStore = UIPreferenceManager.getPreferenceStore();

        if (m_type == ROUTINE_TYPE)
        {
            m_routinePosition = m_preferenceStore.getString( "IDLDT_IDLDOC_ROUTINE_POSITION" ); //$NON-NLS-1$

            // The $nl$ segment lets FileLocator look in locale-specific directories before the
            // plain path.
            DEFAULT_TEMPLATE = initDefaultTemplate( "$nl$/templates/idldoc_default_routine_template.pro" ); //$NON-NLS-1$
        }
        else //FILE_TYPE
        {
            DEFAULT_TEMPLATE = initDefaultTemplate( "$nl$/templates/idldoc_default_file_template.pro" ); //$NON-NLS-1$
        }
    }

    private String initDefaultTemplate (String fileName)
    {
        StringBuffer sb = new StringBuffer();
        Bundle bundle = Platform.getBundle( "com.cyroro.idldt.ui" ); //$NON-NLS-1$
        IPath path = new Path( fileName );
        // A null URL, meaning the file was not found, skips the read and ends in the single-space
        // fallback below.
        URL url = FileLocator.find( bundle, path, null );

        if (url != null)
        {
            try
            {
                InputStream stream = url.openStream();
                InputStreamReader isr = new InputStreamReader(stream, "UTF8"); //$NON-NLS-1$
                LineNumberReader lnr = new LineNumberReader(isr);
                String line;
                // Each line is re-terminated with '\n', so CRLF line ends become LF and a last
                // line without a newline gains one.
                while ( (line = lnr.readLine()) != null)
                {
                    sb.append( line );
                    sb.append( '\n' );
                }
                lnr.close();
                isr.close();
                stream.close();
            }
            catch (IOException e) {}
        }

        // The single space keeps the default from being empty; getTemplate trims it away again.
        if (sb.length() == 0)
            sb.append( " " ); //$NON-NLS-1$

        return sb.toString();
    }

    private void updateTemplate()
    {
        m_scanner.updateTokens();
        m_viewer.invalidateTextPresentation();
        m_text.redraw();
        m_text.update();
    }

    private void updateRoutinePositionRadioButtons ()
    {
        if (m_routinePosition.equalsIgnoreCase( "above" )) //$NON-NLS-1$
        {
            m_aboveButton.setSelection( true );
            m_belowButton.setSelection( false );
        }
        else
        {
            m_aboveButton.setSelection( false );
            m_belowButton.setSelection( true );
        }
    }

    private void setTemplateText (String template)
    {
        m_text.setText( template );
    }

    protected String getTemplateFromSourceViewer ()
    {
        return m_text.getText();
    }

    public void performOk ()
    {
        // The text is stored without trimming; trimming happens only when it is read back in
        // getTemplate.
        String value = getTemplateFromSourceViewer();

        if (m_type == ROUTINE_TYPE)
        {
            m_preferenceStore.setValue( "IDLDT_IDLDOC_ROUTINE_TEMPLATE", value ); //$NON-NLS-1$
        }
        else //FILE_TYPE
        {
            m_preferenceStore.setValue( "IDLDT_IDLDOC_FILE_TEMPLATE", value ); //$NON-NLS-1$
        }

        if (m_type == ROUTINE_TYPE)
        {
            // Unless the above button is selected, the value stored is "below", even when neither
            // button is selected.
            if (m_aboveButton.getSelection())
                m_routinePosition = "above"; //$NON-NLS-1$
            else
                m_routinePosition = "below"; //$NON-NLS-1$

            m_preferenceStore.setValue( "IDLDT_IDLDOC_ROUTINE_POSITION", m_routinePosition ); //$NON-NLS-1$
        }
    }

    public void performDefaults ()
    {
        // Unlike getTemplate, this shows DEFAULT_TEMPLATE without trimming, so the trailing
        // newline added by the file reader stays in the view.
        setTemplateText( DEFAULT_TEMPLATE );
        updateTemplate();

        if (m_type == ROUTINE_TYPE)
        {
            // getDefaultString returns the store's registered default for the key, not the value
            // the user saved.
            m_routinePosition = m_preferenceStore.getDefaultString( "IDLDT_IDLDOC_ROUTINE_POSITION" ); //$NON-NLS-1$
            updateRoutinePositionRadioButtons();
        }
    }

    public void propertyChange(PropertyChangeEvent event)
    {
        String prop = event.getProperty();

        // Tab-related changes return early and do not trigger the token refresh and repaint
        // further down.
        if ("IDLDT_SPACES_FOR_TABS".equals( prop ) ) //$NON-NLS-1$
        {
            if (isTabsToSpacesConversionEnabled())
                installTabsToSpacesConverter();
            else
                uninstallTabsToSpacesConverter();

            return;
        }

        if ("IDLDT_TAB_WIDTH".equals( prop )) //$NON-NLS-1$
        {
            IPreferenceStore store = UIPreferenceManager.getPreferenceStore();
            if (store != null)
            {
                // Setting the tabs lays the widget out again, so the top line is saved and
                // restored to keep the scroll position.
                int topIndex = m_viewer.getTopIndex();
                m_viewer.getTextWidget().setTabs(store.getInt("IDLDT_TAB_WIDTH")); //$NON-NLS-1$
                m_viewer.setTopIndex(topIndex);
            }

            // A new converter is built so that it picks up the width the configuration reports
            // now.
            if (isTabsToSpacesConversionEnabled())
            {
                uninstallTabsToSpacesConverter();
                installTabsToSpacesConverter();
            }

            return;
        }

        // Any other property, such as a colour change, rebuilds the scanner tokens and repaints
        // the text.
        m_scanner.updateTokens();
        m_viewer.invalidateTextPresentation();

        StyledText st = m_viewer.getTextWidget();
        if (st != null)
        {
            st.redraw();
            st.update();
        }


        if ("spacesForTabs".equals( prop ) || "tabWidth".equals( prop )) //$NON-NLS-1$ //$NON-NLS-2$
        {
            return;
        }
    }

    // Return whether or not we want space for tabs or "real" tab chars
    protected boolean isTabsToSpacesConversionEnabled()
    {
        IPreferenceStore store = UIPreferenceManager.getPreferenceStore();
        // With no store the answer is false, so real tab characters are kept.
        return (store != null) ? store.getBoolean("IDLDT_SPACES_FOR_TABS") : false; //$NON-NLS-1$
    }

    // Replace Tab characters with space chars based on width in pref page
    protected void installTabsToSpacesConverter()
    {
        SourceViewerConfiguration config = m_sourceViewerConfig;
        if (config != null && m_viewer != null)
        {
            // The width comes from the viewer configuration, not directly from the store, so the
            // converter follows whatever that configuration reports.
            int tabWidth = config.getTabWidth(m_viewer);
            TabsToSpacesConverter tabToSpacesConverter = new TabsToSpacesConverter();
            tabToSpacesConverter.setLineTracker(new DefaultLineTracker());
            tabToSpacesConverter.setNumberOfSpacesPerTab(tabWidth);
            ((ITextViewerExtension7)m_viewer).setTabsToSpacesConverter(tabToSpacesConverter);
            // The indent prefixes are refreshed so that shift-left and shift-right use whatever
            // the configuration now returns for tabs or spaces.
            updateIndentPrefixes();
        }
    }

    protected void uninstallTabsToSpacesConverter()
    {
        if (m_viewer != null)
        {
            ((ITextViewerExtension7)m_viewer).setTabsToSpacesConverter(null);
            // The prefixes are refreshed only while the text widget exists, because the viewer may
            // already be disposed when this runs.
            if(m_viewer.getTextWidget() != null)
                updateIndentPrefixes();
        }
    }

    protected final void updateIndentPrefixes()
    {
        SourceViewerConfiguration configuration = m_sourceViewerConfig;
        String[] types = configuration.getConfiguredContentTypes(m_viewer);
        // Content types whose configuration returns null or no prefixes keep their earlier
        // prefixes.
        for (int i= 0; i < types.length; i++)
        {
            String[] prefixes= configuration.getIndentPrefixes(m_viewer, types[i]);
            if (prefixes != null && prefixes.length > 0)
                m_viewer.setIndentPrefixes(prefixes, types[i]);
        }
    }

    protected KeyStroke getContentAssistKeyStroke ()
    {
        IBindingService bindingService = PlatformUI.getWorkbench().getService( IBindingService.class );

        // Look up the key binding for content assist, falling back to the generic proposals command
        String seq = null;

        // The lookup runs in three steps: first the binding for the plug-in's own content-assist
        // command, then the binding for the generic content-assist command, then an empty string.
        @SuppressWarnings("deprecation")
        TriggerSequence tseq= bindingService.getBestActiveBindingFor( "com.cyroro.idldt.ui.commands.cmdLine.ContentAssist" );
        if( tseq != null )
        {
            seq =  tseq.format();
        }

        if( seq == null )
           seq =  bindingService.getBestActiveBindingFormattedFor( "org.eclipse.ui.edit.text.contentAssist.proposals" );

        // The text "(null)" is treated as no binding at all.
        if( seq == null || "(null)".equals( seq )  )
       seq = ""; //$NON-NLS-1$

        KeyStroke keyStroke;

        try
        {
            // If the text does not parse as one key stroke, Ctrl+Space is tried next, and if that
            // also fails F10 is used, so a key stroke is always returned.
            keyStroke = KeyStroke.getInstance( seq );
        }
        catch (Exception e)
        {
            try
            {
                keyStroke = KeyStroke.getInstance( "Ctrl+Space" ); //$NON-NLS-1$
            }
            catch (Exception e1)
            {
                keyStroke = KeyStroke.getInstance( SWT.F10 );
            }
        }

        return keyStroke;
    }
}
