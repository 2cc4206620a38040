/*
 * Provides a dialog for defining or editing an action signature: a procedure name, positional
 * argument names, keyword text, a title and a description. Each text field carries a field-name
 * tag in its widget data. A modify listener routes every edit through validateInput, which sets
 * that field's bit in m_validator when the value is invalid and clears its bit in m_receivedData.
 * setOkayButtonEnablement then enables OK, colours the labels and rewrites the header message.
 * Failing validators append notes to m_additionalErrorNote and strip their own old note first. On
 * OK, okPressed builds a fresh ActionSig from the trimmed, uppercased fields, which callers read
 * through getNewActionSig.
 */
package com.cyroro.idldt.toolpalette.internal.ui;

import com.cyroro.idldt.core.dom.IIDLDOMManager;
import com.cyroro.idldt.core.dom.IIDLKeyword;
import com.cyroro.idldt.core.dom.IIDLRoutine;
import com.cyroro.idldt.core.internal.dom.IDLDOMManager;
import com.cyroro.idldt.toolpalette.ActionSig;
import com.cyroro.idldt.toolpalette.IDLVisTool;
import com.cyroro.idldt.toolpalette.ToolPalettePlugin;

import java.awt.Toolkit;
import java.net.URL;
import java.util.ArrayList;
import java.util.BitSet;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.PlatformUI;

/**
 * The dialog works on two bit sets indexed by the MASK constants: m_validator holds a set bit for
 * each field whose value is invalid, and m_receivedData holds a set bit for each required field
 * the user has not touched yet.
 */
public class ActionBarEditDialog extends Dialog{

	// help
	protected static final String HELP_ID = 
		"com.cyroro.idldt.toolpalette.action_edit_dialog_help"; //$NON-NLS-1$

	// public constants
	public final int MASK_PROC_NAME       = 0;
	/**
	 * These are bit indexes, starting with MASK_PROC_NAME at 0. MASK_TITLE + 1, which is 5, serves
	 * as the exclusive upper bound when all five bits are cleared at once.
	 */
	public final int MASK_POSITIONAL_PARMS = 1;
	public final int MASK_STATIC_PARMS    = 2;
	public final int MASK_DESC            = 3;
	public final int MASK_TITLE           = 4;
	/**
	 * updateMessage shows one of these three strings in the header, together with any accumulated
	 * notes and the error icon.
	 */
	public final String MSG_NORMAL_TEXT = Messages.ActionBarEditDialog_DefineActionData;
	public final String MSG_INVALID_DATA_TEXT = Messages.ActionBarEditDialog_InvalidData; 
	public final String MSG_REQUIRED_DATA_TEXT = Messages.ActionBarEditDialog_RequiredData; 
	
	// protected variables
	protected Image m_errorIcon = null;
	protected Image m_titleImage = null;
	//store some data in the dialog to display in the message
	private String m_additionalErrorNote = "";  //$NON-NLS-1$
	/**
	 * When true, any existing title is a clash, and the required-data message can appear while
	 * m_receivedData still has bits set.
	 */
	protected boolean m_isForNewBar = false;
	// Handle Input Validation
	protected BitSet m_validator = new BitSet(6);

	// keep track of modified fields
	protected BitSet m_receivedData = new BitSet(6);

	// hidden variables
	static final String CD_FIELD_NAME = "fieldName"; //$NON-NLS-1$
	/**
	 * These tags are stored under CD_FIELD_NAME in each Text's data. validateInput compares them
	 * ignoring case to choose the validator for the edited field.
	 */
	static final String PROC_NAME = "procName"; //$NON-NLS-1$
	static final String POSITIONAL_PARMS = "positionalParms"; //$NON-NLS-1$
	static final String STATIC_PARMS = "staticParms";  //$NON-NLS-1$
	static final String DESC = "desc"; //$NON-NLS-1$
	static final String TITLE = "title"; //$NON-NLS-1$


	// member variables
	protected ActionSig m_newSig;
	/**
	 * Used both for the shell text and for the bold label in the header area.
	 */
	protected String m_dialogTitle;
	//header controls
	protected Label m_messageLabel;
	/**
	 * This label shows no image while the input is good or data is missing, and shows the stop
	 * icon when the data is invalid.
	 */
	protected Label m_messageImageLabel;
	//controls
	protected Text m_procedureNameText;
	protected Label m_procedureNameLabel;
	protected Text m_positionalArgText;
	protected Label m_positionalArgLabel;
	protected Text m_staticArgText;
	protected Label m_staticArgLabel;
	protected Text m_descText;
	protected Label m_descLabel;
	protected Text m_titleText;
	protected Label m_titleLabel;
	// will contain initial data

