/*
 * Builds and maintains the list of action bars for one vis tool inside a scrolled view. There is
 * one ActionBar per ActionSig, plus a title row that gains Cancel, Accept and Restore buttons in
 * edit mode. Argument values reach the bars' argument labels by drag and drop from text, files,
 * tree selections or other argument labels. They are saved per bar index on the IDLVisTool so a
 * rebuild can restore them. Each bar can be dragged out as a command string, and in edit mode it
 * can be dragged onto another bar to reorder. Edit mode, the argument-ID map and the drop-listener
 * registry are static, so every instance shares them.
 */
package com.cyroro.idldt.toolpalette.internal.ui;

import com.cyroro.idldt.toolpalette.ActionSig;
import com.cyroro.idldt.toolpalette.IDLVisTool;
import com.cyroro.idldt.toolpalette.ToolCatalogParser;
import com.cyroro.idldt.toolpalette.ToolPalettePlugin;
import com.cyroro.idldt.toolpalette.actions.ActionBarPushButtonCommandAction;
import com.cyroro.idldt.toolpalette.actions.ActionBarPushButtonWithMenuCommandAction;
import com.cyroro.idldt.toolpalette.views.ToolPaletteView;
import com.cyroro.idldt.ui.TreeUtils;
import com.cyroro.idldt.ui.UIPreferenceManager;
import com.cyroro.jdml.PlatformSupport;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEffect;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.PlatformUI;

/**
 * Extends Composite and expects its parent to be a ScrolledComposite. setMinWidth and
 * setFocusOnActionBar cast getParent() to that type, and the hide and show methods resize that
 * parent together with the separate title composite.
 */
public class ActionBarComposite extends Composite {

    /**
     * The CD_ keys name values stored on widgets with setData. Readers cast them back, so each
     * reader must meet the type its writer stored. The argument label, its bordered composite, the
     * bar and the edit buttons each carry some of these keys.
     */
    public static final String CD_ARG_LABEL = "argLabel"; // label that shows name of the procedure argument eg. n, x, y
    public static final String CD_ARGID = "argID"; // argumentLabelID: an argument ID "1", "2", etc.
    public static final String CD_PROCNAME = "procName"; // procedure name
    public static final String CD_ACTIONBAR = "actionBar"; // data field to store the owning actionbar
    public static final String CD_ACTION_SIG = "actionSig"; // data field to store the actionSig
    /**
     * Holds an Integer bar index on an ActionBar, which saveActionBarState reads. On the reorder
     * toolbar it holds the same index as a String, which the rearrange dragSetData sends as the
     * drop payload.
     */
    public static final String CD_ACTIONBAR_INDEX = "actionBarIndex";
    /**
     * Holds the action signature title. Bars are matched by this title when the edit code looks up
     * a show index or refocuses a moved bar.
     */
    public static final String CD_SIGID = "sigID";
    /**
     * Holds the reorder ToolItem of a bar. It is set only by createActionBarEditControls, so only
     * bars built in edit mode have it.
     */
    public static final String CD_DRAG_TOOLITEM = "dragToolItem";
    public static final String CD_ACTIONBARS_TOOLBAR = "actionBarToolbar"; // used when editing action bars
    public static final String CD_STATICARGS = "staticArgs"; // contains static arguments of an action
    /**
     * Holds the list whose entry 0 is the action-button toolbar and entry 1 is the drag-indicator
     * slot. Argument labels start at entry 2, which is why the loops over this list begin at 2.
     */
    public static final String CD_ARGLABELS = "argLabels"; // contains the argument labels
    /**
     * Holds a Boolean that the readers unbox directly. Every argument label therefore needs
     * setArgNullValue or setArgValue to run before its state is read.
     */
    public static final String CD_ARG_HAS_DATA = "argHasData"; // true or false whether the argument label has data
    public static final String CD_ARG_NULL_VALUE = "argNullValue"; // the null value for an argument (eg. 'n')
    /**
     * Set only when the label shows a shortened form of the value, such as a file's base name.
     * getArgValue prefers it over the label text.
     */
    public static final String CD_FULL_ARG_VALUE = "fullArgValue"; // the full argument value (may be truncated when written to screen, but this is the full value)

    /**
     * Marker written into a bar's saved drop state for an argument with no value. createActionBar
     * skips it on restore, so that argument keeps its null value.
     */
    public static final String PARM_HAS_NO_VALUE = "!__PARM_HAS_NO_VALUE__!";

    // Used for clearing drop listeners
    protected static Hashtable<DropTarget, DropTargetAdapter> m_actionBarsDropListenerClearList  = new Hashtable<DropTarget, DropTargetAdapter>();

    // Keeps track of action arguments (for drag and drop)
    protected static Hashtable<String, Label> m_argID2plotBarArgHash = new Hashtable<String, Label>(); // track arg
                                                                                                      // numbers
                                                                                                      // attached
                                                                                                      // to arg labels
    protected static int                      m_nArgID               = 0;                             // arg ID number
                                                                                                      // incremented
                                                                                                      // each time one
                                                                                                      // is used
    protected Vector<ActionBar>                 m_actionBars           = new Vector<ActionBar>();      // keeps a list
                                                                                                      // of action
                                                                                                      // bars

    protected static ActionBar                  m_actionBarRearrangeDragSource           = null;
    /**
     * Static, so entering edit mode on one instance also changes what the static
     * configurePlotBarActivationButton and every other instance see.
     */
    protected static boolean                  m_bActionBarEditMode           = false;
    /**
     * Becomes true on any edit through setActionBarsDirty. Accept, cancel and the save prompt
     * reset it to false.
     */
    protected boolean                         m_bActionBarsDirty             = false;
    /**
     * Created only by createTitleArea in edit mode. setActionBarsDirty enables it, so it must
     * exist before any edit marks the bars dirty.
     */
    protected Button                          m_acceptEditsButton            = null;
    /**
     * Records the tool whose action signatures were backed up on entering edit mode. Cancelling
     * restores or keeps that tool's backup.
     */
    protected IDLVisTool                      m_editingActionBarForVisTool;
    /**
     * The bar currently highlighted as the insertion point of a rearrange drag. It is
     * un-highlighted before the next bar is highlighted.
     */
    protected ActionBar                         m_currentActionBarRearrangeDropTarget    = null;
    /**
     * Assigned after setupComposite. Anonymous listeners reach the enclosing instance through
     * getInstance instead of the qualified this.
     */
    protected ActionBarComposite                       m_thisInstance;
    protected Composite                               m_titleArea;
    /**
     * The width that computeSize asks for when the caller gives no width hint. It stays 0 until
     * setMinWidth runs.
     */
    private   int                             m_ourMinWidth;
    
    /**
     * Non-null only while a command drag that started on one of this composite's bars is in
     * progress. The bars' drop targets then refuse every drop.
     */
    protected Control m_actionBarDragSource;

    /**
     * These three images are loaded once on first use and shared by all instances.
     * getRestoreSystemActionsImage and getEditImage fill the same system-defined slot from the
     * same icon path.
     */
    private static Image                      m_addUserDefinedImage          = null;
    private static Image                      m_editSystemDefinedImage       = null;
    private static Image                      m_editUserDefinedImage         = null;
    
    /**
     *  Constructor
     *  
     *  @param parent       - the body form composite
     *  @param titleArea    - the title form composite
     *  @param style        - the style constant
     */
    public ActionBarComposite(Composite parent, Composite titleArea, int style) {
        // The Composite must be constructed before any layout or listener can be set on it. The
        // title area is stored for createTitleArea and clear to use later.
        super(parent, style);
        m_titleArea = titleArea;
        setupComposite();
        m_thisInstance = this;
    }

    /**
     * Returns this same object. It lets code inside the anonymous drop adapters call isInEditMode
     * on the enclosing composite.
     */
    public ActionBarComposite getInstance() {
        return m_thisInstance;
    }
    
    /**
     * Uses a single equal-width column, so each bar and the new-action drop area take a full-width
     * row with 2-pixel gaps and margins.
     */
    public void setupComposite() {
        GridLayout glayout = new GridLayout(1, true);
        glayout.verticalSpacing = 2;
        glayout.marginHeight = 2;
        glayout.marginWidth = 2;

        setLayout(glayout);

        // Give the composite focus when it is clicked
        addMouseListener(new MouseAdapter() {
            // Clicking empty space moves focus to the composite. Without this, focus stays on
            // whatever control held it before.
            public void mouseDown(MouseEvent e) {
                Composite bar = (Composite) e.widget;
                bar.setFocus();
            }
        });
    }

    /**
     * Keeps the value for computeSize and also tells the ScrolledComposite parent, so horizontal
     * scrolling starts below this width. The parent cast fails if it is not a ScrolledComposite.
     */
    public void setMinWidth(int min_width) {
        m_ourMinWidth = min_width;
        ((ScrolledComposite) getParent()).setMinWidth(min_width);
    }

