package com.cyroro.idldt.toolpalette.internal.ui;

import com.cyroro.idldt.toolpalette.IDLVisTool;
import com.cyroro.idldt.toolpalette.ToolPalette2IDLComms;
import com.cyroro.idldt.toolpalette.ToolPalettePlugin;
import com.cyroro.idldt.toolpalette.views.ToolPaletteView;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.BitSet;

import javax.imageio.ImageIO;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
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
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.PlatformUI;

/**
 * Dialog for entering or editing the name and icon file of a vis tool.
 */
 
public class VisToolEditDialog extends Dialog 
	{
	
	/**
	 * The id for help.
	 */
	protected final static String HELP_ID = "com.cyroro.idldt.toolpalette.tool_edit_dialog_help";
	
	
	/** Validation indices in BitSet */
	public final int MASK_TOOL_NAME		= 0; 
	
	public final int MASK_TOOL_ICON		= 1;

	/** The normal message to display */
	public final String MSG_NORMAL_TEXT = Messages.VisToolEditDialog_DefineToolData;

	/** The message to display for invalid data */
	public final String MSG_INVALID_DATA_TEXT = Messages.VisToolEditDialog_InvalidData;

	/** The message to display for required data when creating a new tool */
	public final String MSG_REQUIRED_DATA_TEXT = Messages.VisToolEditDialog_RequiredData;

	/** The image bundle default icon filename */
	protected final String DEFAULT_ICON_FILENAME = Messages.VisToolEditDialog_DefaultIcon;
	/** The error icon */

	protected Image m_errorIcon = null;
	protected Image m_titleImage = null;
	protected Image m_previewImage = null;
	
	/** Whether adding a new tool */
	protected boolean m_isForNewTool = false;

	Composite m_titleAreaComposite;
	
	/** The last folder used in the browse dialog. */
	protected static String m_filterPath = System.getProperty("user.home");
	protected static String m_fileSep = System.getProperty("file.separator");
	/** The "path" to the 'images' dir beneath the app's data dir. */
	protected String m_appFolderImagesName =
		ToolPalette2IDLComms.getAppUserDirectory() + m_fileSep + "images";

	/** A bitset that, when bit is set, specifies an invalid input */
	protected BitSet m_validator = new BitSet(2);
	
	/** This bitset represents whether data has been entered for a field by the user.  We only want
	 * to display the missing required data message once so we keep track of which fields had data
	 * entered 
	 */
	protected BitSet m_receivedData = new BitSet(2);
	
	static final String CD_FIELD_NAME = "fieldName";
	static final String TOOL_NAME = "toolName";
	static final String TOOL_VERSION = "toolVersion";
	static final String TOOL_ICON = "toolIcon";
	
	protected String m_dialogTitle;

	/** The message area text label */
	protected Label m_messageLabel;
	
	/** The error icon label                */
	protected Label m_messageImageLabel;

	/** The tool name label                 */
	protected Label m_toolNameLabel;

	/** The tool name text field            */
	protected Text m_toolNameText;

	/** The tool icon label                 */
	protected Label m_toolIconLabel;

	/** The tool icon filename text field   */
	protected Text m_toolIconText;

	/** The OK button.                      */
	protected Button m_okButton;

	/** The tool we are editing (if not new) */
	protected IDLVisTool m_visTool;
	
	/** The value to be retrieved by client upon successful exit */
	private String m_toolNameValue;

	/** The value to be retrieved by client upon successful exit */
	private String m_iconFileValue;

	/** The label showing the tool's icon */
	private Label m_iconCanvas;

	/** A second error note that is appended to the message */
	private String m_additionalErrorNote = "";

	private Shell m_parentShell;
	
	public VisToolEditDialog(Shell parentShell, String dialogTitle, 
							 IDLVisTool visTool, boolean bEditingNewTool)
		{
		super(parentShell);
		m_parentShell = parentShell;
		m_dialogTitle = dialogTitle;
		m_visTool = visTool;
		m_isForNewTool = bEditingNewTool;
		if (bEditingNewTool) 
			{
			// BitSet.set(from, to) marks every index from MASK_TOOL_NAME up to but not including
			// 2, so both bits start set. The next two lines clear the icon bit again. A new tool
			// therefore opens with only the name flagged, which keeps OK disabled until a valid
			// name is typed, while a blank icon counts as valid.
			m_validator.set(MASK_TOOL_NAME,2);
			m_receivedData.set(MASK_TOOL_NAME, 2);
			m_validator.set(MASK_TOOL_ICON, false);
			m_receivedData.set(MASK_TOOL_ICON, false);
			}
		}
		
	protected void disposeImages()
		{
		if (m_errorIcon != null)
			m_errorIcon.dispose();
		if (m_titleImage != null)
			m_titleImage.dispose();
		if (m_previewImage != null)
			m_previewImage.dispose();
		}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	protected void configureShell(Shell shell) 
		{
		super.configureShell(shell);
		if (m_dialogTitle != null)
			shell.setText(m_dialogTitle);
		// Images created by this dialog are released when its shell is disposed.
		shell.addDisposeListener(new DisposeListener()
			{
			public void widgetDisposed(DisposeEvent e)
				{
				disposeImages();
				}
			});
		}
	
	protected void removeErrNote(String errNote)
		{
		// Only the first occurrence is removed, and nothing happens if the note is absent. Each
		// validator removes its own notes before it may append them again, so repeated keystrokes
		// don't pile up copies.
		int idx = m_additionalErrorNote.indexOf(errNote);
		if (idx == -1) return;
		
		String newNote;
		if (idx > 0)
			{
			newNote = m_additionalErrorNote.substring(0, idx);
			newNote += m_additionalErrorNote.substring(idx + errNote.length());
			}
		else
			{
			newNote = m_additionalErrorNote.substring(idx + errNote.length());
			}
		m_additionalErrorNote = newNote;
		}
	
	
	protected boolean validToolName(String tool_name) 
		{
		String addErrNote = "\n" + Messages.VisToolEditDialog_ToolNameBeingUsedChooseAnother;
		removeErrNote(addErrNote);
		
		char[] chars = tool_name.toCharArray();
		// An empty trimmed name is invalid, with no extra note.
		if (chars == null || chars.length == 0)
			{
			return false;
			}
		
		boolean valid = false;
		if (m_visTool != null)
			valid = tool_name.equalsIgnoreCase(m_visTool.getToolName());
		
		if (!valid && ToolPaletteView.getInstance().isToolNameBeingUsed(tool_name))
			{
			m_additionalErrorNote += addErrNote;
			valid = false;
			}
		else
			valid = true;
		
		return valid;
		}

	/*
	 * A valid IDL variable name is 1 char in length or more,
	 * starting with letter or underscore, 
	 * and followed by [0..n] letters, digits, underscores, or $. 
	 */
	protected boolean validIDLVariableName(String name)
		{
		char[] chars = name.toCharArray();
		if (chars == null || chars.length == 0)
			{
			return false;
			}
		
		for (int i = 0; i < chars.length; i++) 
			{
			char c = chars[i];
			boolean valid;
			if (i == 0)
				valid = Character.isLetter(c) || c == '_';
			else
				valid = Character.isLetter(c) 
				|| Character.isDigit(c)
				|| c == '$'
				|| c == '_';
			if (!valid) return false;
			}
			
		return true;
		}
	
	
	protected boolean validToolVersion(String version) 
		{
		boolean valid = true;
		try 
			{
			Float.parseFloat(version);
			} 
		catch (NumberFormatException e) 
			{
			valid = false;
			}
		return valid;
		}
	
	protected boolean validToolIconFilename(String fname) 
		{
		String unableToReadNote = "\n" + Messages.VisToolEditDialog_UnableToReadImageFile;
		removeErrNote(unableToReadNote);
		
		String notValidImageNote = "\n" + Messages.VisToolEditDialog_NotValidImageFile;
		removeErrNote(notValidImageNote);

		boolean valid = true;
		if ( fname == null || fname.trim().length() == 0) 
			{
			// A blank icon field stands for the default icon and is always valid.
			m_iconCanvas.setImage(IDLVisTool.getDefaultImage());
			return true;
			}
		// The default icon name is accepted without touching the file system or the preview.
		if (fname.equalsIgnoreCase(DEFAULT_ICON_FILENAME))
			return true;
		Display display = m_parentShell.getDisplay();

		// Reading, scaling and copying can take a moment. The finally block restores the cursor
		// and disposes this one on every path, including the early return below.
		Cursor busyCursor = new Cursor(display, SWT.CURSOR_WAIT);
		m_parentShell.setCursor(busyCursor);

		try 
			{
			File file = new File(fname);
			valid = file.canRead();
			if (valid) {
				BufferedImage image = ImageIO.read(file);
				// ImageIO returns null when it has no reader for the format. This returns before
				// the preview update below and adds no note.
				if (image == null) 
					return false;
				int imgHeight = image.getHeight();
				int imgWidth = image.getWidth();
				// Anything other than exactly 32x32 is rescaled into a new PNG; an exact fit is
				// copied unchanged.
				if (imgHeight != 32 || imgWidth != 32) 
					{
					valid = resizeSelectedIconFileAction(image);
					}
				else 
					{
					valid = copyImageWithCorrectDimsToAppsImagesDir(fname);
					}
				} 
			else 
				{
				m_additionalErrorNote += unableToReadNote;
				}
			} 
		catch (Exception e) 
			{
			// Any failure while reading, scaling or copying marks the file as not a valid image.
			valid = false;
			m_additionalErrorNote += notValidImageNote;
			} 
		finally 
			{
			//Set the cursor back to normal
			m_parentShell.setCursor(null);
			busyCursor.dispose();
			busyCursor = null;
			}

		if (valid) 
			{
			// getToolImage reads the field, which the copy or resize step has already pointed at
			// the file in the images folder, so the preview shows that copy.
			Image image = getToolImage();
			m_iconCanvas.setImage(image);
			if (m_previewImage != null)
				m_previewImage.dispose();
			m_previewImage = image;
			} 
		else 
			{
			m_iconCanvas.setImage(IDLVisTool.getDefaultImage());
			}
		return valid;
		}

	/*
	 * Precondition: The incoming file is known to have width & height of 32x32, but the
	 * folder to hold the apps copy of the image might not exist. If it does exist, the image
	 * may already be there (perhaps created during import) - no harm, no foul.
	 */
	 
	protected boolean copyImageWithCorrectDimsToAppsImagesDir(String srcName) {
		String targetName = "";
		boolean bSuccess = false;
		try {
			if (!ensureExistenceOfAppDirImagesFolder()) {
				return false;
			}			
			String baseFname = null;
			File f = new File(srcName); 
			baseFname = f.getName();			
			// Must match the path copyFileToFolder writes: the images folder plus the source's
			// base name.
			targetName = m_appFolderImagesName + m_fileSep + baseFname;				
			bSuccess = copyFileToFolder(srcName, m_appFolderImagesName);
		} catch (Exception e) {
		} finally {
			// make sure the tool icon text field knows about the copy we just made
			if (bSuccess) {
				setIconTextBypassingModifyListener(targetName);
				int pos = targetName.length();
				m_toolIconText.setSelection(pos, pos);
			}
		}
		return bSuccess;
	}

	private boolean copyFileToFolder(String iconFilename, String strImageFolder) throws IOException {
		String outFname = "";
		try {
			if (iconFilename == null) {
				return false;
			}

			File src = new File(iconFilename);
			outFname = strImageFolder + m_fileSep + src.getName();
			File dst = new File(outFname);
			// A source that is the same path as the target counts as copied. This is the case when
			// the icon already lives in the images folder.
			if (src.compareTo(dst) == 0) {
				return true;
			}
			// Declining the overwrite prompt makes the icon invalid rather than reusing the
			// existing file.
			if (fileExists(outFname)) {
				String title   = Messages.VisToolEditDialog_ConfirmationToOverwrite;
				String message = Messages.VisToolEditDialog_OkayToOverwrite + outFname;
				boolean ok     = MessageDialog.openConfirm(getShell(), title, message);
				if (!ok) {
					return false;
				}
			}
			try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			}
		} catch (Exception e) {
			MessageDialog.openError(getShell(), Messages.VisToolEditDialog_Error,
					Messages.VisToolEditDialog_UnableToCreateFile + outFname);
			return false;
		}
		return true;
	}
	
	
	/**
	 * Retrieve the image for the tool icon file.
	 */
	protected Image getToolImage() 
		{
		String fname = m_toolIconText.getText().trim();
		Image image = null;
		try 
			{
			// The trimmed path is turned into a file URL. A malformed one leaves the image null,
			// which clears the preview.
			URL url = new URL("file:"+fname);
			image = ImageDescriptor.createFromURL(url).createImage();
			} 
		catch (MalformedURLException e) {}
		return image;
		}
		
	/**
	 * Validate the input of the passed text.
	 * @param text the text control
	 */
	protected void validateInput(Text text) 
		{
		// Only text fields tagged with CD_FIELD_NAME in createDialogArea reach here; the tag picks
		// which check runs.
		String fieldName = (String)text.getData(CD_FIELD_NAME);
		if (fieldName.equalsIgnoreCase(TOOL_NAME)) 
			{
			String value = text.getText().trim();
			m_validator.set(MASK_TOOL_NAME, !validToolName(value));
			// Clearing this bit on the first edit ends the required-data prompt for this field;
			// see updateMessage.
			m_receivedData.set(MASK_TOOL_NAME, false);
			} 
		else if (fieldName.equalsIgnoreCase(TOOL_ICON)) 
			{
			String value = text.getText().trim();
			/*
			 * Validating the icon file also resizes it to 32x32 if needed and copies
			 * it into the app's images folder, putting the new path in the Tool Icon field.
			 */
			m_validator.set(MASK_TOOL_ICON, !validToolIconFilename(value));
			m_receivedData.set(MASK_TOOL_ICON, false);
			}
		
		/* This is here to set the okay button enabled/disabled state anytime the user types
		 * a character in the tool name or icon text fields, or picks a file name via the 
		 * browse button
		 */
		setOkayButtonEnablement();
		}
	
	protected Image getErrorIcon() 
		{
		// Created on first use and disposed with the shell by disposeImages.
		if (m_errorIcon == null) 
			{
			URL url = FileLocator.find(ToolPalettePlugin.getDefault().getBundle(),
					new Path("icons/stop.png"), null);
			m_errorIcon = ImageDescriptor.createFromURL(url).createImage();		
			}
		return m_errorIcon;
		}
		
	protected void updateMessage(boolean bAllGood) {
		m_messageLabel.setForeground(m_messageLabel.getDisplay().getSystemColor(SWT.COLOR_BLACK));

		if (bAllGood) {
			m_messageLabel.setText(MSG_NORMAL_TEXT);
			m_messageImageLabel.setImage(null);
		} else {
			/* If creating a new tool, first time they click ok button missing info results
			 * in missing required data tips, not invalid data tips 
			 */
			if ( m_isForNewTool && !m_receivedData.isEmpty()) {
				// m_receivedData keeps the name bit from the constructor until that field is first
				// edited. Until then a new tool shows the required-data prompt rather than the
				// invalid-data prompt.
				m_messageLabel.setText(MSG_REQUIRED_DATA_TEXT);
				m_messageImageLabel.setImage(null);
				m_messageLabel.setForeground(m_messageLabel.getDisplay().getSystemColor(SWT.COLOR_RED));
			} else {
				if (m_additionalErrorNote.length() != 0)
					{
					m_messageLabel.setText(MSG_INVALID_DATA_TEXT + m_additionalErrorNote);
					}
				else
					{
					m_messageLabel.setText(MSG_INVALID_DATA_TEXT);
					}
				m_messageImageLabel.setImage(getErrorIcon());
			}
			// Three levels up is the title area composite: label, message composite, title column,
			// then m_titleAreaComposite.
			m_messageLabel.getParent().getParent().getParent().layout(true);
		}

		// The following re-sizes the message comp and therefore the dialog; an enhancement
		// would be to make sure the message comp doesn't get wider than N # of char widths.
		// It also sizes the dialog's shell once the title area is reached.
		Composite parent = m_messageImageLabel.getParent();
		// Lays out and packs each ancestor from the message composite up to the title area, then
		// packs the shell, so the dialog grows or shrinks with the message text.
		while(parent != null) {
			parent.layout(true);
			parent.pack();
			parent = parent.getParent();
			if (parent == m_titleAreaComposite) {
				parent.layout(true);
				parent.getShell().pack();
				break;
			}
		}
	}
		
	protected void setOkayButtonEnablement() {
		Color normal = m_toolNameLabel.getDisplay().getSystemColor(SWT.COLOR_BLACK);
		Color red    = m_toolNameLabel.getDisplay().getSystemColor(SWT.COLOR_RED);

		m_toolNameLabel.setForeground(normal);
		m_toolIconLabel.setForeground(normal);
		 
		// Until the button bar is created, only the label colours are reset.
		if (m_okButton == null || m_okButton.isDisposed()) {
			return;
		}
		if (m_validator.isEmpty()) {
			m_okButton.setEnabled(true);
			updateMessage(true);
		} else {
			m_okButton.setEnabled(false);
			updateMessage(false);
			if (m_validator.get(MASK_TOOL_NAME)) {
				m_toolNameLabel.setForeground(red);
			}
			if (m_validator.get(MASK_TOOL_ICON)) {
				m_toolIconLabel.setForeground(red);
			}
		}
	}
	
	protected void addValidateModifier(final Text text) {
		text.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validateInput((Text)e.widget);
			}
		});
	}
	
	protected void createTitleArea(Composite parent) 
		{
		m_titleAreaComposite = new Composite(parent, SWT.BORDER);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
		m_titleAreaComposite.setLayoutData(gd);
		m_titleAreaComposite.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		GridLayout gl = new GridLayout(2, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		m_titleAreaComposite.setLayout(gl);
		m_titleAreaComposite.setBackgroundMode(SWT.INHERIT_FORCE);
		
		Composite c = new Composite(m_titleAreaComposite, SWT.NONE);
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
		gd.horizontalIndent = 10;
		gd.verticalIndent = 3;
		l.setLayoutData(gd);

		Composite msgComposite = new Composite(c, SWT.NONE);
		gl = new GridLayout(2, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		msgComposite.setLayout(gl);
		gd = new GridData();
		gd.horizontalIndent = 20;
		gd.verticalIndent = 5;
		msgComposite.setLayoutData(gd);
		m_messageImageLabel = new Label(msgComposite, SWT.NONE);
		m_messageImageLabel.setImage(null);
		m_messageLabel = new Label(msgComposite, SWT.NONE);

		l = new Label(m_titleAreaComposite, SWT.NONE);
		URL url = FileLocator.find(ToolPalettePlugin.getDefault().getBundle(),
				new Path("icons/invocation_bar.gif"), null);
		m_titleImage = ImageDescriptor.createFromURL(url).createImage();
		l.setImage(m_titleImage);
		l.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, true, 1,2));
		}

	/**
	 * Add components to the dialog.
	 * @param parent the parent composite
	 */
	protected Control createDialogArea(Composite parent) 
		{
		Composite mainComposite3Col = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(3,false);
		mainComposite3Col.setLayout(gl);

		GridData gd = new GridData(GridData.FILL_BOTH);
		mainComposite3Col.setLayoutData(gd);

		createTitleArea(mainComposite3Col);

		m_iconCanvas = new Label(mainComposite3Col, SWT.NONE);
		m_iconCanvas.setLayoutData(new GridData(SWT.LEFT,SWT.CENTER, false,false, 1, 3));
		m_iconCanvas.setImage(IDLVisTool.getDefaultImage());

		Composite dataArea = new Composite(mainComposite3Col, SWT.NONE);
		dataArea.setLayoutData(new GridData(SWT.FILL,SWT.CENTER, true,false, 2, 1));
		gl = new GridLayout(3,false);
		dataArea.setLayout(gl);

		m_toolNameLabel = new Label(dataArea, SWT.NONE);
		m_toolNameLabel.setText(Messages.VisToolEditDialog_ToolName);
		m_toolNameText = new Text(dataArea, SWT.BORDER);
		// Tool names are capped at 20 characters.
		m_toolNameText.setTextLimit(20);
		addValidateModifier(m_toolNameText);
		m_toolNameText.setData(CD_FIELD_NAME, TOOL_NAME);
		gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		gd.widthHint =convertHorizontalDLUsToPixels(300);
		m_toolNameText.setLayoutData(gd);

		m_toolIconLabel = new Label(dataArea, SWT.NONE);
		m_toolIconLabel.setText(Messages.VisToolEditDialog_IconFilename);
		m_toolIconText = new Text(dataArea, SWT.BORDER);
		addValidateModifier(m_toolIconText);
		m_toolIconText.setData(CD_FIELD_NAME, TOOL_ICON);
		m_toolIconText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,false, 1, 1));

		Button browseButton = new Button(dataArea, SWT.PUSH);
		browseButton.setText(Messages.VisToolEditDialog_Browse);
		browseButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		Listener l = new Listener()
		{
			public void handleEvent(Event event)
			{
				browseButtonSelected();
			}			
		};
		browseButton.addListener(SWT.Selection, l);

		if (!m_isForNewTool) {
			// setText fires the modify listener, so an existing tool's name and icon are validated
			// here. An icon outside the images folder is copied or resized at this point.
			m_toolNameText.setText(m_visTool.getToolName());
			String iconText = m_visTool.getIconFilename();
			if (iconText != null && iconText.trim().length() > 0) {
				m_toolIconText.setText(m_visTool.getIconFilename());
			}
		}

		PlatformUI.getWorkbench().getHelpSystem().setHelp(
				mainComposite3Col, HELP_ID);
		applyDialogFont(mainComposite3Col);
		// The OK button does not exist yet while the dialog area is built, so this call only
		// resets the label colours and returns early.
		setOkayButtonEnablement();
		
		return mainComposite3Col;
	}


	/**
	 * The image icon dimensions are not 32 x 32, and they need to be; create a 32 x 32
	 * PNG in the app's images folder from the image the user selected, scaled to fit
	 * and centered. If that file already exists, the user is asked to confirm overwriting it.
	 * @param image the image the user selected
	 * @return <code>true</code> if the resized image was written
	 */
	protected boolean resizeSelectedIconFileAction(BufferedImage image) {
		// The output name comes from the field, so the field must still hold the file that was
		// just read.
		String fname = m_toolIconText.getText().trim();
		String newFname = createResizedIconFilename(fname);
		if (newFname == null) {
			return false;
		}
		int actualWidth = image.getWidth();
		int actualHeight = image.getHeight();
		final int RESIZED_DIM = 32;
		// The larger side is scaled to 32 and the other keeps the aspect ratio, truncated toward
		// zero. A 64x48 image gives a ratio of 0.5 and a 32x24 result.
		int biggestDim     = (actualWidth > actualHeight) ? actualWidth : actualHeight;
		float ratio        = (float)RESIZED_DIM / (float)biggestDim;
		int resultWidth    = (int) (actualWidth  * ratio);
		int resultHeight   = (int) (actualHeight * ratio);

		BufferedImage resizedImage = 
			new BufferedImage(RESIZED_DIM, RESIZED_DIM, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = resizedImage.createGraphics();
		int dest_xorg = 0;
		int dest_yorg = 0;
		// The shorter side is centred. For 32x24, dest_yorg is (32 - 24) / 2 = 4, leaving
		// transparent rows above and below, because a new TYPE_INT_ARGB image starts at zero
		// alpha.
		if (resultWidth < RESIZED_DIM) {
			dest_xorg = (int) (((double)(RESIZED_DIM) - resultWidth)  / 2.0);
		}
		if (resultHeight < RESIZED_DIM) {
			dest_yorg = (int) (((double)(RESIZED_DIM) - resultHeight) / 2.0);
		}
		// Draws the whole source rectangle into the centred destination rectangle, scaling in one
		// step.
		graphics.drawImage(image, 
						   dest_xorg, dest_yorg, 
						   dest_xorg+resultWidth, dest_yorg+resultHeight, 
						   0, 0, actualWidth, actualHeight, null);
		try {
			if (fileExists(newFname)) {
				String title   = Messages.VisToolEditDialog_ConfirmationToOverwrite;
				String message = Messages.VisToolEditDialog_OkayToOverwrite + newFname;
				boolean ok     = MessageDialog.openConfirm(getShell(), title, message);
				if (!ok) {
					return false;
				}
			}
			File outFile = new File(newFname);
			ImageIO.write(resizedImage, "png", outFile);
			setIconTextBypassingModifyListener(newFname);
			int pos = newFname.length();
			m_toolIconText.setSelection(pos, pos);
		} catch (Exception e) {
			MessageDialog.openError(getShell(), Messages.VisToolEditDialog_Error,
								    Messages.VisToolEditDialog_UnableToCreateFile+newFname);
			return false;
		}
		return true;
	}


	protected boolean ensureExistenceOfAppDirImagesFolder() {
		File appFolderImages = new File(this.m_appFolderImagesName);
		try { 
			// An existing path is accepted as is; mkdirs also creates missing parent folders.
			if (appFolderImages.exists() || appFolderImages.mkdirs()) {	
				return true;
			} else {
				String msg =
					Messages.VisPaletteImportOperation_UnableToCreate + appFolderImages.getCanonicalPath();
				MessageDialog.openError(getShell(), Messages.VisToolEditDialog_Error, msg);
				return false;
			}
		} catch (Exception e) {
			// getCanonicalPath can throw; in that case false is returned with no message.
			return false;
		}
	}

	/**
	 * Rewrites the icon field without firing validateInput. Otherwise setting the new path from
	 * inside validation would start another validation of that file. All modify listeners are
	 * detached and then re-added in their original order.
	 */
	protected void setIconTextBypassingModifyListener(String text) {
		Listener[] listeners = m_toolIconText.getListeners(SWT.Modify);
		for (Listener l: listeners) {
			m_toolIconText.removeListener(SWT.Modify, l);
		}
		m_toolIconText.setText(text);
		for (Listener l: listeners) {
			m_toolIconText.addListener(SWT.Modify, l);
		}
	}


	private String createResizedIconFilename(String fname) {
		File f = new File(fname);
		String newFname = f.getName();
		int endIndex = newFname.lastIndexOf('.');

		if (endIndex >= 0) {
			newFname = newFname.substring(0, endIndex);
		}
		// For example, pics/my.logo.jpg becomes my.logo_32.png. Only the last dot of the base name
		// is cut, and a name without a dot is kept whole.
		newFname = newFname + "_32.png";
		
		// A null return tells resizeSelectedIconFileAction that the folder could not be created;
		// the user has already seen the error.
		if (! ensureExistenceOfAppDirImagesFolder()) {
			return null;
		}
		newFname = m_appFolderImagesName + m_fileSep + newFname;
		return newFname;
	}
	
	private boolean fileExists(String filename) {
		File file = new File(filename);
		return file.exists();
	}

	
	/**
	 * Process a browse request.
	 */
	protected void browseButtonSelected() {
		String fileSep = System.getProperty("file.separator");
		String filterExtensions[] = new String[2];
		String filterNames[] = new String[2];
		filterExtensions[0] = "*.bmp;*.jpg;*.gif;*.png";
		filterNames[0]      = "Image (*.bmp;*.jpg;*.gif;*.png)";
		filterExtensions[1] = "*.*";
		filterNames[1]      = "All Files (*.*)";
		FileDialog dialog = new FileDialog(getShell(), SWT.OPEN|SWT.SINGLE);
		dialog.setText(Messages.VisToolEditDialog_OpenImageIconForTool);
		dialog.setFilterPath(m_filterPath);
		dialog.setFilterExtensions(filterExtensions);
		dialog.setFilterNames(filterNames);			
		dialog.open();	
		String[] names = dialog.getFileNames();
		// getFileNames is empty when the dialog is cancelled, leaving the field unchanged.
		if (names != null && names.length > 0)
			{
			// m_filterPath is static, so the chosen folder is reused by later dialogs in the same
			// session.
			m_filterPath = dialog.getFilterPath();
			if (!m_filterPath.endsWith(fileSep))
				m_filterPath += fileSep;
			// setText fires the modify listener, so choosing a file validates, and if needed
			// copies or resizes, it at once.
			m_toolIconText.setText(m_filterPath+names[0]);
			int pos = m_toolIconText.getText().length();
			m_toolIconText.setSelection(pos, pos);
			}
		}

		
	/**
	 * Allow for resizing the dialog/
	 * @return <code>true</code> if the user wants to resize.
	 */
	protected boolean isResizable() 
		{
		return true;
		}


	/**
	 * Only meaningful after OK; before that, the name and icon values are null.
	 */
	public IDLVisTool getNewVisTool()
		{
		IDLVisTool newTool = new IDLVisTool(m_toolNameValue, 
				1, 
				m_iconFileValue);
		return newTool;
		}
	
	
	protected void okPressed() 
		{
		// Values are read before close() because the text widgets are disposed with the shell.
		setReturnCode(OK);
		m_iconFileValue = m_toolIconText.getText().trim();
		// A null icon filename stands for the default icon.
		if (m_iconFileValue.length() == 0 ||
				m_iconFileValue.equalsIgnoreCase(DEFAULT_ICON_FILENAME))
			{
			m_iconFileValue = null;
			}
		m_toolNameValue = m_toolNameText.getText().trim();

		
		close();
		}

	/**
	 * Create buttons for button bar.
	 *
	 * @param parent parent composite to contain buttons
	 */
	protected void createButtonsForButtonBar(Composite parent) 
		{
		m_okButton = createButton(parent, IDialogConstants.OK_ID,
				IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);

		// Runs again now that the OK button exists, so the state computed from text set in
		// createDialogArea is applied to it.
		setOkayButtonEnablement();
		}
	
	/**
	 * Create the button bar.
	 * @param parent the parent control
	 * @return the dialog's button bar
	 */
	protected Control createButtonBar(Composite parent)
	{	
		Composite compTop = new Composite(parent,SWT.NONE);
		compTop.setFont(parent.getFont());
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.makeColumnsEqualWidth = true;
		layout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
		layout.marginHeight = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
		layout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
		layout.verticalSpacing = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_SPACING);
		compTop.setLayout(layout);
		compTop.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false,1,1)); 
		Image helpImage = JFaceResources.getImage("dialog_help_image");
		if (helpImage != null)
			createHelpImageButton(compTop,helpImage);
		
		Composite composite = new Composite(compTop, SWT.NONE);
		layout = new GridLayout();
		layout.numColumns = 0; // this is incremented by createButton
		layout.makeColumnsEqualWidth = true;
		layout.marginWidth = 1;
		layout.marginHeight = 1;
		layout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
		layout.verticalSpacing = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_SPACING);
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(SWT.RIGHT,SWT.CENTER,true,false,1,1));
		composite.setFont(parent.getFont());
		createButtonsForButtonBar(composite);
		// The inner button composite is returned, not compTop.
		return composite;
	}
	
	
	private ToolBar createHelpImageButton(Composite parent,Image image)
	{
		ToolBar toolBar = new ToolBar(parent,SWT.NO_FOCUS | SWT.FLAT);
		toolBar.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		
		//Create a hand cursor for the help toolbar
		final Cursor cursor = new Cursor(parent.getDisplay(),SWT.CURSOR_HAND);
		toolBar.setCursor(cursor);
		toolBar.addDisposeListener(
				new DisposeListener()
				{
					public void widgetDisposed(DisposeEvent e)
					{
						// The hand cursor lives exactly as long as the toolbar.
						cursor.dispose();
					}
				});
		
		//Create a help tool item for the toolbar
		ToolItem item = new ToolItem(toolBar,SWT.NULL);
		item.setImage(image);
		item.setToolTipText(JFaceResources.getString("helpToolTip")); //$NON-NLS-1$
		item.addSelectionListener(
				new SelectionAdapter()
				{
					public void widgetSelected(SelectionEvent e)
					{
						helpPressed();
					}
				});		
		return toolBar;
	}

	void  helpPressed()
	{
		if (getShell() != null)
		{
			Control c = getShell().getDisplay().getFocusControl();
			
			// Starting at the focused control, the first ancestor with a Help listener gets the
			// event; if none listens, nothing happens.
			while (c != null)
			{
				if (c.isListening(SWT.Help))
				{
					c.notifyListeners(SWT.Help,new Event());
					break;
				}
				else
				{
					c = c.getParent();
				}
			}
		}
	}
}