	protected ActionSig m_actionSig;

	/**
	 * Stays null until createButtonsForButtonBar runs, so setOkayButtonEnablement must tolerate a
	 * missing button.
	 */
	protected Button m_okButton;

	/**
	 * Used to look up existing titles when checking uniqueness and to generate a unique title when
	 * a system-defined signature is edited.
	 */
	protected IDLVisTool m_visTool;


	/**
	 * actionsig may be null; createDialogArea then leaves the fields empty, and okPressed creates
	 * the signature from scratch.
	 */
	public ActionBarEditDialog(Shell parentShell, String dialogTitle, IDLVisTool visTool, ActionSig actionsig, boolean bEditingNewBar)
	{
		super(parentShell);
		m_dialogTitle = dialogTitle;
		m_actionSig = actionsig;
		m_visTool = visTool;
		m_isForNewBar = bEditingNewBar;

		/*
		 *  For a new bar the procedure name and the title are required,
		 *  so they start out flagged as missing.
		 */
		if (bEditingNewBar) {
			// Clears bits 0 through 4, then marks the procedure name and the title as both invalid
			// and untouched. As a result OK starts disabled and the red required-data message
			// shows until the user has edited both fields.
			m_validator.set(MASK_PROC_NAME, MASK_TITLE + 1, false); //all validation needs to set their mask
			m_receivedData.set(MASK_PROC_NAME, MASK_TITLE + 1, false);
			m_validator.set(MASK_PROC_NAME); //validName will fail
			m_receivedData.set(MASK_PROC_NAME);
			m_validator.set(MASK_TITLE); // title is required
			m_receivedData.set(MASK_TITLE);
		}
	}

	/**
	 * Releases only the two images this dialog created itself. The help image comes from
	 * JFaceResources and is left alone.
	 */
	protected void disposeImages()
	{	
		if(m_errorIcon != null)
			m_errorIcon.dispose();
		if(m_titleImage != null)
			m_titleImage.dispose();
	}

	@Override
	protected void configureShell(Shell shell)
	{
		super.configureShell(shell);
		if(m_dialogTitle != null)
			shell.setText(m_dialogTitle);
		// Both images are created by this dialog, so they are freed when the shell is disposed,
		// whether it closes by OK, Cancel or the window frame.
		shell.addDisposeListener(new DisposeListener(){
			public void widgetDisposed(DisposeEvent e){
				disposeImages();
			}
		});
	}

	/**
	 * Both old notes are stripped first, so after any edit at most one of them is present. The
	 * name arrives already trimmed from validateInput. For example, "2D" fails on its first
	 * character, while "plot_1" passes the character rules and then goes to the DOM check.
	 */
	protected boolean  validIDLProcName(String name)
	{

		String addErrNote1 = "\n" + Messages.ActionBarEditDialog_NotAValidProcedureName;  //$NON-NLS-1$
		removeErrNote(addErrNote1);
		String addErrNote2 =  "\n" + Messages.ActionBarEditDialog_UnknownIdlProcedure; //$NON-NLS-1$
		removeErrNote(addErrNote2);

		//Valid procedure name must start with
		// a letter or underscore.
		//
		char[] chars = name.toCharArray();
		// An empty name is reported with the invalid-name note, not the unknown-procedure note.
		if(chars == null || chars.length == 0) {
			m_additionalErrorNote += addErrNote1;
			return false;
		}
		//
		for(int i = 0; i < chars.length; i++){
			char c = chars[i];
			boolean valid = false;
			if(i == 0)
				valid =  Character.isLetter(c) || c == '_';
			else
				valid = Character.isLetter(c) || Character.isDigit(c) || c == '$' || c == '_';

			if(!valid) {
				m_additionalErrorNote += addErrNote1;
				return false;
			}
		}
		//	
		if(!validateProcNameWithDOM(name)){	
			m_additionalErrorNote += addErrNote2;
			return false;
		}
		return true;
	}

