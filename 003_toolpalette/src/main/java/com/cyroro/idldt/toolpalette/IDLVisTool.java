package com.cyroro.idldt.toolpalette;

import com.cyroro.idldt.toolpalette.internal.ui.ActionBar;
import com.cyroro.idldt.toolpalette.internal.ui.Messages;
import com.cyroro.idldt.toolpalette.internal.ui.VisToolControl;
import com.cyroro.idldt.toolpalette.views.ToolPaletteView;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPathEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * A visualization tool of the tool palette: a name, an icon and its action signatures, kept in
 * show order. Action ids are the action titles and compare case-insensitively. A tool is
 * system-defined (0, from the system catalog) or user-defined (1).
 */
public class IDLVisTool
{
	/** Macros that action arguments may hold; %1, %2, ... stand for the positional arguments. */
	public static final String[] MACRO_VARIABLES = { "%0", "%B", "%D", "%F", "%L", "%N", "%P", "%?", "%S", "%T" };
	public static final String[] MACRO_DESCRIPTIONS = { Messages.IDLVisTool_MacroDescription_0,
		Messages.IDLVisTool_MacroDescription_B, Messages.IDLVisTool_MacroDescription_D,
		Messages.IDLVisTool_MacroDescription_F, Messages.IDLVisTool_MacroDescription_L,
		Messages.IDLVisTool_MacroDescription_N, Messages.IDLVisTool_MacroDescription_P,
		Messages.IDLVisTool_MacroDescription_QuestionMark, Messages.IDLVisTool_MacroDescription_S,
		Messages.IDLVisTool_MacroDescription_T };

	protected static final String DEFAULT_ICON = "icons/defaultVisTool32.png";

	protected static ActionSig m_actionBeingDrug = null;
	protected static String m_overplotDragData = null;
	protected static Image m_defaultImage = null;

	protected String m_toolName;
	protected int m_systemOrUser;
	protected String m_iconFilename;
	protected Image m_largeImage = null;
	protected VisToolControl m_visToolControl = null;

	/** All signatures, hidden ones included; a later one with the same title wins. */
	protected Vector<ActionSig> m_actionSigs = new Vector<ActionSig>();
	protected Vector<String> m_showOrder = new Vector<String>();
	/** The show order given by the system catalog alone, null for user-defined tools. */
	protected Vector<String> m_systemShowOrder = null;

	/** Argument values last dropped on each action bar, by bar index. */
	protected HashMap<Integer, String[]> m_dropStates = new HashMap<Integer, String[]>();
	protected int m_focusIndex = 0;

	/** Name and icon before palette edits, kept until accepted or reverted. */
	protected String m_backupToolName = null;
	protected String m_backupIconFilename = null;
	protected boolean m_bHasBackup = false;
	/** Signatures and show order before action bar edits. */
	protected Vector<ActionSig> m_backupActionSigs = null;
	protected Vector<String> m_backupShowOrder = null;

	public IDLVisTool(String toolName, int systemOrUser, String iconFilename)
	{
		m_toolName = toolName;
		m_systemOrUser = systemOrUser;
		m_iconFilename = iconFilename;
	}

	public String getToolName()
	{
		return m_toolName;
	}

	public void setToolName(String toolName, boolean bBackup)
	{
		if (bBackup)
			backupNameAndIcon();
		m_toolName = toolName;
	}

	public String getIconFilename()
	{
		return m_iconFilename;
	}

	public void setIconFilename(String iconFilename, boolean bBackup)
	{
		if (bBackup)
			backupNameAndIcon();
		m_iconFilename = iconFilename;
		if (m_largeImage != null && !m_largeImage.isDisposed())
			m_largeImage.dispose();
		m_largeImage = null;
	}

	protected void backupNameAndIcon()
	{
		if (!m_bHasBackup) {
			m_backupToolName = m_toolName;
			m_backupIconFilename = m_iconFilename;
			m_bHasBackup = true;
		}
	}

	/** Undoes name and icon changes made since the palette edit began. */
	public void revertToBackup()
	{
		if (m_bHasBackup) {
			m_toolName = m_backupToolName;
			setIconFilename(m_backupIconFilename, false);
		}
		releaseBackupData();
	}

	public void releaseBackupData()
	{
		m_bHasBackup = false;
		m_backupToolName = null;
		m_backupIconFilename = null;
	}

	public boolean isSystemDefined()
	{
		return m_systemOrUser == 0;
	}

	public VisToolControl getVisToolControl()
	{
		return m_visToolControl;
	}

