/*
 * Provides the syntax coloring preference page, which edits a working copy of the plugin's
 * per-element color settings in a temporary PreferenceStore (tmpPS) rather than the real store.
 * The element list picks which element the color, background and style controls read and write,
 * and every edit updates tmpPS and then redraws a preview viewer whose scanner reads its colors
 * from tmpPS. The editor background color is the exception: it lives only in its button and
 * checkbox until performOk. performOk copies tmpPS into the plugin store, writes the editor
 * background to the editor's store, then refreshes open editors. createContents reads prefStore
 * and SAMPLE_CODE, so init must have run before it.
 */
package com.cyroro.idldt.preferences;

import com.cyroro.idldt.proeditor.ProEditor;
import com.cyroro.idldt.proeditor.ProEditorServices;
import com.cyroro.idldt.proeditor.pro.ProCodeScanner;
import com.cyroro.idldt.proeditor.utils.ProColorProvider;
import com.cyroro.idldt.proeditor.utils.ProEditorUtilities;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.ui.UIPlugin;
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
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;

public class SyntaxColorPrefPage extends PreferencePage implements IWorkbenchPreferencePage
{
    /**
     * Static, so the sample text is loaded at most once and shared by every instance of the page;
     * initSampleCode fills it.
     */
    private static String  SAMPLE_CODE   = null;
    
    private IPreferenceStore prefStore;
    
    /**
     * Working copy of the chromacode settings, holding both the plugin defaults and the current
     * values, so edits and Restore Defaults never touch the real store before OK.
     */
    IPreferenceStore tmpPS;

    /**
     * Item positions match the positions in UIPreferenceManager's name and id arrays;
     * getCurrentSelectionId relies on this to turn an index into an id.
     */
    private org.eclipse.swt.widgets.List ElementList;

    ColorButton cButton;

    ColorButton cBGButton;

    Button useBGColor;

    Button boldButton;

    Button italicButton;

    ColorButton eBGButton;

    Button eUseBGColor;

    SourceViewer m_viewer;

    ProCodeScanner m_scanner;

    ProColorProvider m_provider;
    
    StyledText text;
    
    /**
     * A ProEditor is built only to obtain its preference store, from which the editor background
     * color and its system-default flag are read and to which they are written.
     */
    private ProEditor editor = new ProEditor();
    private IPreferenceStore editorPrefStore = editor.getPrefStore();

    private Button defButton;

    /**
     * Constructor for SyntaxColorPrefPage
     */
    public SyntaxColorPrefPage()
    {
        super();
    }

   
    /**
     * Constructor for SyntaxColorPrefPage
     * 
     * @param title
     */
    public SyntaxColorPrefPage(String title)
    {
        super(title);
    }

   
    /**
     * Constructor for SyntaxColorPrefPage
     * 
     * @param title
     * @param image
     */
    public SyntaxColorPrefPage(String title, ImageDescriptor image)
    {
        super(title, image);
    }

