/*
 * Shows a class hierarchy of IDL structures in an Eclipse view, with a tree of sub- or
 * superclasses beside a panel listing the selected class's fields and routines. Editor activation,
 * a search box entry, a tree double click or a drop all end in one of the setInput overloads.
 * Those overloads resolve a file path to a structure through getClassForPath, then to a
 * DOMStructureGraph node, wrap that node under an invisible root and fill the members panel
 * through setMembersInput. The DOM manager is picked up by a background thread started in the
 * constructor and is null until then, so lookups check it first. Later DOM changes come back
 * through IDLDOMChanged, which re-resolves the shown class on the UI thread. Layout, orientation,
 * linking and members-panel toggles are kept in the UI preference store and read back when the
 * controls are built.
 */
package com.cyroro.idldt.hierarchy;

import com.cyroro.idldt.core.dom.IDOMFile;
import com.cyroro.idldt.core.dom.IIDLCUMember;
import com.cyroro.idldt.core.dom.IIDLCompilationUnit;
import com.cyroro.idldt.core.dom.IIDLDOMListener;
import com.cyroro.idldt.core.dom.IIDLDOMManager;
import com.cyroro.idldt.core.dom.IIDLField;
import com.cyroro.idldt.core.dom.IIDLRoutine;
import com.cyroro.idldt.core.dom.IIDLStructure;
import com.cyroro.idldt.core.internal.dom.DOMStructureGraph;
import com.cyroro.idldt.core.internal.dom.DOMStructureGraph.GraphNode;
import com.cyroro.idldt.core.internal.dom.DOMStructureGraph.Orientation;
import com.cyroro.idldt.core.internal.dom.IDLDOMManager;
import com.cyroro.idldt.core.utils.StringUtils;
import com.cyroro.idldt.hierarchy.actions.AlphabetizeMembersAction;
import com.cyroro.idldt.hierarchy.actions.HideFieldsAction;
import com.cyroro.idldt.hierarchy.actions.NavigationHistoryAction;
import com.cyroro.idldt.hierarchy.actions.ShowInheritedMembersAction;
import com.cyroro.idldt.hierarchy.actions.ToggleLayoutAction;
import com.cyroro.idldt.hierarchy.actions.ToggleSubSuperAction;
import com.cyroro.idldt.proeditor.utils.ProEditorUtilities;
import com.cyroro.idldt.ui.IDLEditorUtilities;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.ui.UIPlugin;
import com.cyroro.idldt.ui.UIPreferenceManager;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ControlContribution;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ViewForm;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IPathEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.PageBook;
import org.eclipse.ui.part.ViewPart;

/**
 * Registers itself as a DOM listener so that model changes can rebuild the tree. The registration
 * happens on the constructor's polling thread, not in createPartControl.
 */
public class HierarchyView extends ViewPart implements IIDLDOMListener {
    public static final String ID_HIERARCHY_VIEW = "com.cyroro.idldt.HierarchyView"; //$NON-NLS-1$
    /**
     * Preference keys in the UIPreferenceManager store. Each is read in createPartControl and
     * written back by the action or method that toggles the matching setting.
     */
    private static final String HIERARCHY_VIEW_LINK_WITH_EDITOR = "HIERARCHY_VIEW_LINK_WITH_EDITOR"; //$NON-NLS-1$
    private static final String HIERARCHY_VIEW_SHOW_SUBS = "HIERARCHY_VIEW_SHOW_SUBS"; //$NON-NLS-1$
    private static final String HIERARCHY_VIEW_SHOW_INHERITED = "HIERARCHY_VIEW_SHOW_INHERITED"; //$NON-NLS-1$
    private static final String HIERARCHY_VIEW_LAYOUT = "HIERARCHY_VIEW_LAYOUT"; //$NON-NLS-1$
    private static final String HIERARCHY_VIEW_ALPHABETIZE_MEMBERS = "HIERARCHY_VIEW_ALPHABETIZE_MEMBERS"; //$NON-NLS-1$
    private static final String HIERARCHY_VIEW_HIDE_FIELDS = "HIERARCHY_VIEW_HIDE_FIELDS"; //$NON-NLS-1$

    /**
     * Values stored under HIERARCHY_VIEW_LAYOUT. HORIZONTAL and VERTICAL become the SashForm
     * orientation in createPartControl and setViewLayout.
     */
    public static final int VIEW_LAYOUT_VERTICAL = 0;
    public static final int VIEW_LAYOUT_HORIZONTAL = 1;
    public static final int VIEW_LAYOUT_SINGLE = 2;

    /**
     * Created when the view is constructed and released in dispose, since SWT images hold native
     * resources until disposed.
     */
    private Image _classImg = UIPlugin.getImageDescriptor("icons/class_procedure.gif").createImage(); //$NON-NLS-1$

    /**
     * Switches between two pages: the "no hierarchy" label and the sash holding the tree and
     * members panels.
     */
    PageBook _pageBook;
    TreeViewer _hierarchyViewer;
    Label _noHierarchyShownLabel;
    /**
     * Tracks which page setViewerVisibility last showed. editorActivated uses it to take an
     * editor's input even when linking is off, as long as nothing is shown yet.
     */
    boolean _showingHierarchy;
    Label _hierarchyModeLabel;
    Label _membersModeLabel;
    ViewForm _hierarchyViewForm;
    Action _linkAction;
    boolean _linkingEnabled;
    /**
     * Written by the constructor's background thread and read on the UI thread, hence volatile. It
     * stays null until an active manager exists.
     */
    volatile IIDLDOMManager _domManager;
    /**
     * Set in dispose and polled by the constructor's thread so that it stops waiting for a manager
     * once the view is gone.
     */
    private volatile boolean _disposed;
    ViewForm _membersViewForm;
    Table _membersTable;
    SashForm _sashForm;
    MembersViewer _membersViewer;
    Label _membersTitle;
    ShowInheritedMembersAction _showInheritedMembersAction;
    AlphabetizeMembersAction _alphabetizeMembersAction;
    HideFieldsAction _hideFieldsAction;
    NavigationHistoryAction _forwardNavigationAction;
    NavigationHistoryAction _backwardNavigationAction;
    /**
     * Receives an entry for each node shown through setInput with addToHistory true, and drives
     * the back and forward actions given to it in createPartControl.
     */
    NavigationHistory _navigationHistory;
    SearchText _searchText;

    /* If we find a pro method that is of the form "classname__routine", we want
     * the routine to be open to the editor that it was in, and we do not want
     * to open up class__define. However, we do want to show a hierarchy for the class.
     * While this flag is set, the members' separation is reversed and the current
     * node may be double clicked.
     */
    boolean _flagForSpecialCase;
    /**
     * Compilation unit of the class found for a "class__routine" file. setMembersInput gives it to
     * members whose own _icu is null while the special-case flag is set.
     */
    private IIDLCompilationUnit _icuForSpecialCase;