	public void setVisToolControl(VisToolControl visToolControl)
	{
		m_visToolControl = visToolControl;
	}

	/**
	 * The 32x32 icon: a relative name is read from this plug-in, a full path from the file system.
	 * The default icon stands in when there is none or it cannot be read.
	 */
	public Image getLargeImage()
	{
		if (m_largeImage == null || m_largeImage.isDisposed()) {
			m_largeImage = null;
			try {
				if (m_iconFilename != null) {
					URL url;
					if (isPathFullyQualified(m_iconFilename))
						url = new File(m_iconFilename).toURI().toURL();
					else
						url = FileLocator.find(ToolPalettePlugin.getDefault().getBundle(), new Path(m_iconFilename), null);
					if (url != null)
						m_largeImage = ImageDescriptor.createFromURL(url).createImage(false);
				}
			} catch (Exception e) {
				m_largeImage = null;
			}
			if (m_largeImage == null)
				return getDefaultImage();
		}
		return m_largeImage;
	}

	public static Image getDefaultImage()
	{
		if (m_defaultImage == null || m_defaultImage.isDisposed()) {
			URL url = FileLocator.find(ToolPalettePlugin.getDefault().getBundle(), new Path(DEFAULT_ICON), null);
			m_defaultImage = ImageDescriptor.createFromURL(url).createImage();
		}
		return m_defaultImage;
	}

	/** True for "/x", "\x" and "C:..." names. */
	public static boolean isPathFullyQualified(String fname)
	{
		return fname.startsWith("/") || fname.startsWith("\\")
				|| (fname.length() > 1 && fname.charAt(1) == ':');
	}

	/** The first tool whose name matches, ignoring case, or null. */
	public static IDLVisTool findTool(Vector<IDLVisTool> tools, String toolName)
	{
		if (tools == null || toolName == null)
			return null;
		for (IDLVisTool vt : tools) {
			if (vt.getToolName().equalsIgnoreCase(toolName))
				return vt;
		}
		return null;
	}

	/** A name IDL accepts for a variable: a letter or '_', then letters, digits, '_' or '$'. */
	public static boolean validIDLVariableName(String name)
	{
		return name != null && name.matches("[A-Za-z_][A-Za-z0-9_$]*");
	}

	//
	// action signatures
	//

	/** Adds a signature; the caller puts its title into the show order. */
	public void addActionSignature(ActionSig.ActionType actionType, int systemOrUser, String procName,
			String overplotCmd, ArrayList<String> argNames, String staticArgs, String desc, String title)
	{
		m_actionSigs.add(new ActionSig(actionType, systemOrUser, procName, overplotCmd, argNames,
				staticArgs, desc, title));
	}

	/**
	 * Adds a signature and shows it: in place of the action titled replacedTitle, which is hidden,
	 * or at the end when replacedTitle is null.
	 */
	public void addActionSignature(ActionSig.ActionType actionType, int systemOrUser, String procName,
			String overplotCmd, ArrayList<String> argNames, String staticArgs, String desc, String title,
			String replacedTitle)
	{
		addActionSignature(actionType, systemOrUser, procName, overplotCmd, argNames, staticArgs, desc, title);
		String newTitle = m_actionSigs.lastElement().m_title;
		int idx = (replacedTitle == null) ? -1 : getActionBarShowIndexNumber(replacedTitle);
		if (idx > -1)
			m_showOrder.set(idx, newTitle);
		else
			addActionSigToShowOrder(newTitle);
	}

	public ActionSig getActionSig(String title)
	{
		if (title == null)
			return null;
		for (int i = m_actionSigs.size() - 1; i > -1; i--) {
			ActionSig sig = m_actionSigs.get(i);
			if (sig.m_title != null && sig.m_title.equalsIgnoreCase(title))
				return sig;
		}
		return null;
	}

	/** Removes the signature titled title and its show order entry. */
	public void removeActionSignature(String title)
	{
		ActionSig sig = getActionSig(title);
		if (sig != null)
			m_actionSigs.remove(sig);
		removeActionSigFromShowOrder(title);
	}

	/** Hides the action; a user-defined one is deleted, a system one stays for a restore. */
	public void closeActionSignature(ActionSig sig)
	{
		removeActionSigFromShowOrder(sig.m_title);
		if (sig.isUserDefined())
			m_actionSigs.remove(sig);
	}

	public void addActionSigToShowOrder(String title)
	{
		if (getActionBarShowIndexNumber(title) < 0)
			m_showOrder.add(title);
	}

