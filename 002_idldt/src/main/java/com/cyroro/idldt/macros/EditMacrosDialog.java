/*
 * Edits the user's macros in a resizable dialog. A checkbox tree on the left holds one TreeItem
 * per macro, each carrying its MacroItem as data, and the form on the right shows the macro
 * selected in the tree. The tree's selection listener copies the chosen MacroItem into the fields
 * and records it in _treeSelectItem. Each field's modify listener writes edits back into that same
 * MacroItem, so the tree order plus those objects is the whole editing state. Toolbar buttons,
 * primary-modifier shortcuts and drag and drop create, copy, delete, reorder, import and export
 * items. On OK the macros are read back in tree order, handed to MacrosManager and written to its
 * ini file, and close frees the images the dialog created.
 */
package com.cyroro.idldt.macros;

import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.proeditor.ProEditor;
import com.cyroro.idldt.proeditor.ProEditorSourceViewerConfiguration;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.ui.UIPlugin;
import com.cyroro.jdml.ips.IDLVariable;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.jface.bindings.Binding;
import org.eclipse.jface.bindings.TriggerSequence;
import org.eclipse.jface.bindings.keys.KeySequence;
import org.eclipse.jface.bindings.keys.KeySequenceText;
import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.bindings.keys.SWTKeySupport;
import org.eclipse.jface.bindings.keys.formatting.IKeyFormatter;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.keys.IBindingService;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class EditMacrosDialog extends TitleAreaDialog {

	/**
	 * Key under which the folder last used by the icon file dialog is kept in the plugin's dialog
	 * settings, so the next browse can start there.
	 */
	final String MACRO_EDITOR_LAST_PATH_SETTING = "MACRO_EDITOR_LAST_PATH_SETTING";
	/**
	 * Fallback start folder for the icon browser, built once in the constructor from the "!DIR"
	 * IDL variable.
	 */
	final String ICONS_FOLDER;
	/**
	 * Slot 0 holds the title image and slots 1 to 5 the five toolbar button images; close disposes
	 * every slot that is set.
	 */
	private Image [] _images = new Image [6];
	Tree _tree;
	private Sash _sash;
	private ToolBar 
		_toolbar;
	private ToolItem 
		_newItem,
		_dupItem,
		_deleteItem,
		_importItem,
		_exportItem,
		_shortcutItem;
	Text _nameField;
	Text _labelField;
	Text _tooltipField;
	Text _iconField;
	Text _accelField;
	StyledText _cmdField;
	Button _iconBrowseButton;
	/**
	 * The tree item whose macro the form is editing, or null when nothing is selected or the
	 * selected item was just deleted; every field listener returns early on null, so edits then go
	 * nowhere.
	 */
	TreeItem _treeSelectItem;
	/**
	 * Item captured at drag start, used by the drop target to compute and perform the move, and
	 * cleared again when the drag finishes.
	 */
	TreeItem _dragSourceItem;
	/**
	 * Wraps the accelerator text field so key presses are captured as a key sequence instead of
	 * being typed as characters.
	 */
	KeySequenceText _keySequenceText;
	IBindingService _bindingService;
	private SourceViewer _viewer;
	/**
	 * Field initializers run before the constructor body, so the content assist key stroke is
	 * looked up once and then fixed for the dialog's lifetime.
	 */
	private KeyStroke m_contentAssistKeyStroke = getContentAssistKeyStroke();
	CheckboxTreeViewer _treeViewer;
	IDialogSettings _dialogSettings;
	/**
	 * Also set by an initializer, so it is ready when the constructor builds ICONS_FOLDER from it.
	 */
	String fileSep = System.getProperty("file.separator");

	/**
	 * 
	 * @param shell To parent dialog. 
	 */
	public EditMacrosDialog(Shell shell) {
		super(shell);
		// Adds SWT.RESIZE to the inherited style so the tree and the command editor can be
		// enlarged.
		setShellStyle(getShellStyle() | SWT.RESIZE);
		_dialogSettings = UIPlugin.getDefault().getDialogSettings();
		IDLVariable bangDir = IPS.commands().getIDLVariable("!DIR");		
		// Joined with the platform separator: the value of !DIR, then resource, then icons.
		ICONS_FOLDER = bangDir.getString() + fileSep + "resource" + fileSep + "icons";
	}

	protected Control createContents(Composite parent) {
		// The title area exists only after the inherited createContents has run, so title, message
		// and image are set afterwards.
		Control contents = super.createContents(parent);	
		setTitle(Messages.IDLMacrosEditMacrosTitle);    	
		setMessage(Messages.IDLMacrosEditMacrosDescription);
		ImageDescriptor imageDesc = AbstractUIPlugin.imageDescriptorFromPlugin("com.cyroro.idldt.ui", "icons/edtsrclkup_wiz.gif");   	
		// Kept in slot 0 so that close disposes it.
		_images[0] = imageDesc.createImage();
		setTitleImage(_images[0]);		
		return contents;
	}
	
	//////////////////////////////////////////////////////////////////////////
	void setSelection(TreeItem treeItem) {
		// Tree.setSelection sends no selection event, so one is built and sent by hand. That runs
		// the tree's listener, which sets _treeSelectItem and loads the macro into the form.
		// detail stays 0, so the listener treats it as a selection and not as a checkbox toggle.
		_tree.setSelection(treeItem);
		Event event = new Event();
		event.type = SWT.Selection;
		event.display = _tree.getDisplay();
		event.widget = _tree;
		event.item = treeItem;		
		_tree.notifyListeners(SWT.Selection, event);
		
	}
	
	//////////////////////////////////////////////////////////////////////////
	protected void createButtonsForButtonBar(Composite parent) {
		// create OK and Cancel buttons by default        	
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, false);
		// Both buttons pass false for defaultButton, so neither becomes the shell's default
		// button.
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}  
	
	//////////////////////////////////////////////////////////////////////////
	void createNewItem() {
		// New macros are appended at the end of the tree and selected at once, which loads their
		// starting values into the form.
		MacroItem macroItem = new MacroItem(Messages.IDLMacrosNewMacro);
		// a new macro goes in the tool bar, as its checked box shows
		macroItem.setInToolbar(true);
		TreeItem item = new TreeItem(_tree, SWT.NULL);
		item.setData(macroItem);
		item.setText(macroItem.getName());
		item.setChecked(true);
		setSelection(item);
		// A count of 1 means the tree was empty before, so the form was disabled and is switched
		// back on; setSelection has already filled the fields with the new macro's values.
		if (_tree.getItemCount() == 1) 
			setEnabled(true);        			
		// Selecting the whole name lets the user type over the default name straight away.
		_nameField.selectAll();
		_nameField.setFocus();
	}
	
	//////////////////////////////////////////////////////////////////////////
	void moveItem(TreeItem source, int indexTarget) {
		// SWT cannot reorder tree items, so the move builds a copy at indexTarget and then
		// disposes the original. indexTarget counts the source as still present: with items A, B,
		// C, moving A to index 2 puts the copy between B and C, and removing A leaves B, A, C.
		MacroItem macroItem = (MacroItem) source.getData();                    	
		// The image handle is carried over, not copied: disposing a TreeItem does not free its
		// image, so the new item takes ownership of it.
		Image image = source.getImage();                    	
		TreeItem oldItem = source;
		TreeItem newItem = new TreeItem(_tree, SWT.NULL, indexTarget);
		_tree.setSelection(newItem);
		newItem.setData(macroItem);  
		newItem.setText(macroItem.getName());
		newItem.setImage(image);
		newItem.setChecked(oldItem.getChecked());
		// Disposing the old item shifts later indices down by one, which is why callers moving an
		// item downward pass an index one past its final slot.
		oldItem.dispose();  
		// Sends the selection event so _treeSelectItem points at the new item and not at the
		// disposed one.
		setSelection(newItem);
	}
	
	//////////////////////////////////////////////////////////////////////////
	void duplicateItem() {
		// Does nothing when no item is selected.
		if (_treeSelectItem == null) return;
		int index = _tree.indexOf(_treeSelectItem);                		
		MacroItem macroItem = (MacroItem) _treeSelectItem.getData();	                		
		// The copy takes every field of the source, with the copy prefix added to its name, and is
		// inserted directly after the source.
		MacroItem newMacroItem = new MacroItem(Messages.IDLMacrosCopyOf + macroItem.getName());                		
		newMacroItem.setLabel(macroItem.getLabel());      				               		
		newMacroItem.setTooltip(macroItem.getTooltip());      				               		
		newMacroItem.setIcon(macroItem.getIcon());      				               		
		newMacroItem.setAccelerator(macroItem.getAccelerator());      				               		
		newMacroItem.setCommand(macroItem.getCommand());      				               		
		newMacroItem.setInToolbar(macroItem.isInToolbar());                		
		TreeItem item = new TreeItem(_tree, SWT.NULL, index + 1);
		item.setData(newMacroItem);
		item.setText(newMacroItem.getName());
		item.setChecked(newMacroItem.isInToolbar());
		Image image = _treeSelectItem.getImage();                		
		// The image is copied so each tree item owns its own image; deleteItem, updateIcon and
		// close all dispose per-item images, and a shared handle would be freed twice.
		if (image != null) item.setImage(new Image(_tree.getDisplay(), image, SWT.IMAGE_COPY));                		
		setSelection(item);
		_nameField.selectAll();
		_nameField.setFocus();				
	}
	
	//////////////////////////////////////////////////////////////////////////
	void deleteItem() {
		// The image is read before the item is disposed, because a disposed item can no longer be
		// queried, and it is freed afterwards because the item does not free it.
		TreeItem tmp = _treeSelectItem;                		
		if (tmp == null) return;
		Image image = tmp.getImage();
		// Cleared before disposing so that the field listeners, which test it, ignore later edits
		// instead of writing into a macro that has left the tree.
		_treeSelectItem = null;
		tmp.dispose();         
		if (image != null) image.dispose();
		// Only an empty tree blanks and disables the form. Otherwise nothing is selected
		// afterwards, and the fields keep their text until another item is chosen, with edits to
		// them ignored.
		if (_tree.getItemCount() == 0) setEnabled(false);
	}
	
	//////////////////////////////////////////////////////////////////////////
	private void addItem(MacroItem macro) {
		// Appends an item for an existing macro, its checkbox taken from the in-toolbar flag. If
		// the icon cannot be loaded or scaled, the stack trace is printed and the item is shown
		// without an image.
		TreeItem treeItem = new TreeItem(_tree, SWT.NULL);
		treeItem.setData(macro);
		treeItem.setText(macro.getName());
		treeItem.setChecked(macro.isInToolbar());
		String iconFile = macro.getIconFile();
		if (iconFile != null) {
			try {
				treeItem.setImage(MacrosManager.rescaleImage(iconFile).createImage());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}   
	}
	
	//////////////////////////////////////////////////////////////////////////
	private ArrayList<MacroItem> getMacros() {
		// Collects the MacroItem data of the top-level items in tree order. The result is empty,
		// not null, when the tree is empty, and this order is what OK saves and export writes.
		int nMacros = _tree.getItemCount();					
		ArrayList<MacroItem> macros = new ArrayList<MacroItem>();
		if (nMacros > 0) {
			for (int i=0; i<nMacros; i++) {
				TreeItem item = _tree.getItem(i);
				macros.add((MacroItem) item.getData());
			}
			return macros;
		} else {
			return macros;
		}
	}
	
	//////////////////////////////////////////////////////////////////////////
	void importMacros() {
		// A cancelled dialog returns null, and an empty name is also ignored, so nothing is read
		// in either case.
		FileDialog dialog  = new FileDialog(_tree.getShell(), SWT.OPEN);
		dialog.setText(Messages.IDLMacrosImportMacros);                                							
		String file = dialog.open();                                						
		if (file != null && file.length() > 0) {                                							
			ArrayList<MacroAction> macros = MacrosManager.readMacros(file);			                                        
			if (macros.size() > 0) {			                                		                                		
				ArrayList<MacroItem> currMacros = getMacros();
				int nCurrMacros = 0;
				if (currMacros != null) {
					nCurrMacros = currMacros.size();
					// Each imported macro is compared with the current ones; on the first match
					// its name gets the copy prefix and the inner loop stops, then the macro is
					// appended after the existing items.
					for (MacroAction macro : macros) {	      						
						for (int j=0; j<nCurrMacros; j++) {			                                					
							if (macro.equals(currMacros.get(j))) {
									macro.getItem().setName(Messages.IDLMacrosCopyOf + macro.getItem().getName());	                                                                					
									break;                                									
							}	                                            			                                				
						}                        			                        			                        			
						addItem(macro.getItem());
					}
					// If the tree was empty before the import, the form was disabled, so it is
					// enabled and the first imported macro is selected.
					if (nCurrMacros == 0) {   
						setEnabled(true);
						setSelection(_tree.getItem(0));
					}
				}
			}                    			
		}                			 
	}
	
	//////////////////////////////////////////////////////////////////////////
	void exportMacros() {
		// Writes the macros in current tree order to the chosen file; edits already made in the
		// form are included because the field listeners store them in the MacroItem objects as
		// they happen.
		FileDialog dialog  = new FileDialog(_tree.getShell(), SWT.SAVE);
		dialog.setText(Messages.IDLMacrosExportMacros);                                							
		String file = dialog.open();                                						
		if (file != null && file.length() > 0) {                                							
			ArrayList<MacroItem> macros = getMacros();
			MacrosManager.writeMacros(file, macros);
		}		
	}
	
	//////////////////////////////////////////////////////////////////////////
	private void createTree(Composite parent) {
		// SWT.SINGLE allows one selected macro at a time and SWT.CHECK adds the in-toolbar
		// checkbox. The tree is attached between the left edge and the sash and below the toolbar,
		// so _sash and _toolbar must exist before this runs.
		_tree = new Tree(parent, SWT.SINGLE | SWT.CHECK | SWT.BORDER);
		FormData treeData = new FormData();
		treeData.left = new FormAttachment (0);
		treeData.right = new FormAttachment (_sash);
		treeData.top = new FormAttachment (_toolbar);
		treeData.bottom = new FormAttachment (100);
		int treeItemHeight = _tree.getItemHeight();	
		// Asks for about ten rows as the preferred height; the bottom attachment still stretches
		// the tree with the dialog.
		treeData.height = 10 * treeItemHeight;
		_tree.setLayoutData(treeData);  		
		_tree.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				TreeItem treeItem = (TreeItem) event.item;
				MacroItem macroItem = (MacroItem) treeItem.getData();
				// A checkbox click arrives with detail CHECK and only updates the toolbar flag,
				// without changing which macro the form shows.
				if (event.detail == SWT.CHECK) {						
					macroItem.setInToolbar(treeItem.getChecked());
				} else {
					// Set before the fields are filled. Each setText fires that field's modify
					// listener, which writes into _treeSelectItem's macro, so setting it
					// afterwards would copy this macro's values into the previously selected one.
					_treeSelectItem = treeItem;
					_nameField.setText(macroItem.getName());
					_labelField.setText(macroItem.getLabel());
					_tooltipField.setText(macroItem.getTooltip());
					_iconField.setText(macroItem.getIcon());						
					_accelField.setText(macroItem.getAccelerator());
					// The command listener stores the trimmed text, so loading a command with
					// surrounding whitespace also trims the stored value.
					_cmdField.setText(macroItem.getCommand());
					// Recomputes the clash warning for the accelerator just loaded.
					validateAccelerator();
				}
			}
		});
		_tree.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent event) {
            	// Delete removes the selected macro. The other shortcuts require exactly the
            	// primary modifier, so holding Shift or Alt as well disables them.
            	if (event.keyCode == SWT.DEL) {
            		deleteItem();					            		                		            	
            	} else if (event.stateMask == SWT.MOD1) {
            		switch(event.keyCode) {
                    case SWT.ARROW_UP:
                    case SWT.ARROW_DOWN:
                    	if (_treeSelectItem == null) break;
	                    int index = _tree.indexOf(_treeSelectItem);
	                    // the old item is still in the tree while the new one is inserted
	                    if (event.keyCode == SWT.ARROW_DOWN) index = index + 2; else index--;	                    
	                    // With three items and the middle one (index 1) selected, Down gives 3,
	                    // which equals the item count and appends; after the old item is disposed
	                    // the moved one sits at 2. From the last item Down gives 4, and from the
	                    // first Up gives -1, both out of range, so nothing moves.
	                    if (index >= 0 && index <= _tree.getItemCount()) {
	                    	moveItem(_treeSelectItem, index);
	                    }
	                    break;
	                // The tooltips build their strokes with capital letters, but SWT reports a
	                // letter key's keyCode as its lowercase character, so these lowercase cases
	                // are the ones that match.
	                case 'n':
	                	createNewItem();
	                	break;
	                case 'd':
	                	duplicateItem();
	                	break;
	                case 'i':
	                	importMacros();
	                	break;
	                case 'e':
	                	exportMacros();
	                	break;
	                }
            	}
            }
        });		
		// Drags are moves within this same tree, and the payload is the MacroItem passed through
		// MacroItemTransfer.
		DragSource dragSource = new DragSource(_tree, DND.DROP_MOVE);
		dragSource.setTransfer(new Transfer[] {MacroItemTransfer.getInstance()});
		dragSource.addDragListener(new DragSourceAdapter() {
			public void dragStart(DragSourceEvent event) {
				_dragSourceItem = _treeSelectItem;
				// A drag starts only when an item is selected.
				event.doit = (_treeSelectItem != null);
			}
			public void dragSetData(DragSourceEvent event) {
				if (MacroItemTransfer.getInstance().isSupportedType(event.dataType)) {
					event.data = _dragSourceItem.getData();
				}
			}
			public void dragFinished(DragSourceEvent event) {
				_dragSourceItem = null;
			}
		});
		DropTarget dropTarget = new DropTarget(_tree, DND.DROP_MOVE);
		dropTarget.setTransfer(new Transfer[] {MacroItemTransfer.getInstance()});
		dropTarget.addDropListener(new DropTargetAdapter() {
			
			// Splits the hovered row into an upper band meaning insert before, a lower band
			// meaning insert after, and a narrow middle strip meaning nothing. For an 18-pixel row
			// dy is 8: the top 8 pixels give BEFORE, points more than 10 pixels down give AFTER,
			// and 8 to 10 give NONE.
			private int getInsertFeedback(DropTargetEvent event) {
				if (event.item == null || !(event.item instanceof TreeItem))
					return DND.FEEDBACK_NONE;
				TreeItem dragTargetItem = (TreeItem) event.item;
				// Dropping an item onto itself is not a move.
				if (dragTargetItem == _dragSourceItem) return DND.FEEDBACK_NONE;
				int indexTarget = _tree.indexOf(dragTargetItem);
				int indexSource = _tree.indexOf(_dragSourceItem);
				Rectangle rect = dragTargetItem.getBounds();
				Point pt = _tree.toControl(event.x, event.y);
				int dy = (rect.height / 2) - 1;
				if (pt.y < rect.y + dy) {
					// Inserting before the item just below the source, or after the item just
					// above it, would leave the order unchanged, so no insert mark is offered.
					if (indexTarget - 1 == indexSource) return DND.FEEDBACK_NONE; 
					return DND.FEEDBACK_INSERT_BEFORE;					
				}
				if (pt.y > rect.y + rect.height - dy) {
					if (indexTarget + 1 == indexSource) return DND.FEEDBACK_NONE; 
					return DND.FEEDBACK_INSERT_AFTER;					
				}
				return DND.FEEDBACK_NONE;
			}
			public void dragOver(DropTargetEvent event) {
				// Scroll feedback is always set so the tree scrolls near its edges, and the insert
				// mark, if any, is added on top.
				event.feedback = DND.FEEDBACK_SCROLL;
				event.feedback |= getInsertFeedback(event);
			}
			public void drop(DropTargetEvent event) {
				// The drop repeats the feedback test, so dropping in a no-op position or on the
				// middle strip of a row does nothing.
				int feedback = getInsertFeedback(event);
				if (feedback == DND.FEEDBACK_NONE) return;
				int indexTarget = _tree.indexOf((TreeItem) event.item);
				// Inserting after the target means one past its index, and moveItem then disposes
				// the source; moving index 0 after index 2 inserts at 3 and ends at 2.
				if (feedback == DND.FEEDBACK_INSERT_AFTER)
					indexTarget++;
				moveItem(_dragSourceItem, indexTarget);
			}
		});  		
	}
	
	//////////////////////////////////////////////////////////////////////////
	private void setEnabled(boolean enabled) {
		// Disabling first clears every field. The callers disable only when the tree has no items
		// and _treeSelectItem is null, so the field listeners store nothing. New and import stay
		// enabled because they work on an empty tree.
		if (!enabled) {
			_nameField.setText("");
			_labelField.setText("");						
			_tooltipField.setText("");
			_iconField.setText("");
			_accelField.setText("");
			_cmdField.setText("");
		}
		_nameField.setEnabled(enabled);
		_labelField.setEnabled(enabled);						
		_tooltipField.setEnabled(enabled);
		_iconField.setEnabled(enabled);
		_accelField.setEnabled(enabled);
		_cmdField.setEnabled(enabled);
		_iconBrowseButton.setEnabled(enabled);
		_shortcutItem.setEnabled(enabled);						
		_dupItem.setEnabled(enabled);
		_deleteItem.setEnabled(enabled);
		_exportItem.setEnabled(enabled);
	}

	//////////////////////////////////////////////////////////////////////////
	void updateIcon(TreeItem treeItem, String icon) {
		// Stores the icon text in the macro, frees the item's old image and loads a scaled image
		// from the path the macro resolves. The field turns red when MacrosManager returns its
		// missing-image data, compared by identity, and goes back to the normal colour otherwise,
		// including when no descriptor comes back.
		MacroItem macroItem = (MacroItem) treeItem.getData();
		macroItem.setIcon(icon);
		Image image = treeItem.getImage();
		if (image != null) image.dispose();
		String iconFile = macroItem.getIconFile();
		ImageDescriptor desc = MacrosManager.rescaleImage(iconFile);
		treeItem.setImage(desc == null ? null : desc.createImage());      					
		if (desc != null && desc.getImageData() == MacrosManager.MISSING_IMAGE_DATA) {					                    					
			_iconField.setForeground(_iconField.getDisplay().getSystemColor(SWT.COLOR_RED));
		} else {				                    				
			_iconField.setForeground(_iconField.getDisplay().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));		                    				
		}										
	}
	
	protected Control createDialogArea(Composite parent) {
		
		// Builds a form layout on one base composite: the sash splits it, the toolbar and tree
		// fill the left side, and the name field, menu group and command group stack on the right.
		// A widget must exist before any FormData that attaches to it, so the creation order
		// matters.
		Composite composite = (Composite) super.createDialogArea(parent);			
		final Composite base = new Composite(composite, SWT.NONE);
		FormLayout layout = new FormLayout ();
		layout.marginWidth = 5;
		layout.marginHeight = 5;
		layout.spacing = 5;
		base.setLayoutData(new GridData(GridData.FILL_BOTH));
		base.setLayout(layout);
		
		_sash = new Sash(base, SWT.VERTICAL);
		final FormData sashData = new FormData();
		// The sash starts at 30 percent of the width.
		sashData.left = new FormAttachment(30);
		sashData.top = new FormAttachment(0);
		sashData.bottom = new FormAttachment(100);
		_sash.setLayoutData(sashData);
		_sash.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				if (event.detail == SWT.DRAG) {
					// Dragging replaces the percentage with a fixed pixel offset (numerator 0 plus
					// event.x), so the split stays at the dropped position when the dialog is
					// later resized.
					sashData.left.numerator = 0;
					sashData.left.offset = event.x;
					base.layout();
				}
			}
		});  		
		
		_toolbar = new ToolBar(base, SWT.FLAT | SWT.HORIZONTAL);
		FormData toolbarData = new FormData();
		toolbarData.left = new FormAttachment (0);
		toolbarData.top = new FormAttachment (0);
		_toolbar.setLayoutData(toolbarData);
		
		// Must follow the sash and the toolbar, because the tree's FormData attaches to both.
		createTree(base);
		_images[1] = AbstractUIPlugin.imageDescriptorFromPlugin("com.cyroro.idldt.ui", "icons/newpro_wiz.gif").createImage(); 
		_images[2] = AbstractUIPlugin.imageDescriptorFromPlugin("com.cyroro.idldt.ui", "icons/duplicate.gif").createImage();
		_images[3] = AbstractUIPlugin.imageDescriptorFromPlugin("com.cyroro.idldt.ui", "icons/delete.gif").createImage();
		_images[4] = AbstractUIPlugin.imageDescriptorFromPlugin("com.cyroro.idldt.ui", "icons/import_wiz.gif").createImage();
		_images[5] = AbstractUIPlugin.imageDescriptorFromPlugin("com.cyroro.idldt.ui", "icons/export_wiz.gif").createImage();
		IKeyFormatter keyF = SWTKeySupport.getKeyFormatterForPlatform();
		_newItem = new ToolItem(_toolbar, SWT.PUSH);
		_newItem.setImage(_images[1]);		
		// Tooltips show each shortcut in the platform's key notation; the tree's key listener is
		// what actually handles the keys.
		String accel = " (" + keyF.format(KeyStroke.getInstance(SWT.MOD1, 'N')) + ")";						
		_newItem.setToolTipText(Messages.IDLMacrosNewMacro + accel);
		_newItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				createNewItem();
			}
		});
		_dupItem = new ToolItem(_toolbar, SWT.PUSH);
		_dupItem.setImage(_images[2]);
		accel = " (" + keyF.format(KeyStroke.getInstance(SWT.MOD1, 'D')) + ")";						
		_dupItem.setToolTipText(Messages.IDLMacrosDuplicate + accel);
		_dupItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				duplicateItem();
			}
		});
		_deleteItem = new ToolItem(_toolbar, SWT.PUSH);
		_deleteItem.setImage(_images[3]);
		accel = " (" + keyF.format(KeyStroke.getInstance(SWT.DEL)) + ")";						
		_deleteItem.setToolTipText(Messages.IDLMacrosDelete + accel);
		_deleteItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				deleteItem();
			}
		});
		_importItem = new ToolItem(_toolbar, SWT.PUSH);
		_importItem.setImage(_images[4]);
		accel = " (" + keyF.format(KeyStroke.getInstance(SWT.MOD1, 'I')) + ")";						
		_importItem.setToolTipText(Messages.IDLMacrosImport + accel);		
		_importItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				importMacros();
			}
		});
		_exportItem = new ToolItem(_toolbar, SWT.PUSH);
		_exportItem.setImage(_images[5]);
		accel = " (" + keyF.format(KeyStroke.getInstance(SWT.MOD1, 'E')) + ")";						
		_exportItem.setToolTipText(Messages.IDLMacrosExport + accel);		
		_exportItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				exportMacros();
			}
		});
						
		Label nameLabel = new Label(base, SWT.NONE);    	
		nameLabel.setText(Messages.IDLMacrosMacroName);
		_nameField = new Text(base, SWT.SINGLE | SWT.BORDER);  
		// An empty name is never stored, so the macro and its tree label keep the last non-empty
		// name while the field is empty.
		_nameField.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (_treeSelectItem == null) return;
				String newText = _nameField.getText();
				if (newText.length() > 0) {
					((MacroItem) _treeSelectItem.getData()).setName(newText);
					_treeSelectItem.setText(newText);
				}
			}
		});				
		// A second listener on the same field shows a warning while the name is empty and clears
		// it with a null message otherwise.
		_nameField.addModifyListener(new ModifyListener() {
		    public void modifyText(ModifyEvent event) {
		    	if (_treeSelectItem == null) return;
		    	Text field = (Text) event.widget;
		    	String newText = field.getText();
		    	if (newText.length() == 0) {
		    		EditMacrosDialog.this.setMessage(Messages.IDLMacrosNameError, IMessageProvider.WARNING);

		    	} else {
		    		EditMacrosDialog.this.setMessage(null, IMessageProvider.WARNING);
		    	}		    	
		    }
	    });		 			
		FormData nameLabelData = new FormData();
		nameLabelData.left = new FormAttachment(_sash, 8);
		// Centering the label on the field's vertical middle keeps it level with the text box.
		nameLabelData.top = new FormAttachment(_nameField, 0, SWT.CENTER);
		nameLabel.setLayoutData(nameLabelData);
		FormData nameFieldData = new FormData();
		nameFieldData.top = new FormAttachment(0);
		nameFieldData.left = new FormAttachment(nameLabel);
		nameFieldData.right = new FormAttachment(100, -8);     	
		_nameField.setLayoutData(nameFieldData);
    	
		Group menuGroup = new Group(base, SWT.NONE);
		menuGroup.setText(Messages.IDLMacrosMenu);
		FormData menuGroupData = new FormData();
		menuGroupData.left = new FormAttachment(_sash);
		menuGroupData.right = new FormAttachment(100);
		menuGroupData.top = new FormAttachment(_nameField);
		menuGroup.setLayoutData(menuGroupData);  		
		layout = new FormLayout ();
		layout.marginWidth = 5;
		layout.marginHeight = 5;
		// The menu group uses wider spacing between its rows than the outer layout.
		layout.spacing = 10;
		menuGroup.setLayout(layout);
		
		Label menuLabel = new Label(menuGroup, SWT.NONE);    	
		menuLabel.setText(Messages.IDLMacrosMenuLabel);
		_labelField = new Text(menuGroup, SWT.SINGLE | SWT.BORDER);  
		_labelField.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (_treeSelectItem == null) return;
				String newText = _labelField.getText();
				((MacroItem) _treeSelectItem.getData()).setLabel(newText);
			}
		});                	
		FormData menuLabelData = new FormData();
		menuLabelData.left = new FormAttachment(0);
		menuLabelData.top = new FormAttachment(_labelField, 0, SWT.CENTER);
		menuLabel.setLayoutData(menuLabelData);                                      
		Label tooltipLabel = new Label(menuGroup, SWT.NONE);    	
		tooltipLabel.setText(Messages.IDLMacrosTooltip);
		_tooltipField = new Text(menuGroup, SWT.SINGLE | SWT.BORDER);  
		_tooltipField.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (_treeSelectItem == null) return;
				String newText = _tooltipField.getText();
				((MacroItem) _treeSelectItem.getData()).setTooltip(newText);
			}
		});                                					
		FormData tooltipLabelData = new FormData();
		tooltipLabelData.left = new FormAttachment(0);
		tooltipLabelData.top = new FormAttachment(_tooltipField, 0, SWT.CENTER);
		tooltipLabel.setLayoutData(tooltipLabelData);                                 					
		Label iconLabel = new Label(menuGroup, SWT.NONE);    	
		iconLabel.setText(Messages.IDLMacrosIconFile);
		_iconField = new Text(menuGroup, SWT.SINGLE | SWT.BORDER);  
		_iconField.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// Each keystroke in the path updates the macro's icon and the tree image.
				if (_treeSelectItem == null) return;
				updateIcon(_treeSelectItem, _iconField.getText());
			}
		});                	
		_iconBrowseButton = new Button(menuGroup, SWT.PUSH);
		_iconBrowseButton.setText(Messages.IDLMacrosBrowse);
		_iconBrowseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				FileDialog dialog  = new FileDialog(_iconBrowseButton.getShell(),SWT.OPEN);
				dialog.setText(Messages.IDLMacrosIconFileTitle);
				// Extensions and filter names are parallel arrays; the first entry shows every
				// file.
				dialog.setFilterExtensions(new String[] {"*.*","*.bmp","*.gif","*.ico","*.jpg;*.jpeg","*.png"});
				dialog.setFilterNames(new String[] {Messages.IDLMacrosAllFiles,"BMP (*.bmp)","GIF (*.gif)","ICON (*.ico)","JPEG (*.jpg)","PNG (*.png)"});
	    		String lastUsedPath = _dialogSettings.get(MACRO_EDITOR_LAST_PATH_SETTING);
	    		// The start folder is the saved last path, or the icon folder when none is saved,
	    		// then the folder of the current icon file if that file exists; it is applied only
	    		// if it names an existing directory.
	    		if(null == lastUsedPath || lastUsedPath.equals("")) lastUsedPath = ICONS_FOLDER;
	    		if(null != _iconField.getText()) {
	    			File f = new File(_iconField.getText());
	    			if (f.exists()) {
	    				lastUsedPath = f.getParentFile().getAbsolutePath();
	    			}
	    		}
	    		File f = new File(lastUsedPath);
	    		if(f.exists() && f.isDirectory())
	    			dialog.setFilterPath(lastUsedPath);
				String file = dialog.open();
				if (file != null && file.length() > 0) {
					// Setting the field fires its modify listener, which already updates the icon
					// when a macro is selected.
					_iconField.setText(file);
					if (_treeSelectItem != null) updateIcon(_treeSelectItem, file);
	    			// The dialog's final filter path is saved so the next browse opens in the same
	    			// folder.
	    			_dialogSettings.put(MACRO_EDITOR_LAST_PATH_SETTING, dialog.getFilterPath());
				}
			}
		});
		FormData iconLabelData = new FormData();
		iconLabelData.left = new FormAttachment(0);
		iconLabelData.top = new FormAttachment(_iconField, 0, SWT.CENTER);
		iconLabel.setLayoutData(iconLabelData);
		FormData iconButtonData = new FormData();
		iconButtonData.top = new FormAttachment(_iconField, 0, SWT.CENTER);
		iconButtonData.right = new FormAttachment(100);
		_iconBrowseButton.setLayoutData(iconButtonData);                                							
		Label accelLabel = new Label(menuGroup, SWT.NONE);    	
		accelLabel.setText(Messages.IDLMacrosAccelerator);
		_accelField = new Text(menuGroup, SWT.SINGLE | SWT.BORDER);  
		_accelField.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (_treeSelectItem == null) return;
				// validateAccelerator reads the key sequence widget and skips the selected macro,
				// so checking before storing the text does not change its result.
				validateAccelerator();
				((MacroItem) _treeSelectItem.getData()).setAccelerator(_accelField.getText());
			}
		});
		_keySequenceText = new KeySequenceText(_accelField);
		// Limited to one key stroke, so an accelerator is a single chord and never a multi-stroke
		// sequence.
		_keySequenceText.setKeyStrokeLimit(1);
		// Bindings come from the active workbench window's service, and validateAccelerator
		// compares against all of them.
		_bindingService = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getService(IBindingService.class);
		_keySequenceText.addPropertyChangeListener(new IPropertyChangeListener() {
			public final void propertyChange(final PropertyChangeEvent event) {
				if (!event.getOldValue().equals(event.getNewValue())) {
					final KeySequence keySequence = _keySequenceText.getKeySequence();
					// Validation runs only once the sequence is complete, not while a modifier is
					// held on its own.
					if (keySequence.isComplete()) {
				    	validateAccelerator();
					}
				}
			}
		});
		FormData accelLabelData = new FormData();
		accelLabelData.left = new FormAttachment(0);
		accelLabelData.top = new FormAttachment(_accelField, 0, SWT.CENTER);
		accelLabel.setLayoutData(accelLabelData); 
		int labelSize;
		Label[] labels = {menuLabel,tooltipLabel,iconLabel,accelLabel};
		int maxSize = 0;
		Label attachLabel = null;
		// attach the fields to the widest label
		for (int i=0;i<labels.length;i++) {
			labelSize = labels[i].computeSize(SWT.DEFAULT,SWT.DEFAULT).x;
			if (labelSize > maxSize) {
				maxSize = labelSize;
				attachLabel = labels[i];
			}
		}
		FormData menuFieldData = new FormData();
		menuFieldData.top = new FormAttachment(0);
		// Every field attaches to the widest label found above, so all four start at the same x
		// and none overlaps its label.
		menuFieldData.left = new FormAttachment(attachLabel);
		menuFieldData.right = new FormAttachment(100);     	
		_labelField.setLayoutData(menuFieldData);                                							                                							
		FormData tooltipFieldData = new FormData();
		tooltipFieldData.top = new FormAttachment(_labelField);
		tooltipFieldData.left = new FormAttachment(attachLabel);
		tooltipFieldData.right = new FormAttachment(100);     	
		_tooltipField.setLayoutData(tooltipFieldData);   						
		FormData iconFieldData = new FormData();
		iconFieldData.top = new FormAttachment(_tooltipField);
		iconFieldData.left = new FormAttachment(attachLabel);
		// The icon field stops at the browse button, which is pinned to the right edge.
		iconFieldData.right = new FormAttachment(_iconBrowseButton);     	
		_iconField.setLayoutData(iconFieldData);                                							
		FormData accelFieldData = new FormData();
		accelFieldData.top = new FormAttachment(_iconField);
		accelFieldData.left = new FormAttachment(attachLabel);
		accelFieldData.right = new FormAttachment(100);     	
		_accelField.setLayoutData(accelFieldData);
		
		Group group = new Group(base, SWT.NONE);
		group.setText(Messages.IDLMacrosCommand);
		FormData cmdGroupData = new FormData();
		cmdGroupData.left = new FormAttachment(_sash);
		cmdGroupData.right = new FormAttachment(100);
		cmdGroupData.top = new FormAttachment(menuGroup);
		cmdGroupData.bottom = new FormAttachment(100);
		group.setLayoutData(cmdGroupData);
		layout = new FormLayout ();
		layout.marginWidth = 5;
		layout.marginHeight = 5;
		layout.spacing = 5;
		group.setLayout(layout);
		// The command editor is a SourceViewer given the same configuration class as the project's
		// source editor, and its text widget serves as _cmdField.
		_viewer = new SourceViewer(group, null, SWT.V_SCROLL | SWT.BORDER);
		_viewer.setDocument(new Document());
		ProEditorSourceViewerConfiguration svc = new ProEditorSourceViewerConfiguration(new ProEditor());
		_viewer.configure(svc);
		_cmdField = _viewer.getTextWidget();
		final Font jFaceTextFont = JFaceResources.getTextFont();
		_cmdField.setFont(jFaceTextFont);  			
		// Prepending puts this listener ahead of the viewer's own key handling, so content assist,
		// undo and redo are caught before the key is typed.
		_viewer.prependVerifyKeyListener(new VerifyKeyListener() {
			public void verifyKey(VerifyEvent event) {
				handleVerifyKeyPressed(event);
			}
		});		
		_cmdField.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// The command is stored without leading or trailing whitespace.
				if (_treeSelectItem == null) return;
				((MacroItem) _treeSelectItem.getData()).setCommand(_cmdField.getText().trim());
			}
		});                                 
		final ToolBar shortcutToolBar = new ToolBar(group, SWT.FLAT);
		_shortcutItem = new ToolItem(shortcutToolBar, SWT.DROP_DOWN);
		_shortcutItem.setText(Messages.IDLMacrosShortcuts);
		final FormData shortcutData = new FormData();
		shortcutData.right = new FormAttachment(100);
		shortcutData.bottom = new FormAttachment(100);
		shortcutToolBar.setLayoutData(shortcutData);
		final Menu shortcutMenu = new Menu(shortcutToolBar.getShell(), SWT.POP_UP);
		_shortcutItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				int y = event.y;
				// For arrow clicks the event point is used as is; for clicks on the button body, y
				// is moved down by the toolbar's height so the menu opens below it. The point is
				// then mapped from toolbar to display coordinates, which setLocation expects.
				if (event.detail != SWT.ARROW) {
					y = y + shortcutToolBar.getBounds().height;
				}
				Point point = new Point(event.x, y);
				point = shortcutToolBar.getDisplay().map(shortcutToolBar, null, point);
				shortcutMenu.setLocation(point);
				shortcutMenu.setVisible(true);
			}
		});
        // Pairs of token and description: even indices hold the text inserted into the command,
        // odd indices the label shown beside it in the menu.
        final String [] shortcuts = {
        		"%F", Messages.IDLMacrosFullFilename, 
        		"%P", Messages.IDLMacrosFullPath, 
        		"%N", Messages.IDLMacrosBaseFilenameNoSuffix, 
        		"%B", Messages.IDLMacrosBaseFilename, 
        		"%E", Messages.IDLMacrosSelectedFiles, 
        		"%S", Messages.IDLMacrosSelectedText,
        		"%L", Messages.IDLMacrosLineNumber,
        		"%?", Messages.IDLMacrosDialog,
        		"%%", Messages.IDLMacrosPercentChar
        };
        // Steps by two to read one pair per menu item; each item inserts its token at the command
        // field's caret, replacing any selected text.
        for (int shortcutIndex=0;shortcutIndex<shortcuts.length;shortcutIndex+=2) {
        	MenuItem item = new MenuItem (shortcutMenu, SWT.PUSH);                                                    	
        	final String shortcut = shortcuts[shortcutIndex];
        	item.setText("'" + shortcut + "' " + shortcuts[shortcutIndex + 1]);
        	item.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent event) {
        			_cmdField.insert(shortcut);
				}
			});
        }
		int lineHeight = _cmdField.getLineHeight();
		// Preferred size of 25 by 5 lines of the command font; the attachments still stretch it to
		// fill the group.
		FormData cmdFieldData = new FormData (25 * lineHeight, 5 * lineHeight);
		cmdFieldData.top = new FormAttachment(0);
		cmdFieldData.left = new FormAttachment(0);
		cmdFieldData.right = new FormAttachment(100);     	
		// Ends just above the shortcut toolbar, which is pinned to the group's bottom-right
		// corner.
		cmdFieldData.bottom = new FormAttachment(shortcutToolBar);
		_cmdField.setLayoutData(cmdFieldData);                                 			                                 			
		// The tree starts with the macros MacrosManager holds, in its order.
		ArrayList<MacroAction> macros = MacrosManager.getMacroActions();
		for (MacroAction macro : macros) {
			addItem(macro.getItem());
		}
		if (_tree.getItemCount() > 0) {
			// Selecting the first macro fills the form; with no macros the form is blanked and
			// disabled instead.
			setSelection(_tree.getItem(0));
		} else {
			setEnabled(false);        			             
		}                                                                                			                                                                             
    	return composite;
	}

	///////////////////////////////////////////////////////////////////////////
	void handleVerifyKeyPressed(VerifyEvent event) {
	
		// Skips keys that an earlier listener has already consumed.
		if (!event.doit) {
			return;
		}
		
		// A key matches content assist only when both the modifier mask and the natural key equal
		// the stored key stroke; the proposals open and the key is swallowed.
		if (event.stateMask == m_contentAssistKeyStroke.getModifierKeys()
			&& event.keyCode == m_contentAssistKeyStroke.getNaturalKey()) {
			_viewer.doOperation(SourceViewer.CONTENTASSIST_PROPOSALS);
			event.doit = false;
			return;
		}

		// Undo and redo are checked only when the primary modifier alone is held.
		if (event.stateMask != SWT.MOD1)
			return;

		// Each matched character runs the viewer's undo or redo and sets doit false so the key is
		// not inserted into the text.
		switch (event.character) {
			case 0x1A : {
				_viewer.doOperation(ITextOperationTarget.UNDO);
				event.doit = false;
				break;
			}
			case 0x19 : {
				_viewer.doOperation(ITextOperationTarget.REDO);
				event.doit = false;
				break;
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	protected KeyStroke getContentAssistKeyStroke() {
		// Looks for a binding in two steps: first the plugin's own command-line content assist
		// command, then the generic text editor content assist command.
		IBindingService bindingService = PlatformUI.getWorkbench().getService(IBindingService.class);
		String seq = null;
		TriggerSequence tseq = bindingService.getBestActiveBindingFor("com.cyroro.idldt.ui.commands.cmdLine.ContentAssist");
		if (tseq != null) {
			seq = tseq.format();
		}
		if (seq == null) {
			seq = bindingService.getBestActiveBindingFormattedFor("org.eclipse.ui.edit.text.contentAssist.proposals");
		}
		// A missing binding, or one that formats as the text "(null)", is treated as having no
		// binding.
		if (seq == null || "(null)".equals(seq)) {
			seq = "";
		}
		KeyStroke keyStroke = null;
		// If the binding text cannot be parsed, falls back to Ctrl+Space, and if that fails too,
		// to F10.
		try {
			keyStroke = KeyStroke.getInstance(seq);
		} catch (Exception e) {
			try {
				keyStroke = KeyStroke.getInstance("Ctrl+Space");
			} catch (Exception ee) {
				keyStroke = KeyStroke.getInstance(SWT.F10);			
			}
		}
		return keyStroke;
	}
		
	//////////////////////////////////////////////////////////////////////////
	boolean validateAccelerator() {
		// Copies the strokes from the key sequence widget into a fresh KeySequence. A workbench
		// binding clashes when its trigger sequence equals it; another macro clashes when its
		// non-empty accelerator text equals its formatted text, ignoring case. The selected macro
		// is skipped by identity, so a selected item must exist.
		final KeySequence seq = KeySequence.getInstance(_keySequenceText.getKeySequence().getKeyStrokes());
		Binding [] bindings = _bindingService.getBindings();
		ArrayList <Binding> conflictBindings = new ArrayList<Binding> ();
		for (int i=0;i<bindings.length;i++) {
			if (bindings[i].getTriggerSequence().equals(seq)) {
				conflictBindings.add(bindings[i]);
			}
		}
		ArrayList<MacroItem> macros = getMacros();
		ArrayList<MacroItem> conflictingMacros = new ArrayList<MacroItem> ();
		for (MacroItem macro : macros) {
			if (macro != _treeSelectItem.getData() &&
						macro.getAccelerator() != null &&
						!macro.getAccelerator().equals("") &&
						macro.getAccelerator().equalsIgnoreCase(seq.toString())) {
				conflictingMacros.add(macro);
			}
		}		
		if (conflictBindings.size() > 0 || 
				conflictingMacros.size() > 0) {
			// Builds a comma-separated list of clashes, macros first as accelerator and name, then
			// bindings as trigger sequence and command name, for example "acc1 name1, seq2
			// command2" for one of each.
			String msg = new String();
			int cnt = 0;
			for (MacroItem macro : conflictingMacros) {
				if (cnt > 0) msg = msg + ", ";				
				msg = msg + macro.getAccelerator() + " ";
				msg = msg + macro.getName();                				
				cnt++;                				
			}
			for (Binding binding : conflictBindings) {	   
				if (cnt > 0) msg = msg + ", ";
				try {
					msg = msg + binding.getTriggerSequence() + " ";
					ParameterizedCommand pc = binding.getParameterizedCommand();
					// A binding with no command is listed as Null, and one whose command name is
					// undefined as Not Defined.
					msg = msg + (pc == null ? "Null" : pc.getName());
				} catch (NotDefinedException e) {
					msg = msg + "Not Defined";
				}
				cnt++;                				
			}
			// A clash turns the accelerator text red and shows a warning in the title area; no
			// clash restores the normal colour and clears the message. The result is true only
			// when nothing clashes.
			_accelField.setForeground(_accelField.getDisplay().getSystemColor(SWT.COLOR_RED));
			setMessage(Messages.IDLMacrosBindingConflict + " " + msg, IMessageProvider.WARNING);
			return false;
		} else {
			_accelField.setForeground(_accelField.getDisplay().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
			setMessage(null, IMessageProvider.WARNING);
			return true;
		}		
	}
	
	//////////////////////////////////////////////////////////////////////////	
	protected void okPressed() {
		// The list goes to MacrosManager and is written to its ini file before the inherited
		// okPressed closes the dialog; Cancel does not run this.
		ArrayList<MacroItem> macros = getMacros();
		MacrosManager.get().setMacros(macros);				
		MacrosManager.writeMacros(MacrosManager.getIniFilePath(), macros);
		super.okPressed();		
	}
	
	//////////////////////////////////////////////////////////////////////////
	public boolean close() {		
		// Frees the title and toolbar images, then each tree item's own image; this runs before
		// the inherited close disposes the shell, while the items can still be read.
		for (int i=0; i<_images.length; i++) {
			if (_images[i] != null) _images[i].dispose();		
		}		
		for (int i=0; i<_tree.getItemCount(); i++) {
			TreeItem item = _tree.getItem(i);
			if (item != null) {
				Image image = item.getImage();
				if (image != null) image.dispose();
			}
		}
		return super.close();
	}	
}