    /**
     * Polls every 100 ms until IDLDOMManager reports an active manager or the view is disposed. It
     * then registers under the view's monitor. dispose sets _disposed and removes the listener
     * under the same monitor, so either the thread sees the flag and skips registering, or dispose
     * sees _domManager and unregisters it.
     */
    public HierarchyView() {
        new Thread() {
            @Override
            public void run() {
                IIDLDOMManager manager;
                while (true) {
                    manager = IDLDOMManager.getActiveManager();
                    if (manager != null || _disposed) {
                        break;
                    }
                    try {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e) {
                        // An interrupt is only printed, and the loop keeps polling until a manager
                        // appears or the view is disposed.
                        e.printStackTrace();
                    }
                }
                synchronized (HierarchyView.this) {
                    if (manager != null && !_disposed) {
                        manager.addListener(HierarchyView.this);
                        _domManager = manager;
                    }
                }
            }
        }.start();
    }

    /**
     * Keeps the hierarchy following the workbench. Each callback that refreshes the view goes
     * through editorActivated with the page's active editor, which may be null and then hides the
     * hierarchy.
     */
    private IPartListener2 partListener2 = new IPartListener2() {
        @Override
        public void partActivated(IWorkbenchPartReference ref) {
            // Any editor becoming active may change the class to show. The active editor is
            // re-read from the page rather than taken from the reference.
            if (ref.getPart(true) instanceof IEditorPart) {
                editorActivated(getViewSite().getPage().getActiveEditor());
            }
        }

        @Override
        public void partBroughtToTop(IWorkbenchPartReference ref) {
            // Bringing this view itself to the top also refreshes, because editorActivated ignores
            // events while the view is not visible and may have missed editor switches.
            if (ref.getPart(true) == HierarchyView.this) {
                editorActivated(getViewSite().getPage().getActiveEditor());
            }
            else
                if (ref.getPart(true) instanceof IEditorPart) {
                    editorActivated(getViewSite().getPage().getActiveEditor());
                }
        }

        @Override
        public void partClosed(IWorkbenchPartReference ref) {
            // When the last editor closes and linking is on, the hierarchy is hidden. The check
            // uses the active window's page, so a missing window or page leaves the view as it is.
            if (ref.getPart(true) instanceof IEditorPart) {
                IWorkbenchWindow ww = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
                if (ww != null) {
                    IWorkbenchPage wp = ww.getActivePage();
                    if (wp != null) {
                        IEditorReference[] editors = wp.getEditorReferences();
                        if (_linkingEnabled && editors.length == 0) {
                            setViewerVisibility(false);
                        }
                    }
                }
            }
        }

        @Override
        public void partDeactivated(IWorkbenchPartReference ref) {
        }

        @Override
        public void partOpened(IWorkbenchPartReference ref) {
            // Covers the view being opened after an editor is already active, which would
            // otherwise show the empty label until the next editor switch.
            if (ref.getPart(true) == HierarchyView.this) {
                editorActivated(getViewSite().getPage().getActiveEditor());
            }
        }

        @Override
        public void partHidden(IWorkbenchPartReference ref) {
        }

        @Override
        public void partVisible(IWorkbenchPartReference ref) {
            // Catches up on editor changes that editorActivated skipped while the view was hidden.
            if (ref.getPart(true) == HierarchyView.this) {
                editorActivated(getViewSite().getPage().getActiveEditor());
            }
        }

        @Override
        public void partInputChanged(IWorkbenchPartReference ref) {
        }
    };

