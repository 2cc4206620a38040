package com.cyroro.idldt.toolpalette.internal.ui;

import com.cyroro.idldt.toolpalette.ActionSig;
import com.cyroro.idldt.toolpalette.IDLVisTool;
import com.cyroro.idldt.toolpalette.views.ToolPaletteView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;

/**
 * Composite holding the controls of one action bar inside an
 * ActionBarComposite. It highlights itself when focused, shows hover help and
 * can mark itself as a drop target when action bars are rearranged.
 */
public class ActionBar extends Composite implements FocusListener,
		PaintListener {


	/**
	 * Class to handle when the hover help should be shown over a control.
	 */
	class ToolTipOwnerControlListener implements Listener {
	
		/**
		 * The hover help is shown this many pixels below the pointer. The same height defines the
		 * strip in hideit where mouse moves keep it visible.
		 */
		protected int TOP_PAD = 22;
		private Point m_showLocation;
		/*
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.swt.widgets.Listener#handleEvent(org.eclipse.swt.widgets.Event)
		 */
		@Override
		public void handleEvent(Event event) {
			if (m_hoverHelp == null)
				return;
			switch (event.type) {
			case SWT.MouseExit:
				// A mouse exit that lands on the hover help shell leaves it shown, so the pointer
				// can move onto the help.
				if (m_inner.isDisposed()==false && m_hoverHelp.getBounds().contains(((Control) event.widget).toDisplay(event.x, event.y)))
					break;
				m_hoverHelp.setVisible(false);
				break;
			case SWT.MouseHover:
				Point hoverHelpSize = m_hoverHelp.computeSizeHint();
				m_hoverHelp.setSize(hoverHelpSize.x, hoverHelpSize.y);
				Control c = (Control) event.widget;
				Point location = c.toDisplay(event.x, event.y);
				// For example, hovering at display (100, 200) places the help at (100, 222) before
				// the screen-edge correction.
				location.y += TOP_PAD;
				location = adjustLocationForScreenSize(location, hoverHelpSize);
				m_hoverHelp.setLocation(location);
				m_showLocation = location;
				m_hoverHelp.setVisible(true);
				break;
			case SWT.KeyDown:
			case SWT.MouseDown:
			case SWT.MouseMove:
			case SWT.Dispose:
			case SWT.MouseWheel:
				hideit(event);
				break;
			}
		}

		private void hideit(Event event) {
			if (event.type == SWT.MouseMove && m_showLocation != null) {
				// Keep the hover help visible while the mouse moves in the
				// strip between the control and the shown hover help.
				Point mlocation = ((Control) event.widget).toDisplay(event.x, event.y);
				// With the help shown at (100, 222), moves within y 200..222 and x >= 100 keep it
				// visible; any other move hides it.
				if (	(m_showLocation.y - TOP_PAD) <= mlocation.y && 
						mlocation.y <= m_showLocation.y &&
						mlocation.x >= m_showLocation.x
					)
					return;
			}
			m_hoverHelp.setVisible(false);
		}

		private Point adjustLocationForScreenSize(Point location, Point hoverHelpSize) {
			// make sure that the hover help will be in the screen
			Point returnPoint = new Point(location.x, location.y);
			Rectangle scrSize = m_inner.getDisplay().getBounds();
			// Only the right and bottom edges are corrected. For example, x 1800 with a help 200
			// wide on a 1920 wide screen moves x left by 80, to 1720.
			if (location.x + hoverHelpSize.x > scrSize.width)
				returnPoint.x -= (location.x +hoverHelpSize.x) - scrSize.width;
			if (location.y + hoverHelpSize.y > scrSize.height)
				returnPoint.y -= (location.y +hoverHelpSize.y) - scrSize.height;
			return returnPoint;
		}
	}

	/**
	 * Class that hides the hover help on mouse events over the hover help
	 * control itself.
	 */
	class TooltipHideListener implements Listener {

		@Override
		public void handleEvent(Event event) {
			// Events from widgets that are not Controls are ignored.
			if (event.widget instanceof Control) {
				Control c = (Control) event.widget;
				Shell shell = c.getShell();
				switch (event.type) {
				case SWT.MouseDown:
					m_hoverHelp.setVisible(false);
					break;
				case SWT.MouseExit:
					// hide unless the cursor is still well inside the hover help shell
					Rectangle rect = shell.getBounds();
					// The test rectangle is inset 5 pixels on each side. A 300 by 100 shell is
					// tested as 290 by 90, so leaving through the outer border hides the help.
					rect.x += 5;
					rect.y += 5;
					rect.width -= 10;
					rect.height -= 10;
					if (!rect.contains(c.getDisplay().getCursorLocation()))
						m_hoverHelp.setVisible(false);
					break;
				}
			}
		}
	}

	/* The layout's inner composite */
	Composite m_inner;

	/* The layout's inner tool tip functionality */
	private ToolTipOwnerControlListener m_toolTipListener = new ToolTipOwnerControlListener();
	
	/**
	 * Listener added to the hover help control so that it hides itself
	 */
	private TooltipHideListener hideListener = new TooltipHideListener();
	
	/* All additional composites that are added to this object */
	private Vector<Control> m_additionalComposites = new Vector<Control>();

	/* All additional labels that are added to this object */
	private Vector<Label> m_additionalLabels = new Vector<Label>();

	private Color m_defaultBackgroundColor;

	private Color m_focusBackgroundColor;

	/**
	 * Whether or not to paint the insertion marker at the top or bottom of the
	 * input object.
	 */
	private boolean m_paintInsertionMarker = false;

	private Point m_insertionMarkerPoint = null;
	
	private int m_forceMarkerLocation = 0;

	/**
	 * True if the drop target action creates a new action above the control
	 * that this is displayed over. False if that action is going to appear
	 * below this bar.
	 */
	private boolean m_insertAbove = true;

	ActionBarInformationControl m_hoverHelp;

	/**
	 * Controls that need hover help help on a moused over event. This list
	 * contains composites as well as controls
	 */
	ArrayList<Control> m_controlsThatNeedHoverHelp = new ArrayList<Control>();

	/**
	 * The parent composite that holds this action bar
	 */
	protected ActionBarComposite m_actionBarComposite;

	/**
	 * Shared by all bars, so only one bar shows the focus colour at a time.
	 */
	private static ActionBar m_lastFocus;

	/**
	 * Creates a new ActionBar
	 * 
	 * @param parent
	 *            the parent of this composite
	 * @param style
	 *            a valid swt style method parameter
	 */
	public ActionBar(Composite parent, int style) {
		super(parent, style);
		GridLayout gl = new GridLayout(1, false);
		gl.marginWidth = 3;
		gl.marginHeight = 3;
		this.setLayout(gl);

		this.addMouseDownCausesFocus(this);
		this.addFocusListener(this);
		this.addPaintListener(this);

		// The parent must be an ActionBarComposite; any other parent fails this cast after the
		// composite is already built.
		m_actionBarComposite = (ActionBarComposite) parent;
	}

	/**
	 * Method to create the inner composite of the action bar
	 */
	protected void createInnerComposite() {
		// set up the inner composite
		m_inner = new Composite(this, SWT.NONE);
		// activateHoverHelpOnControl does not recurse into m_inner, so its children get hover help
		// only through their own entries in this list.
		m_controlsThatNeedHoverHelp.add(m_inner);
		// Captured when the inner composite is created and restored on focus loss. The bar did not
		// create this colour, so dispose leaves it alone.
		m_defaultBackgroundColor = this.getBackground();

		// set up the focus color
		m_focusBackgroundColor = new Color(this.getDisplay(), 153, 186, 243);

		GridLayout gl = new GridLayout(1, false);
		gl.verticalSpacing = 2;
		gl.marginHeight = 2;
		gl.marginWidth = 0;
		m_inner.setLayout(gl);
		GridData gridData = new GridData(GridData.FILL, GridData.FILL, true,
				true, 1, 1);
		m_inner.setLayoutData(gridData);
		this.addMouseDownCausesFocus(m_inner);
		m_inner.addFocusListener(new FocusListener() {

			@Override
			public void focusGained(FocusEvent e) {
			}

			@Override
			public void focusLost(FocusEvent e) {
				ActionBar.this.internalFocusLost();
			}

		});

		// set up the tooltip behavior
		m_hoverHelp = new ActionBarInformationControl(m_inner.getShell(), false);

		Point p = m_hoverHelp.computeSizeConstraints(80, 50);
		m_hoverHelp.setSizeConstraints(p.x, p.y);

		this.addListener(SWT.Dispose, new Listener() {

			@Override
			public void handleEvent(Event event) {
				if (m_focusBackgroundColor != null)
					m_focusBackgroundColor.dispose();
				if (m_hoverHelp != null) {
					m_hoverHelp.dispose();
					m_hoverHelp = null;
				}
			}

		});
	}

	/**
	 * Listeners are added on every call, with no check for earlier registration. Controls added to
	 * the list later get none until the next call.
	 */
	public void activateHoverHelp() {
		doActivateHoverHelp();
		// m_hoverHelp exists only after an add method has created the inner composite, so calling
		// this earlier fails.
		addMouseEventBehaviorToHoverHelpControl(m_hoverHelp.getComposite());
	}

	/**
	 * Method to allocate hover help resources when hover help is added to an inner composite.
	 * @param control
	 */
	protected void addHoverHelpToControl(Control control) {
		m_controlsThatNeedHoverHelp.add(control);
	}

	protected void activateHoverHelpOnControl(Control control) {
		control.addListener(SWT.Dispose, m_toolTipListener);
		control.addListener(SWT.MouseHover, m_toolTipListener);
		control.addListener(SWT.MouseMove, m_toolTipListener);
		control.addListener(SWT.MouseExit, m_toolTipListener);
		control.addListener(SWT.MouseDown, m_toolTipListener);
		control.addListener(SWT.MouseWheel, m_toolTipListener);

		// Child composites are walked so every nested control gets the hover listeners. The inner
		// composite is the exception, because its children are listed individually.
		if (control != m_inner && control instanceof Composite) {
			Composite comp = (Composite) control;
			Control[] children = comp.getChildren();
			for (int i = 0; i < children.length; i++) {
				activateHoverHelpOnControl(children[i]);
			}
		}
	}

	protected void doActivateHoverHelp() {
		Iterator<Control> iterator = m_controlsThatNeedHoverHelp.iterator();
		while (iterator.hasNext()) {
			 Control control = iterator.next();
			 activateHoverHelpOnControl(control);
		}
	}

	/**
	 * For the hover help control, add handlers for mouse down and mouse exit so that we'll
	 * inform the tooltip to hide itself.
	 * @param c
	 */
	private void addMouseEventBehaviorToHoverHelpControl(Control c) {
		c.addListener(SWT.MouseDown, hideListener);
		c.addListener(SWT.MouseExit, hideListener);

		if (c instanceof Composite) {
			Composite comp = (Composite) c;
			Control[] children = comp.getChildren();
			for (int i = 0; i < children.length; i++) {
				addMouseEventBehaviorToHoverHelpControl(children[i]);
			}
		}
	}
	
	@Override
	public void dispose() {
		// The focus colour was created by this bar, so it is released here.
		super.dispose();
		if (m_focusBackgroundColor != null)
			m_focusBackgroundColor.dispose();
	}

	/**
	 * Method to add a button to the action bar
	 * 
	 * @param style
	 *            a valid style constant for a Button
	 * @return the button that was created and added
	 */
	public Button addButton(int style) {

		// The first add call creates the inner composite, the focus colour and the hover help.
		if (m_inner == null)
			this.createInnerComposite();

		Button b = new Button(m_inner, style);
		GridData gd = new GridData();
		gd.horizontalAlignment = SWT.LEFT;
		gd.grabExcessHorizontalSpace = false;
		b.setLayoutData(gd);

		// Buttons join neither the hover help list nor getInnerCompositesAndLabels; they only
		// drive the highlight.
		b.addFocusListener(new FocusListener() {

			@Override
			public void focusGained(FocusEvent e) {
				ActionBar.this.internalFocusGained(false);
			}

			@Override
			public void focusLost(FocusEvent e) {
				ActionBar.this.internalFocusLost();
			}

		});

		return b;
	}

	/**
	 * Method to add a Label to the action bar
	 * 
	 * @param style
	 *            a valid style constant for a Label
	 * @param bAddHoverHelp
	 *            whether the label gets the action bar's hover help
	 * @return the Label which has been created and added to the action bar
	 */
	public Label addLabel(int style, boolean bAddHoverHelp) {
		if (m_inner == null) {
			this.createInnerComposite();
		}

		Label l = new Label(m_inner, style);
		GridData gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		gd.grabExcessHorizontalSpace = true;
		l.setLayoutData(gd);

		this.addMouseDownCausesFocus(l);

		// Tracked whether or not the label gets hover help.
		m_additionalLabels.add(l);
		if (bAddHoverHelp)
			this.addHoverHelpToControl(l);
		return l;

	}

	/**
	 * Method to create a new composite and add it to the action bar
	 * @param style a valid style constant
	 * @param bAddHoverHelp whether the composite gets the action bar's hover help
	 * @return the composite that was created and added to the action bar
	 */
	public Composite addComposite(int style, boolean bAddHoverHelp) {
		if (m_inner == null)
			this.createInnerComposite();

		Composite c = new Composite(m_inner, style);

		this.addMouseDownCausesFocus(c);

		m_additionalComposites.add(c);
		if (bAddHoverHelp)
			this.addHoverHelpToControl(c);
		
		return c;
	}


	public ToolBar addToolBar(int style) {
		if (m_inner == null)
			this.createInnerComposite();

		// Toolbars are not tracked and get no hover help, only the mouse-down focus handler.
		ToolBar toolbar = new ToolBar(m_inner, style);

		this.addMouseDownCausesFocus(toolbar);
		return toolbar;
	}

	public static ActionBar getLastFocusedBar() {
		return m_lastFocus;
	}

	public  void internalFocusGained(boolean bSetFocus) {
		if (this.isDisposed())
			return;

		// reset the last focus
		if ((m_lastFocus != null) && (!m_lastFocus.isDisposed()))
			m_lastFocus.focusLost();

		// The focus colour is null until the inner composite exists, so a bar with no content
		// keeps its default background.
		this.setBackground(m_focusBackgroundColor);
		m_lastFocus = this;

		// setFocus calls back with false, which ends the recursion.
		if (bSetFocus && !this.isFocusControl())
			this.setFocus();
	}

	public void focusLost() {
		this.internalFocusLost();
	}

	/**
	 * Restores the colour only; m_lastFocus still points at this bar.
	 */
	public void internalFocusLost() {
		if (this.isDisposed())
			return;
			
		this.setBackground(m_defaultBackgroundColor);
		
	}

	protected void addMouseDownCausesFocus(Control c) {
		c.addMouseListener(new MouseListener() {


			@Override
			public void mouseDoubleClick(MouseEvent e) {
			}

			@Override
			public void mouseDown(MouseEvent e) {
				ActionBar.this.internalFocusGained(true);
			}

			@Override
			public void mouseUp(MouseEvent e) {
			}

		});

		// Buttons and Text take keyboard focus themselves, so their focus gain also highlights the
		// bar. Their focus loss is ignored here.
		if (c instanceof Button || c instanceof Text) {
			c.addFocusListener(new FocusListener() {

				@Override
				public void focusGained(FocusEvent e) {
					ActionBar.this.internalFocusGained(false);
				}

				@Override
				public void focusLost(FocusEvent e) {

				}

			});
		}

	}

	public void addMouseDownCausesFocusToAllKids(Composite c) {
		Control[] kids = c.getChildren();
		for (int i = 0; i < kids.length; i++) {
			// Only direct children get the handler; Link children and grandchildren do not.
			if (!(kids[i] instanceof Link)) {
				addMouseDownCausesFocus(kids[i]);
			}
		}
	}

	@Override
	public boolean setFocus() {
		this.internalFocusGained(false);
		return super.setFocus();
	}

	@Override
	public void focusGained(FocusEvent e) {

	}

	@Override
	public void focusLost(FocusEvent e) {
		this.internalFocusLost();
	}

	/**
	 * Method that will set the tool tip text over this control
	 * 
	 * @param toolTipStr
	 *            the string that we want to show when the mouse hovers over the
	 *            action bar
	 */
	public void setToolTipText(String toolTipStr) {
		m_hoverHelp.setInformation(toolTipStr);
		this.activateHoverHelp();
	}

	/**
	 * Class to handle the right click menu option to edit the action bar
	 * 
	 */
	protected class EditActionBarAction extends Action {

		ActionBar m_actionBar;

		public EditActionBarAction(ActionBar actionBar) {
			this.setText(Messages.ActionBar_EditAction + "..."); //$NON-NLS-1$
			this.setToolTipText(Messages.ActionBar_EditActionTooltipText);
			m_actionBar = actionBar;
		}

		@Override
		public void run() {
			IDLVisTool visTool = (IDLVisTool) m_actionBar.getData("visTool"); //$NON-NLS-1$
			String sigId = (String) m_actionBar.getData("sigID"); //$NON-NLS-1$
			// The bar must carry "visTool" and "sigID" data; without "visTool" this line throws.
			ActionSig sig = visTool.getActionSig(sigId);
			ToolPaletteView.getInstance().startActionBarEditMode();
			ActionBar.this.m_actionBarComposite.showActionBarEditDialog(
					visTool, sig, false);
		}

	}

	public void addContextMenu() {
		// add the right click menu
		MenuManager menuMgr = new MenuManager();
		// One MenuManager serves every control, and each control gets its own Menu from it.
		menuMgr.add(new EditActionBarAction(this));
		menuMgr.setRemoveAllWhenShown(false);

		// Only controls in the hover help list get the menu, together with all of their
		// descendants.
		Iterator<Control> iterator = m_controlsThatNeedHoverHelp.iterator();
		while (iterator.hasNext()) {
			Control c = iterator.next();

			if (c instanceof Composite) {
				Composite comp = (Composite) c;
				addContextMenuToCompositeAndKids(comp, menuMgr);
			} else {
				Menu menu = menuMgr.createContextMenu(c);
				c.setMenu(menu);
			}
		}
	}

	protected void addContextMenuToCompositeAndKids(Composite c,
			MenuManager menuMgr) {
		Control kids[] = c.getChildren();
		for (Control kid : kids) {
			if (kid instanceof Composite) {
				Composite comp = (Composite) kid;
				addContextMenuToCompositeAndKids(comp, menuMgr);
			} else {
				Menu menu = menuMgr.createContextMenu(kid);
				kid.setMenu(menu);
			}
		}

		// now add right click menu to the parent
		Menu menu = menuMgr.createContextMenu(c);
		c.setMenu(menu);
	}

	/**
	 * Method to highlight that this composite would be a great place to
	 * rearrange a control
	 * 
	 * @param bHighlight
	 *            whether to highlight or remove the highlight
	 * @param displayPoint
	 *            the mouse location in display coordinates
	 * @param force
	 *            SWT.TOP or SWT.BOTTOM to force the marker position, otherwise
	 *            it follows the mouse location
	 */
	public void highlightAsRearrangeTarget(boolean bHighlight, Point displayPoint, int force) {
		// get the point in this control that the display point is talking
		// about
		Point controlPoint = this.toControl(displayPoint);

		// The default force value of 0 makes the marker follow the pointer.
		m_paintInsertionMarker = bHighlight;
		m_insertionMarkerPoint = controlPoint;
		m_forceMarkerLocation = force;

		// tell this object that it needs to repaint itself
		this.redraw();
	}
	


	/**
	 * This method should only be called once paint control has been called.
	 * Otherwise, it will provide stale information.
	 * 
	 * Method returns true if the drop will happening above the current control
	 * that (pinned) mouse line of sight. Return false if the drop will happen
	 * below that (pinned) mouse line of sight.
	 * 
	 * @return whether the drop goes above this bar
	 */
	public boolean isInsertAbove() {
		return m_insertAbove;
	}

	/**
	 * paint event listener interface
	 */
	@Override
	public void paintControl(PaintEvent e) {
		// m_insertAbove changes only here, so isInsertAbove reports the state from the last paint.
		if (m_paintInsertionMarker && m_insertionMarkerPoint != null) {
			GC gc = e.gc;
			gc.setForeground(this.getDisplay().getSystemColor(
					SWT.COLOR_RED));

			Rectangle rect = this.getClientArea();

			// draw the insertion marker somewhere
			if (m_forceMarkerLocation==SWT.TOP)
				m_insertAbove = true;
			else if (m_forceMarkerLocation==SWT.BOTTOM)
				m_insertAbove = false;
			else if (m_insertionMarkerPoint.y <= rect.y + rect.height / 2) {
				// the marker point is in the top half
				m_insertAbove = true;
			} else {
				// the marker point is in the bottom half
				m_insertAbove = false;
			}

			int x1 = rect.x;
			int y1;

			// draw the line at the top or bottom edge
			if (m_insertAbove) {
				// Two adjacent lines give the marker a width of 2. With height 40, they fall at y
				// 2 and 1 when above, and at 39 and 38 when below.
				y1 = rect.y + 2;
			} else {
				y1 = rect.y + rect
						.height -1;
			}

			int x2 = x1 + rect.width;
			int y2 = y1;

			// line width 2
			gc.drawLine(x1, y1, x2, y2);
			y1--;
			y2--;
			gc.drawLine(x1, y1, x2, y2);
		}
	}

	/**
	 * Method to get the inner composite and all the composites and labels
	 * that have been added to this action bar
	 * 
	 * @return the composites and labels
	 */
	public Vector<Control> getInnerCompositesAndLabels() {
		// The order is added composites, then the inner composite, then labels. The entry for the
		// inner composite is null if nothing was ever added.
		Vector<Control> v = new Vector<Control>(m_additionalComposites);
		v.add(m_inner);
		Iterator<Label> iterator = m_additionalLabels.iterator();
		while (iterator.hasNext()) {
			final Label label = iterator.next();
			v.add(label);
		}
		return v;
	}

	public Composite getInnerComposite() {
		return m_inner;
	}

}