	/*
	 * Validate proc name with the dom.  If DOM's not around or valid,
	 * go with the user input
	 */
	protected boolean validateProcNameWithDOM(String procName)
	{
		// With no active DOM manager, every name that passes the character rules is accepted.
		IIDLDOMManager dm = IDLDOMManager.getActiveManager();
		if (dm == null)
			return true;
		// findRoutineInDOM passes the same flags value, so validation and overplot detection
		// search the DOM alike.
		int flags = 117;
		IIDLRoutine[] routines = dm.findRoutines(procName, flags);
		boolean valid = routines != null && routines.length > 0;
		return valid;
	}

	/*
	 * IDL Variables and function names are of the same type
	 * which starts with
	 *     a letter or _, followed by
	 *     letters or digits , $ and _.
	 */
	protected boolean validIDLVariableName(String name)
	{
		// Applies the same character rules as validIDLProcName, but without a DOM lookup and
		// without adding error notes. For example, "a$1" is valid and "$a" is not.
		char[] chars = name.toCharArray();
		if(chars == null || chars.length == 0)
			return false;

		for(int i = 0; i < chars.length; i++){
			char c = chars[i];
			boolean valid = false;
			if(i == 0)
				valid =  Character.isLetter(c) || c == '_';
			else
				valid = Character.isLetter(c) || Character.isDigit(c) || c == '$' || c == '_';

			if(!valid)
				return false;
		}
		return true;
	}

	/*
	 * Validate for valid IDL variable name
	 * and uniqueness in a list
	 */
	protected boolean validPositionalParams(String[] params)
	{
		// A null array stands for an empty field and is valid. Entries are trimmed, and the loop
		// stops at the first failure. For example, "a,,b" fails on its empty middle entry, and "x,
		// y, X" fails because X repeats x when case is ignored.
		boolean valid = true;
		if(params == null)
			return true;

		for(int i = 0; i < params.length; i++){
			String p = params[i].trim();
			valid = validIDLVariableName(p);

			if(!valid)
				break;

			valid = isUniqueInTheList(p, params);

			if(!valid)
				break;
		}
		return valid;
	}

	/*
	 * Must be unique in the list
	 */
	protected boolean isUniqueInTheList(String inputParm, String[] params)
	{
		// The input itself is in the list, so one match is expected. Finding a second match, after
		// trimming and ignoring case, returns false at once.
		int count = 0;
		for (int i = 0; i < params.length; i++) {
			if(inputParm.equalsIgnoreCase(params[i].trim()))
				count++;

			if(count > 1)
				return false;
		}
		return true;
	}

	protected boolean validStaticParameters()
	{
		boolean valid = true;
		//To Do implement me

		return valid;
	}

	protected boolean validDescription()
	{
		boolean valid = true;
		//To Do implement me
		return valid;
	}

	/*
	 * 1. Cannot be empty
	 * 2. must be unique
	 */
	protected boolean validTitle(String title)
	{
		// Only the duplicate-title failure adds a note; an empty title fails without one.
		String addErrNote =  "\n" + Messages.ActionBarEditDialog_ActionTitleIsAlreadyUsedChooseAnother; //$NON-NLS-1$
		removeErrNote(addErrNote);

		if(title == null || title.trim().length() == 0)
			return false;

		// not empty title
		// lets check if it is unique
		ActionSig sig = m_visTool.getActionSig(title);
		// System or user adding a new bar no dupes allowed
		if (m_isForNewBar || (!m_isForNewBar && m_actionSig.isSystemDefined()))
		{
			// For a new bar, or for an edited system-defined signature whose title is shown as a
			// generated unique one, any existing action with this title is a clash. For an edited
			// user signature, only a different signature with the same title fails, so keeping its
			// own title passes; that branch adds no note.
			if(sig != null)
			{
				m_additionalErrorNote += addErrNote;
				return false;
			}

		}
		else if(sig != null && sig != m_actionSig)
			return false;

		return true;
	}