    @Override
    public void createPartControl(Composite parent) {
        IPreferenceStore iStore = UIPreferenceManager.getPreferenceStore();

        _pageBook = new PageBook(parent, SWT.NONE);

        // no hierarchy shown label
        _noHierarchyShownLabel = new Label(_pageBook, SWT.LEFT | SWT.TOP | SWT.WRAP);
        _noHierarchyShownLabel.setText(Messages.HierarchyView_empty);

        // sash form
        _sashForm = new SashForm(_pageBook, SWT.SMOOTH);
        // Horizontal is the default layout. A stored value other than the two layout constants
        // leaves the SashForm's own default orientation.
        iStore.setDefault(HIERARCHY_VIEW_LAYOUT, VIEW_LAYOUT_HORIZONTAL);
        int layout = iStore.getInt(HIERARCHY_VIEW_LAYOUT);
        if (layout == VIEW_LAYOUT_HORIZONTAL) {
            _sashForm.setOrientation(SWT.HORIZONTAL);
        }
        else
            if (layout == VIEW_LAYOUT_VERTICAL) {
                _sashForm.setOrientation(SWT.VERTICAL);
            }

        // toolbar
        IActionBars actionBars = getViewSite().getActionBars();
        IToolBarManager tbmanager = actionBars.getToolBarManager();

        // search text box
        _searchText = new SearchText("com.cyroro.idldt.hierarchyview.searchText"); //$NON-NLS-1$
        tbmanager.add(_searchText);

        // link with editor
        _linkAction = new Action(Messages.ViewActionLinkWithEditor_Label, IAction.AS_CHECK_BOX) {
            @Override
            public void run() {
                toggleLinking(isChecked());
                UIPreferenceManager.getPreferenceStore().setValue(HierarchyView.HIERARCHY_VIEW_LINK_WITH_EDITOR, isChecked());
            }
        };
        _linkAction.setImageDescriptor(UIPlugin.getImageDescriptor("icons/synced.gif"));
        tbmanager.add(_linkAction);

        // update toolbar
        tbmanager.update(false);

        // hierarchy viewer form
        _hierarchyViewForm = new ViewForm(_sashForm, SWT.NONE);

        _hierarchyModeLabel = new Label(_hierarchyViewForm, SWT.LEFT | SWT.HORIZONTAL);

        // create viewer
        _hierarchyViewer = new TreeViewer(_hierarchyViewForm, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
        _hierarchyViewer.setContentProvider(new HierarchyContentProvider());
        _hierarchyViewer.setLabelProvider(new HierarchyLabelProvider());
        _hierarchyViewForm.setContent(_hierarchyViewer.getControl());

        // members viewer form
        _membersViewForm = new ViewForm(_sashForm, SWT.NONE);

        _membersModeLabel = new Label(_membersViewForm, SWT.LEFT | SWT.HORIZONTAL);
        _membersTable = new Table(_membersViewForm, SWT.VIRTUAL);
        // The members viewer is the form's content. The composite and toolbar below become its
        // top-left title and top-right controls.
        _membersViewer = new MembersViewer(_membersViewForm, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
        _membersViewForm.setContent(_membersViewer.getControl());

        // Title strip of a class icon plus a label whose text setMembersInput sets to the shown
        // structure's name, re-laying out the strip each time.
        Composite c = new Composite(_membersViewForm, SWT.NONE);
        RowLayout rlayout = new RowLayout();
        rlayout.marginLeft = 0;
        rlayout.spacing = 1;
        c.setLayout(rlayout);
        Label l = new Label(c, SWT.LEFT | SWT.HORIZONTAL | SWT.WRAP);
        l.setImage(_classImg);
        _membersTitle = new Label(c, SWT.LEFT | SWT.HORIZONTAL | SWT.WRAP);
        _membersTitle.setAlignment(SWT.LEFT);
        _membersViewForm.setTopLeft(c);

        ToolBar membersViewerToolBar = new ToolBar(_membersViewForm, SWT.FLAT | SWT.WRAP);
        _membersViewForm.setTopRight(membersViewerToolBar);

        ToolBarManager memberstbmanager = new ToolBarManager(membersViewerToolBar);

        // Each members toggle starts from its stored value. Hide-fields and alphabetize have no
        // default set here, so the store's false is used until they are first written.
        _hideFieldsAction = new HideFieldsAction(this, iStore.getBoolean(HIERARCHY_VIEW_HIDE_FIELDS));
        memberstbmanager.add(_hideFieldsAction);

        _alphabetizeMembersAction = new AlphabetizeMembersAction(this, iStore.getBoolean(HIERARCHY_VIEW_ALPHABETIZE_MEMBERS));
        memberstbmanager.add(_alphabetizeMembersAction);

        // Inherited members are shown by default until the user turns them off.
        iStore.setDefault(HIERARCHY_VIEW_SHOW_INHERITED, true);
        _showInheritedMembersAction = new ShowInheritedMembersAction(this, iStore.getBoolean(HIERARCHY_VIEW_SHOW_INHERITED));
        memberstbmanager.add(_showInheritedMembersAction);

        memberstbmanager.update(true);

        // show hierarchy (nothing)
        _pageBook.showPage(_noHierarchyShownLabel);

        // auto expand hierarchy tree
        _hierarchyViewer.setAutoExpandLevel(-1);

        // Subclass and superclass toggles act as a pair. Their checked states start from the
        // stored flag, which defaults to showing subclasses.
        ToggleSubSuperAction viewSubsAction = new ToggleSubSuperAction(this, Orientation.SUBCLASSES);
        
        // set up "view subclasses/show superclasses" mode
        iStore.setDefault(HIERARCHY_VIEW_SHOW_SUBS, true);
        boolean showSubs = iStore.getBoolean(HIERARCHY_VIEW_SHOW_SUBS);
        viewSubsAction.setChecked(showSubs);

        Orientation initialMode = (showSubs ? Orientation.SUBCLASSES : Orientation.SUPERCLASSES);
        setHierarchyModeLabel(initialMode);

        ToggleSubSuperAction viewSupersAction = new ToggleSubSuperAction(this, Orientation.SUPERCLASSES);
        viewSupersAction.setChecked(!showSubs);


        // Must precede toggleLinking below, because wrapInvisibleRoot and getCurrentInputNode
        // choose the child list by the content provider's orientation.
        setViewerOrientation((showSubs) ? Orientation.SUBCLASSES : Orientation.SUPERCLASSES);

        // hierarchy viewer toolbar
        ToolBar hierarchyViewerToolBar = new ToolBar(_hierarchyViewForm, SWT.FLAT | SWT.WRAP);
        _hierarchyViewForm.setTopLeft(hierarchyViewerToolBar);

        ToolBarManager hierarchytbmanager = new ToolBarManager(hierarchyViewerToolBar);
        hierarchytbmanager.add(viewSubsAction);
        hierarchytbmanager.add(viewSupersAction);
        
        // Navigation history
        _forwardNavigationAction = new NavigationHistoryAction(this, true);
        _backwardNavigationAction = new NavigationHistoryAction(this, false);
        _navigationHistory = new NavigationHistory(this, _backwardNavigationAction, _forwardNavigationAction);

        // set up linking (after the history, which showing the active editor's class adds to)
        iStore.setDefault(HIERARCHY_VIEW_LINK_WITH_EDITOR, true);
        // Besides setting the flag, toggleLinking checks _linkAction so the toolbar mirrors the
        // stored value.
        toggleLinking(iStore.getBoolean(HIERARCHY_VIEW_LINK_WITH_EDITOR));
        
        hierarchytbmanager.add(_backwardNavigationAction);
        hierarchytbmanager.add(_forwardNavigationAction);
        hierarchyViewerToolBar.pack();
        hierarchytbmanager.update(true);

        // Mode labels sit in each form's separate top-center slot, so they are shown apart from
        // the title and toolbar above the content.
        _hierarchyViewForm.setTopCenterSeparate(true);
        _hierarchyViewForm.setTopCenter(_hierarchyModeLabel);

        _membersViewForm.setTopCenterSeparate(true);
        _membersViewForm.setTopCenter(_membersModeLabel);

        // listen for editor changes
        getSite().getPage().addPartListener(partListener2);

        // view menu
        IMenuManager viewMenu = actionBars.getMenuManager();

        // Only horizontal and vertical appear in the layout submenu. The one matching the stored
        // layout starts checked.
        ToggleLayoutAction horizontalLayoutAction = new ToggleLayoutAction(this, VIEW_LAYOUT_HORIZONTAL);
        ToggleLayoutAction verticalLayoutAction = new ToggleLayoutAction(this, VIEW_LAYOUT_VERTICAL);

        if (layout == VIEW_LAYOUT_HORIZONTAL) {
            horizontalLayoutAction.setChecked(true);
        }
        else
            if (layout == VIEW_LAYOUT_VERTICAL) {
                verticalLayoutAction.setChecked(true);
            }

        IMenuManager layoutSubMenu = new MenuManager(Messages.HierarchyView_layout);
        layoutSubMenu.add(horizontalLayoutAction);
        layoutSubMenu.add(verticalLayoutAction);
        viewMenu.add(layoutSubMenu);
        // The whole page book accepts local selection drops, so a drop works whether the tree or
        // the empty label is showing. HierarchyTransferDropAdapter handles the dropped data.
        DropTarget dropTarget = new DropTarget(_pageBook, DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK | DND.DROP_DEFAULT);

        dropTarget.setTransfer(new Transfer[] { LocalSelectionTransfer.getTransfer() });
        dropTarget.addDropListener(new HierarchyTransferDropAdapter(this));

        _hierarchyViewer.addDoubleClickListener(new IDoubleClickListener() {
            @Override
            public void doubleClick(DoubleClickEvent event) {
                // The tree holds GraphNode elements, so the first selected element is cast
                // directly.
                TreeSelection ts = (TreeSelection) event.getSelection();
                GraphNode n = (GraphNode) ts.getFirstElement();

                // Don't open the currently open node in the editor
                if (!_flagForSpecialCase && n == getCurrentInputNode()) {
                    // The shown root opens nothing, since its file is already what the view
                    // follows. In the class__routine special case it may still be clicked, to open
                    // the class's own file instead of the routine file.
                    return;
                }

                // Nodes without a structure are ignored.
                IIDLStructure s = n.m_structure;
                if (s != null) {
                    IIDLCompilationUnit icu = s.getCompilationUnit();
                    IDOMFile file = icu.getDOMFile();
                    if (file != null) {
                        String fullPath = file.getCanonicalPath();
                        // When linked, opening the file lets the part listener drive setInput
                        // through editorActivated. When unlinked, the path is resolved here
                        // directly.
                        if (_linkingEnabled) {
                            IDLEditorUtilities.openNativeFileInEditor(fullPath);
                        }
                        else {
                            setInput(fullPath);
                        }
                    }
                    else {
                        // If the structure we are pointing to has no existing file,
                        // then simply set the hierarchy to be on the clicked structure.
                        setInput(s);
                    }
                }
            }
        });

        // The members panel follows the tree selection, not only the root, so clicking a
        // superclass or subclass lists that class's members.
        _hierarchyViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                TreeSelection sel = (TreeSelection) event.getSelection();
                GraphNode node = (GraphNode) sel.getFirstElement();
                if (node == null) {
                    // deselected the last selected node - clear members panel
                    _membersViewer.setInput(null);
                    return;
                }

                setMembersInput(node);
            }
        });