    /*
     * (non-javadoc)
     * 
     * @see org.eclipse.jface.preference.PreferencePage#createContents(Composite)
     */
    protected Control createContents(Composite parent)
    {
        // Two-column grid: full-width labels and rows span both columns, with the element list on
        // the left and the color and style controls on the right.
        Composite base = new Composite(parent, SWT.NONE);
        
        PlatformUI.getWorkbench().getHelpSystem().setHelp(getControl(), "com.cyroro.idldt.ui.preferences_syntax_color");

        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 2;
        base.setLayout(gridLayout);
        
        Label eLabel = new Label(base, SWT.NONE);
        eLabel.setText(Messages.SyntaxColorPrefPage_Element);
        GridData data = new GridData();
        data.horizontalAlignment = SWT.FILL;
        data.horizontalSpan = 2;
        data.grabExcessHorizontalSpace = true;
        eLabel.setLayoutData(data);
        // List
        ElementList = new org.eclipse.swt.widgets.List(base, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        data = new GridData();
        data.horizontalAlignment = SWT.FILL;
        data.grabExcessHorizontalSpace = true;

        ElementList.setLayoutData(data);
        // Names fill the list in order, and the copy loop below uses the same index i into the id
        // array, so the two arrays must be parallel and the id array at least as long.
        String[] colorNames = UIPreferenceManager.getChromacodeNames();
        for (int i = 0; i < colorNames.length; i++)
            ElementList.add(colorNames[i]);

        ElementList.addListener(SWT.Selection, new ElementListListener());
        ElementList.addKeyListener(new ElementListKeyListener());
        //Retrieve preference values
        String[] chromacodeIds = UIPreferenceManager.getChromacodeIds();
        //Add to temporary preference store
        tmpPS = new PreferenceStore();
        for (int i = 0; i < colorNames.length; i++)
        {
         
            // Defaults are copied first so that tmpPS.setToDefault in performDefaults falls back
            // to the plugin's own defaults.
            RGB color = PreferenceConverter.getDefaultColor(prefStore, chromacodeIds[i]);
            RGB bgColor = PreferenceConverter.getDefaultColor(prefStore, chromacodeIds[i]
                    + "_BACKGROUND"); //$NON-NLS-1$
            boolean useBG = prefStore.getDefaultBoolean(chromacodeIds[i]
                    + "_BACKGROUND_USE_DEFAULT"); //$NON-NLS-1$
            int style = prefStore.getDefaultInt(chromacodeIds[i] + "_FONTSTYLE"); //$NON-NLS-1$
            // Each element uses four keys: the bare id for the foreground color, id_BACKGROUND,
            // id_BACKGROUND_USE_DEFAULT, and id_FONTSTYLE, which holds an SWT.BOLD / SWT.ITALIC
            // bitmask.
            PreferenceConverter.setDefault(tmpPS, chromacodeIds[i], color);
            PreferenceConverter
                    .setDefault(tmpPS, chromacodeIds[i] + "_BACKGROUND", bgColor); //$NON-NLS-1$

            tmpPS.setDefault(chromacodeIds[i] + "_BACKGROUND_USE_DEFAULT", useBG); //$NON-NLS-1$
            tmpPS.setDefault(chromacodeIds[i] + "_FONTSTYLE", style); //$NON-NLS-1$

            //-------similarly copy the current values
            color = PreferenceConverter.getColor(prefStore, chromacodeIds[i]);
            bgColor = PreferenceConverter.getColor(prefStore, chromacodeIds[i]
                    + "_BACKGROUND"); //$NON-NLS-1$

            useBG = prefStore.getBoolean(chromacodeIds[i] + "_BACKGROUND_USE_DEFAULT"); //$NON-NLS-1$

            style = prefStore.getInt(chromacodeIds[i] + "_FONTSTYLE"); //$NON-NLS-1$

            PreferenceConverter.setValue(tmpPS, chromacodeIds[i], color);
            PreferenceConverter.setValue(tmpPS, chromacodeIds[i] + "_BACKGROUND", bgColor); //$NON-NLS-1$

            tmpPS.setValue(chromacodeIds[i] + "_BACKGROUND_USE_DEFAULT", useBG); //$NON-NLS-1$
            tmpPS.setValue(chromacodeIds[i] + "_FONTSTYLE", style); //$NON-NLS-1$    
        }
        
        // -- color composite, on right side      
         Composite colBase = new Composite(base, SWT.NONE);
         gridLayout = new GridLayout();
         gridLayout.numColumns = 1;
         colBase.setLayout(gridLayout);
         data = new GridData();
         data.verticalAlignment = SWT.TOP;
         data.horizontalAlignment = SWT.FILL;
         colBase.setLayoutData(data);
        
         // color
        Composite rowBase = new Composite(colBase, SWT.NONE);
        gridLayout = new GridLayout();
        gridLayout.numColumns = 2;
        rowBase.setLayout(gridLayout);
        
        Label label = new Label(rowBase, SWT.CENTER);
        label.setText(Messages.SyntaxColorPrefPage_Color);

        cButton = new ColorButton(rowBase, SWT.CENTER);
        // Disabled and grey until an element is selected; ElementListListener enables the button
        // and loads the element's color into it.
        cButton.setEnabled(false);
        cButton.setColor(128, 128, 128);
        // An empty suffix makes the listener write the bare id, which is the foreground color key.
        cButton.addListener(SWT.Selection, new ColorButtonListener("", cButton)); //$NON-NLS-1$

        // background color
        Label bg_label = new Label(rowBase, SWT.CENTER);
        bg_label.setText(Messages.PrefPage_BackgroundColor);
        cBGButton = new ColorButton(rowBase, SWT.CENTER);
        cBGButton.setEnabled(false);
        cBGButton.setColor(128, 128, 128);
        // The "_BACKGROUND" suffix makes the same listener class write the element's background
        // key instead.
        cBGButton.addListener(SWT.Selection, new ColorButtonListener("_BACKGROUND", cBGButton)); //$NON-NLS-1$
 
        // -- checkbox of use background color
        Composite bgBase = new Composite(rowBase, SWT.NONE);
        gridLayout = new GridLayout();
        gridLayout.numColumns = 1;
        bgBase.setLayout(gridLayout);
        data = new GridData();
        data.horizontalAlignment = SWT.FILL;
        data.horizontalSpan = 2;
        data.grabExcessHorizontalSpace = true;
        bgBase.setLayoutData(data);        
        // When checked, the element uses the editor background, so its own background button is
        // disabled (see UseBGButtonListener and ElementListListener).
        useBGColor = new Button(bgBase, SWT.CHECK);
        useBGColor.setText(Messages.SyntaxColorPrefPage_UseEditorBackgroundColor);
        useBGColor.setEnabled(false);
        useBGColor.addListener(SWT.Selection, new UseBGButtonListener());
                

        //style
        Composite ButtonBase = new Composite(colBase, SWT.NONE);
        FillLayout fillLayout = new FillLayout();
        fillLayout.type = SWT.VERTICAL;
        fillLayout.marginHeight = 0;
        fillLayout.marginWidth = 0;
        fillLayout.spacing = 2;
        ButtonBase.setLayout(fillLayout);
        
        boldButton = new Button(ButtonBase, SWT.CHECK);
        boldButton.setText(Messages.SyntaxColorPrefPage_Bold);
        italicButton = new Button(ButtonBase, SWT.CHECK);        
        italicButton.setText(Messages.SyntaxColorPrefPage_Italic);
        boldButton.setEnabled(false);
        italicButton.setEnabled(false);
        // Both checkboxes share one listener type, which rebuilds the whole style mask from both
        // states, so it does not matter which one fired.
        boldButton.addListener(SWT.Selection, new FontButtonListener());
        italicButton.addListener(SWT.Selection, new FontButtonListener());        
        
        
        // editor background
        Composite editorBGbase = new Composite(base, SWT.NONE);
        gridLayout = new GridLayout();
        gridLayout.numColumns = 3;
        editorBGbase.setLayout(gridLayout);
        data = new GridData();
        data.horizontalAlignment = SWT.FILL;
        data.horizontalSpan = 2;
        data.grabExcessHorizontalSpace = true;
        editorBGbase.setLayoutData(data);
        Label ebgLabel = new Label(editorBGbase, SWT.NONE);
        ebgLabel.setText(Messages.SyntaxColorPrefPage_EditorBackgroundColor);
        
        // color
        eBGButton = new ColorButton(editorBGbase, SWT.CENTER);
        // Read from editorPrefStore, not tmpPS; later changes stay only in this button and
        // eUseBGColor until performOk saves them.
        eBGButton.setColor(PreferenceConverter.getColor(editorPrefStore,
            "AbstractTextEditor.Color.Background"));
        eBGButton.addListener(SWT.Selection, new EditorColorButtonListener());        
        
        // checkbox 
        eUseBGColor = new Button(editorBGbase, SWT.CHECK);
        data = new GridData();
        data.horizontalIndent = 5;
        eUseBGColor.setLayoutData(data);
        eUseBGColor.setText(Messages.PrefPage_UseSystemDefault);
        eUseBGColor.setSelection(editorPrefStore.getBoolean("AbstractTextEditor.Color.Background.SystemDefault"));
        eUseBGColor.addListener(SWT.Selection, new EditorUseBGButtonListener());        

        

        // The color button is usable only while the system default background is not chosen.
        eBGButton.setEnabled(!eUseBGColor.getSelection()); 
        
        //--code preview      
        Label pLabel = new Label(base, SWT.NONE);
        pLabel.setText(Messages.SyntaxColorPrefPage_Preview);
        data = new GridData();
        data.horizontalAlignment = SWT.FILL;
        data.horizontalSpan = 2;
        data.grabExcessHorizontalSpace = true;
        pLabel.setLayoutData(data);

        // No vertical ruler is passed, so the preview shows plain text.
        m_viewer = new SourceViewer(base, null, SWT.BORDER | SWT.V_SCROLL);
        m_viewer.setDocument(new Document());
        // The provider reads tmpPS, so the preview shows unsaved edits once updatePreview makes
        // the scanner rebuild its tokens.
        m_provider = new ProColorProvider(tmpPS);
        m_scanner = new ProCodeScanner(m_provider);
        SourceViewerConfiguration m_sourceViewerConfig = new SyntaxColorSourceViewerConfiguration(m_scanner);
        m_viewer.configure(m_sourceViewerConfig);

        text = m_viewer.getTextWidget();
        data = new GridData();
        data.horizontalAlignment = SWT.FILL;
        data.horizontalSpan = 2;
        data.grabExcessHorizontalSpace = true;
        data.grabExcessVerticalSpace = true;
        data.verticalAlignment = GridData.FILL;
        text.setFont(JFaceResources.getTextFont());
        // The GC is used only to measure line height in the text font and is disposed right away
        // because it holds a native resource.
        GC gc = new GC(text);
        gc.setFont(text.getFont());
        FontMetrics fontMetrics = gc.getFontMetrics();
        gc.dispose();
        // preview shows nine rows of text
        data.heightHint = 9 * fontMetrics.getHeight();
        text.setLayoutData(data);    
        // Must come after eUseBGColor and eBGButton are created, because setPreviewText reads them
        // to choose the preview background.
        setPreviewText(text);
  
        // Register defaultButton (to prevent <CR> in color selector) with a hidden button.
        defButton = new Button(base, 0);
        defButton.setSize(1, 1);
        defButton.setVisible(false);
        defButton.getShell().setDefaultButton(defButton);
        
        // Do this last.
        return base;
    }

    /**
     * Looks up the sample file in the UI bundle; the $nl$ segment lets FileLocator pick a
     * locale-specific copy. Lines are read as UTF-8 and rejoined with '\n'. Lines read before an
     * IOException are kept. If the file is missing, empty, or fails before any line is read, a
     * two-line stub is used, so the preview always has text.
     */
    private void initSampleCode() {
        // Already loaded by an earlier instance, and the static cache is reused.
        if (SAMPLE_CODE != null) {
            return;
        } 
        
        Bundle bundle = Platform.getBundle("com.cyroro.idldt.ui");
        IPath path = new Path("$nl$/templates/syntaxcolor_samplecode.pro");

        URL url = FileLocator.find(bundle, path, null);

        if (url != null) {
            StringBuffer sb = new StringBuffer();
            try {
                InputStream stream = url.openStream();
                InputStreamReader isr = new InputStreamReader(stream, "UTF8");
                LineNumberReader lnr = new LineNumberReader(isr);

                while (true) {
                    String line = lnr.readLine();
                    if (line == null) {
                        lnr.close();
                        isr.close();
                        stream.close();
                        break;
                    }
                    sb.append(line);
                    sb.append('\n');
                }
            } catch (IOException e) {
            }

            if (sb.length() > 0) {
                SAMPLE_CODE = sb.toString();
            }
        }

        if (SAMPLE_CODE == null) {
            SAMPLE_CODE = "pro test\nend\n"; //$NON-NLS-1$
        }
    }

    /*
     * (non-javadoc)
     * 
     * @see org.eclipse.ui.IWorkbenchPreferencePage#init(IWorkbench)
     */
    public void init(IWorkbench workbench)
    {
        // Use the UI plugin's preference store.
        prefStore = UIPreferenceManager.getPreferenceStore();
        // Loaded here, before createContents calls setPreviewText with it.
        initSampleCode();
    }

    
    /**
     * The provider exists only if createContents ran, hence the null check before releasing it.
     */
    @Override
    public void dispose()
    {
        if (m_provider != null)
            m_provider.dispose();
        super.dispose();
    }

    /**
     * Maps the list index to the id at the same position. With no selection the index is -1 and ""
     * is returned; callers treat length() > 0 as "an element is selected".
     */
    String getCurrentSelectionId()
    {
        int currentSelection = ElementList.getSelectionIndex();
        String[] chromacodeIds = UIPreferenceManager.getChromacodeIds();

        if (currentSelection >= 0)
            return chromacodeIds[currentSelection];
        return ""; //$NON-NLS-1$
    }

    
    /**
     * Tokens are rebuilt from tmpPS first, so that invalidating the presentation re-colors with
     * the new values; redraw and update then paint the widget at once instead of waiting for the
     * next paint.
     */
    void updatePreview()
    {
        m_scanner.updateTokens();
        m_viewer.invalidateTextPresentation();
        text.redraw();
        text.update();
    }

    /*
     * @see PreferencePage#performOk()
     */
    public boolean performOk()
    {
        //Save preferences, part of which may not have be set or changed
        
        String[] chromacodeIds = UIPreferenceManager.getChromacodeIds();
        // Copies all four keys for every element, changed or not, from tmpPS into the plugin
        // store.
        for (int i = 0; i < chromacodeIds.length; i++) {
            RGB color = PreferenceConverter.getColor(tmpPS, chromacodeIds[i]);
            RGB bgColor = PreferenceConverter.getColor(tmpPS, chromacodeIds[i] +
                    "_BACKGROUND"); //$NON-NLS-1$
            boolean useDefault = tmpPS.getBoolean(chromacodeIds[i] + "_BACKGROUND_USE_DEFAULT"); //$NON-NLS-1$
            int style = tmpPS.getInt(chromacodeIds[i] + "_FONTSTYLE"); //$NON-NLS-1$

            //NOTE: 
            //This is the preference store from UI plugin,
            //Thus not to use  PreferenceConverter.setValue(tmpPS,...)
            PreferenceConverter.setValue(prefStore, chromacodeIds[i], color);
            PreferenceConverter.setValue(prefStore, chromacodeIds[i] + "_BACKGROUND",
                    bgColor); //$NON-NLS-1$
            prefStore.setValue(chromacodeIds[i] + "_BACKGROUND_USE_DEFAULT",
                    useDefault); //$NON-NLS-1$
            prefStore.setValue(chromacodeIds[i] + "_FONTSTYLE", style); //$NON-NLS-1$         
        }
       
   
        
        // Editor
        PreferenceConverter.setValue(editorPrefStore, 
                "AbstractTextEditor.Color.Background", eBGButton.getRGB());
        // The editor background comes from the widgets, not tmpPS, because its edits were never
        // written to tmpPS.
        editorPrefStore.setValue("AbstractTextEditor.Color.Background.SystemDefault",
                eUseBGColor.getSelection());
        
        // The shared scanner, when one exists, rebuilds its tokens from the newly saved values
        // before editors are refreshed and the plugin preferences saved; returning true lets the
        // dialog accept OK.
        ProCodeScanner scanner = ProEditorServices.getProCodeScanner();
        if (scanner != null) {
            scanner.updateTokens();
        }

        ProEditorUtilities.refreshEditors();
        UIPlugin.getDefault().savePluginPreferences();

        return true;
    }

    
    /*
     * @see PreferencePage#performDefaults()
     */
    protected void performDefaults()
    {
        // Resets only the working copy to the defaults copied in createContents; the real stores
        // change only if OK is pressed afterwards.
        String[] chromacodeIds = UIPreferenceManager.getChromacodeIds();
        for (int i = 0; i < chromacodeIds.length; i++) {
            tmpPS.setToDefault(chromacodeIds[i]);
            tmpPS.setToDefault(chromacodeIds[i] + "_BACKGROUND"); //$NON-NLS-1$
            tmpPS.setToDefault(chromacodeIds[i] + "_BACKGROUND_USE_DEFAULT"); //$NON-NLS-1$
            tmpPS.setToDefault(chromacodeIds[i] + "_FONTSTYLE"); //$NON-NLS-1$
        }

        // A synthetic event reloads the controls for the still-selected element from the reset
        // values, or greys them if nothing is selected.
        new ElementListListener().handleEvent(new Event());
        // Puts the preview back on the system background, matching the system-default checkbox
        // being checked and the color button disabled with white below.
        text.setBackground(null);
      
        eBGButton.setEnabled(false);
        eBGButton.setColor(255,255,255);
        eUseBGColor.setSelection(true);
        
        updatePreview();
    }

    
    /**
     * Opens a color dialog seeded with the button's current color. Cancel returns null and changes
     * nothing; otherwise the button, the key formed from the selected id plus m_suffix (for an id
     * K and suffix "_BACKGROUND", the key K_BACKGROUND) and the preview are all updated.
     */
    private class ColorButtonListener implements Listener
    {
        private String m_suffix;
        private ColorButton colButton;

        /**
         * Constructor for SyntaxColorPrefPage.ColorButtonListener
         * 
         * @param idSuffix
         *            suffix appended to the selected element id
         * @param cButtonIn
         *            the button whose color is edited
         */
        public ColorButtonListener(String idSuffix, ColorButton cButtonIn)
        {
            super();
            m_suffix = idSuffix;
            colButton = cButtonIn;
        }

        public void handleEvent(Event event)
        {
            ColorDialog clrDlg = new ColorDialog(colButton.getShell());
            clrDlg.setRGB(colButton.getRGB());
            RGB rgb = clrDlg.open();
            if (rgb != null) {
                colButton.setColor(rgb);
                PreferenceConverter.setValue(tmpPS, getCurrentSelectionId() + m_suffix,
                        rgb);
                updatePreview();
            }
        }
    }

   
    /**
     * Enables the controls only when an element is selected and loads them from tmpPS. The
     * background button is first disabled, then enabled only when the element has its own
     * background (use-default false). With no selection the foreground shows grey and both style
     * boxes are cleared, while the background checkbox and color are left as they were.
     */
    class ElementListListener implements Listener
    {
        public void handleEvent(Event event)
        {
            //enable/disable widgets
            String id = getCurrentSelectionId();
            cButton.setEnabled(id.length() > 0);
            useBGColor.setEnabled(id.length() > 0);
            cBGButton.setEnabled(false);
            boldButton.setEnabled(id.length() > 0);
            italicButton.setEnabled(id.length() > 0);

            //set widget value
            if (id.length() > 0) {
                RGB color = PreferenceConverter.getColor(tmpPS, id);
                RGB bgColor = PreferenceConverter.getColor(tmpPS, id
                        + "_BACKGROUND"); //$NON-NLS-1$
                boolean useDefault = tmpPS.getBoolean(id
                        + "_BACKGROUND_USE_DEFAULT"); //$NON-NLS-1$
                int style = tmpPS.getInt(id + "_FONTSTYLE"); //$NON-NLS-1$
                cButton.setColor(color);

                useBGColor.setSelection(useDefault);
                cBGButton.setColor(bgColor);
                cBGButton.setEnabled(!useDefault);

                // The style mask is split into the two checkboxes; for example, a stored value of
                // SWT.BOLD | SWT.ITALIC checks both.
                boldButton.setSelection((style & SWT.BOLD) != 0);
                italicButton.setSelection((style & SWT.ITALIC) != 0);
            } else {
                cButton.setColor(128, 128, 128);
                boldButton.setSelection(false);
                italicButton.setSelection(false);
            }
        }
    }

    /**
     * Return on a selected list item opens the foreground color dialog directly. The hidden
     * default button keeps Return from triggering the dialog's own default button.
     */
    class ElementListKeyListener extends KeyAdapter
    {
        public void keyPressed(KeyEvent e)
        {
            if (e.character == '\r' && getCurrentSelectionId().length() > 0)
                new ColorButtonListener("", cButton).handleEvent(new Event()); //$NON-NLS-1$
        }
    }

    class FontButtonListener implements Listener
    {
        public void handleEvent(Event event)
        {
            // Bold checked and italic unchecked gives SWT.BOLD; both checked gives SWT.BOLD |
            // SWT.ITALIC; neither gives 0.
            int style = (boldButton.getSelection() ? SWT.BOLD : 0)
                    | (italicButton.getSelection() ? SWT.ITALIC : 0);
            tmpPS.setValue(getCurrentSelectionId() + "_FONTSTYLE", style); //$NON-NLS-1$
            updatePreview();
        }
    }

    class UseBGButtonListener implements Listener
    {
        public void handleEvent(Event event)
        {
            // Checked means the element uses the editor background, so its own background color
            // button is disabled while the flag is stored.
            boolean useDefault = useBGColor.getSelection();
            cBGButton.setEnabled(!useDefault);
            tmpPS.setValue(getCurrentSelectionId() + "_BACKGROUND_USE_DEFAULT",
                    useDefault); //$NON-NLS-1$
            updatePreview();

        }
    }
    
    class EditorUseBGButtonListener implements Listener
    {
        /**
         * Changes only the button state and the preview; a null background makes the StyledText
         * use its default color. The store is written in performOk.
         */
        public void handleEvent(Event event)
        {
            boolean useSysDef = eUseBGColor.getSelection();
            
            eBGButton.setEnabled (!useSysDef);
                       
            text.setBackground((useSysDef) ? null : eBGButton.getColor());
        }
    }
    
    class EditorColorButtonListener implements Listener
    {
        /**
         * The chosen color is always kept in the button for performOk, but the preview shows it
         * only while the system-default checkbox is unchecked.
         */
        public void handleEvent(Event event)
        {
            ColorDialog clrDlg = new ColorDialog(eBGButton.getShell());
            clrDlg.setRGB(eBGButton.getRGB());
            RGB rgb = clrDlg.open();
            if (rgb != null) {
                eBGButton.setColor(rgb);
                if(!eUseBGColor.getSelection()) {
                	text.setBackground(eBGButton.getColor());
                }
            }
        }
    }

    /**
     * The preview uses the system background (null) or the chosen editor color, according to the
     * checkbox state when the page was built.
     */
    private void setPreviewText(StyledText styledText) {
        styledText.setText(SAMPLE_CODE);
        styledText.setBackground(eUseBGColor.getSelection() ? null : eBGButton.getColor());
    }
}