	public void removeActionSigFromShowOrder(String title)
	{
		int idx = getActionBarShowIndexNumber(title);
		if (idx > -1)
			m_showOrder.remove(idx);
	}

	public void setActionShowOrder(Vector<String> showOrder)
	{
		m_showOrder = new Vector<String>(showOrder);
	}

	public String[] getActionSignatureIdsInShowOrder()
	{
		return m_showOrder.toArray(new String[m_showOrder.size()]);
	}

	/** Position of the action in the show order, or -1. */
	public int getActionBarShowIndexNumber(String title)
	{
		for (int i = 0; i < m_showOrder.size(); i++) {
			if (m_showOrder.get(i).equalsIgnoreCase(title))
				return i;
		}
		return -1;
	}

	public void changeActionTitle(String oldTitle, String newTitle)
	{
		int idx = getActionBarShowIndexNumber(oldTitle);
		if (idx > -1)
			m_showOrder.set(idx, newTitle);
	}

	/** Moves the action at show position source to just before the one at target. */
	public void moveBeforeActionSig(int source, int target)
	{
		String id = m_showOrder.remove(source);
		if (target > source)
			--target;
		m_showOrder.insertElementAt(id, target);
	}

	/** Moves the action at show position source to just after the one at target. */
	public void moveAfterActionSig(int source, int target)
	{
		moveBeforeActionSig(source, target + 1);
	}

	/**
	 * prefix itself when no action has that title yet, otherwise prefix (or "Action" when null)
	 * followed by the first free number.
	 */
	public String generateUniqueActionTitle(String prefix)
	{
		if (prefix != null && getActionSig(prefix) == null)
			return prefix;
		String base = (prefix == null) ? Messages.ActionBarComposite_Action : prefix;
		int n = 1;
		while (getActionSig(base + " " + n) != null)
			n++;
		return base + " " + n;
	}

	/** True when a shown action runs the same procedure with the same arguments. */
	public boolean containsSig(ActionSig sig)
	{
		for (String id : m_showOrder) {
			ActionSig s = getActionSig(id);
			if (s == sig)
				return true;
			if (s != null && s.m_procName.equalsIgnoreCase(sig.m_procName)
					&& equal(s.getCommaDelimitedArgNames(), sig.getCommaDelimitedArgNames())
					&& equal(s.m_staticArgs, sig.m_staticArgs))
				return true;
		}
		return false;
	}

	private static boolean equal(String a, String b)
	{
		return (a == null) ? b == null : a.equalsIgnoreCase(b);
	}

	/** The shown user-defined actions, in show order. */
	public Vector<ActionSig> getUserDefinedActions()
	{
		Vector<ActionSig> v = new Vector<ActionSig>();
		for (String id : m_showOrder) {
			ActionSig sig = getActionSig(id);
			if (sig != null && sig.isUserDefined())
				v.add(sig);
		}
		return v;
	}

	public void rememberSystemActionOrder()
	{
		m_systemShowOrder = new Vector<String>(m_showOrder);
	}

	/** True when the show order is no longer the system catalog's. */
	public boolean isShowOrderCustomized()
	{
		Vector<String> systemOrder = (m_systemShowOrder == null) ? new Vector<String>() : m_systemShowOrder;
		if (systemOrder.size() != m_showOrder.size())
			return true;
		for (int i = 0; i < systemOrder.size(); i++) {
			if (!systemOrder.get(i).equalsIgnoreCase(m_showOrder.get(i)))
				return true;
		}
		return false;
	}

	/** True when the system actions still lead the show order, unchanged and in catalog order. */
	public boolean isSystemActionBarsIntact()
	{
		if (m_systemShowOrder == null)
			return true;
		if (m_showOrder.size() < m_systemShowOrder.size())
			return false;
		for (int i = 0; i < m_systemShowOrder.size(); i++) {
			ActionSig sig = getActionSig(m_systemShowOrder.get(i));
			if (!m_systemShowOrder.get(i).equalsIgnoreCase(m_showOrder.get(i))
					|| sig == null || !sig.isSystemDefined())
				return false;
		}
		return true;
	}

	/**
	 * Shows the system actions again, first and in catalog order, followed by the shown
	 * user-defined ones. User actions that took a system action's title are dropped.
	 */
	public void restoreSystemDefinedActionBars()
	{
		if (m_systemShowOrder == null)
			return;
		Vector<String> order = new Vector<String>(m_systemShowOrder);
		for (String id : m_showOrder) {
			boolean isSystemId = false;
			for (String sysId : m_systemShowOrder)
				isSystemId |= sysId.equalsIgnoreCase(id);
			if (!isSystemId)
				order.add(id);
		}
		for (String sysId : m_systemShowOrder) {
			ActionSig sig = getActionSig(sysId);
			while (sig != null && sig.isUserDefined()) {
				m_actionSigs.remove(sig);
				sig = getActionSig(sysId);
			}
		}
		m_showOrder = order;
	}