        // A double click opens any member that has a file, whatever the linking state.
        _membersViewer.addDoubleClickListener(new IDoubleClickListener() {
            @Override
            public void doubleClick(DoubleClickEvent event) {
                StructuredSelection ss = (StructuredSelection) event.getSelection();
                openMemberInEditor(ss);
            }
        });
        // A single click opens a member only in two cases: when linked and the member lives in the
        // shown class's own compilation unit, or in the special case when the member's file is the
        // one in the active editor.
        _membersViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                StructuredSelection ss = (StructuredSelection) event.getSelection();
                if (ss == null) {
                    return;
                }
                Member m = (Member) ss.getFirstElement();
                if (m == null) {
                    return;
                }
                IIDLCUMember cumem = m.getCUMember();
                IIDLStructure struct = getCurrentInputStructure();
                if (cumem != null) {
                    // Compares compilation units by identity, so members from superclasses or
                    // external routine files never open on a single click outside the special
                    // case.
                    boolean sameInput = struct.getCompilationUnit() == cumem.getCompilationUnit();
                    if (_flagForSpecialCase) {
                        IEditorPart iep = getViewSite().getPage().getActiveEditor();
                        if (iep != null) {
                            IPath pathOfEditor = IDLEditorUtilities.getEditorsAbsolutePath(iep.getEditorInput());
                            IDOMFile df = m.getCompilationUnit().getDOMFile();
                            // Paths are compared with StringUtils.equalsWindowsIgnoreCase. Both
                            // the member's file and the editor path must be known, or nothing
                            // opens.
                            if (df != null && pathOfEditor != null && StringUtils.equalsWindowsIgnoreCase(df.getCanonicalPath(), pathOfEditor.toOSString())) {
                                openMemberInEditor(ss);
                            }
                        }
                    }
                    else
                        if (_linkingEnabled && sameInput) {
                            openMemberInEditor(ss);
                        }
                }
            }
        });
    }

    /**
     * Opens the first selected member. Members without a compilation-unit member, or whose unit
     * has no DOM file, are silently skipped.
     */
    void openMemberInEditor(StructuredSelection ss) {
        if (ss == null) {
            return;
        }
        Member m = (Member) ss.getFirstElement();
        if (m == null) {
            return;
        }
        IIDLCUMember cumem = m.getCUMember();
        if (cumem != null) {
            IIDLCompilationUnit icu = cumem.getCompilationUnit();
            IDOMFile file = icu.getDOMFile();
            if (file != null) {
                ProEditorUtilities.openEditorToNode(cumem);
            }
        }
    }

    /**
     * Set up the members viewer based on the given input node
     * @param node
     */
    void setMembersInput(GraphNode node) {
        // A null node or a node without a structure returns before touching the panel, so the
        // previous member list stays shown.
        IIDLStructure struct = (node == null) ? null : node.m_structure;
        if (struct == null) {
            return;
        }
        // Routines are read from the structure's parent, which is cast to a compilation unit.
        IIDLCompilationUnit icu = (IIDLCompilationUnit) struct.getParent();
        _membersTitle.setText(struct.getElementName());
        _membersTitle.getParent().layout();
        setMembersModeLabel(_showInheritedMembersAction.isChecked());
        // Built in this order: inherited fields, then own fields, then inherited routines,
        // external routines and own routines. With alphabetize on, each of the two lists is sorted
        // on its own, so fields stay above routines.
        ArrayList<Member> membersList = new ArrayList<Member>();

        // Populate the members viewer with the datamembers (fields) for the input class <struct>,
        // Then, if the "show inherited members" flag is set, add the datamembers of the
        // superclasses.
        if (!_hideFieldsAction.isChecked()) {
            // First add in the inherited fields
            if (_showInheritedMembersAction.isChecked()) {
                // Inherited fields come first so that, unsorted, superclass fields are listed
                // above the class's own.
                addInheritedFields(node, membersList);
            }

            // Then add in the fields from the class itself.
            IIDLField[] fields = struct.getFields();
            for (int i = 0; i < fields.length; i++) {
                IIDLField f = fields[i];
                // Fields flagged isInherit are left out.
                if (!f.isInherit()) {
                    membersList.add(new Member(fields[i]));
                }
            }

            if (_alphabetizeMembersAction.isChecked()) {
                // Sorts by Member's natural ordering. Routines are appended afterwards and sorted
                // separately.
                Collections.sort(membersList);
            }
        }

        ArrayList<Member> routinesList = new ArrayList<Member>();

        // Inherited routines come before external and own routines unless alphabetized.
        if (_showInheritedMembersAction.isChecked()) {
            addInheritedRoutines(node, routinesList);
        }

        // Adds this class's routines that are defined in separate files. They are marked as not
        // inherited.
        addExternalRoutines(struct, icu, routinesList, false);

        IIDLRoutine[] routines = icu.getRoutines();
        for (int i = 0; i < routines.length; i++) {
            // Core routines must only show if the prefix match
            if (routines[i].getCompilationUnit().getElementName().equals("Core")) { //$NON-NLS-1$
                if (matchesPrefix(struct, routines[i])) {
                    routinesList.add(new Member(routines[i]));
                }
            }
            else {
                routinesList.add(new Member(routines[i]));
            }
        }

        if (_alphabetizeMembersAction.isChecked()) {
            Collections.sort(routinesList);
        }

        membersList.addAll(routinesList);

        // In the special case every member's _separate flag is inverted, and members without a
        // compilation unit get the special-case class's unit.
        if (_flagForSpecialCase) {
            for (Member m : membersList) {
                m._separate = !m._separate;
                if (m._icu == null) {
                    m._icu = _icuForSpecialCase; 
                }
            }
        }

        _membersViewer.setInput(membersList);
    }

    /**
     * Finds routines through _domManager.findRoutines with the "<struct>::" prefix. It keeps only
     * those in another compilation unit whose file name, with its last four characters cut off,
     * equals "<struct>__<routine>" ignoring case. For struct "foo" and routine "foo::bar" in
     * ".../foo__bar.pro", fn becomes "foo__bar" and the stripped name is "bar", so the routine is
     * added with its own unit and the last flag true.
     */
    private void addExternalRoutines(IIDLStructure struct, IIDLCompilationUnit icu, ArrayList<Member> members, boolean inherited) {
        String structName = struct.getElementName();

        // Add in "external" routines
        IIDLRoutine[] candidates = _domManager.findRoutines(structName + "::", 639); //$NON-NLS-1$
        for (int i = 0; i < candidates.length; i++) {
            IIDLRoutine candidate = candidates[i];
            String routineName = candidate.getElementName();
            IIDLCompilationUnit compu = candidate.getCompilationUnit();
            // Routines in the structure's own unit are skipped here, since callers add those from
            // icu.getRoutines.
            if ((compu != icu) && (compu != null)) {
                IDOMFile f = compu.getDOMFile();
                if (f != null) {
                    String cp = f.getCanonicalPath();
                    IPath p = new Path(cp);
                    String fn = p.lastSegment();
                    fn = fn.substring(0, fn.length() - 4);
                    // Removes the "<struct>::" text wherever it occurs, leaving just the routine
                    // part for the file-name comparison.
                    String strippedRoutineName = routineName.replace(structName + "::", ""); //$NON-NLS-1$ //$NON-NLS-2$
                    if (fn.equalsIgnoreCase(structName + "__" + strippedRoutineName)) { //$NON-NLS-1$
                        members.add(new Member(candidate, inherited, compu, true));
                    }
                }
            }
        }
    }

    /**
     * Add to the members list all inherited routines.
     * @param node
     * @param members
     */
    private void addInheritedRoutines(GraphNode node, ArrayList<Member> members) {
        // Add superclass routines
        Vector<GraphNode> supers = node.m_superclasses;
        for (GraphNode graphNode : supers) {
            IIDLStructure struct = graphNode.m_structure;
            if (struct == null) {
                continue;
            }
            // As in setMembersInput, the superclass's parent is cast to a compilation unit.
            IIDLCompilationUnit icu = (IIDLCompilationUnit) struct.getParent();
            addExternalRoutines(struct, icu, members, true);

            IIDLRoutine[] routines = icu.getRoutines();
            for (int i = 0; i < routines.length; i++) {
                IIDLRoutine r = routines[i];
                // Routines must only show up if the prefix matches
                if (matchesPrefix(struct, r)) {
                    Member m = new Member(r, true, icu);
                    if (!members.contains(m)) {
                        members.add(m);
                    }
                }
            }
            addInheritedRoutines(graphNode, members);
        }
    }

    private boolean matchesPrefix(IIDLStructure s, IIDLRoutine r) {
        // Builds "<name>::" in lower case and tests the routine name with the same case folding.
        // For structure "Foo", "foo::Init" matches and "foobar::init" does not. A null name
        // becomes "null" through String.valueOf.
        String routinePrefix = new StringBuilder(String.valueOf(s.getElementName())).append("::").toString().toLowerCase(); //$NON-NLS-1$
        return r.getElementName().toLowerCase().startsWith(routinePrefix);
    }

    /**
     * Add all inherited fields to the members list.
     * @param node
     * @param members
     */
    private void addInheritedFields(GraphNode node, ArrayList<Member> members) {
        // Add superclass fields
        Vector<GraphNode> supers = node.m_superclasses;
        for (GraphNode graphNode : supers) {
            IIDLStructure struct = graphNode.m_structure;
            if (struct == null) {
                continue;
            }
            IIDLField[] fields = struct.getFields();
            for (int i = 0; i < fields.length; i++) {
                if (!fields[i].isInherit()) {
                    Member m = new Member(fields[i], true, (IIDLCompilationUnit) struct.getParent());
                    if (!members.contains(m)) {
                        members.add(m);
                    }
                }
            }
            addInheritedFields(graphNode, members);
        }
    }

    /**
     * Keeps _showingHierarchy in step with the page actually shown.
     */
    void setViewerVisibility(boolean showHierarchy) {
        if (showHierarchy) {
            _pageBook.showPage(_sashForm);
            _showingHierarchy = true;
        }
        else {
            _pageBook.showPage(_noHierarchyShownLabel);
            _showingHierarchy = false;
        }
    }

    @Override
    public void setFocus() {
        // Focus goes to the page book, whichever page it is showing.
        _pageBook.setFocus();
    }

    /**
     * Turning linking on syncs right away. With an active editor the view takes that editor's
     * class. With none, the file of the class already shown is opened instead. Turning it off
     * changes only the flag and the check mark.
     */
    protected void toggleLinking(boolean checked) {
        _linkingEnabled = checked;
        _linkAction.setChecked(checked);
        if (checked) {
            IEditorPart editor = getSite().getPage().getActiveEditor();
            if (editor != null) {
                editorActivated(editor);
            }
            else {
                GraphNode node = getCurrentInputNode();
                if (node != null && node.m_structure != null) {
                    IIDLCompilationUnit icu = node.m_structure.getCompilationUnit();
                    if (icu != null) {
                        IDOMFile df = icu.getDOMFile();
                        if (df != null) {
                            IDLEditorUtilities.openNativeFileInEditor(df.getCanonicalPath());
                        }
                    }
                }
            }
        }
    }

    /**
     * Ignores editor changes while the view is not visible, which is why the part listener
     * refreshes again when the view becomes visible. Without linking, an editor is only followed
     * while nothing is shown yet.
     */
    void editorActivated(IEditorPart editor) {
        if (editor == null) {
            // No active editor hides the hierarchy whatever the linking state.
            setViewerVisibility(false);
            return;
        }

        if (!getViewSite().getPage().isPartVisible(this)) {
            return;
        }

        IEditorInput input = editor.getEditorInput();

        if (!_showingHierarchy) {
            setInput(input);
            return;
        }

        if (_linkingEnabled) {
            setInput(input);
        }
    }

    private String getFullPath(IFile file) {
        URI uri = file.getLocationURI();
        if (uri == null) {
            return null;
        }
        // The decoded path is used so escapes such as "%20" become the real characters. A resource
        // without a location URI gives null, and setInput(String) then hides the view.
        String path = uri.getPath();
        // File.getAbsolutePath gives the path in the platform's own form, matching the canonical
        // paths the DOM files report.
        File f = new File(path);
        return f.getAbsolutePath();
    }

    /**
     * Returns the structure corresponding to a given file.
     * 
     * @param f
     * @return
     */
    protected IIDLStructure getClassForFile(IFile f) {
        // A resource without a location gives a null path, and getClassForPath returns null for
        // it.
        return getClassForPath(getFullPath(f));
    }

    /**
     * 
     * Returns the structure corresponding to a given path.
     * 
     * @param fullPath
     * @return
     */
    private IIDLStructure getClassForPath(String fullPath) {
        // Special-case state is reset on every lookup, so only a lookup that reaches the
        // "class__routine" branch below leaves it set.
        _flagForSpecialCase = false;
        _icuForSpecialCase = null;

        if (fullPath == null || fullPath.isEmpty()) {
            return null;
        }

        IPath p = new Path(fullPath);
        // Invalid paths return null, which setInput turns into hiding the view.
        if (!p.isValidPath(p.toString())) {
            return null;
        }
        // For ".../foo__define.pro" this yields "foo", which is looked up by name. For
        // ".../foo__bar.pro" nothing is replaced, so the name still ends in ".pro" and the file's
        // own compilation unit is searched first.
        String classToFind = p.lastSegment().toLowerCase().replace("__define.pro", ""); //$NON-NLS-1$ //$NON-NLS-2$

        // Without a manager nothing can be resolved. Callers then hide the view until
        // IDLDOMChanged retries.
        if (_domManager == null) {
            return null;
        }

        IIDLStructure[] structs = null;

        if (classToFind.toLowerCase().endsWith(".pro")) { //$NON-NLS-1$
            File f = p.toFile();
            IIDLCompilationUnit icu = _domManager.getCompilationUnit(f);
            if (icu != null) {
                structs = icu.getStructures();
            }
        }
        else {
            structs = _domManager.findStructures(classToFind, 127);
        }
        // A class counts as a match here only if its own file is this path, or it is the sole
        // class found and lives in "Core".
        IIDLStructure found = getStructureForPath(structs, fullPath);
        if (found != null) {
            return found;
        }
        else {
            String fn = p.lastSegment();
            int idx = fn.indexOf("__"); //$NON-NLS-1$
            // For "foo__bar.pro", idx is 3 and class "foo" is looked up. The first structure found
            // becomes the input with the special-case flag set, so the routine's editor stays
            // open. idx must be above zero, so names starting with "__" skip this step.
            if (idx > 0) {
                classToFind = fn.substring(0, idx);
                structs = _domManager.findStructures(classToFind, 127);
                if (structs.length > 0) {
                    _flagForSpecialCase = true;
                    _icuForSpecialCase = structs[0].getCompilationUnit();
                    return structs[0];
                }
            }
            // Last resort: the first class declared in the file's own compilation unit, or null
            // when it declares none.
            IIDLCompilationUnit icu = HierarchyView.this._domManager.getCompilationUnit(p.toFile());
            if (icu == null) {
                return null;
            }
            structs = icu.getStructures();
            for (int i = 0; i < structs.length; i++) {
                // Only a class is returned.
                if (structs[i].isClass()) {
                    return structs[i];
                }
            }
            return null;
        }
    }

    /**
     * A single result that is a class from the "Core" unit is accepted without a path check.
     * Otherwise the first class whose file path matches fullPath is returned. Null input or no
     * match gives null.
     */
    private IIDLStructure getStructureForPath(IIDLStructure[] structs, String fullPath) {
        if (structs == null) {
            return null;
        }
        if (structs.length == 1) {
            IIDLStructure s = structs[0];
            if (s.isClass() && s.getCompilationUnit() != null && "Core".equals(s.getCompilationUnit().getElementName())) { //$NON-NLS-1$
                return s;
            }
        }
        for (int i = 0; i < structs.length; i++) {
            IIDLStructure s = structs[i];
            if (s.isClass() && s.getCompilationUnit() != null) {
                IDOMFile df = s.getCompilationUnit().getDOMFile();
                if (df != null) {
                    if (StringUtils.equalsWindowsIgnoreCase(df.getCanonicalPath(), fullPath)) {
                        return s;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Set the input to the hierarchy view from a file
     * 
     * @param input
     */
    public void setInput(IFile input) {
        // Resolves the workspace file to a file-system path, and from there to a class.
        setInput(getFullPath(input));
    }

    public void setInput(GraphNode node, boolean addToHistory) {
        // Showing a node shows its structure.
        setInput(node.m_structure, addToHistory);
    }

    /**
     * Adds the node to the navigation history.
     */
    public void setInput(GraphNode node) {
        setInput(node, true);
    }

    /**
     * Set the input to the hierarchy view from a file path
     * 
     * @param fullpath if fullpath is null, closes the viewer
     */
    public void setInput(String fullpath) {
        // A null path hides the hierarchy. Other paths go through getClassForPath, and a null
        // result there also hides it through setInput(IIDLStructure).
        if (fullpath == null) {
            setViewerVisibility(false);
            return;
        }

        IIDLStructure struct = getClassForPath(fullpath);
        setInput(struct);
    }

    /**
     * Picks the structure from the file's compilation unit alone, with no name search across the
     * DOM. A unit the manager does not know, or one with no structures, clears and hides the tree.
     */
    void setInputFromFilePath(String fullpath) {
        IIDLCompilationUnit icu = _domManager.getCompilationUnit(new File(fullpath));

        if (icu == null) {
            _hierarchyViewer.setInput(null);
            setViewerVisibility(false);
            return;
        }
        IIDLStructure[] structs = icu.getStructures();
        if (structs.length > 0) {
            IIDLStructure struct = null;
            if (structs.length == 0) {
                return;
            }

            // With several structures, the last one whose name equals the file name without
            // "__define.pro" is chosen. For "a__define.pro" that is the name "a", ignoring case.
            // If none matches, struct stays null and setInput hides the view.
            if (structs.length != 1) {
                IPath p = new Path(fullpath);
                String nameToFind = p.lastSegment().toLowerCase().replace("__define.pro", ""); //$NON-NLS-1$ //$NON-NLS-2$
                for (int i = 0; i < structs.length; i++) {
                    if (structs[i].getElementName().equalsIgnoreCase(nameToFind)) {
                        struct = structs[i];
                    }
                }
            }
            else {
                struct = structs[0];
            }

            setInput(struct);
        }
        else {
            _hierarchyViewer.setInput(null);
            setViewerVisibility(false);
        }
    }

    /**
     * Sets the input of the hierarchy view to a given structure.
     * 
     * @param struct
     */
    void setInput(IIDLStructure struct) {
        // Adds the shown node to the navigation history.
        setInput(struct, true);
    }
    
    /**
     * Sets the input of the hierarchy view to a given structure.
     * 
     * @param struct
     */
    void setInput(IIDLStructure struct, boolean addToHistory) {
        // A null structure clears and hides the tree. A structure with no graph node falls through
        // to setInput((String) null) below, with the same effect.
        if (struct == null) {
            _hierarchyViewer.setInput(null);
            setViewerVisibility(false);
            return;
        }

        GraphNode node = DOMStructureGraph.findNodeByStructure(struct);
        if (node != null) {
            // The tree is given an invisible root whose single child is the node, so the node
            // itself appears at the top of the tree.
            _hierarchyViewer.setInput(wrapInvisibleRoot(node));
            
            if (addToHistory) {
            	addHistoryEntry(node);
            }
            
            IDOMFile df = struct.getCompilationUnit().getDOMFile();
            // When linked, the structure's file is opened only if an editor is active, its path is
            // known and it shows a different file. The special case suppresses this, so the
            // "class__routine" editor stays in front.
            if ((df != null) && (_linkingEnabled)) {
                // Open an editor on the structure's file, unless the active editor already shows it.
                IEditorPart iep = getViewSite().getPage().getActiveEditor();
                if (iep != null) {
                    IPath pathOfEditor = IDLEditorUtilities.getEditorsAbsolutePath(iep.getEditorInput());
                    if (pathOfEditor != null && !_flagForSpecialCase) {
                        if (!StringUtils.equalsWindowsIgnoreCase(pathOfEditor.toOSString(), df.getCanonicalPath())) {
                            IDLEditorUtilities.openNativeFileInEditor(df.getCanonicalPath());
                        }
                    }

                }
            }
            _hierarchyViewer.setSelection(new TreeSelection(new TreePath(
                    new Object[] { node })));

            // -1 is AbstractTreeViewer.ALL_LEVELS, so the whole hierarchy under the root is
            // expanded after the refresh.
            _hierarchyViewer.refresh(true);
            _hierarchyViewer.expandToLevel(-1);
          
            setViewerVisibility(true);
            // The members panel is filled for the new root explicitly, using the same node that
            // was just selected.
            setMembersInput(node);
        }
        else {
            // Reached when the graph has no node for the structure. The null path hides the view.
            setInput((String) null);
        }
    }

    /**
     * Creates an invisible root node that points to node and returns it as the visible root
     * of the tree.
     * 
     * @param node
     * @return
     */
    private GraphNode wrapInvisibleRoot(GraphNode node) {
        // The node is placed as the only child of a fresh empty node, in the list matching the
        // current orientation. getCurrentInputNode reads it back with get(0) from that same list,
        // so a change of orientation needs a fresh wrap, which setHierarchyMode provides.
        GraphNode invisibleRoot = _domManager.createEmptyGraphNode();

        Orientation current = getViewerOrientation();
        Vector<GraphNode> v = new Vector<GraphNode>();
        v.add(node);
        if (current == Orientation.SUBCLASSES) {
            invisibleRoot.m_subclasses = v;
        }
        else {
            invisibleRoot.m_superclasses = v;
        }

        return invisibleRoot;
    }

    /**
     * Set the input of the hierarchy view based on an editor input
     * 
     * @param input
     */
    private void setInput(IEditorInput input) {
        // Workspace files go through their IFile location, and external files through the file
        // store's path. Other editor input types leave the view unchanged.
        if (input instanceof FileEditorInput) {
            FileEditorInput fei = (FileEditorInput) input;
            setInput(fei.getFile());
        }
        else
            if (input instanceof FileStoreEditorInput) {
                FileStoreEditorInput fsei = (FileStoreEditorInput) input;
                IPathEditorInput ipei = fsei.getAdapter(IPathEditorInput.class);
                IPath path = ipei.getPath();
                setInput(path.toOSString());
            }
    }

    Orientation getViewerOrientation() {
        // The orientation lives in the content provider, which decides whether the tree expands
        // subclasses or superclasses.
        return ((HierarchyContentProvider) _hierarchyViewer.getContentProvider()).getOrientation();
    }

    void setViewerOrientation(Orientation o) {
        ((HierarchyContentProvider) _hierarchyViewer.getContentProvider()).setOrientation(o);
    }

    /**
     * @param mode
     *            One of Orientation.SUBCLASSES or Orientation.SUPERCLASSES.
     */
    public void setHierarchyMode(Orientation mode) {
        // Returning early on the same mode avoids a preference write and a needless rebuild.
        Orientation currentMode = getViewerOrientation();
        if (mode == currentMode) {
            return;
        }

        // Persists the choice so that createPartControl restores it.
        UIPreferenceManager.getPreferenceStore().setValue(HierarchyView.HIERARCHY_VIEW_SHOW_SUBS, mode == Orientation.SUBCLASSES);

        // Grab the current input structure, so that we can recalculate the hierarchy
        // tree based on the new state and then re-set it to the current structure.
        IIDLStructure currentInput = getCurrentInputStructure();

        ((HierarchyContentProvider) _hierarchyViewer.getContentProvider()).setOrientation(mode);
        GraphNode root = (GraphNode) _hierarchyViewer.getInput();
        setHierarchyModeLabel(mode);
        // Rebuilds only when something is shown. setInput rewraps the structure for the new
        // orientation.
        if (root != null) {
            setInput(currentInput);
        }
    }

    private void setHierarchyModeLabel(Orientation mode) {
        // The label names the current mode, subtypes or supertypes, above the tree.
        if (mode == Orientation.SUBCLASSES) {
            _hierarchyModeLabel.setText(Messages.SubTypes_label);
        }
        else {
            _hierarchyModeLabel.setText(Messages.SuperTypes_label);
        }
    }

    private void setMembersModeLabel(boolean showInherited) {
        // Shows whether the members panel includes inherited members or only direct ones.
        if (showInherited) {
            _membersModeLabel.setText(Messages.ShowInheritedMembersMode_label);
        }
        else {
            _membersModeLabel.setText(Messages.ShowDirectMembersMode_label);
        }
    }

    @Override
    public void dispose() {
        // The part listener is removed first, so no editor event reaches a view whose controls are
        // going away.
        getSite().getPage().removePartListener(partListener2);
        _classImg.dispose();
        // Same monitor as the constructor's thread, so registration and removal of the DOM
        // listener cannot interleave.
        synchronized (this) {
            _disposed = true;
            if (_domManager != null) {
                _domManager.removeListener(this);
            }
        }
        super.dispose();
    }

    @Override
    public void IDLDOMChanged(IIDLDOMManager DOMManager) {
        if (_hierarchyViewer == null) {
            return;
        }

        final GraphNode prevInput = (GraphNode) _hierarchyViewer.getInput();

        PlatformUI.getWorkbench().getDisplay()
                .asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the update once the workbench is shutting down or the display is
                        // gone.
                        if (PlatformUI.getWorkbench().isClosing() || PlatformUI.getWorkbench().getDisplay().isDisposed()) {
                            return;
                        }
                        // If nothing was shown, the active editor is offered again, since its file
                        // may only now resolve to a class.
                        if (prevInput == null) {
                            editorActivated(getViewSite().getPage().getActiveEditor());
                        }
                        else {
                            IIDLStructure currentStructure = getCurrentInputStructure();

                            GraphNode currentNode = getCurrentInputNode();
                            // The graph may have built new node objects. Identity comparison
                            // detects this and re-shows the same structure on its current node.
                            GraphNode node = DOMStructureGraph.findNodeByStructure(currentStructure);
                            // If the node we are already looking at is a different node than the one
                            // we would set if we re-found it, then re-find it.
                            if (currentNode != node) {
                                setInput(currentStructure);
                            }
                        }

                        // Class proposals are refreshed after each DOM change, which also fills
                        // them once the manager exists.
                        _searchText.addClassNameProposals();
                    }
                });
    }

    /**
     * Returns the structure that the hierarchy view is currently showing. This means that the display of hierarchies between
     * classes is irrelevant, it simply gets the class of the hierarchy tree with the viewer. Returns null if no hierarchy tree
     * is being viewed.
     * 
     * @return
     */
    IIDLStructure getCurrentInputStructure() {
        // Returns the root node's structure, or null when no tree is shown.
        GraphNode node = getCurrentInputNode();
        if (node != null) {
            return node.m_structure;
        }
        
        return null;
    }

    /**
     * Returns the node that the hierarchy is currently showing.
     */
    public GraphNode getCurrentInputNode() {
        // Grab the current orientation and current input
        Orientation currOrientation = this.getViewerOrientation();
        // The root is the invisible wrapper from wrapInvisibleRoot. The shown node is the first
        // entry of the child list matching the current orientation.
        GraphNode currInput = (GraphNode) _hierarchyViewer.getInput();
        if (currInput == null) {
            return null;
        }

        if (currOrientation == Orientation.SUBCLASSES) {
            return currInput.m_subclasses.get(0);
        }
        
        return currInput.m_superclasses.get(0);
    }

    /**
     * Stores the layout and reorients the sash for the horizontal and vertical values, and keeps
     * the members form visible.
     */
    public void setViewLayout(int orientation) {
        if (orientation == HierarchyView.VIEW_LAYOUT_SINGLE) {
            MessageDialog.openInformation(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "NYI", "Not yet implemented"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        else {
            UIPreferenceManager.getPreferenceStore().setValue(HIERARCHY_VIEW_LAYOUT, orientation);
            _sashForm.setOrientation((orientation == VIEW_LAYOUT_HORIZONTAL) ? SWT.HORIZONTAL : SWT.VERTICAL);
            _membersViewForm.setVisible(true);
        }
    }

    private GraphNode getSelectedNode() {
        // With multiple selection, only the first selected node is used.
        TreeSelection ts = (TreeSelection) _hierarchyViewer.getSelection();
        return (GraphNode) ts.getFirstElement();
    }

    /**
     * Each members toggle persists its state, then rebuilds the panel for the selected node. With
     * nothing selected, setMembersInput returns and the panel keeps its old list.
     */
    public void showInheritedMethods(boolean checked) {
        UIPreferenceManager.getPreferenceStore().setValue(HierarchyView.HIERARCHY_VIEW_SHOW_INHERITED, checked);
        setMembersInput(getSelectedNode());
    }

    public void alphabetizeMembers(boolean checked) {
        UIPreferenceManager.getPreferenceStore().setValue(HierarchyView.HIERARCHY_VIEW_ALPHABETIZE_MEMBERS, checked);
        setMembersInput(getSelectedNode());
    }

    public void hideFields(boolean checked) {
        UIPreferenceManager.getPreferenceStore().setValue(HierarchyView.HIERARCHY_VIEW_HIDE_FIELDS, checked);
        setMembersInput(getSelectedNode());
    }
    
    private void addHistoryEntry(GraphNode entry) {
        // History entries are the graph nodes themselves.
        this._navigationHistory.addEntry(entry);
    }
    
    public NavigationHistory getNavigationHistory() {
    	return this._navigationHistory;
    }

    /**
     * Toolbar text box with class-name completion. Key code 13 looks up the typed name and shows
     * its class when exactly one structure matches.
     */
    private class SearchText extends ControlContribution {
        Text _text;
        private ContentProposalAdapter _adapter;

        protected SearchText(String id) {
            super(id);
        }

        @Override
        protected Control createControl(Composite parent) {
            Composite c = new Composite(parent, SWT.NONE);
            GridLayout layout = new GridLayout();
            layout.horizontalSpacing = 0;
            layout.marginBottom = 0;
            layout.marginHeight = 0;
            layout.marginLeft = 0;
            layout.marginRight = 1;
            layout.marginTop = 1;
            layout.marginWidth = 0;
            layout.verticalSpacing = 0;
            c.setLayout(layout);
            _text = new Text(c, SWT.BORDER);
            // 85 pixels wide. The -1 height is SWT.DEFAULT, letting the text take its natural
            // height.
            GridData gd = new GridData(85, -1);
            _text.setLayoutData(gd);

            // add content proposal
            _adapter = new ContentProposalAdapter(
                    _text,
                    new TextContentAdapter(),
                    new ClassProposalProvider(new String[0]),
                    null,
                    null);
            _adapter.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_REPLACE);

            // listen to text box
            _text.addKeyListener(new KeyListener() {

                @Override
                public void keyReleased(KeyEvent e) {
                }

                @Override
                public void keyPressed(KeyEvent e) {
                    // Nothing happens before the DOM manager exists, or when zero or several
                    // structures match the text.
                    if (e.keyCode == 13 && _domManager != null) {
                        IIDLStructure[] structs = _domManager.findStructures(_text.getText(), 127);
                        if (structs.length == 1) {
                            setInput(structs[0]);
                            // When linked, the class's file is opened. If its unit has no DOM
                            // file, the file of the structure held by the class's graph node is
                            // tried instead.
                            if (_linkingEnabled) {
                                IIDLCompilationUnit icu = structs[0].getCompilationUnit();
                                if (icu != null) {
                                    IDOMFile df = icu.getDOMFile();
                                    if (df == null) {
                                        GraphNode node = DOMStructureGraph.findNodeByStructure(structs[0]);
                                        if (node != null && node.m_structure != null) {
                                            icu = node.m_structure.getCompilationUnit();
                                            if (icu != null) {
                                                df = icu.getDOMFile();
                                            }
                                        }
                                    }
                                    if (df != null) {
                                        IDLEditorUtilities.openNativeFileInEditor(df.getCanonicalPath());
                                    }
                                }
                            }
                        }
                    }
                }
            });
            // Proposals may still be empty here if the manager is not yet ready. IDLDOMChanged
            // fills them later.
            addClassNameProposals();
            return c;
        }

        /**
         * Collects the names of every structure that is a class from findStructures with an empty
         * name, and hands them to the proposal provider. A null manager leaves the proposals as
         * they are.
         */
        protected void addClassNameProposals() {
            if (_domManager == null) {
                return;
            }

            IIDLStructure[] structs = _domManager.findStructures("", 639); //$NON-NLS-1$
            ArrayList<String> classNames = new ArrayList<String>();
            for (int i = 0; i < structs.length; i++) {
                if (structs[i].isClass()) {
                    classNames.add(structs[i].getElementName());
                }
            }

            ((ClassProposalProvider) _adapter.getContentProposalProvider()).setProposals(classNames.toArray(new String[classNames.size()]));
        }
    }
}