	/*
	 * Validators called whenever any of the modification of the data happens
	 */
	protected void validateInput(Text text)
	{	
		// Each branch stores the negation of the validator's result in the field's m_validator
		// bit, so a set bit means invalid. Clearing the m_receivedData bit records that the field
		// has been edited.
		final String fieldName = (String)text.getData(CD_FIELD_NAME);

		if (fieldName.equalsIgnoreCase(PROC_NAME)) {
			final  String value = text.getText().trim();
			// valid name
			m_validator.set(MASK_PROC_NAME, !validIDLProcName(value)); 
			m_receivedData.set(MASK_PROC_NAME,false);
		}
		else if(fieldName.equalsIgnoreCase(POSITIONAL_PARMS)){
			// valid positional params
			String[] params = text.getText().trim().split(",");  //$NON-NLS-1$
			// Splitting an empty string yields one empty element. Turning that into null lets an
			// empty positional field pass; for example, "  " trims to "", splits to [""], and
			// becomes null.
			if (params.length == 1 && params[0].trim().length() == 0) {
				params = null;
			}
			m_validator.set(MASK_POSITIONAL_PARMS, !validPositionalParams(params));
			m_receivedData.set(MASK_POSITIONAL_PARMS,false);
		}
		else if(fieldName.equalsIgnoreCase(STATIC_PARMS)){
			m_validator.set(MASK_STATIC_PARMS, !validStaticParameters());
		}
		else if(fieldName.equalsIgnoreCase(DESC)){
			m_validator.set(MASK_DESC, !validDescription());
			m_receivedData.set(MASK_DESC,false);
		}else if(fieldName.equalsIgnoreCase(TITLE)){
			final String value = text.getText().trim();
			m_validator.set(MASK_TITLE, !validTitle(value));
			m_receivedData.set(MASK_TITLE,false);
		}

		// Runs after every branch, so the OK state, label colours and message always follow the
		// latest edit.
		setOkayButtonEnablement();
	}

	protected Image getErrorIcon()
	{
		// The icon is loaded from the plugin bundle once and cached; disposeImages frees it.
		if(m_errorIcon == null)
		{
			URL url = FileLocator.find(ToolPalettePlugin.getDefault().getBundle(), 
					new Path("icons/stop.png"), null); //$NON-NLS-1$
			m_errorIcon = ImageDescriptor.createFromURL(url).createImage();
		}

		return m_errorIcon;
	}
	/**
	 * Three states are possible: all good, required data missing for a new bar, or invalid data.
	 * The colour is reset to black first, so only the required-data state ends up red.
	 */
	protected void updateMessage(boolean bAllGood)
	{
		m_messageLabel.setForeground(m_messageLabel.getDisplay().getSystemColor(SWT.COLOR_BLACK));
		if (bAllGood)
		{
			m_messageLabel.setText(MSG_NORMAL_TEXT);
			m_messageImageLabel.setImage(null);
		}
		else // Some fields have not been populated let the user know
			if (m_isForNewBar && !m_receivedData.isEmpty()){
				// This message takes priority over any accumulated notes while a required field of
				// a new bar is still untouched.
				m_messageLabel.setText(MSG_REQUIRED_DATA_TEXT);
				m_messageImageLabel.setImage(null);
				m_messageLabel.setForeground(m_messageLabel.getDisplay().getSystemColor(SWT.COLOR_RED));
			}
			else{ // Complain that the data isn't good
				// The notes each begin with a line break, so each note appears on its own line
				// below the invalid-data text.
				if(m_additionalErrorNote.length() != 0)
					m_messageLabel.setText(MSG_INVALID_DATA_TEXT+ m_additionalErrorNote);	
				else
					m_messageLabel.setText(MSG_INVALID_DATA_TEXT);

				// After this branch, the layout call walks three parents up from the message
				// label, to the title area composite, so a longer message or the added icon is
				// given room.
				m_messageImageLabel.setImage(getErrorIcon());
			}
		//request layout from the parent
		m_messageLabel.getParent().getParent().getParent().layout(true);	
	}

	protected void setOkayButtonEnablement(){
		// The colours are reset before the null check, so even the early return leaves all labels
		// black.
		final Color normal = m_procedureNameLabel.getDisplay().getSystemColor(SWT.COLOR_BLACK);
		final Color red = m_procedureNameLabel.getDisplay().getSystemColor(SWT.COLOR_RED);
		//must reset their colors to normal
		m_procedureNameLabel.setForeground(normal);
		m_positionalArgLabel.setForeground(normal);
		m_staticArgLabel.setForeground(normal);
		m_descLabel.setForeground(normal);
		m_titleLabel.setForeground(normal);
		// createDialogArea calls this before the button bar exists; the later call in
		// createButtonsForButtonBar applies the real state.
		if(m_okButton == null || m_okButton.isDisposed())
			return;

		if(m_validator.isEmpty()){
			m_okButton.setEnabled(true);
			updateMessage(true);
		}
		else{
			m_okButton.setEnabled(false);
			updateMessage(false);
			// Each set bit turns its field's label red, so the user can see which fields block OK.
			if(m_validator.get(MASK_PROC_NAME))
				m_procedureNameLabel.setForeground(red);
			if(m_validator.get(MASK_POSITIONAL_PARMS))
				m_positionalArgLabel.setForeground(red);
			if(m_validator.get(MASK_STATIC_PARMS))
				m_staticArgLabel.setForeground(red);
			if(m_validator.get(MASK_DESC))
				m_descLabel.setForeground(red);
			if(m_validator.get(MASK_TITLE))
				m_titleLabel.setForeground(red);
		}
	}