    /**
     * Replaces a default width hint with the stored minimum width. For example, after
     * setMinWidth(425) a layout that passes SWT.DEFAULT gets a size computed for a width of 425.
     */
    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        if (wHint == SWT.DEFAULT) {
            return super.computeSize(m_ourMinWidth, hHint, changed);
        }
        return super.computeSize(wHint, hHint, changed);
    }

    /**
     * Same substitution as the three-argument form, so both entry points give the same width.
     */
    @Override
    public Point computeSize(int wHint, int hHint) {
        if (wHint == SWT.DEFAULT) {
            return super.computeSize(m_ourMinWidth, hHint);
        }
        return super.computeSize(wHint, hHint);
    }

    /**
     * Fills the separate title composite. It has two columns, the bold tool name plus "Actions"
     * and, in edit mode only, a block with Cancel and Accept side by side. Restore sits below that
     * pair when it is shown. clear disposes these children, so the method is called again after
     * each rebuild.
     */
    public void createTitleArea(IDLVisTool visTool) {

        Composite titleBar = m_titleArea;

        GridLayout gridLayout = new GridLayout(2, false);
        gridLayout.verticalSpacing = 0;
        gridLayout.horizontalSpacing = 0;
        gridLayout.marginHeight = 0;
        gridLayout.marginWidth = 0;
        gridLayout.marginBottom = 3;
        gridLayout.marginTop = 2;
        titleBar.setLayout(gridLayout);

        Label titleText = new Label(titleBar, SWT.LEFT);
        // SWT labels treat a single ampersand as a mnemonic marker. Doubling them keeps a tool
        // name that contains "&" shown literally.
        String duped = ToolPaletteView.getInstance().duplicateAmpersands(visTool.getToolName());
        titleText.setText( duped + " " + Messages.ActionBarComposite_Actions);
        LabelUtils.makeLabelBold(titleText);

        GridData gd = new GridData();
        gd.horizontalAlignment = SWT.LEFT;
        gd.verticalAlignment = SWT.CENTER;
        gd.horizontalIndent = 5;
        titleText.setLayoutData(gd);


        // Show the actionBar buttons if we are in Action bar Edit mode
        if (m_bActionBarEditMode) {

            // An outer one-column block holds the Cancel/Accept pair in its first row, and the
            // optional Restore button goes in its second row.
            Composite linksComposite = new Composite(titleBar, SWT.NONE);
            GridLayout gl = new GridLayout(1,false);
            gl.marginHeight = 0;
            gl.verticalSpacing = 0;
            linksComposite.setLayout(gl);
            gd = new GridData();
            gd.horizontalAlignment = SWT.LEFT;
            gd.verticalAlignment = SWT.CENTER;
            gd.horizontalIndent = 5;
            linksComposite.setLayoutData(gd);
            
            Composite linksComposite2 = new Composite(linksComposite, SWT.NONE);
            gl = new GridLayout(2, false);
            gl.marginWidth = 0;
            gl.verticalSpacing = 0;
            linksComposite2.setLayout(gl);
            gd = new GridData();
            gd.horizontalAlignment = SWT.LEFT;
            gd.verticalAlignment = SWT.CENTER;
            linksComposite2.setLayoutData(gd);
            
            // Each button keeps the tool under the "visTool" key so its listener can read it back
            // from the event widget.
            Button cancelEditsButton = new Button(linksComposite2, SWT.NONE);
            cancelEditsButton.setText(Messages.ActionBarComposite_CancelEdits);
            cancelEditsButton.setToolTipText(Messages.ActionBarComposite_CancelAllEdits);
            cancelEditsButton.setData("visTool",visTool); 
            Listener cancelEditsButtonListener = new Listener() {
                @Override
                public void handleEvent(Event event) {
                    // Passing false skips the save prompt, so cancel takes the restore-backup
                    // branch and every edit made since startActionBarEditMode is discarded.
                    cancelActionBarEditMode(false);
                    ToolPaletteView.getInstance().setVisPaletteEnabled(true);
                }
            };
            cancelEditsButton.addListener(SWT.Selection, cancelEditsButtonListener);
            gd = new GridData();
            gd.horizontalAlignment = SWT.LEFT;
            cancelEditsButton.setLayoutData(gd);

            // Kept in a field so setActionBarsDirty can enable it later. It starts enabled only if
            // edits were already pending before this rebuild of the title.
            m_acceptEditsButton = new Button(linksComposite2, SWT.NONE);
            
            if( m_bActionBarsDirty) {
                m_acceptEditsButton.setEnabled(true);
            }
            else {
                m_acceptEditsButton.setEnabled(false);
            }
            m_acceptEditsButton.setData("visTool",visTool);
            m_acceptEditsButton.setText(Messages.ActionBarComposite_AcceptEdits);
            m_acceptEditsButton.setToolTipText(Messages.ActionBarComposite_AcceptEditsToolTip);
            gd = new GridData();
            gd.horizontalAlignment = SWT.LEFT;
            m_acceptEditsButton.setLayoutData(gd);
            // Order matters here. The edit flag is cleared before showToolActions so the rebuild
            // draws normal bars. The backups are dropped before the user catalog is written so the
            // accepted signatures become the baseline.
            Listener acceptEditsListener = new Listener() {
                @Override
                public void handleEvent(Event event) {
                    Button button = (Button)event.widget;
                    IDLVisTool visTool = (IDLVisTool)button.getData("visTool");
                    m_bActionBarEditMode = false;
                    visTool.removeAllActionSigBackups();
                    ToolPaletteView.getInstance().writeUserCatalog();
                    m_bActionBarsDirty = false;
                    ToolPaletteView.getInstance().setVisPaletteEnabled(true);
                    ToolPaletteView.getInstance().showToolActions(visTool,true,true);        
                }
            };
            m_acceptEditsButton.addListener(SWT.Selection, acceptEditsListener);


            // The restore button appears only for system-defined tools whose system action bars
            // were changed.
            if( visTool.isSystemDefined() && !visTool.isSystemActionBarsIntact()) { // only show button if the system action bars are no longer intact
                // Shown only for a system-defined tool whose system action bars are no longer
                // intact. Pressing it restores them, marks the bars dirty and rebuilds, so Accept
                // is still needed to write the change.
                Button restoreSystemActionsBtn = new Button(linksComposite, SWT.FLAT);
                restoreSystemActionsBtn.setImage(getRestoreSystemActionsImage());
                restoreSystemActionsBtn.setText(Messages.ActionBarComposite_Restore);
                restoreSystemActionsBtn.setToolTipText(Messages.ActionBarComposite_RestoreSystemDefinedActions);
                restoreSystemActionsBtn.setData("visTool",visTool); 
                gd = new GridData();
                gd.horizontalAlignment = SWT.LEFT;
                restoreSystemActionsBtn.setLayoutData(gd);
                Listener resetSystemActionBarsListener = new Listener() {
                    @Override
                    public void handleEvent(Event event) {
                        Button restoreSystemActionsBtn = (Button)event.widget;
                        IDLVisTool visTool = (IDLVisTool)restoreSystemActionsBtn.getData("visTool");
                        visTool.restoreSystemDefinedActionBars();
                        setActionBarsDirty();
                        ToolPaletteView.getInstance().showToolActions(visTool,true,true);
                    }
                };
                restoreSystemActionsBtn.addListener(SWT.Selection, resetSystemActionBarsListener);
            }

        }
        // The parent is laid out as well, because adding or removing the edit buttons changes the
        // title row's height.
        titleBar.layout(true);
        titleBar.getParent().layout(true);
    }


    
    public boolean isInEditMode() {
        return m_bActionBarEditMode;
    }


    /**
     * A null tool is ignored. The flag and tool are recorded, and the signatures backed up, before
     * the rebuild, so cancelActionBarEditMode has a backup to restore and the rebuilt bars show
     * edit controls.
     */
    public void startActionBarEditMode(IDLVisTool visTool) {
        if (visTool == null)
           return;


        m_bActionBarEditMode = true;
        m_editingActionBarForVisTool = visTool;
        // Clears the argument values remembered per bar index before editing starts.
        visTool.clearActionBarDropStates();
        visTool.backupActionSignatures();   // backs up the action signatures for canceling or recovering edits
        // The rest of the palette is disabled while editing. Accept and both cancel paths enable
        // it again.
        ToolPaletteView.getInstance().setVisPaletteEnabled(false);
        ToolPaletteView.getInstance().showToolActions(visTool, true, true);
    }

    
    /**
     * Does nothing unless edit mode is on. With bAskToSave true and pending edits, the user is
     * asked: No restores the backup, and Yes drops the backups and writes the catalog. In every
     * other case the backup is restored. All paths then reset dirty, re-enable the palette and
     * rebuild the tool's bars outside edit mode.
     */
    public void cancelActionBarEditMode(boolean bAskToSave) {
        if (m_bActionBarEditMode) {
            m_bActionBarEditMode = false;
            assert m_editingActionBarForVisTool != null : "m_editingActionBarForVisTool is null";


            if (bAskToSave && m_bActionBarsDirty) {
                // Ask user to save modifications they made
                Shell shell = PlatformUI.getWorkbench().getDisplay().getShells()[0];
                MessageBox msgBox = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO);

                msgBox.setMessage(Messages.ActionBarComposite_SaveActionModifications);
                msgBox.setText(Messages.ActionBarComposite_Question);
                int rc = msgBox.open();
                if (rc == SWT.NO) {
                    // No) restore the tool's action signatures
                    m_editingActionBarForVisTool.restoreBackupActionSignatures();
                }
                else {
                    // Yes) keep modifications
                    m_bActionBarEditMode=false;
                    m_editingActionBarForVisTool.removeAllActionSigBackups();
                    ToolPaletteView.getInstance().writeUserCatalog();
                } 
                
            }
            else {
                // Reached when no prompt is wanted or nothing changed. The backup is restored, so
                // any edits made are discarded.
                m_editingActionBarForVisTool.restoreBackupActionSignatures();
            }
            
            ToolPaletteView.getInstance().setVisPaletteEnabled(true);     
            m_bActionBarsDirty = false;
            // The edit flag is already false at this point, so the rebuilt bars have no edit
            // controls and get their context menus back.
            ToolPaletteView.getInstance().showToolActions(m_editingActionBarForVisTool, true,true);
        }
    }
    
    
    /**
     * Handles the Edit button. The button carries the signature, the tool and its bar, so one
     * shared handler serves every bar.
     */
    protected void handleActionBarEditButtonPush(Event event) {

        // This method handles the edit pushbutton on an action bar

        Button pbEditButton = (Button) event.widget;
        ActionSig sig = (ActionSig) pbEditButton.getData(CD_ACTION_SIG);
        IDLVisTool visTool = (IDLVisTool) pbEditButton.getData("visTool");
        ActionBar bar = (ActionBar)pbEditButton.getData(CD_ACTIONBAR);   // gives composite focus.
        // Marks the bar as focused before the dialog opens, because pressing the push button does
        // not always move focus to the bar.
        bar.internalFocusGained(false);                                        // This is needed as sometimes
                                                                          //  the pushbutton may not.
        showActionBarEditDialog(visTool,sig,false);
 
    }
    
    /**
     * Opens the edit dialog for one signature. On OK, a user-defined signature is changed in
     * place. A system-defined one is not changed; a new signature is added that passes the old
     * title as its final argument. On cancel with bRemoveActionOnDialogCancel, the signature is
     * removed, which undoes a drop that created it.
     */
    public void showActionBarEditDialog(IDLVisTool visTool,ActionSig sig,boolean bRemoveActionOnDialogCancel) {
        // The show index is taken before any change, so focus can return to the same position, or
        // the one above it, after the rebuild.
        int actionBarIndex = visTool.getActionBarShowIndexNumber( sig.m_title);
        setFocusOnActionBar( actionBarIndex);
        ActionBarEditDialog dlg = new ActionBarEditDialog(
                Display.getCurrent().getActiveShell(),
                Messages.ActionBarComposite_EditAction, visTool, sig,false);
        if (dlg.open() == InputDialog.OK) {
            // Set flag that some action bar settings are different
            setActionBarsDirty();

            ActionSig newSig = dlg.getNewActionSig(); // get the user input
            // The title is renamed through the tool first, while sig still holds the old title,
            // then the remaining edited fields are copied onto sig.
            if (sig.isUserDefined()) {
                // User-defined signature, just change the existing one in
                // place.
                visTool.changeActionTitle(sig.m_title, newSig.m_title);
                sig.applyEdits(newSig);

            } else {
                // System-defined signature
                visTool.addActionSignature(newSig.m_actionType, 
                        1,
                        newSig.m_procName, newSig.m_overplotCmd,
                        newSig.m_argNames,
                        newSig.m_staticArgs, newSig.m_desc,
                        newSig.m_title, sig.m_title);
            }
            ToolPaletteView.getInstance().showToolActions(visTool, true,true);        
        }
        else {
            // Used after a command drop created the signature. Cancelling removes it so the drop
            // leaves nothing behind.
            if( bRemoveActionOnDialogCancel) {
                visTool.closeActionSignature(sig);
                setActionBarsDirty();
                ToolPaletteView.getInstance().showToolActions(visTool, true,false);
                // Focus moves to the bar above the removed one, clamped at 0. For example,
                // removing the bar at index 3 focuses index 2, and removing index 0 focuses the
                // new first bar.
                actionBarIndex--;
                if( actionBarIndex < 0)
                    actionBarIndex = 0;
                setFocusOnActionBar( actionBarIndex);
            }
        }
    }
    
    /**
     * Creates the controls used in action bar edit mode (edit action, create new action from it,
     * move action, remove action)
     * @param actionbar - the action bar
     */
    public void createActionBarEditControls(IDLVisTool visTool, final ActionBar actionbar,final ActionSig sig) {

        Composite editComp = actionbar.addComposite(SWT.NONE,false);
        GridLayout gl = new GridLayout(2, true);
        gl.marginHeight = 0;
        gl.marginWidth = 0;
        gl.verticalSpacing = 0;
        editComp.setLayout(gl);
        // The row spans two columns of the bar's layout so the button and the toolbar stay on one
        // line.
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
        editComp.setLayoutData(gd);

        Button pbEditButton = new Button(editComp,SWT.FLAT);
        pbEditButton.setImage(getEditImage(sig));
        pbEditButton.setText(Messages.ActionBarComposite_Edit); 
        if( sig.isSystemDefined()) {
            pbEditButton.setToolTipText(" "+Messages.ActionBarComposite_EditSystemDefinedAction); //$NON-NLS-1$
        }
        else {
            pbEditButton.setToolTipText(" "+Messages.ActionBarComposite_EditUserDefinedAction); //$NON-NLS-1$
        }
        gd = new GridData(SWT.LEFT, SWT.FILL, true, false, 1, 1);
        gd.horizontalIndent = 3;
        pbEditButton.setLayoutData(gd);
        pbEditButton.setData(CD_ACTION_SIG, sig);
        pbEditButton.setData(CD_ACTIONBAR, actionbar);
        pbEditButton.setData("visTool",visTool);
        Listener editActionBarListener = new Listener() {
            @Override
            public void handleEvent(Event event) {
                handleActionBarEditButtonPush(event);   
            }
        };
        pbEditButton.addListener(SWT.Selection, editActionBarListener);
        
        // The toolbar and the bar point to each other. hookActionBarDragSupport reaches this
        // toolbar through the reorder item's parent, and the rearrange drag finds the bar again
        // through CD_ACTIONBAR.
        ToolBar toolBar = new ToolBar(editComp, SWT.FLAT|SWT.RIGHT);
        actionbar.setData(CD_ACTIONBARS_TOOLBAR,toolBar);        
        toolBar.setData(CD_ACTIONBAR,actionbar);
        gd = new GridData(SWT.RIGHT, SWT.FILL, true, true, 1, 1);
        toolBar.setLayoutData(gd);
        
        ToolItem createNewFromExistingButton = new ToolItem(toolBar,SWT.FLAT);
        createNewFromExistingButton.setImage(ToolPaletteView.getInstance().getAddActionBarFromExistingImage());
        createNewFromExistingButton.setData(CD_ACTION_SIG, sig);
        createNewFromExistingButton.setData("visTool",visTool);
        createNewFromExistingButton.setToolTipText(Messages.ActionBarComposite_CreateNewActionFromExistingAction);
       
        // Opens the dialog in create mode, seeded from this signature. On OK a new signature is
        // added with no replaced title, the bars are marked dirty and then rebuilt.
        Listener createNewFromExistingListener = new Listener() {
            @Override
            public void handleEvent(Event event) {
                ToolItem createNewFromExistingButton = (ToolItem)event.widget; 
                ActionSig sig = (ActionSig) createNewFromExistingButton.getData(CD_ACTION_SIG);
                IDLVisTool visTool = (IDLVisTool) createNewFromExistingButton.getData("visTool");
                // The bar is found through the toolbar because a ToolItem is not a Control and
                // cannot hold the bar itself.
                ActionBar bar = (ActionBar)createNewFromExistingButton.getParent().getData(CD_ACTIONBAR);   // gives composite focus.
                bar.internalFocusGained(false);
 
                ActionBarEditDialog dlg = new ActionBarEditDialog(
                        Display.getCurrent().getActiveShell(),
                        Messages.ActionBarComposite_CreateNewAction, 
                        visTool, sig, true);
                if ( dlg.open() == InputDialog.OK) {

                    // Set flag that some action bar settings are different
                    setActionBarsDirty();


                    // Add the new signature, then rebuild the action bars
                    ActionSig newSig = dlg.getNewActionSig(); // get the user input
                    visTool.addActionSignature(newSig.m_actionType, 
                            1,
                            newSig.m_procName, newSig.m_overplotCmd,
                            newSig.m_argNames,
                            newSig.m_staticArgs, newSig.m_desc,
                            newSig.m_title, null);
                    
                    ToolPaletteView.getInstance().showToolActions(visTool, true,true);            
                }
            }
        };
        createNewFromExistingButton.addListener(SWT.Selection, createNewFromExistingListener);


        // This item has no selection listener. Dragging its toolbar starts a rearrange once
        // hookActionBarDragSupport has made that toolbar a drag source.
        ToolItem moveButton = new ToolItem(toolBar,SWT.FLAT);
        moveButton.setImage(ToolPaletteView.getInstance().getReorderImage());
        moveButton.setToolTipText(Messages.ActionBarComposite_DragAction);

        actionbar.setData(CD_DRAG_TOOLITEM, moveButton);               // used for drag sources on the toolbar


        
        ToolItem closeButton = new ToolItem(toolBar,SWT.FLAT);
        closeButton.setImage(ToolPaletteView.getInstance().getCloseImage());
        closeButton.setData(CD_ACTION_SIG, sig);
        closeButton.setData("visTool",visTool);
        closeButton.setToolTipText(Messages.ActionBarComposite_RemoveAction);
       
        // The show index is read before closeActionSignature, because after removal the title no
        // longer maps to an index.
        Listener closeButtonListener = new Listener() {
            @Override
            public void handleEvent(Event event) {
                ToolItem closeButton = (ToolItem)event.widget;
                IDLVisTool visTool = (IDLVisTool)closeButton.getData("visTool");         
                ActionSig sig = (ActionSig) closeButton.getData(CD_ACTION_SIG);
                int actionBarIndex = visTool.getActionBarShowIndexNumber( sig.m_title);
                visTool.closeActionSignature(sig);
                setActionBarsDirty();
                ToolPaletteView.getInstance().showToolActions(visTool, true,false);
                // Moves focus up one bar after the removal, clamped at 0 so removing the first bar
                // focuses the new first bar.
                actionBarIndex--;
                if( actionBarIndex < 0)
                    actionBarIndex = 0;
                setFocusOnActionBar( actionBarIndex);
            }
        };
        closeButton.addListener(SWT.Selection, closeButtonListener );


        // Clicks anywhere in the header row move focus to this bar as well.
        actionbar.addMouseDownCausesFocusToAllKids(editComp);    
    }

    /**
     * Loaded from the plug-in bundle on first call and cached statically.
     */
    private Image getAddUserDefinedActionImage() {
        if( m_addUserDefinedImage == null) {
            URL url = FileLocator.find(ToolPalettePlugin.getDefault().getBundle(), new Path("icons/addUserDefinedAction16.png"), null);
            m_addUserDefinedImage = ImageDescriptor.createFromURL(url).createImage();
        }
        return m_addUserDefinedImage;
    }
    
    /**
     * Shares its cache field and icon file with the system-defined edit image, so whichever method
     * runs first creates the image for both.
     */
    private Image getRestoreSystemActionsImage() {
        if( m_editSystemDefinedImage == null) {
            URL url = FileLocator.find(ToolPalettePlugin.getDefault().getBundle(), new Path("icons/editSystemDefinedAction16.png"), null);
            m_editSystemDefinedImage = ImageDescriptor.createFromURL(url).createImage();
        }
        return m_editSystemDefinedImage;
    }

    /**
     * Loads both edit icons on the first call, then picks by the signature: system-defined
     * signatures get one icon, all others get the user-defined icon.
     */
    private Image getEditImage(ActionSig sig) {
        if( m_editSystemDefinedImage == null) {
            URL url = FileLocator.find(ToolPalettePlugin.getDefault().getBundle(), new Path("icons/editSystemDefinedAction16.png"), null);
            m_editSystemDefinedImage = ImageDescriptor.createFromURL(url).createImage();
        }
        if( m_editUserDefinedImage == null) {
            URL url = FileLocator.find(ToolPalettePlugin.getDefault().getBundle(), new Path("icons/editUserDefinedAction16.png"), null);
            m_editUserDefinedImage = ImageDescriptor.createFromURL(url).createImage();
        }
        if( sig.isSystemDefined())
            return m_editSystemDefinedImage;
        return m_editUserDefinedImage;
    }
    
    /**
     * Adds an area with a button and a drop site for creating a new action bar
     */
    public void createDropAreaToCreateANewActionBar(IDLVisTool visTool) {


        Composite addArea = new Composite(this, SWT.LEFT | SWT.BORDER);
        addArea.setData("visTool", visTool);
        GridLayout glayout = new GridLayout(1, false);
        glayout.verticalSpacing = 0;
        glayout.marginBottom = 1;
        addArea.setLayout(glayout);

        GridData gd = new GridData();
        gd.horizontalAlignment = SWT.FILL;
        gd.grabExcessHorizontalSpace = true;
        addArea.setLayoutData(gd);

        // Final so the anonymous listener can read the tool back from the button's data.
        final Button btnToShowAddDialog = new Button(addArea, SWT.FLAT);
        btnToShowAddDialog.setImage(getAddUserDefinedActionImage());
        btnToShowAddDialog.setText(Messages.ActionBarComposite_NewAction);
        btnToShowAddDialog.setToolTipText(Messages.ActionBarComposite_AddNewUserDefinedAction);
        btnToShowAddDialog.setData("visTool", visTool);
        Color color = btnToShowAddDialog.getDisplay().getSystemColor(SWT.COLOR_DARK_BLUE);
        gd = new GridData();
        gd.horizontalAlignment = SWT.CENTER;
        gd.grabExcessHorizontalSpace = true;
        btnToShowAddDialog.setLayoutData(gd);
        
        Label label = new Label(addArea, SWT.LEFT | SWT.WRAP);
        label.setText(Messages.ActionBarComposite_DragToCreateNew + Messages.ActionBarComposite_ToThisArea);
        LabelUtils.makeLabelColor(label,color);
        gd = new GridData();
        gd.horizontalAlignment = SWT.FILL;
        gd.grabExcessHorizontalSpace = true;
        label.setLayoutData(gd);

        // Registers the text drop handling on the area. The button below offers the same creation
        // through a blank dialog.
        makeNewActionBarADropSite(addArea);


        Listener listener = new Listener()
        {
            @Override
            public void handleEvent(Event event)
            {

                IDLVisTool visTool = (IDLVisTool) btnToShowAddDialog.getData("visTool");
                // A null signature opens an empty dialog. On OK the new signature is added with no
                // replaced title and the bars are rebuilt.
                ActionBarEditDialog dlg = new ActionBarEditDialog(Display.getCurrent().getActiveShell(),
                        Messages.ActionBarComposite_AddNewActionDlgTitle, 
                        visTool, null,true);
                if ( dlg.open() == InputDialog.OK) {


                    setActionBarsDirty();       // Set flag that some action bar settings are different

                    // Add the new signature, then rebuild the action bars
                    ActionSig newSig = dlg.getNewActionSig(); // get the user input

                    visTool.addActionSignature(newSig.m_actionType, 
                            1,
                            newSig.m_procName, newSig.m_overplotCmd,
                            newSig.m_argNames,
                            newSig.m_staticArgs, newSig.m_desc,
                            newSig.m_title, null);
                    ToolPaletteView.getInstance().showToolActions(visTool, true,false);            
                }
            }

        };
        btnToShowAddDialog.addListener(SWT.Selection, listener);

    }

    
    /**
     * Makes the new-action area accept dropped text only. The drop is parsed into a routine name,
     * positional arguments and static arguments, and a new processing action is created from them.
     */
    protected void makeNewActionBarADropSite(Composite addArea) { 
        DropTargetAdapter targetAdapter = new DropTargetAdapter() {


            @Override
            public void dragEnter(DropTargetEvent event) {
                // For default drops, use a copy operation if one is available
                if (event.detail == DND.DROP_DEFAULT) {
                    // A default drop is turned into a copy when the source offers one; otherwise
                    // it is refused.
                    event.detail = (event.operations & DND.DROP_COPY) != 0 ? DND.DROP_COPY : DND.DROP_NONE;
                }

                // Take the first matching data type
                int n = event.dataTypes.length;
                // A text type ends the scan. A local-selection type is recorded, but the scan goes
                // on, so a later text type still replaces it.
                for (int i = 0; i < n; i++) {

                    if (TextTransfer.getInstance().isSupportedType(event.dataTypes[i])) {
                        event.currentDataType = event.dataTypes[i];
                        break;
                    }

                    if (LocalSelectionTransfer.getTransfer().isSupportedType(event.dataTypes[i])) {
                        // Data is from a selection from the variable explorer tree
                        event.currentDataType = event.dataTypes[i];
                    }
                }
            }


            @Override
            public void dragOver(DropTargetEvent event) {
                event.feedback = DND.FEEDBACK_SELECT | DND.FEEDBACK_SCROLL;
            }


            @Override
            public void drop(DropTargetEvent event) {

                // Runs only for text. The target area carries the tool under "visTool", set by
                // createDropAreaToCreateANewActionBar.
                if (TextTransfer.getInstance().isSupportedType(event.currentDataType)) {
 
                    String commandText = (String) event.data;

                    DropTarget dropTarget = (DropTarget) event.getSource();
                    Composite area = (Composite) dropTarget.getControl();
                    IDLVisTool visTool = (IDLVisTool) area.getData("visTool");

                    // Get the procedure name and argument list from the
                    // command text.
                    String routineName = getRoutineNameFromCommandText(commandText);
                    ArrayList<String> argNames = getPositionalArgsFromCommandText(commandText);
                    String staticArgs = getStaticArgsFromCommandText(commandText);
                    if (routineName != null) {
                        // Add the signature
                        String title = visTool.generateUniqueActionTitle(null); // no title prefix.
                        visTool.addActionSignature(ActionSig.ActionType.PROCESSING, 1,
                                routineName, null, argNames, staticArgs, null, title, null);

                        setActionBarsDirty();       // Set flag that some action bar settings are different

                        // The rebuild must come first so the new signature has a bar. The dialog
                        // then opens with remove-on-cancel set, so cancelling removes the freshly
                        // dropped action.
                        ToolPaletteView.getInstance().showToolActions(visTool, true, false);
                        ActionSig sig = visTool.getActionSig(title);
                        showActionBarEditDialog(visTool,sig,true);
                    } else {
                        String message = Messages.ActionBarComposite_IllFormedCommandForAnAction +
                                "\n" + commandText + "\n" + Messages.ActionBarComposite_CommandMustBeAnIDLProcedure; //$NON-NLS-1$ //$NON-NLS-2$
                        String title = Messages.ActionBarComposite_UnableToCreateNewAction;
                        MessageDialog.openError(area.getShell(), title, message);
                    }
                }
            }
        };

        // Only text is registered. The adapter is also recorded so clear can detach it.
        int style = DND.DROP_DEFAULT | DND.DROP_COPY;
        Transfer[] types = new Transfer[] { TextTransfer.getInstance() // idl commands as text
        };

        DropTarget target = new DropTarget(addArea, style);
        target.setTransfer(types);
        target.addDropListener(targetAdapter);
        addToActionBarsDropListenerClearList(target, targetAdapter);
    }
    
    /**
     * Returns the first comma-separated token, trimmed. For example " oplot , a" gives "oplot",
     * and text with no comma gives the whole text trimmed.
     */
    protected String getRoutineNameFromCommandText(String commandText) {
        String[] t = commandText.split(",");
        if (t == null || t.length == 0)
            return commandText.trim();

        return t[0].trim();
    }

    /**
     * Returns, in their original order, the tokens after the first that pass validIDLVariableName.
     * Text with no comma gives an empty list.
     */
    protected ArrayList<String> getPositionalArgsFromCommandText(String commandText) {
        ArrayList<String> list = new ArrayList<String>();
        String[] t = commandText.split(","); // Assumes that commas are not used
                                             // in hash keywords.
        if (t != null && t.length > 1) {
            for (int i = 1; i < t.length; i++) {
                String token = t[i].trim();
                if (IDLVisTool.validIDLVariableName(token)) {
                    // Positional argument (not keyword or property)
                    list.add(token);
                }
            }
            return list;
        }

        return list;
    }
    

    /**
     * Joins, with ", ", the tokens after the first that fail validIDLVariableName. For "surface,
     * z, /shade, ax=30" this gives "/shade, ax=30" when z passes the check. Text with commas but
     * no failing tokens returns null, and text with no comma returns "".
     */
    protected String getStaticArgsFromCommandText(String commandText) {

        StringBuffer buf = new StringBuffer();

        String[] t = commandText.split(","); // Assumes that commas are not used
                                             // in hash keywords.
        if (t != null && t.length > 1) {
            for (int i = 1; i < t.length; i++) {
                String token = t[i].trim();
                if (!IDLVisTool.validIDLVariableName(token)) {
                    // Keyword or property
                    if (buf.length() > 0) {
                        buf.append( ", ");
                    }
                    buf.append( token);
                }
            }
            String returnVal = buf.toString();
            if( returnVal.trim().length() == 0)
                returnVal = null;
            return returnVal;
        }

        return ""; //$NON-NLS-1$
        
    }
    

    /**
     * Makes a bar and every inner composite and label of it drop targets sharing one adapter. The
     * adapter handles data drops that fill arguments outside edit mode, and rearrange drops that
     * reorder bars.
     */
    public void makeActionBarADropSite(ActionBar bar) { 

        DropTargetAdapter targetAdapter = new DropTargetAdapter() {

            @Override
            public void dragEnter(DropTargetEvent event) {

            	// An action bar of this composite is being dragged
            	if( m_actionBarDragSource != null) { 
                    // disallow dropping
                    event.detail = DND.DROP_NONE;
                    return;
            	}
            	
                // For default drops, use a copy operation if one is available
                if (event.detail == DND.DROP_DEFAULT) {
                    event.detail = (event.operations & DND.DROP_COPY) != 0 ? DND.DROP_COPY : DND.DROP_NONE;
                }

                // Take the first matching data type
                int n = event.dataTypes.length;
                for (int i = 0; i < n; i++) {

                    if (TextTransfer.getInstance().isSupportedType(event.dataTypes[i])) {
                    	// Text, file and tree-selection data fill arguments, so they are refused
                    	// in edit mode. Rearrange data is accepted in any mode.
                    	if( getInstance().isInEditMode()) {
                            // disallow dropping
                            event.detail = DND.DROP_NONE;
                    	}
                        else {
                            event.currentDataType = event.dataTypes[i];
                        }
                        break;
                    }

                    if (LocalSelectionTransfer.getTransfer().isSupportedType(event.dataTypes[i])
                            || FileTransfer.getInstance().isSupportedType(event.dataTypes[i])) {
                    	if( getInstance().isInEditMode()) {
                            // disallow dropping
                            event.detail = DND.DROP_NONE;
                    	}
                        else {
                            event.currentDataType = event.dataTypes[i];
                        }
                        break;
                    }

                    if (ControlRearrangeTransfer.getInstance().isSupportedType(event.dataTypes[i])) {
                        // Data is from an action bar drag source
                        event.currentDataType = event.dataTypes[i];
                        // A rearrange is always a move, whatever operation the platform proposed.
                        event.detail = DND.DROP_MOVE; // force to move
                        break;
                    }
                }
            }


            @Override
            public void dragOver(DropTargetEvent event) {
                // The nearest ScrolledComposite ancestor is found and auto-scrolled by the
                // pointer's y, so dragging near an edge reveals bars out of view.
                event.feedback = DND.FEEDBACK_SCROLL;
                DropTarget dt = (DropTarget) event.widget;
                Control targetControl = dt.getControl();
                Composite c;
                
                // Only Composite and Label targets are handled, matching the controls made drop
                // targets below. Labels start the parent search from their parent composite.
                if( targetControl instanceof Composite)
                    c = (Composite) targetControl;
                else if( targetControl instanceof Label)
                    c = targetControl.getParent();
                else
                    return;

                ScrolledComposite scrollComposite = null;
                while( c != null) {
                	if( c instanceof ScrolledComposite) {
                		scrollComposite = (ScrolledComposite) c;
                		break;
                	}
                	c = c.getParent();
                }
                
                if( scrollComposite != null) {
                    ToolPaletteView.getInstance().autoScrollComposite(scrollComposite, event.y);
                }

                // During a rearrange the bar under the pointer is highlighted as the insertion
                // point. The source bar itself is not highlighted.
                if (ControlRearrangeTransfer.getInstance().isSupportedType(event.currentDataType)) {
                    // Rearranging action bars
                    while( !(targetControl instanceof ActionBar)) {
                    	targetControl = targetControl.getParent();
                    }
                    ActionBar	targetActionbar = (ActionBar) targetControl;
                    if( targetActionbar != m_actionBarRearrangeDragSource) {
                    	highlightCurrentActionBarDropTarget( targetActionbar, new Point(event.x,event.y));
                    }
                    
                    return;
                }
            }


            @Override
            public void drop(DropTargetEvent event) {

                // The payload is the source bar's position as a String, set by the rearrange
                // dragSetData. Anything else is ignored.
                if (ControlRearrangeTransfer.getInstance().isSupportedType(event.currentDataType)) {
                    if( !(event.data instanceof String))
                        return;
                    // Rearranging action bars
                    // dragData is the action bar index number of the toolbar item being dragged
                    String strSourcePlotbarIndexNumber = (String) event.data;
                    int sourcePlotbarIndexNumber = Integer.parseInt(strSourcePlotbarIndexNumber);

                    int targetPlotbarIndexNumber = -1;
                    DropTarget dt = (DropTarget) event.widget;
                    Control targetControl = dt.getControl();
                    Composite targetComposite;

                    if( targetControl instanceof Composite)
                        targetComposite = (Composite) targetControl;
                    else if( targetControl instanceof Label)
                        targetComposite = targetControl.getParent();
                    else
                        return;

                    // Find the action bar containing targetControl.
                    while( !(targetComposite instanceof ActionBar)) {
                        targetComposite = targetComposite.getParent();
                    }
                    ActionBar targetActionBar = (ActionBar)targetComposite;
                    
                    // The target's index is its position in m_actionBars, the same numbering
                    // hookActionBarDragSupport gives the sources. The index stays -1 if the bar is
                    // not in the list.
                    for (int i = 0; i < m_actionBars.size(); i++) {
                        ActionBar pbar = m_actionBars.get(i);
                        if( pbar == targetActionBar) {
                            targetPlotbarIndexNumber = i;
                            break;
                        }
                    }

                    // Only take action if the move is really a move
                    if (sourcePlotbarIndexNumber != targetPlotbarIndexNumber) {
                        IDLVisTool vistool = (IDLVisTool)targetActionBar.getData("visTool");
                        if (targetActionBar.isInsertAbove()) {
                            vistool.moveBeforeActionSig(sourcePlotbarIndexNumber,
                                    targetPlotbarIndexNumber);
                        } else {
                            vistool.moveAfterActionSig(sourcePlotbarIndexNumber,
                                    targetPlotbarIndexNumber);
                        }
                        setActionBarsDirty();       // Set flag that some action bar settings are different
                    }       
                    
                    return;

                } else if (TextTransfer.getInstance().isSupportedType(event.currentDataType)
                        || FileTransfer.getInstance().isSupportedType(event.currentDataType)
                        || LocalSelectionTransfer.getTransfer().isSupportedType(event.currentDataType)) {

                    // dropping data from VariableExplorerPart tree or from a
                    // file

                	if( getInstance().isInEditMode()) {
                        // Data drops are refused in edit mode both in dragEnter and here, so
                        // argument values never change while signatures are being edited.
                        event.detail = DND.DROP_NONE;
                        return;
                	}
                	
                    String[] varNames = null;

                    // Get an array of IDL variable names from the dropped data
                    if( event.data instanceof TreeSelection) {
                        TreeSelection selection = (TreeSelection) event.data;
                        String idlVariables = TreeUtils.convertSelectionToCSVListOfVariableNames(selection);
                        varNames = idlVariables.split( ",");
                    }
                    else if( event.data instanceof String) {
                        varNames = getVarNamesFromDroppedText( (String)event.data);
                    }
                    else if( event.data instanceof String[]) {
                        // File names
                        varNames = (String[]) event.data;

                        // Quote the file names so they are passed as strings
                        for( int i=0; i < varNames.length; i++) {
                            varNames[i] = new StringBuilder().append('\'').append( varNames[i]).append('\'').toString();
                        }
                    }
                    else {
                        return;
                    }
                    
                    DropTarget dropTarget = (DropTarget) event.getSource();
                    Control targetControl = dropTarget.getControl();
                    Composite targetComposite;

                    if( targetControl instanceof Composite) {
                        targetComposite = (Composite) targetControl;
                    }
                    else if( targetControl instanceof Label) {
                        targetComposite = targetControl.getParent();
                    }
                    else {
                        return;
                    }

                    // Find the action bar containing targetControl.
                    while( !(targetComposite instanceof ActionBar)) {
                        targetComposite = targetComposite.getParent();
                    }
                    ActionBar	actionBar = (ActionBar) targetComposite;

                    ArrayList<Control> argLabels = (ArrayList<Control>) actionBar.getData(CD_ARGLABELS);
                    // Values fill the arguments in order, from argLabels entry 2. With three
                    // arguments the list has five entries, so i runs 0 to 2 and any extra dropped
                    // values are ignored.
                    for (int i = 0; i < varNames.length && i <= (argLabels.size() - 3); i++) {

                        Label l = (Label) argLabels.get(i + 2);
                        setArgValue(l, varNames[i]);
                    }

                    // The action button is enabled only when every argument now has a value. The
                    // values are saved under the bar's index so a rebuild restores them.
                    configurePlotBarActivationButton(argLabels);
                    saveActionBarState( actionBar, argLabels);
                    


                    // Want to possibly grow the parm composite so it isn't clipped
                    // by the action bar.

                    // Find composite that holds both action button and args
                    Control[] kids = actionBar.getChildren();
                    // The first child is laid out and packed to its new size before its second
                    // child, or only child, is measured for widening.
                    if( kids[0] instanceof Composite) {
                        Composite c = (Composite)kids[0];
                        
                        c.layout(true);
                        c.pack();

                        // Use the second child when there is more than one
                        Control[] kids2 = c.getChildren();
                        int index = 0;
                        if( kids2.length > 1)
                            index = 1;
                        if( kids2[index] instanceof Composite) {
                            possiblyGrowParmComposite( (Composite) kids2[index]); 
                        }

                    }
                    // The bar that received the drop takes focus. Its parent is repacked so the
                    // longer argument labels are not clipped.
                    actionBar.internalFocusGained(false);
                    actionBar.layout(true);
                    actionBar.getParent().pack();
                }
            }
        };

        int style = DND.DROP_DEFAULT | DND.DROP_MOVE | DND.DROP_COPY;
        Transfer[] types = new Transfer[] {
                LocalSelectionTransfer.getTransfer(),    // variable explorer tree selections
                TextTransfer.getInstance(),              // text selections
                FileTransfer.getInstance(),              // files
                ControlRearrangeTransfer.getInstance(),  // action bars being rearranged
        };

        // Every inner composite and label gets its own DropTarget with the same adapter, so drops
        // that land on a child reach the same handler as drops on the bar. Each pair is registered
        // for clear.
        DropTarget target = new DropTarget(bar, style);
        target.setTransfer(types);
        target.addDropListener(targetAdapter);
        addToActionBarsDropListenerClearList(target, targetAdapter);


        // Set the inner composites and labels to be drop targets
        Vector<Control> innerCompositesAndLabels = bar.getInnerCompositesAndLabels();
        Iterator<Control> iterator = innerCompositesAndLabels.iterator();
        while (iterator.hasNext()) {
            Control composite = iterator.next();
            target = new DropTarget(composite, style);
            target.setTransfer(types);
            target.addDropListener(targetAdapter);
            addToActionBarsDropListenerClearList(target, targetAdapter);
        }
    }

    /**
     * Splits dropped text at commas outside quotes and brackets. For "a, b[1,2], 'x,y'" the
     * top-level commas are at 1 and 9, giving "a", "b[1,2]" and " 'x,y'". The last piece is not
     * trimmed here; setArgValue trims it.
     */
    protected String[] getVarNamesFromDroppedText(String droppedText) {

        // Find indexes of commas in droppedText
        ArrayList<Integer> commaIndexes = getIndexesOfCommasInDroppedText( droppedText);
                
        // Extract the variable names from the text string
        
        String[] varNames = new String[ commaIndexes.size()+1];
        
        for( int i=0; i < commaIndexes.size(); i++) {
            int start;
            if( i == 0) {
                start = 0;
            }
            else {
                start = commaIndexes.get(i-1).intValue()+1;
            }
            int stop = commaIndexes.get(i).intValue()+1;

            // stop is one past the comma, so stop-1 ends the piece just before that comma.
            varNames[i] = droppedText.substring(start,stop-1).trim();
        }
        
        // With no top-level comma, the whole text is the single value.
        if( commaIndexes.size() < 1) {
            varNames[0] = droppedText;
        }
        else {
            varNames[ varNames.length-1] = droppedText.substring(commaIndexes.get( commaIndexes.size()-1)+1);
        }
        
        return varNames;
    }
    
    /**
     * Returns the positions of commas that lie outside quotes and brackets. Either quote character
     * toggles one shared quote flag, '[' sets and ']' clears the bracket flag, and a comma is
     * recorded only while both flags are off.
     */
    private static ArrayList<Integer> getIndexesOfCommasInDroppedText(String droppedText) {

        ArrayList<Integer> indexes = new ArrayList<Integer>();
        
        boolean bInsideArray = false;       
        boolean bInsideQuote = false;
        
        char[] chars = droppedText.toCharArray();
        
        int i=0;
        for( i=0; i < chars.length; i++) {
            char c = chars[i];
            if( c == '\''|| c == '\"') {
                if( bInsideQuote) {
                    bInsideQuote = false;
                }
                else {
                    bInsideQuote = true;
                }
            }
            else if( c == '[') {
                bInsideArray = true;
            }
            else if( c == ']') {
                bInsideArray = false;
            }
            else if( bInsideQuote) {
                continue;
            }
            else if( bInsideArray) {
                continue;
            }
            else if( c == ',') {
                indexes.add( new Integer(i));
            }
        }
        
        return indexes;
    }
    
    
    /**
     * Builds the overplot command for dragging onto a viewer. It is the expanded overplot command,
     * then each argument value or its name when empty, then the expanded static arguments. For
     * example, oplot with x unset, y = d2 and static "/xlog" gives "oplot, x, d2, /xlog".
     */
    protected String getOverplotCommand(Control control,ActionSig sig) {

        // Construct the overplot command from the argument values
        // and the static arguments
        ArrayList<Control> argLabels = (ArrayList<Control>) control.getData(CD_ARGLABELS);
        String staticArgs = (String) control.getData(CD_STATICARGS);
        String procName = (String) control.getData(CD_PROCNAME);
        StringBuffer idlVariables = new StringBuffer();

        // Get the values of the IDL variables from the argument labels
        // The first two entries are the toolbar and the drag label
        for (int i = 2; i < argLabels.size(); i++) {
            Label label = (Label) argLabels.get(i);
            String nullValue = (String) label.getData(CD_ARG_NULL_VALUE);

            String argValue = getArgValue(label);
            // An empty argument falls back to its null value, which is the argument name, so every
            // position in the list is filled.
            if (argValue == null || argValue.trim().length() == 0) {
                argValue = nullValue;
            }
            idlVariables.append(argValue);

            if (i < argLabels.size() - 1) {
                idlVariables.append(", "); //$NON-NLS-1$
            }
        }

        // Bundle up the command with its variable arguments
        String plotCommand = IDLVisTool.doMacroVariableExpansionOnStaticArgs( sig.m_overplotCmd, sig.m_procName, null);
        if (idlVariables.length() > 0) {
            plotCommand += ", " + idlVariables.toString(); //$NON-NLS-1$
        }

        // Add the action's static arguments to the plotCommand if they
        // are present
        if (staticArgs != null && staticArgs.trim().length() > 0) { 
            // The static arguments are expanded with the procedure name and the argument list. If
            // the expansion yields null or empty text, nothing is appended.
            staticArgs = IDLVisTool.doMacroVariableExpansionOnStaticArgs( staticArgs, procName, idlVariables.toString());
            if( staticArgs != null && staticArgs.length() > 0)
                plotCommand += ", " + staticArgs; //$NON-NLS-1$
        }
        
        return plotCommand;
    }


    /**
     * Reads the signature stored on the control by makeADragSourceForPlotOverlayCommand.
     */
    protected ActionSig getHandleToActionBeingDrug(Control control) {
    // Returns the signature of the action bar that is being dragged
    ActionSig actionSig = (ActionSig) control.getData(CD_ACTION_SIG);
    return actionSig;
    }


    /**
     * Builds the command text. With bJustRawCommand, each argument is its name and macros are not
     * expanded, which gives the tooltip and the ActionBarCopyTransfer form. Otherwise argument
     * values are used. For plot with x unset, y = d2 and static "/ylog", raw gives "plot, x, y,
     * /ylog" and normal gives "plot, x, d2, /ylog" after expansion.
     */
    protected String getPlotCommand(Control control, boolean bJustRawCommand, String overPlotCmd) {

        // Construct the command from the argument values
        // and the static arguments
        ArrayList<Control> argLabels = (ArrayList<Control>) control.getData(CD_ARGLABELS);
        String staticArgs = (String) control.getData(CD_STATICARGS);
        String procName;
        // A non-null overPlotCmd replaces the procedure name. createActionBar uses this to show
        // the overplot form in the tooltip.
        if( overPlotCmd == null) {
            procName = (String) control.getData(CD_PROCNAME);
        }
        else {
            procName = overPlotCmd;
        }
        StringBuffer idlVariables = new StringBuffer();

        // Get the values of the IDL variables from the argument labels
        // The first two entries are the toolbar and the drag label
        for (int i = 2; i < argLabels.size(); i++) {
            Label label = (Label) argLabels.get(i);
            String nullValue = (String) label.getData(CD_ARG_NULL_VALUE);
            if (bJustRawCommand) {
                idlVariables.append(nullValue);
            }
            else {
                String argValue = getArgValue( label);
                if( argValue == null || argValue.trim().length() == 0)
                    argValue = nullValue;
                idlVariables.append(argValue);
            }

            if (i < argLabels.size() - 1) {
                idlVariables.append(", "); //$NON-NLS-1$
            }
        }

        // Bundle up the command with its variable arguments
        String plotCommand = procName;
        if (idlVariables.length() > 0) {
            plotCommand += ", " + idlVariables.toString(); //$NON-NLS-1$
        }

        // If this is not a raw command, expand the macro variables
        // in the static arguments.
        if (staticArgs != null && staticArgs.trim().length() > 0) { 
            if( !bJustRawCommand) {
                staticArgs = IDLVisTool.doMacroVariableExpansionOnStaticArgs( staticArgs, procName, idlVariables.toString());
            }
            if( staticArgs != null && staticArgs.length() > 0)
                plotCommand += ", " + staticArgs; //$NON-NLS-1$
        }

        return plotCommand;
    }


    /**
     * Stores on each control the tool, argument list, static arguments, procedure name and
     * signature that the drag handlers read. Controls that already hold "DragSource" data are
     * skipped, because SWT keeps a control's DragSource under that key and refuses a second one.
     */
    protected void makeADragSourceForPlotOverlayCommand(ArrayList<Control> controls, IDLVisTool visTool, ArrayList<Control> argLabels, String staticArgs, ActionSig sig) {

        // Set data on all controls in the next for statement
        for( Control control : controls) {
            if( control.getData("DragSource") != null)
                continue;

            control.setData("visTool", visTool);
            control.setData(CD_ARGLABELS, argLabels);
            control.setData(CD_STATICARGS, staticArgs);
            control.setData(CD_PROCNAME, sig.m_procName); // used for static args macro expansion
            control.setData(CD_ACTION_SIG, sig);
            makeControlADragSourceForPlotOverlayCommand(control);
        }
    }

    /**
     * Makes one control drag out its bar's action. The drag image shows the action title, the
     * static drag fields on IDLVisTool are set for the drop sites, and the data is the command
     * text in the requested form.
     */
    protected void makeControlADragSourceForPlotOverlayCommand(Control control) {
        int operations = DND.DROP_DEFAULT | DND.DROP_COPY;
        final DragSource source = new DragSource(control, operations);

        source.setDragSourceEffect(new DragSourceEffect(control) {
            Image m_dragImage;

            @Override
            public void dragStart(DragSourceEvent event) {
                DragSource ds = (DragSource) event.getSource();
                Control control = ds.getControl();

                // Want to use the most outer composite so the label
                // starts on the very left of the action bar.
                // Use the action sig title to display a useful informative
                // drag icon.
                while( control != null && !(control instanceof ActionBar)) {
                    control = control.getParent();
                }
                
                if( control == null)
                    return;
                
                // While this is set, this composite's bars refuse drops. dragFinished clears it.
                m_actionBarDragSource = control;

                ActionSig sig = (ActionSig) control.getData(CD_ACTION_SIG);

                // A temporary label measures the title in the label font and is disposed once the
                // image is drawn.
                Label l = new Label(control.getParent(), SWT.NONE);
                if (sig.m_title != null)
                    l.setText(sig.m_title);
                // The image is 12 pixels wider than the text, and the text is drawn at x = 12. A
                // 90-pixel title gives a 102-pixel image.
                final int X_INDENT_PIX = 12;
                l.setSize(l.computeSize(SWT.DEFAULT, SWT.DEFAULT));
                Point size = l.getSize();
                size.x += X_INDENT_PIX;

                m_dragImage = new Image(control.getDisplay(), size.x, size.y);

                GC gc = new GC(m_dragImage);
                gc.setFont(l.getFont());
                gc.setForeground(control.getDisplay().getSystemColor(SWT.COLOR_BLACK));
                gc.setBackground(control.getDisplay().getSystemColor(SWT.COLOR_WHITE));
                gc.drawText(l.getText(), X_INDENT_PIX, 0);
                gc.dispose();
                l.dispose();

                event.image = m_dragImage;
            }


            @Override
            public void dragFinished(DragSourceEvent event) {
                // The image is created in dragStart, so it is freed here once per drag.
                m_dragImage.dispose();
                m_actionBarDragSource = null;
            }
        });

        // Specify the data type(s) to be dragged
        Transfer[] types = new Transfer[] { ActionBarCopyTransfer.getInstance(), // raw action command
                PlotOverlayCommandTransfer.getInstance(), // overplot command
                TextTransfer.getInstance() // action command
        };
        source.setTransfer(types);

        source.addDragListener(new DragSourceListener() {
            @Override
            public void dragStart(DragSourceEvent event) {
                // Remember the signature being dragged. It is used to
                // disallow dropping an action onto a tool that already
                // contains it.

                DragSource ds = (DragSource) event.getSource();
                Control control = ds.getControl();
                // A disabled control cannot start a drag, so a bar whose button is disabled cannot
                // be dragged out.
                if (!control.isEnabled()) { // not enabled, don't do the drag
                    event.doit = false;
                } else {
                    // The signature is published so argument drop sites can refuse an action
                    // dropped on a tool that already contains it.
                    IDLVisTool.setHandleToActionBeingDrug( getHandleToActionBeingDrug(control));

                    // Support for dropping action bar onto data viewer
                    ActionSig sig = (ActionSig) control.getData(CD_ACTION_SIG);
                    // Overplot data is published only when the signature has a non-blank overplot
                    // command. dragFinished clears it.
                    if (sig.m_overplotCmd != null && sig.m_overplotCmd.trim().length() > 0) {
                        IDLVisTool.setOverplotDragData( getOverplotCommand(control,sig));
                    }
                }
            }


            @Override
            public void dragSetData(DragSourceEvent event) {

                // Provide data in a requested format
                event.data = ""; //$NON-NLS-1$
                DragSource ds = (DragSource) event.getSource();
                Control control = ds.getControl();
                if (PlotOverlayCommandTransfer.getInstance().isSupportedType(event.dataType)
                        || TextTransfer.getInstance().isSupportedType(event.dataType)) {

                    // Text and overplot requests get the command with the current argument values.
                    // ActionBarCopyTransfer gets the raw form with the argument names.
                    event.data = getPlotCommand( control,false,null);

                    // Get a handle to the bar being dragged
                    // this is used for comparing the source and destination bars
                    IDLVisTool.setHandleToActionBeingDrug(getHandleToActionBeingDrug(control));
                }

                else if (ActionBarCopyTransfer.getInstance().isSupportedType(event.dataType)) {
                    // Raw command without argument values
                    event.data = getPlotCommand(control,  true,null);

                    // Get a handle to the bar being dragged
                    IDLVisTool.setHandleToActionBeingDrug(getHandleToActionBeingDrug(control));
                }
            }

            @Override
            public void dragFinished(DragSourceEvent event) {
                // Both static handles are cleared so a later drop does not see a drag that has
                // ended.
                IDLVisTool.setOverplotDragData(null);
                IDLVisTool.setHandleToActionBeingDrug(null);
            }

        });
    }


    /**
     * Add a comma between arguments
     * 
     * @param c
     *            is the composite to add the comma to
     */
    protected void addComma(Composite c) {
        Label l = new Label(c, SWT.LEFT);
        l.setText(","); //$NON-NLS-1$
        l.setFont(ToolPaletteView.MONO_FONT);
    }

    /**
     * Builds a bar for one signature. It adds the optional edit header, title and description, a
     * parameter row of toolbar and argument labels, and the optional static-argument row. Saved
     * values for barIndex are restored, and the bar is wired as a drop site and a command drag
     * source. The hover text is built last.
     */
    public ActionBar createActionBar(
        int barIndex,
        IDLVisTool visTool, 
        ActionSig sig) {


        ArrayList<Control> controlsThatCanDragPlotCommand = new ArrayList<Control>();
        StringBuilder actionBarToolTipText = new StringBuilder();
        ArrayList<String> argNames = sig.m_argNames;
        String staticArgs = sig.m_staticArgs;
        String action_description = sig.m_desc;
        String action_title = sig.m_title; // user-supplied action title, otherwise null

        // Create a new action bar and add it to the vector of action bars
        ActionBar actionBar = new ActionBar(this, SWT.BORDER);
        // The bar is linked to the signature twice, through setActionBar and through m_plotBar.
        sig.setActionBar(actionBar);
        // The bars' order in m_actionBars is their creation order. Rearrange and focus code treat
        // positions in this list as bar indexes.
        m_actionBars.add( actionBar);
        actionBar.setData(CD_SIGID, sig.m_title);
        actionBar.setData("visTool",visTool);
        // barIndex keys the saved drop state, so it must match the index used with
        // getActionBarDropState below.
        actionBar.setData(CD_ACTIONBAR_INDEX,new Integer(barIndex));
        controlsThatCanDragPlotCommand.add(actionBar);

        GridData gd = new GridData();
        gd.horizontalAlignment = SWT.FILL;
        gd.grabExcessHorizontalSpace = true;
        actionBar.setLayoutData(gd);
        sig.m_plotBar = actionBar;

        // The edit header goes in before anything else, so in edit mode it is the bar's first row.
        if( isInEditMode()) {
            // Create the header containing buttons for edit actions button bar
            createActionBarEditControls(visTool,actionBar,sig);
        }

        if( action_title != null && action_title.trim().length() > 0) {
            Label title = actionBar.addLabel(SWT.LEFT | SWT.WRAP, true);
            controlsThatCanDragPlotCommand.add(title);
            
            title.setText( ToolPaletteView.getInstance().duplicateAmpersands(action_title));
            gd = new GridData();
            gd.horizontalAlignment = SWT.FILL;
            gd.grabExcessHorizontalSpace = true;
            gd.verticalIndent = 1;
            gd.horizontalIndent = 5;
            // The hover text is HTML, so the title and description are encoded before being
            // appended.
            actionBarToolTipText.append("<b>"+Messages.ActionBarComposite_Title+"</b><br><dd>"); //$NON-NLS-1$ //$NON-NLS-2$
            actionBarToolTipText.append( ToolCatalogParser.HTMLEncode( action_title));
            
            // In edit mode the title is bold and indented 3 pixels to line up with the edit row.
            // Otherwise it is indented 5 pixels.
            if( isInEditMode()) {
                LabelUtils.makeLabelBold( title);
                gd.horizontalIndent = 3;
            }
            else {
                gd.horizontalIndent = 5;
            }
            title.setLayoutData(gd);
        }

        if( action_description != null && action_description.trim().length() > 0) {
            actionBarToolTipText.append( "<br><b>"+Messages.ActionBarComposite_Description+"</b><br><dd>"); //$NON-NLS-1$ //$NON-NLS-2$
            actionBarToolTipText.append( ToolCatalogParser.HTMLEncode( action_description));
        }


        // The description is shown as a label only in edit mode. In normal mode it appears only in
        // the hover text.
        if( isInEditMode() && action_description != null && action_description.trim().length() > 0) {

            // Show the action description while editing
            Label desc = actionBar.addLabel(SWT.LEFT | SWT.WRAP, true);
            controlsThatCanDragPlotCommand.add(desc);

            desc.setText(action_description);
            gd = new GridData();
            gd.horizontalAlignment = SWT.FILL;
            gd.grabExcessHorizontalSpace = true;
            gd.verticalIndent = 3;
            gd.horizontalIndent = 3;
            desc.setLayoutData(gd);
        }


        // Controls
        Composite parambar = actionBar.addComposite(SWT.NONE,false);
        controlsThatCanDragPlotCommand.add(parambar);
        controlsThatCanDragPlotCommand.add(actionBar.getInnerComposite());

        // With four or more arguments the row has four columns, and arguments are wrapped two per
        // row. With fewer, ten columns keep up to three arguments on one line without stretching
        // the gaps between commas.
        GridLayout glayout = new GridLayout(-1, false);
        if (argNames.size() >= 4) {
            glayout.numColumns = 4;
        } else {
            // create extra columns to prevent expanding between commas
            glayout.numColumns = 10;
        }
        glayout.verticalSpacing = 0;
        glayout.horizontalSpacing = 2;
        glayout.marginHeight = 0;
        glayout.marginWidth = 0;
        glayout.makeColumnsEqualWidth = false;
        parambar.setLayout(glayout);

        gd = new GridData();
        gd.horizontalAlignment = SWT.LEFT;
        gd.grabExcessHorizontalSpace = true;
        parambar.setLayoutData(gd);

        // Containing labels for drag and drop operations (used when
        // manipulating parameters)
        ArrayList<Control> argLabels = new ArrayList<Control>(); // list of
                                                                     // labels for
                                                                     // arguments
                                                                     // and toolbar

        Label dragPlotCommandLabel = null;
        // The blank label fills the first column, so the toolbar and the arguments start in the
        // same column on every row.
        new Label( parambar, SWT.NONE); // need to keep layout proper

        ToolBar actionButtonToolBar = createActionButtonToolBar(
                parambar, 
                visTool, 
                argLabels, 
                sig);
        // Entries 0 and 1 must be added before any argument so the argument labels start at entry
        // 2.
        argLabels.add(actionButtonToolBar); // add the action button toolbar

        argLabels.add(dragPlotCommandLabel); // add the drag indicator


        // restore state if states were saved.
        int nArgs = argNames.size();
        String[] previousValues = visTool.getActionBarDropState(barIndex);

        // iDum is the argument index that starts the next wrapped row. With five arguments, two
        // filler labels are added before arguments 2 and 4, so each later pair lines up under the
        // first pair.
        int iDum = 2; // argument index at which the next row of the list starts
        for (int i = 0; i < nArgs; i++) {

            // The counter is static, so argument IDs are unique across every bar.
            // clearArgID2plotBarArgHash resets it.
            m_nArgID++; // used to drag arguments between action bars
            String argID = Integer.toString(m_nArgID);

            if (nArgs >= 4) {
                // Check if it is time to wrap argument list by inserting dummy labels into the
                // gridded layout.
                if( i == iDum) {
                    new Label(parambar, SWT.NONE);
                    new Label(parambar, SWT.NONE);
                    iDum +=2;
                }
            }
            
            // Add the argument label
            Composite labelComposite = new Composite(parambar,SWT.BORDER);
            GridLayout gl = new GridLayout(2, false);
            gl.marginHeight = 0;
            gl.marginWidth = 2;
            gl.horizontalSpacing = 0; 
            labelComposite.setLayout(gl);

            Label arg = new Label(labelComposite, SWT.LEFT);
            arg.setData(CD_ARGID, argID);
            arg.setData(CD_ARGLABELS, argLabels);
            arg.setData(CD_ACTIONBAR, actionBar);

            gd = new GridData();
            gd.grabExcessHorizontalSpace = true;
            gd.horizontalAlignment = SWT.LEFT;
            arg.setLayoutData(gd);

            String arg_name = argNames.get(i);
            // The argument name becomes the null value: it is shown in italic black until a value
            // is set.
            setArgNullValue(arg, arg_name);

            arg.setToolTipText(arg_name);
            arg.setFont(ToolPaletteView.MONO_FONT);
            argLabels.add(arg);

            // The comma is added only between arguments, so three arguments get commas after the
            // first two.
            if (i + 1 < nArgs) {
                addComma(labelComposite);
            }

            addDnDtoArgLabel( labelComposite, arg);
            // Registers the label under its ID so an argument drop can find the source label from
            // the ID string it receives.
            m_argID2plotBarArgHash.put(argID, arg);


            // restore state
            if( previousValues != null
                    && i < previousValues.length
                    && !previousValues[i].equals( PARM_HAS_NO_VALUE)) {
                // A saved value is restored only if it exists for this position and is not
                // PARM_HAS_NO_VALUE.
                setArgValue(arg, previousValues[i]);
            }
            labelComposite.pack(true);

        }

        // The row is laid out and packed first, because possiblyGrowParmComposite reads its
        // current size.
        parambar.layout(true); // Needed
        parambar.pack(true); // Needed

        possiblyGrowParmComposite( parambar);

        //update action button
        configurePlotBarActivationButton(argLabels);


        // Support focus request if user selects anywhere in composite
        actionBar.addMouseDownCausesFocusToAllKids(parambar);

        // Show the static arguments if the mode is set
        if( (m_bActionBarEditMode || isShowingKeywords()) && staticArgs != null && staticArgs.trim().length() > 0) {

            // Static arguments get their own row in edit mode, or when the keywords preference is
            // on.
            Composite c = actionBar.addComposite(SWT.NONE,true);

            // Creates a label holding the static arguments
            createStaticArgsComposite(controlsThatCanDragPlotCommand,c,staticArgs);

            // Support focus request if user selects anywhere in composite
            actionBar.addMouseDownCausesFocusToAllKids(c);

            actionBar.addHoverHelpToControl(c); // Support hover help
        }
        // Stored on the bar for data drops, which read the argument labels from the bar.
        actionBar.setData(CD_ARGLABELS, argLabels);
        
        // Called after every inner control exists, because makeActionBarADropSite registers the
        // bar's inner composites and labels as they are at call time.
        makeActionBarADropSite(actionBar);

        actionBar.layout(true);
        actionBar.pack(true);

        // ---- Make it a drag source (for drag and drop operations) ----
        makeADragSourceForPlotOverlayCommand(controlsThatCanDragPlotCommand, visTool, argLabels, staticArgs, sig);


        // Support hover help
        actionBarToolTipText.append("<br><b>"+Messages.ActionBarComposite_Action+"</b><br><dd>");  //$NON-NLS-1$//$NON-NLS-2$
        // The hover text shows the raw command with the argument names. The overplot form follows
        // when the signature has one.
        actionBarToolTipText.append(getPlotCommand(parambar,true,null));
        
        if( sig.hasOverplotCommand()) {
            String overPlotCmd = IDLVisTool.doMacroVariableExpansionOnStaticArgs( sig.m_overplotCmd, sig.m_procName, null);
            actionBarToolTipText.append("<br><b>"+Messages.ActionBarComposite_OverplotCommand+"</b><br><dd>");  //$NON-NLS-1$//$NON-NLS-2$
            actionBarToolTipText.append(getPlotCommand(parambar,true,overPlotCmd));           
        }
        actionBar.setToolTipText(actionBarToolTipText.toString());
        // The context menu is added only outside edit mode.
        if( !isInEditMode()) {
            actionBar.addContextMenu();
        }
        return actionBar;
    }


    /**
     * Wraps the action in a ToolBarManager. A signature with an overplot command gets the variant
     * that has a menu; all others get the plain push button.
     */
    private ToolBar createActionButtonToolBar(Composite parambar, IDLVisTool visTool, ArrayList<Control> argLabels,
            ActionSig sig) {
        
        ToolBarManager tbm = new ToolBarManager(SWT.FLAT | SWT.HORIZONTAL);

        if( !sig.hasOverplotCommand()) {
            tbm.add( new ActionBarPushButtonCommandAction( visTool, argLabels, sig));
        }
        else {
            tbm.add( new ActionBarPushButtonWithMenuCommandAction( visTool, argLabels, sig));
        }
        ToolBar tb = tbm.createControl(parambar);
        
        return tb;
    }

    
    /**
     * Reads a boolean preference. IPreferenceStore returns false when the key has no value.
     */
    public boolean isShowingKeywords() {
        IPreferenceStore pref_store = UIPreferenceManager.getPreferenceStore();
        boolean bShowingKeywords = pref_store.getBoolean("IDLDT_VISMGR_showing_KEYWORDS"); //$NON-NLS-1$
        return bShowingKeywords;
    }

    /**
     * Fills a one-column composite with a wrapping label of the static arguments and adds the
     * label to the drag controls, so it can start a command drag too.
     */
    protected void createStaticArgsComposite(ArrayList<Control> controls, Composite c, String staticArgs) {
        
        GridLayout glayout1 = new GridLayout(1,false);
        glayout1.marginHeight = 0;
        glayout1.verticalSpacing = 0;
        glayout1.marginWidth = 0;
        c.setLayout(glayout1);
        c.setLayoutData(new GridData (SWT.FILL, SWT.FILL, true, true, 1, 1));
        
        Label staticArgsLabel = new Label(c, SWT.NONE | SWT.WRAP);
        // The leading ", " makes the row read as a continuation of the argument list above it.
        staticArgsLabel.setText( ", " + staticArgs); //$NON-NLS-1$
        controls.add(staticArgsLabel);

        GridData gd = new GridData();
        gd.horizontalAlignment = SWT.FILL;
        gd.verticalAlignment = SWT.FILL;
        gd.grabExcessHorizontalSpace = true;
        gd.grabExcessVerticalSpace = true;
        gd.horizontalIndent = 4;
        staticArgsLabel.setLayoutData(gd);
    }
    
    /**
     * Returns the control itself if it is a Composite, otherwise its nearest Composite ancestor.
     * For an argument label this is the bordered box that holds CD_ARG_LABEL.
     */
    protected Composite getArgComposite(Control theControl) {
        Control control = theControl;

        while( !(control instanceof Composite)) {
            control = control.getParent();
        }
        return (Composite)control;
    }
    

    /**
     * The box and each of its children get their own move-only DragSource, so the drag starts
     * wherever the pointer lands. Starting at index -1 covers the box itself.
     */
    protected void makeArgLabelADragSource(Composite argComposite) {
        int operations = DND.DROP_MOVE; // ArgLabels may be moved only

        // Make all children of the arg composite part of the drag source
        Control[] kids = argComposite.getChildren();

        Control kid;
        for( int i=-1; i < kids.length; i++) {
            if( i == -1) {
                kid = argComposite; // the composite itself
            }
            else {
                kid = kids[i];
            }

            final DragSource source = new DragSource(kid, operations);

            source.setDragSourceEffect( new DragSourceEffect( kid) {
                public void dragStart(DragSourceEvent event) {
                    event.image = ToolPaletteView.getInstance().getArgSwapIcon();
                }
            });

            // Specify the data type(s) to be dragged
            Transfer[] types = new Transfer[] { ArgTransfer.getInstance() };      // argument IDs

            source.setTransfer(types);

            source.addDragListener(new DragSourceListener() {
                public void dragStart(DragSourceEvent event) {

                    DragSource ds = (DragSource) event.getSource();
                    Control control = ds.getControl(); // the control picked up with the mouse

                    // Find the argLabel with the data
                    Label argLabel = (Label) getArgComposite(control).getData(CD_ARG_LABEL);

                    Boolean hasData = (Boolean)argLabel.getData(CD_ARG_HAS_DATA);
                    // A drag is refused when the label is empty or has no value, so only set
                    // values can be moved. A started drag turns the label green, and dragFinished
                    // clears the colour.
                    if( argLabel.getText().length() == 0 || !hasData) {
                        event.doit = false;
                    }
                    else {
                        argLabel.setBackground(argLabel.getDisplay().getSystemColor(SWT.COLOR_GREEN));
                    }
                }

                public void dragSetData(DragSourceEvent event) {

                    // Provide data in a requested format
                    if (ArgTransfer.getInstance().isSupportedType(event.dataType)) {
                        DragSource ds = (DragSource) event.getSource();
                        Control control = ds.getControl();  // The control picked up with the mouse

                        // Find the argLabel with attached data
                        Label argLabel = (Label) getArgComposite(control).getData(CD_ARG_LABEL);

                        // The payload is the argument ID string, which the drop side maps back to
                        // the label through m_argID2plotBarArgHash.
                        event.data = argLabel.getData(CD_ARGID);
                    }
                }

                public void dragFinished(DragSourceEvent event) {

                    DragSource ds = (DragSource) event.getSource();
                    Control control = ds.getControl(); // the control picked up with the mouse
                    Label argLabel = (Label) getArgComposite(control).getData(CD_ARG_LABEL);
                    argLabel.setBackground(null);
                }
            });

        }  // end of children loop

    }

    /**
     * Makes an argument box and its children drop targets. They take argument moves or swaps,
     * text, files and tree selections, all refused in edit mode.
     */
    protected void makeArgLabelADropSite(Composite argComposite) {

        DropTargetAdapter targetAdapter = new DropTargetAdapter() {

            @Override
            public void dragEnter(DropTargetEvent event) {

            	if( getInstance().isInEditMode()) {
                    // disallow dropping
                    event.detail = DND.DROP_NONE;
                    return;
            	}

            	
                // For default drops, use a copy operation if one is available
                if (event.detail == DND.DROP_DEFAULT) {
                    // A default drop becomes a copy when the source offers one; otherwise it is
                    // refused.
                    event.detail = (event.operations & DND.DROP_COPY) != 0 ? DND.DROP_COPY : DND.DROP_NONE;
                }


                // Take the first matching data type
                boolean bAllowedDataType = false;
                int n = event.dataTypes.length;
                for (int i = 0; i < n; i++) {

                    // The scan stops at the first listed type found. An ArgTransfer type also
                    // forces a move, and the drop is accepted only if bAllowedDataType is set and
                    // allowThisActionBarDrop agrees.
                    if (ActionBarCopyTransfer.getInstance().isSupportedType(event.dataTypes[i])) {
                        // data is from the action bar
                        event.currentDataType = event.dataTypes[i];
                        bAllowedDataType = false;
                        break;
                    }

                    if (ArgTransfer.getInstance().isSupportedType(event.dataTypes[i])) {
                        // data is from an argument label
                        event.currentDataType = event.dataTypes[i];
                        bAllowedDataType = true;
                        event.detail = DND.DROP_MOVE; // force to move
                        break;
                    }

                    if( TextTransfer.getInstance().isSupportedType(event.dataTypes[i])) {
                        // Accept all text during drag enter. Will convert to
                        // idl variable in drop method.
                        event.currentDataType = event.dataTypes[i];
                        bAllowedDataType = true;
                        break;
                    }

                    if( FileTransfer.getInstance().isSupportedType(event.dataTypes[i])) {
                        event.currentDataType = event.dataTypes[i];
                        bAllowedDataType = true;
                        break;
                    }

                    if( LocalSelectionTransfer.getTransfer().isSupportedType(event.dataTypes[i])) {
                        // Data is from a selection from the variable explorer tree
                        event.currentDataType = event.dataTypes[i];
                        bAllowedDataType = true;
                        break;
                    }
                }
                
                if (bAllowedDataType && allowThisActionBarDrop(event)) {
                    return; // drop is allowed
                }

                event.detail = DND.DROP_NONE;
            }

            // Returns false when the target bar has no tool. For action-bar copy data it also
            // returns false when the target tool already contains the dragged signature, so the
            // same action is not added twice.
            private boolean allowThisActionBarDrop(DropTargetEvent event) {
                
                // Return false if the drop target's tool already
                // contains the signature being dragged.
                DropTarget dropTarget = (DropTarget) event.getSource();
                Control control = dropTarget.getControl();

                // Find the drop target argLabel with attached data
                Label dropArg = (Label) getArgComposite(control).getData(CD_ARG_LABEL);
                ActionBar dropActionBar = (ActionBar) dropArg.getData(CD_ACTIONBAR);
                IDLVisTool visTool = (IDLVisTool) dropActionBar.getData("visTool");
                if( visTool == null)
                    return false;
                

                if( ActionBarCopyTransfer.getInstance().isSupportedType( event.currentDataType)) {
                    ActionSig sig = IDLVisTool.getHandleToActionBeingDrug();  // used to test for duplicate signature
                    if (sig != null) {
                        if (visTool.containsSig(sig)) {
                            return false;
                        }
                    }
                }

                return true;
            }


            @Override
            public void dragOver(DropTargetEvent event) {
                event.feedback = DND.FEEDBACK_SELECT | DND.FEEDBACK_SCROLL;
            }


            @Override
            public void drop(DropTargetEvent event) {

                // Set when an argument label receives the drop
                Label dropArg = null;

                // For an argument drop, a target that has a value swaps with the source; for
                // example, d1 and d2 trade places. An empty target takes the source's value, and
                // the source reverts to its null value.
                if (ArgTransfer.getInstance().isSupportedType(event.currentDataType)) {

                    String sourceArgID = (String) event.data; // the argument ID
                                                              // string
                    // Find the sourceArgLabel with the argument ID
                    Label sourceArg = m_argID2plotBarArgHash.get(sourceArgID);

                    DropTarget dropTarget = (DropTarget) event.getSource();
                    Control control = dropTarget.getControl();
                    // Find the drop target argLabel with attached data
                    dropArg = (Label) getArgComposite(control) .getData(CD_ARG_LABEL);

                    Boolean bDropArgHasData = (Boolean) dropArg.getData(CD_ARG_HAS_DATA);
                    if( bDropArgHasData) {
                        // swap source and drop arguments
                        String tmp = getArgValue( dropArg);
                        setArgValue( dropArg, getArgValue( sourceArg));
                        setArgValue( sourceArg, tmp);
                    }
                    else {
                        setArgValue(dropArg,getArgValue(sourceArg));
                        String nullValue = (String) sourceArg.getData(CD_ARG_NULL_VALUE);
                        setArgNullValue( sourceArg, nullValue);
                    }

                    // update the buttons on the source and drop action bars
                    ArrayList<Control> sourceArgLabels = (ArrayList<Control>) sourceArg.getData(CD_ARGLABELS);
                    ArrayList<Control> dropArgLabels = (ArrayList<Control>) dropArg.getData(CD_ARGLABELS);
                    // Both bars' buttons are updated, because moving a value can empty the source
                    // bar and fill the target bar.
                    configurePlotBarActivationButton(sourceArgLabels);
                    configurePlotBarActivationButton(dropArgLabels);

                    // The source and target boxes and their rows are re-laid out and packed,
                    // because the label text widths changed.
                    sourceArg.getParent().layout(true);
                    sourceArg.getParent().pack();
                    
                    dropArg.getParent().getParent().layout(true);
                    dropArg.getParent().getParent().pack();
                    
                    sourceArg.getParent().getParent().layout(true);
                    sourceArg.getParent().getParent().pack();

                    ActionBar sourceActionBar = (ActionBar) sourceArg.getData(CD_ACTIONBAR);
                    ActionBar dropActionBar = (ActionBar) dropArg.getData(CD_ACTIONBAR);
                    // The state is saved for both bars. It is saved only once when the move stays
                    // within one bar.
                    saveActionBarState( sourceActionBar, sourceArgLabels);
                    if (!dropActionBar.equals(sourceActionBar)) {
                        saveActionBarState( dropActionBar, dropArgLabels);
                    }
                } 
                else if( TextTransfer.getInstance().isSupportedType(event.currentDataType)
                        || FileTransfer.getInstance().isSupportedType(event.currentDataType) 
                        || LocalSelectionTransfer.getTransfer().isSupportedType(event.currentDataType)) {

                    // Get the data
                    String idlVariables  = TreeUtils.convertTransferDataToString(event.data);
                    if( idlVariables == null)
                        return;
                    // Only the first comma-separated piece of dropped text fills this single
                    // argument, so "a, b" sets "a".
                    idlVariables = idlVariables.split(",")[0];

                    DropTarget dropTarget = (DropTarget) event.getSource();
                    Control control = dropTarget.getControl();

                    // Find the drop target argLabel with attached data
                    dropArg = (Label) getArgComposite(control) .getData(CD_ARG_LABEL);
                    setArgValue( dropArg, idlVariables);

                    ArrayList dropArgLabels = (ArrayList<Control>) dropArg.getData(CD_ARGLABELS);
                    configurePlotBarActivationButton(dropArgLabels);

                    ActionBar dropActionBar = (ActionBar) dropArg.getData(CD_ACTIONBAR);
                    saveActionBarState( dropActionBar, dropArgLabels);
                    dropArg.getParent().getParent().layout(true);
                    dropArg.getParent().getParent().pack();
                }
                
                // After any handled drop, the target's row may now be wider, so the composite is
                // checked for growth.
                if (dropArg != null) {
                    possiblyGrowParmComposite( dropArg.getParent().getParent() ); 
                }

            }
        };

        int style = DND.DROP_DEFAULT | DND.DROP_MOVE | DND.DROP_COPY;
        Transfer[] types = new Transfer[] { ActionBarCopyTransfer.getInstance(), // action bar commands
                ArgTransfer.getInstance(), // arg labels
                TextTransfer.getInstance(),               // text
                FileTransfer.getInstance(),               // files
                LocalSelectionTransfer.getTransfer()      // idl variable names from variable explorer tree
        };

        // Make all children of the arg composite drop targets
        Control[] kids = argComposite.getChildren();

        Control kid;
        for( int i=-1; i < kids.length; i++) {
            if( i == -1) {
                kid = argComposite; // the composite itself
            }
            else {
                kid = kids[i];
            }

            DropTarget target = new DropTarget(kid, style);
            target.setTransfer(types);
            target.addDropListener(targetAdapter);

            addToActionBarsDropListenerClearList(target, targetAdapter);
        }
    }

    /**
     * Widens this composite when a row is wider than it. The row width is estimated as its width
     * plus 5; a 420-pixel row in a 400-pixel composite gives 425, which raises the minimum width
     * if that is lower. Layout and repaint run in every case.
     */
    public void possiblyGrowParmComposite(Composite start) {
        int parambar_width = 5 + start.getSize().x; // estimate total width
        int pc_width = getSize().x;

        if (parambar_width > pc_width) {
            // Widen to fit the parameter composite
            if( m_ourMinWidth < parambar_width) {
            	setMinWidth(parambar_width);
            }
            start.pack();
            this.setSize(this.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        }
        layout(true);
        getParent().layout(true);
        getParent().update();
    }
    
        
    /**
     * CD_ARG_LABEL must be set on the box before the drag and drop handlers fire, because they
     * find the label through the box.
     */
    protected void addDnDtoArgLabel(Composite argComposite,Label argLabel) {

        // Store a pointer to the argLabel in the composite
        // Drag and drop and other operations will use it
        argComposite.setData(CD_ARG_LABEL, argLabel);
        makeArgLabelADragSource(argComposite);
        makeArgLabelADropSite(argComposite);

    }
    

    /**
     * Saves one entry per argument in order: the full value, or PARM_HAS_NO_VALUE when the label
     * has none. For example, x unset and y = d2 gives [PARM_HAS_NO_VALUE, "d2"] under the bar's
     * index.
     */
    protected void saveActionBarState(ActionBar actionBar,ArrayList<Control> argLabels) {
        // Stores the current argument values of an action bar so they
        // can be restored when the action bars are rebuilt.

        IDLVisTool visTool = (IDLVisTool) actionBar.getData("visTool");
        Integer actionBarIndexClass = (Integer) actionBar.getData(CD_ACTIONBAR_INDEX);

        String[] idlVariableNames = new String[argLabels.size() - 2]; // the
                                                                      // first 2
                                                                      // entries
                                                                      // are the
                                                                      // toolbar
                                                                      // and the
                                                                      // drag
                                                                      // label.
        for (int i = 2; i < argLabels.size(); i++) {
            Label label = (Label) argLabels.get(i);
            Boolean hasData = (Boolean) label.getData(CD_ARG_HAS_DATA);
            if( hasData) {
                idlVariableNames[i - 2] = getArgValue( label);
            }
            else {
                idlVariableNames[i - 2] = PARM_HAS_NO_VALUE;
            }
        }

        // Set the most recent drop states for this action bar index in the IDLVisTool
        // instance
        visTool.setActionBarDropState( actionBarIndexClass, idlVariableNames);

    }
    
    /**
     * Static, so drops between bars can call it with any bar's list. In edit mode the button is
     * always disabled. Otherwise it is enabled only if every argument has a value, and a signature
     * with no arguments is always enabled.
     */
    public static void configurePlotBarActivationButton(ArrayList<Control> argLabels) {

        ToolBar toolBar = (ToolBar) argLabels.get(0);
        addPaintListenerIfNeedBe( toolBar);
        
        if( m_bActionBarEditMode) {
            setToolBarEnablement( toolBar, false);
            return;
        }
        
        for (int i = 2; i < argLabels.size(); i++) {
            Label l = (Label) argLabels.get(i);
            boolean hasData = (Boolean)l.getData( CD_ARG_HAS_DATA);
            if ( !hasData) {
                setToolBarEnablement( toolBar, false);
                return;
            }
        }
        setToolBarEnablement( toolBar, true);
    }

    /**
     * On macOS, the toolbar gets one paint listener, marked by a data flag. While enabled, it
     * draws a translucent border and gradient over the toolbar, shrunk by 3 by 2 pixels.
     */
    private static void addPaintListenerIfNeedBe(ToolBar toolBar) {
        
        if( !PlatformSupport.isMac())
            return;
        
        Integer listener = (Integer)toolBar.getData("_mac_paint_listener");
        if( listener == null) {
            toolBar.setData("_mac_paint_listener", new Integer(1));
            toolBar.addPaintListener( new PaintListener() {
                public void paintControl(PaintEvent e) {
                    ToolBar tb = (ToolBar)e.widget;
                    if( tb.isEnabled()) {
                        e.gc.setAlpha(80);

                        Rectangle rect = tb.getBounds();
                        rect.width -= 3;
                        rect.height -= 2;
                        
                        Color fore = Display.getCurrent().getSystemColor(SWT.COLOR_BLACK);
                        e.gc.setForeground(fore);
                        e.gc.drawRectangle(rect.x, 
                                rect.y, 
                                rect.width, 
                                rect.height);

                        e.gc.setAlpha(20);

                        Color back = Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_DARK_SHADOW);
                        fore = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
                        e.gc.setForeground(fore);
                        e.gc.setBackground(back);

                        e.gc.fillGradientRectangle(rect.x, 
                                rect.y, 
                                rect.width, 
                                rect.height, true);
                    }
                 }
            } );
        }


    }

    /**
     * On macOS, the items and the foreground colour are also set, so the disabled state is visible
     * there. The toolbar is redrawn in every case.
     */
    public static void setToolBarEnablement(ToolBar toolBar, boolean value) {

        toolBar.setEnabled(value);
        if( PlatformSupport.isMac()) {
            toolBar.setForeground( Display.getCurrent().getSystemColor( value 
                ? SWT.COLOR_WIDGET_FOREGROUND
                : SWT.COLOR_WIDGET_NORMAL_SHADOW));
            ToolItem items[] = toolBar.getItems();
            for( ToolItem item: items) {
                item.setEnabled( value);
            }
        }
        toolBar.redraw();
        
    }
    
    /**
     * Strips one leading and one trailing single quote, then keeps only the last path element.
     * "'/data/run1.sav'" becomes "run1.sav", and "d1" stays "d1".
     */
    public static String baseValue(String invalue) {
        
        String baseValue = invalue.trim();

        if( baseValue.startsWith("'")) { //$NON-NLS-1$
            baseValue = baseValue.substring(1);
        }

        if( baseValue.endsWith("'")) { //$NON-NLS-1$
            baseValue = baseValue.substring(0,baseValue.length()-1);
        }
        
        File f = new File(baseValue);
        baseValue  = f.getName();
        
        return baseValue;
    }

    /**
     * Returns null for a label with no value. Otherwise it returns the stored full value if
     * present, else the trimmed label text.
     */
    public static String getArgValue(Label argLabel) {
        Boolean hasData = (Boolean)argLabel.getData( CD_ARG_HAS_DATA);
        if( !hasData) {
            return null;
        }

        String fullValue = (String)argLabel.getData(CD_FULL_ARG_VALUE);
        if( fullValue != null) {
            return fullValue;
        }
        return argLabel.getText().trim();
    }

    /**
     * Clears any old full value first so it is never returned for the new value. Shows the base
     * name, and keeps the trimmed full text only when it differs. "'/tmp/a.dat'" shows "a.dat" and
     * stores "'/tmp/a.dat'"; "d1" stores nothing extra. Set values are bold dark red.
     */
    public static void setArgValue(Label argLabelIn,String value) {
        Label argLabel = argLabelIn;
        
        argLabel.setData(CD_FULL_ARG_VALUE, null);
        String trimmedValue = value.trim();
        String baseValue = baseValue( trimmedValue);
        argLabel.setText( baseValue);
        argLabel.setData(CD_ARG_HAS_DATA, new Boolean(true));
        if( !trimmedValue.equals(baseValue)) {
            argLabel.setData(CD_FULL_ARG_VALUE, trimmedValue);
        }   
        LabelUtils.makeLabelBold( argLabel);
        Color red = argLabel.getDisplay().getSystemColor( SWT.COLOR_DARK_RED);
        LabelUtils.makeLabelColor( argLabel, red);
        argLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
    }

    /**
     * Shows the trimmed null value in italic black and stores the untrimmed value for command
     * building and for reverting after a move.
     */
    public void setArgNullValue(Label argLabelIn,String nullValue) {
        Label argLabel = argLabelIn;

        argLabel.setText( nullValue.trim());
        argLabel.setData( CD_ARG_HAS_DATA,new Boolean(false));
        argLabel.setData(CD_ARG_NULL_VALUE,nullValue);
        LabelUtils.makeLabelItalic( argLabel);
        Color black = argLabel.getDisplay().getSystemColor( SWT.COLOR_BLACK);
        LabelUtils.makeLabelColor( argLabel, black);
    }
    
    protected void highlightCurrentActionBarDropTarget(ActionBar plotbar,Point displayPoint) {
        // Highlight the action bar currently being dragged over

        if (m_currentActionBarRearrangeDropTarget != null 
                && m_currentActionBarRearrangeDropTarget != m_actionBarRearrangeDragSource) {
            m_currentActionBarRearrangeDropTarget.highlightAsRearrangeTarget(false,displayPoint,0);
        }

        int force = 0;

        // Compares the show indexes of the drag source and the bar now being dragged over.
        // One position below forces SWT.BOTTOM and one above forces SWT.TOP, because inserting on
        // the near side of an adjacent bar would leave the order unchanged. Otherwise force stays
        // 0 and the bar decides from the point.
        if( m_actionBarRearrangeDragSource != null
                && plotbar != null) {
            // Force the insert side when the target is directly
            // below or above the source action bar.
            IDLVisTool  visTool = (IDLVisTool) m_actionBarRearrangeDragSource .getData("visTool");
            String sigID = (String) m_actionBarRearrangeDragSource .getData(CD_SIGID);
            String targetSigID = (String) plotbar .getData(CD_SIGID) ;
            int sourceIndex = visTool.getActionBarShowIndexNumber( sigID);
            int dragTargetIndex = visTool.getActionBarShowIndexNumber( targetSigID);
            if( dragTargetIndex == (sourceIndex+1)) {
                force = SWT.BOTTOM;
            } else if( dragTargetIndex == (sourceIndex-1)) {
                force = SWT.TOP;
            }
        }

        // The bar is remembered so the next highlight can remove this one first.
        plotbar.highlightAsRearrangeTarget( true, displayPoint, force);
        m_currentActionBarRearrangeDropTarget = plotbar;
    }

    /**
     * Stores the bar's position as a String on the control, which is the reorder toolbar, and
     * makes it a move-only source with no drag image. The drop adapter reads the position back as
     * the source index.
     */
    protected void makeActionBarARearrangeDragSource(Control control,int actionBarIndexNumber) {

        int operations = DND.DROP_MOVE;
        control.setData( CD_ACTIONBAR_INDEX,Integer.toString(actionBarIndexNumber));
        final DragSource source = new DragSource(control, operations);

        // No drag image
        source.setDragSourceEffect( new DragSourceEffect( control) {
            public void dragStart(DragSourceEvent event) {
                event.image = null;
            }
        });


        // Specify the data type(s) to be dragged
        Transfer[] types = new Transfer[] { ControlRearrangeTransfer.getInstance() }; // action bar
                                                                         // number
                                                                         // is the
                                                                         // data
                                                                         // transferred

        source.setTransfer(types);

        source.addDragListener(new DragSourceListener() {

            // The control is the toolbar, so its CD_ACTIONBAR gives the bar. It becomes both the
            // source and the initial target, so the first highlight does not un-highlight the
            // source.
            public void dragStart(DragSourceEvent event) {
                DragSource ds = (DragSource) event.getSource();
                ToolBar sourceControl = (ToolBar) ds.getControl();
                ActionBar plotbar = (ActionBar) sourceControl .getData(CD_ACTIONBAR);
                m_actionBarRearrangeDragSource = plotbar;
                m_currentActionBarRearrangeDropTarget  = plotbar;
            }

            public void dragSetData(DragSourceEvent event) {

                // Provide data in a requested format
                if (ControlRearrangeTransfer.getInstance().isSupportedType(event.dataType)) {
                    DragSource ds = (DragSource) event.getSource();
                    Control control = ds.getControl();
                    String plotBarIndexNumber = (String) control .getData(CD_ACTIONBAR_INDEX);

                    // The data to be rearranged is the action bar number.
                    event.data = plotBarIndexNumber;
                }
            }

            // Runs for every rearrange drag, dropped or not. The bars are rebuilt from the tool's
            // order, and the one whose title matches the source's, ignoring case, is focused.
            public void dragFinished(DragSourceEvent event) {

                // find action bar that was dragged, then reactivate it.
                String sourceSigID = (String) m_actionBarRearrangeDragSource .getData(CD_SIGID);

                DragSource ds = (DragSource) event.getSource();
                Control control = ds.getControl();
                ActionBar pb = (ActionBar) control .getData(CD_ACTIONBAR);
                IDLVisTool vistool = (IDLVisTool) pb.getData("visTool");
                ToolPaletteView.getInstance().showToolActions( vistool, true,false); // show the bars in the new order

                // Now set focus on the moved action bar
                for (int i = 0; i < m_actionBars.size(); i++) {
                    ActionBar pbar = m_actionBars.get(i);
                    String sigID = (String) pbar.getData(CD_SIGID);
                    if (sigID.equalsIgnoreCase(sourceSigID)) {
                        pbar.internalFocusGained(true);
                        break;
                    }
                }
            }
        });
    }

        
    /**
     * Drops every argument ID mapping and restarts numbering at 0. The map is static, so this
     * affects every instance.
     */
    public void clearArgID2plotBarArgHash() {
        m_argID2plotBarArgHash.clear();
        m_nArgID = 0;       // reset var num count                
    }


    /**
     * Makes the reorder toolbar of each bar a rearrange source, numbered by its position in
     * m_actionBars. It relies on CD_DRAG_TOOLITEM, which only edit-mode bars have.
     */
    public void hookActionBarDragSupport(IDLVisTool visTool) {
        for( int i=0; i < m_actionBars.size(); i++) {
            Composite plotBar = (Composite) m_actionBars.get(i);
            ToolItem dragToolItem = (ToolItem) plotBar.getData(CD_DRAG_TOOLITEM);

            Control control = dragToolItem.getParent() ;
            makeActionBarARearrangeDragSource(control,i);
        }
    }


    public void clearActionBarsVector() {
        m_actionBars.clear();
    }

    
    /**
     * Every bar loses its focus look.
     */
    public void deactivated() {
        for (int i = 0; i < m_actionBars.size(); i++) {
            ActionBar bar = m_actionBars.get(i);
            bar.internalFocusLost();
        }
    }


    /**
     * Refocuses the bar recorded by ActionBar.getLastFocusedBar, or the first bar when none is
     * recorded. An empty list does nothing.
     */
    public void activated() {

        // activate the most recently focused action bar, or the first one
        // if none was focused
        if( m_actionBars != null
                && m_actionBars.size() > 0) {
            ActionBar bar = ActionBar.getLastFocusedBar();
            if( bar == null)
                bar = m_actionBars.get(0);     // default to first one

            bar.internalFocusGained( true);
        }
    }


    /**
     * Focuses the bar at the index and scrolls the parent so the bar's top-left is the view
     * origin. Any exception, such as an index out of range, is swallowed and leaves the view
     * unchanged.
     */
    public void setFocusOnActionBar(int actionBarIndex) {
        try {
            ActionBar actionbar = m_actionBars.get(actionBarIndex);
            actionbar.setFocus();
            ScrolledComposite sc = (ScrolledComposite) this.getParent();
            Point origin = actionbar.getLocation();
            sc.setOrigin(origin);
        }
        catch( Exception e) {
        }
    }
    
    /**
     * Also enables Accept. It expects the edit-mode title area to have created that button.
     */
    public void setActionBarsDirty() {
        m_bActionBarsDirty = true;
        m_acceptEditsButton.setEnabled( true);
    }

    /**
     * Static, so one registry holds the drop targets of every instance until clear runs.
     */
    public static void addToActionBarsDropListenerClearList(DropTarget target,DropTargetAdapter targetAdapter) {
        m_actionBarsDropListenerClearList.put(target, targetAdapter);
    }


    /**
     * Returns at once if disposed. Otherwise it detaches every registered drop listener, skipping
     * disposed targets, empties the registry, then disposes all children of this composite and of
     * the title area.
     */
    public void clear() {
        if( isDisposed()) {
            return;
        }

        // Remove drop listeners
        Enumeration<DropTarget> e = m_actionBarsDropListenerClearList.keys();
        while( e.hasMoreElements()) {
            DropTarget dt = e.nextElement();
            DropTargetAdapter dta = m_actionBarsDropListenerClearList.get(dt);

            if (!dt.isDisposed()) {
                dt.removeDropListener(dta);
            }
        }
        m_actionBarsDropListenerClearList.clear();

        // Get rid of all visible labels, composites, etc
        Control[] kids = getChildren(); 
        for (int i = 0; i < kids.length; i++) {
            if (!kids[i].isDisposed()) {
                kids[i].dispose();

            }
        }

        kids = m_titleArea.getChildren(); 
        for (int i = 0; i < kids.length; i++) {
            if (!kids[i].isDisposed()) {
                kids[i].dispose();
            }
        }
        layout();
    }
    
    /**
     * Makes the scrolled parent and the title area visible at their preferred sizes.
     */
    public void show() {

        getParent().setVisible( true);
        getParent().setSize( getParent().computeSize(SWT.DEFAULT,SWT.DEFAULT));
        m_titleArea.setVisible( true);
        m_titleArea.setSize( m_titleArea.computeSize(SWT.DEFAULT,SWT.DEFAULT));
    }
    
    /**
     * Zero sizes, as well as hiding, stop the parent and the title area from taking up room in the
     * enclosing layout.
     */
    public void hide() {

        getParent().setVisible( false);
        getParent().setSize( 0,0);
        m_titleArea.setVisible( false);
        m_titleArea.setSize( 0,0);
    }
    
}