	public void backupActionSignatures()
	{
		m_backupActionSigs = new Vector<ActionSig>(m_actionSigs);
		m_backupShowOrder = new Vector<String>(m_showOrder);
	}

	/** Undoes the action bar edits made since backupActionSignatures. */
	public void restoreBackupActionSignatures()
	{
		if (m_backupActionSigs != null) {
			m_actionSigs = m_backupActionSigs;
			m_showOrder = m_backupShowOrder;
		}
		for (ActionSig sig : m_actionSigs)
			sig.cancelEdits(true);
		m_backupActionSigs = null;
		m_backupShowOrder = null;
	}

	/** Keeps the action bar edits. */
	public void removeAllActionSigBackups()
	{
		for (ActionSig sig : m_actionSigs)
			sig.cancelEdits(false);
		m_backupActionSigs = null;
		m_backupShowOrder = null;
	}

	//
	// action bar state
	//

	public void setActionBarDropState(int barIndex, String[] values)
	{
		m_dropStates.put(barIndex, values);
		m_focusIndex = barIndex;
	}

	public String[] getActionBarDropState(int barIndex)
	{
		return m_dropStates.get(barIndex);
	}

	public void clearActionBarDropStates()
	{
		m_dropStates.clear();
		m_focusIndex = 0;
	}

	/** The bar that last received values. */
	public int getFocusIndex()
	{
		return m_focusIndex;
	}

	//
	// running actions in IDL
	//

	/** The number of named arguments of sig. */
	protected static int getArgCount(ActionSig sig)
	{
		int n = 0;
		if (sig.m_argNames != null) {
			for (String arg : sig.m_argNames) {
				if (arg.trim().length() > 0)
					n++;
			}
		}
		return n;
	}

	/**
	 * Runs the first shown action that takes as many arguments as idlVariables (comma-separated)
	 * names, with those variables, and shows them in its action bar.
	 */
	public void createNewVisUsingFirstMatchingActionSignature(String idlVariables)
	{
		String[] names = idlVariables.split(",");
		for (int i = 0; i < m_showOrder.size(); i++) {
			ActionSig sig = getActionSig(m_showOrder.get(i));
			if (sig == null || getArgCount(sig) != names.length)
				continue;
			StringBuilder vars = new StringBuilder();
			for (int j = 0; j < names.length; j++) {
				names[j] = names[j].trim();
				vars.append(j == 0 ? "" : ", ").append(names[j]);
			}
			ActionBar bar = sig.getActionBar();
			if (bar != null && !bar.isDisposed() && ToolPaletteView.getInstance() != null)
				ToolPaletteView.getInstance().fillActionBar(i, sig, vars.toString());
			else
				setActionBarDropState(i, names);
			createNewVisUsingVariables(sig.m_procName, vars.toString(), sig.m_staticArgs);
			return;
		}
	}

	/** Runs the first shown action that needs no arguments. */
	public void invokeFirstNoArgumentActionBar()
	{
		for (String id : m_showOrder) {
			ActionSig sig = getActionSig(id);
			if (sig != null && getArgCount(sig) == 0) {
				createNewVisUsingVariables(sig.m_procName, "", sig.m_staticArgs);
				return;
			}
		}
	}

	/** Runs "procName, idlVariables, staticArgs" in IDL, the static arguments macro-expanded. */
	public void createNewVisUsingVariables(String procName, String idlVariables, String staticArgs)
	{
		String command = buildCommand(procName, idlVariables, staticArgs);
		if (command != null)
			ToolPalette2IDLComms.executeString(command);
	}

	/** The command createNewVisUsingVariables runs, or null when a macro prompt was cancelled. */
	public static String buildCommand(String procName, String idlVariables, String staticArgs)
	{
		String command = procName;
		if (idlVariables != null && idlVariables.trim().length() > 0)
			command += ", " + idlVariables.trim();
		if (staticArgs != null && staticArgs.trim().length() > 0) {
			String args = doMacroVariableExpansionOnStaticArgs(staticArgs, procName,
					idlVariables == null ? "" : idlVariables);
			if (args == null)
				return null;
			if (args.trim().length() > 0)
				command += ", " + args;
		}
		return command;
	}