	/**
	 * SWT sends modify events on setText as well as on typing, so filling the fields in
	 * createDialogArea also runs validation.
	 */
	protected void addValidateModifier(Text text){
		text.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e) {
				final Text text = (Text) e.widget;
				validateInput(text);
			}
		});
	}

	/**
	 * Builds a white, bordered header that spans both grid columns. The left cell holds the title
	 * and the icon and message row; the right cell holds the title image across two rows.
	 */
	protected void createTitleArea(Composite parent){
		//title composite

		Composite titleAreaComposite = new Composite(parent, SWT.BORDER);		
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);		
		titleAreaComposite.setLayoutData(gd);
		titleAreaComposite.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));

		//the layout
		GridLayout gl = new GridLayout(2, false);		
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.verticalSpacing = 1;
		titleAreaComposite.setLayout(gl);
		// INHERIT_FORCE makes the child composites and labels take the white background.
		titleAreaComposite.setBackgroundMode(SWT.INHERIT_FORCE);

		// left composite (title, explanatory message)
		Composite c = new Composite(titleAreaComposite, SWT.NONE);
		c.setBackgroundMode(SWT.INHERIT_FORCE);
		gl = new GridLayout(1, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.verticalSpacing = 0;
		c.setLayout(gl);

		// The title label
		Label l = new Label(c, SWT.NONE);
		l.setText(m_dialogTitle);
		LabelUtils.makeLabelBold(l);
		LabelUtils.makeLabelHeightChange(l, 2);
		gd = new GridData(); // indent from sides
		gd.horizontalIndent = 10;
		gd.verticalIndent = 3;
		l.setLayoutData(gd);

		//
		// Explanation message: image + text
		//
		Composite msgComposite = new Composite(c, SWT.NONE);
		gl = new GridLayout(2, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		msgComposite.setLayout(gl);
		gd = new GridData();
		gd.horizontalIndent = 10;
		gd.verticalIndent = 0;
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		gd.horizontalAlignment = SWT.FILL;
		gd.verticalAlignment = SWT.FILL;
		msgComposite.setLayoutData(gd);
		//
		m_messageImageLabel = new Label(msgComposite, SWT.NONE);
		m_messageImageLabel.setImage(null);
		//
		m_messageLabel  = new Label(msgComposite,SWT.NONE);

		//right composite (title image)
		//
		l = new Label(titleAreaComposite, SWT.NONE);
		URL url = FileLocator.find(ToolPalettePlugin.getDefault().getBundle(), 
				new Path("icons/invocation_bar.gif"), null);
		// This image is owned by the dialog and released in disposeImages when the shell is
		// disposed.
		m_titleImage = ImageDescriptor.createFromURL(url).createImage();
		l.setImage(m_titleImage);
		l.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, true, 1, 2));
	}

	/**
	 * Lays the fields out in two columns, with labels on the left and texts on the right, below
	 * the header that spans both columns.
	 */
	protected Control createDialogArea(Composite parent){
		Composite  composite = new MyComposite(parent, SWT.NONE);
		//layout
		GridLayout gl = new GridLayout(2, false);	
		composite.setLayout(gl);
		composite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.FILL_BOTH));
		//create header message area
		createTitleArea(composite);

		//procedure name
		m_procedureNameLabel = new Label(composite, SWT.NONE);
		m_procedureNameLabel.setText(Messages.ActionBarEditDialog_IDLProcedure);
		m_procedureNameText = new Text(composite, SWT.BORDER);
		addValidateModifier(m_procedureNameText);
		m_procedureNameText.setToolTipText(Messages.ActionBarEditDialog_IDLProcedureTooltipText);
		m_procedureNameText.setData(CD_FIELD_NAME, PROC_NAME);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		// This width hint sets the width of the text column, which the other fields fill.
		gd.widthHint = convertHorizontalDLUsToPixels(300);
		m_procedureNameText.setLayoutData(gd);
		new FieldWithAssist(m_procedureNameText);

		//create the positional arguments
		m_positionalArgLabel = new Label(composite, SWT.NONE);
		m_positionalArgLabel.setText(Messages.ActionBarEditDialog_PositionalArguments);
		m_positionalArgText = new Text(composite, SWT.BORDER);
		m_positionalArgText.setData(CD_FIELD_NAME, POSITIONAL_PARMS);
		addValidateModifier(m_positionalArgText);
		m_positionalArgText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		m_positionalArgText.setToolTipText(Messages.ActionBarEditDialog_PositionalArgumentsTooltipText);
		// create the static arguments
		m_staticArgLabel = new Label(composite, SWT.NONE);
		m_staticArgLabel.setText(Messages.ActionBarEditDialog_Keywords);	
		m_staticArgText = new Text(composite, SWT.BORDER);	
		addValidateModifier(m_staticArgText);
		m_staticArgText.setData(CD_FIELD_NAME, STATIC_PARMS);
		m_staticArgText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		m_staticArgText.setToolTipText(Messages.ActionBarEditDialog_KeywordsTooltipText);
		new FieldWithAssist(m_staticArgText, m_procedureNameText, m_positionalArgText);

		// create the title
		m_titleLabel = new Label(composite, SWT.NONE);
		m_titleLabel.setText(Messages.ActionBarEditDialog_Title);
		m_titleText = new Text(composite, SWT.BORDER);
		addValidateModifier(m_titleText);
		m_titleText.setData(CD_FIELD_NAME, TITLE);
		m_titleText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));	
		m_titleText.setToolTipText(Messages.ActionBarEditDialog_TitleTooltipText);

		// create the description
		m_descLabel = new Label(composite, SWT.NONE);
		m_descLabel.setText(Messages.ActionBarEditDialog_Description);		
		m_descText = new Text(composite, SWT.BORDER);
		addValidateModifier(m_descText);
		m_descText.setData(CD_FIELD_NAME, DESC);
		m_descText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		m_descText.setToolTipText(Messages.ActionBarEditDialog_DescriptionTooltipText);

		// initial values should it exist
		if (null != m_actionSig)
		{
			// Every label and text is created before this block, because each setText here fires
			// validateInput, which touches all five labels.
			m_procedureNameText.setText(m_actionSig.m_procName);

			StringBuffer sb = new StringBuffer();
			// Joins the argument names with ", " and adds no trailing separator, so [X, Y] becomes
			// "X, Y".
			for (int i = 0; i < m_actionSig.m_argNames.size(); i++)
			{
				String arg = m_actionSig.m_argNames.get(i);
				sb.append(arg);
				if (i+1 < m_actionSig.m_argNames.size())
					sb.append(", "); //$NON-NLS-1$
			}

			m_positionalArgText.setText(sb.toString());
			if (null != m_actionSig.m_staticArgs)
				m_staticArgText.setText(m_actionSig.m_staticArgs);
			if (null != m_actionSig.m_desc)
				m_descText.setText(m_actionSig.m_desc);

			if (null != m_actionSig.m_title){
				// validTitle rejects any existing title when a system-defined signature is edited,
				// so a generated unique title is shown instead of the original.
				if(m_actionSig.isSystemDefined() && !m_isForNewBar)
					m_titleText.setText(m_visTool.generateUniqueActionTitle(m_actionSig.m_title));
				else
					m_titleText.setText(m_actionSig.m_title);
			}

			// Re-checks the title once all the other fields hold their initial values.
			validateInput(m_titleText);
		}

		// helpPressed walks up from the focused control to this composite to raise its help
		// listener.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(composite, HELP_ID);

		applyDialogFont(composite);
		// At this point m_okButton is still null, so this call only resets the label colours.
		setOkayButtonEnablement();

		return composite;
	}

	protected boolean isResizable() {
		return true;
	}

	/**
	 * Returns null until okPressed has run, so it is null after Cancel.
	 */
	public ActionSig getNewActionSig(){
		return m_newSig;
	}
	/*
	 * Remove the error note
	 */
	protected void removeErrNote(String errNote)
	{
		// Only the first occurrence is removed. For example, removing "\nA" from "\nA\nB" finds it
		// at index 0 and leaves "\nB".
		int idx = m_additionalErrorNote.indexOf(errNote);
		//not found
		if(idx == -1)
			return;
		String newNote = "";
		if(idx > 0)
			newNote = m_additionalErrorNote.substring(0,idx);
		//
		newNote +=  m_additionalErrorNote.substring(idx+errNote.length());
		m_additionalErrorNote = newNote;
	}
	/**
	 * Builds a new signature rather than changing m_actionSig, so the original stays untouched.
	 */
	protected void okPressed()
	{
		setReturnCode(OK);
		// need to create a new def for the user here
		// not related to the current single system def.
		if(m_actionSig != null)
			m_newSig = new ActionSig(m_actionSig.m_sigSystemOrUser);
		else
			m_newSig = new ActionSig(1);

		// Stored uppercased, and the same uppercased name is used for the overplot lookup below.
		m_newSig.m_procName = m_procedureNameText.getText().trim().toUpperCase();
		// overplot command with uppercased args
		m_newSig.m_overplotCmd = getOverplotCommand(m_newSig.m_procName);
		if(m_newSig.m_overplotCmd != null)
			m_newSig.m_overplotCmd = m_newSig.m_overplotCmd.trim().toUpperCase();

		m_newSig.m_argNames = new ArrayList<>();

		// Empty entries are dropped, so "a,,b" becomes [A, B].
		String[] args = m_positionalArgText.getText().trim().split(",");  //$NON-NLS-1$
		for(int i = 0; i < args.length; i++){	
			if (args[i].trim().length() > 0)
				m_newSig.m_argNames.add(args[i].trim().toUpperCase());
		}

		// The keyword text is only stripped of outer commas; it is neither uppercased nor split.
		m_newSig.m_staticArgs = removeLeadingAndTrailingCommas((m_staticArgText.getText().trim()));

		m_newSig.m_desc = m_descText.getText().trim();

		m_newSig.m_title = m_titleText.getText().trim();

		// The return code is set first, so open() reports OK after the dialog closes.
		close();
	}


	/*
	 * Remove any leading and trailing commas from input string
	 *
	 */
	protected String removeLeadingAndTrailingCommas(String input)
	{
		// i stops at the first non-comma and j at the last non-comma not before i. For example,
		// ",,a,b," gives i=2 and j=4, so the result is "a,b". For ",,," i becomes 3 and j stays 2,
		// giving "". If anything throws, the input is returned unchanged.
		try {
			if(input == null)
				return input;

			int i = 0;
			for(i = 0; i < input.length(); i++){
				if(input.charAt(i) != ',')
					break;
			}

			int j = 0;
			for(j = input.length() - 1 ; j > i; j--) {
				if(input.charAt(j) != ',')
					break;
			}
			String newString = input.substring(i, j+1);
			return newString;
		} catch (Exception e) {
			// fall back to the unchanged input
		}
		return input;
	}

	/*
	 * In case of an overplot command the
	 * the diff is the "/OVERPLOT" keyword.
	 * For this we are going to use the dom
	 * to do the work for us.
	 */
	private String getOverplotCommand(String procName)
	{
		// Returns "NAME, /OVERPLOT" when the resolved routine has a keyword named OVERPLOT,
		// ignoring case; otherwise it returns null. For example, "PLOT" becomes "PLOT, /OVERPLOT".
		IIDLRoutine routine = findRoutineInDOM(procName);

		if(routine == null)
			return null;

		IIDLKeyword[] keywords = routine.getKeywords();
		if(keywords == null)
			return null;

		for (IIDLKeyword keyword : keywords) {
			if(keyword.getElementName().toUpperCase().equals("OVERPLOT")) //$NON-NLS-1$
				return procName + ", " + "/OVERPLOT"; //$NON-NLS-1$  //$NON-NLS-2$
		}
		return null;
	}

	protected IIDLRoutine findRoutineInDOM(String procName)
	{
		// Returns null for a null or empty name and when no DOM manager is active, so okPressed
		// then stores a null overplot command.
		if(procName == null || procName.length() == 0)
			return null;
		IIDLDOMManager dm = IDLDOMManager.getActiveManager();
		if (dm == null)
			return null;
		int flags = 117;
		IIDLRoutine[] routines = dm.findRoutines(procName, flags);

		if(routines == null || routines.length == 0)
			return null;

		/*
		 * When several routines match (e.g. PLOT),
		 * prefer the built-in one, i.e. the routine
		 * with a null filename
		 */
		IIDLRoutine routine = null;
		// When several routines match, the first one with a null filename wins; if none has a null
		// filename, or only one routine matches, the first match is used.
		if(routines.length > 1) {
			for (int i = 0; i < routines.length; i++) {
				IIDLRoutine r = routines[i];
				if(r.getFilename() == null) {
					routine = r;
					break;
				}
			}
		}

		if(routine == null)
			routine = routines[0];

		return routine;
	}

	// to support help
	protected void createButtonsForButtonBar(Composite parent)
	{
		// create OK and Cancel buttons by default
		m_okButton = createButton(parent, IDialogConstants.OK_ID,
				IDialogConstants.OK_LABEL, true);
		// OK is the default button. The enablement call that follows applies the validator state
		// now that m_okButton exists.
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);

		// update the enablement now that the OK button exists
		setOkayButtonEnablement();
	}

	// help button on the left, OK/Cancel buttons on the right
	protected Control createButtonBar(Composite parent) {
		// The outer composite has two equal columns: the help tool item on the left and the button
		// composite on the right.
		Composite compTop = new Composite(parent, SWT.NONE);
		compTop.setFont(parent.getFont());

		// create a layout with spacing and margins appropriate for the font
		// size.
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.makeColumnsEqualWidth = true;
		layout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
		layout.marginHeight = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
		layout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
		layout.verticalSpacing = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_SPACING);
		compTop.setLayout(layout);
		compTop.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		//create help first
		Image helpImage = JFaceResources.getImage(DLG_IMG_HELP);
		// The help button is added only when JFace supplies the help image, in which case it takes
		// the left column.
		if (helpImage != null)
			createHelpImageButton(compTop, helpImage);

		Composite composite = new Composite(compTop, SWT.NONE);
		layout = new GridLayout();
		layout.numColumns = 0; // this is incremented by createButton
		layout.makeColumnsEqualWidth = true;
		layout.marginWidth = 1;
		layout.marginHeight = 1;
		layout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
		layout.verticalSpacing = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_SPACING);
		composite.setLayout(layout);

		composite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));
		composite.setFont(parent.getFont());
		// Add the buttons to the button bar.
		createButtonsForButtonBar(composite);
		// The returned composite is the inner one holding OK and Cancel, not compTop.
		return composite;
	}

	private ToolBar createHelpImageButton(Composite parent, Image image) {
		// A flat toolbar item that takes no focus is used, so pressing help leaves the focus in
		// the field that was being edited.
		ToolBar toolBar = new ToolBar(parent, SWT.FLAT | SWT.NO_FOCUS);

		toolBar.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

		final Cursor cursor = new Cursor(parent.getDisplay(),
				SWT.CURSOR_HAND);
		toolBar.setCursor(cursor);
		// The hand cursor is an SWT resource created here, so it is freed when the toolbar is
		// disposed.
		toolBar.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				cursor.dispose();
			}
		});

		ToolItem item = new ToolItem(toolBar, SWT.NONE);
		item.setImage(image);
		item.setToolTipText(JFaceResources
				.getString("helpToolTip")); //$NON-NLS-1$
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				helpPressed();
			}
		});

		return toolBar;
	}
	/**
	 * Walks from the focused control up through its parents and notifies only the first one
	 * listening for help. Nothing happens when no control has focus or no ancestor has a help
	 * listener.
	 */
	void helpPressed() {
		if (getShell() != null) {
			Control c = getShell().getDisplay().getFocusControl();
			while (c != null) {
				if (c.isListening(SWT.Help)) {
					c.notifyListeners(SWT.Help, new Event());
					return;
				}
				c = c.getParent();
			}
		}
	}
	/**
	 * Caps the dialog area's preferred width at 80% of the screen width reported by AWT. For
	 * example, on a 1920-pixel screen the cap is 1536.
	 */
	protected class MyComposite extends Composite {

		public MyComposite(Composite parent, int style) {
			super(parent, style);
		}

		@Override
		public Point computeSize(int wHint, int hHint, boolean changed) {
			final Point size = super.computeSize(wHint, hHint, changed);
			final double eightyPctOfDisplayWidth =
				Toolkit.getDefaultToolkit().getScreenSize().width * .8;

			if (size.x > eightyPctOfDisplayWidth)
				size.x = (int)eightyPctOfDisplayWidth;

			return size;
		}
	}
}