	/** Brings the current iTool window to the front. */
	public void raiseCurrentIToolWindow()
	{
		ToolPalette2IDLComms.silentExecuteString("iSetCurrent, iGetCurrent(), /SHOW");
	}

	/** Runs an overplot command (which carries /OVERPLOT) into the iTool plotId. */
	public static void overplotVisUsingCommand(String plotCommand, String plotId)
	{
		ToolPalette2IDLComms.executeString("iSetCurrent, '" + plotId + "' & " + plotCommand);
	}

	/** Plots the variables over the iTool plotId. */
	public static void overplotVisUsingVariables(String idlVariables, String plotId)
	{
		ToolPalette2IDLComms.executeString("iPlot, " + idlVariables + ", OVERPLOT='" + plotId + "'");
	}

	public static ActionSig getHandleToActionBeingDrug()
	{
		return m_actionBeingDrug;
	}

	public static void setHandleToActionBeingDrug(ActionSig sig)
	{
		m_actionBeingDrug = sig;
	}

	public static String getOverplotDragData()
	{
		return m_overplotDragData;
	}

	public static void setOverplotDragData(String data)
	{
		m_overplotDragData = data;
	}

	/**
	 * Replaces the macros in args: %0 the procedure, %1, %2, ... the arguments in idlVariables, %L
	 * all of them, %N their number, %F, %D, %B and %P the active editor's file, its folder, its
	 * name and its project, %S the selected text, %T the temporary folder, and %? text the user is
	 * asked for. Without idlVariables (null) argument macros and the prompt stay as written. Null
	 * when args is null or the prompt is cancelled.
	 */
	public static String doMacroVariableExpansionOnStaticArgs(String args, String procName, String idlVariables)
	{
		if (args == null)
			return null;
		String[] vars = (idlVariables == null || idlVariables.trim().length() == 0)
				? new String[0] : idlVariables.split(",");
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < args.length()) {
			char c = args.charAt(i);
			if (c != '%' || i + 1 >= args.length()) {
				sb.append(c);
				i++;
				continue;
			}
			char m = Character.toUpperCase(args.charAt(i + 1));
			String value = null;
			int end = i + 2;
			if (m >= '1' && m <= '9') {
				while (end < args.length() && Character.isDigit(args.charAt(end)))
					end++;
				int n = Integer.parseInt(args.substring(i + 1, end));
				if (idlVariables != null && n <= vars.length)
					value = vars[n - 1].trim();
			} else if (m == '0') {
				value = procName;
			} else if (idlVariables != null && m == 'L') {
				value = idlVariables.trim();
			} else if (idlVariables != null && m == 'N') {
				value = Integer.toString(vars.length);
			} else if (m == 'F' || m == 'D' || m == 'B' || m == 'P') {
				value = getActiveEditorFileMacro(m);
			} else if (m == 'S') {
				ToolPaletteView view = ToolPaletteView.getInstance();
				ITextSelection sel = (view == null) ? null : view.getTextSelection();
				value = (sel == null) ? "" : sel.getText();
			} else if (m == 'T') {
				value = System.getProperty("java.io.tmpdir");
			} else if (idlVariables != null && m == '?') {
				InputDialog dlg = new InputDialog(Display.getCurrent().getActiveShell(),
						Messages.IDLVisTool_EnterText, Messages.IDLVisTool_EnterActionText, "", null);
				if (dlg.open() != Window.OK)
					return null;
				value = dlg.getValue();
			}
			if (value == null) {
				sb.append(args, i, end);
			} else {
				sb.append(value);
			}
			i = end;
		}
		return sb.toString();
	}

	/** F: the file of the active editor, D: its folder, B: its name, P: its project; "" if none. */
	protected static String getActiveEditorFileMacro(char macro)
	{
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage page = (window == null) ? null : window.getActivePage();
		IEditorPart editor = (page == null) ? null : page.getActiveEditor();
		if (editor == null)
			return "";
		IEditorInput input = editor.getEditorInput();
		if (macro == 'P') {
			IFile file = input.getAdapter(IFile.class);
			return (file == null) ? "" : file.getProject().getName();
		}
		IPathEditorInput pathInput = input.getAdapter(IPathEditorInput.class);
		if (pathInput == null)
			return "";
		File file = pathInput.getPath().toFile();
		if (macro == 'D')
			return file.getParent();
		if (macro == 'B')
			return file.getName();
		return file.getPath();
	}
}
