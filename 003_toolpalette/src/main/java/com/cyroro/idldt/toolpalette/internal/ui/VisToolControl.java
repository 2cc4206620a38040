package com.cyroro.idldt.toolpalette.internal.ui;

import com.cyroro.idldt.toolpalette.IDLVisTool;
import com.cyroro.idldt.toolpalette.views.ToolPaletteView;
import com.cyroro.jdml.PlatformSupport;

import java.util.ArrayList;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class VisToolControl extends Composite implements PaintListener {
	Button m_toolButton; // push button with tool icon and title
	ToolItem m_dragToolItem;

	int m_showIndex;
	IDLVisTool m_visTool;
	private boolean m_paintTargetInsertionMarker = false;
	private boolean m_paintRearrangeSourceFocusRing = false;
	private Point m_insertionMarkerPoint = null;
	private int m_forceMarkerLocation = 0;
	private boolean m_insertAbove = true;
	private ArrayList<SelectionListener> m_selectionListeners = new ArrayList<SelectionListener>();
	private boolean m_showSelectionInPaint=false;
	private boolean m_selected;
	/**
	 * Static and shared by every instance. Each control's setupControlFont overwrites it, so the
	 * last control created sets the width for all. 87 applies only until the first control is
	 * built.
	 */
	private static int m_ourMinWidth=87;

	protected static final int MIN_CHARS = 16;

	/**
	 * Constructor
	 * 
	 * @param visTool IDLVisTool object associated with this control
	 * @param bEditMode Determines if buttons & controls are added to support tool editing
	 * @param showIndex When edit mode, index of where the tool button is located in the palette
	 * 
	 * @param parent
	 * @param style
	 */
	public VisToolControl(IDLVisTool visTool, boolean bEditMode, int showIndex, Composite parent, int style) {
		super(parent, style);

		m_visTool = visTool;
		m_showIndex = showIndex;

		createControl(visTool, bEditMode);
		// Tool controls paint markers only in edit mode. Plot controls always paint.
		if (bEditMode)
			this.addPaintListener(this);

	}

	/**
	 * Constructor
	 * @param plotTitle
	 * @param plotID
	 * @param image
	 * @param parent
	 * @param style
	 */
	public VisToolControl(String plotTitle, String plotID, Image image, Composite parent, int style) {
		super(parent, style);

		createControl(plotTitle, plotID, image);

		this.addPaintListener(this);

	}
	/**
	 * @param showIndex the m_showIndex to set
	 */
	public void setShowIndex(int showIndex) {
		m_showIndex = showIndex;
	}

	/**
	 * @return the m_showIndex
	 */
	public int getShowIndex() {
		return m_showIndex;
	}

	/**
	 * @return the Tool Button (Button) that is part of this the control
	 */
	public Button getToolButton() {
		return m_toolButton;
	}

	/**
	 * 
	 * @return the Drag & Drop ToolItem
	 */
	public ToolItem getDragToolItem() {
		return m_dragToolItem;
	}

	/**
	 * @return whether the insertion marker is drawn above this control
	 */
	public boolean isInsertAbove() {
		return m_insertAbove;
	}

	/**
	 * @param bHighlight
	 * @param displayPoint
	 * @param force
	 */
	public void highlightAsRearrangeTarget(boolean bHighlight, Point displayPoint, int force) {
		// Converted from display to control coordinates so paintControl can compare it with the
		// client area.
		Point controlPoint = toControl(displayPoint);
		m_paintTargetInsertionMarker = bHighlight;
		m_insertionMarkerPoint = controlPoint;
		// SWT.TOP or SWT.BOTTOM pins the marker. Any other value picks the half under the pointer.
		m_forceMarkerLocation = force;
		redraw();
	}

	/**
	 * @param bHighlight
	 */
	public void highlightAsRearrangeSource(boolean bHighlight) {
		m_paintRearrangeSourceFocusRing = bHighlight;
		redraw();
	}

	/**
	 * Create the tool button and label - Edit mode adds the edit link and the reorder and close buttons.
	 * 
	 * @param visTool
	 * @param bEditMode
	 */
	protected void createControl(IDLVisTool visTool, boolean bEditMode) {

		this.setBackgroundMode(SWT.INHERIT_FORCE);

		GridLayout layout;
		// Edit mode uses three columns: edit link, button and toolbar. The label then spans all
		// three.
		if (bEditMode)
			layout = new GridLayout(3, false);
		else
			layout = new GridLayout(1, false);

		setupControlFont();

		layout.marginWidth = 0;
		layout.marginHeight = 2;
		layout.verticalSpacing = 0;
		this.setLayout(layout);

		if (bEditMode) {
			// Make an "Edit" hyperlink if not system defined action
			if (!m_visTool.isSystemDefined()) {
				Link editLink = new Link(this, SWT.NONE);
				editLink.setText("<a>" + Messages.VisToolControl_Edit + "</a>"); //$NON-NLS-1$ //$NON-NLS-2$
                editLink.setToolTipText(Messages.VisToolControl_EditThisTool);
                Listener listener = new Listener () {
                    public void handleEvent(Event event) {
                    	showVisToolEditDialog();
                    }
                  };
                editLink.addListener (SWT.Selection, listener);                
			}
			// Don't allow any editing if it is a system defined action
			else {
				Link editLink = new Link(this, SWT.NONE);
				// A disabled placeholder keeps the first grid column filled, so the button still
				// lands in the middle column and the toolbar in the third.
				editLink.setText("      ");
				editLink.setEnabled(false);
			}
		}

		m_toolButton = new Button(this, SWT.FLAT);
		m_toolButton.setImage(visTool.getLargeImage());
		m_toolButton.setToolTipText(Messages.VisToolControl_Show + visTool.getToolName() + " " + Messages.VisToolControl_ActionBars + "\n" + Messages.VisToolControl_DropVariablesOrFilenames); //$NON-NLS-1$ //$NON-NLS-2$

		GridData gd = new GridData();
		gd.horizontalAlignment = GridData.CENTER;
		gd.grabExcessHorizontalSpace = true;
		m_toolButton.setLayoutData(gd);
		m_toolButton.setData("visTool", m_visTool); //$NON-NLS-1$

		if (bEditMode) {
			ToolBar toolBar = new ToolBar(this, SWT.FLAT | SWT.VERTICAL);
			toolBar.setData("visTool", m_visTool); //$NON-NLS-1$
			gd = new GridData(SWT.END, SWT.BOTTOM, true, true, 1, 1);
			toolBar.setLayoutData(gd);

			// Add close button
			ToolItem closeToolItem = new ToolItem(toolBar, SWT.FLAT);
			closeToolItem.setData("visTool", visTool); //$NON-NLS-1$
			closeToolItem.setImage(ToolPaletteView.getInstance().getCloseImage());
			closeToolItem.setToolTipText(Messages.VisToolControl_Remove + m_visTool.getToolName());
			Listener closeListener = new Listener() {
				public void handleEvent(Event event) {
					// Reads m_showIndex when clicked, so setShowIndex must be kept current after a
					// rearrange or the wrong tool is hidden.
					ToolPaletteView.getInstance().hideToolAtIndex(m_showIndex);
					ToolPaletteView.getInstance().setVisToolsDirty(true);
					ToolPaletteView.getInstance().redrawToolPalette();
				}
			};
			closeToolItem.addListener(SWT.Selection, closeListener);

			m_dragToolItem = new ToolItem(toolBar, SWT.FLAT);
			m_dragToolItem.setData("visTool", visTool); //$NON-NLS-1$
			m_dragToolItem.setImage(ToolPaletteView.getInstance().getReorderImage());
			m_dragToolItem.setToolTipText(Messages.VisToolControl_DragToRelocate + m_visTool.getToolName());
		}

		Label lbl = new Label(this, SWT.CENTER);
		String toolName = visTool.getToolName();

		// replace all & with && in order to avoid accelerators
		String dupedAmps=ToolPaletteView.getInstance().duplicateAmpersands(toolName);
		lbl.setText(dupedAmps);
		gd = new GridData();
		gd.horizontalAlignment = GridData.CENTER;
		gd.grabExcessHorizontalSpace = true;
		if (bEditMode)
			gd.horizontalSpan = 3;
		lbl.setLayoutData(gd);
		lbl.addMouseListener(new MouseListener(){

			public void mouseDoubleClick(MouseEvent e) {
				// Move focus to the enclosing palette
				Label l = (Label)e.widget;
				// The label's parent is this control, and its grandparent is the enclosing
				// palette.
				Composite c = l.getParent().getParent();
				c.setFocus();
			}

			public void mouseDown(MouseEvent e) {
				// Move focus to the enclosing palette
				Label l = (Label)e.widget;
				Composite c = l.getParent().getParent();
				c.setFocus();
			}


			public void mouseUp(MouseEvent e) {
			}});

	}

	public void showVisToolEditDialog() {
		// Display.getCurrent() is null off the UI thread, so this must run on it.
		VisToolEditDialog dlg = new VisToolEditDialog(Display.getCurrent().getActiveShell(), Messages.VisToolControl_EditExistingTool,
				m_visTool, false);
		if (dlg.open() == Window.OK) {
			IDLVisTool updated_vt = dlg.getNewVisTool();
			// The tool is replaced only when the dialog ends with OK.
			ToolPaletteView.getInstance().updateVisTool(m_visTool, updated_vt);
		}
	}

	/**
	 * Create the controls for a plot: a button with the plot image and a label with the trimmed title.
	 * 
	 * @param plotTitle
	 * @param plotID
	 * @param image
	 */
	protected void createControl(String plotTitle, String plotID, Image image) {

		this.setBackgroundMode(SWT.INHERIT_FORCE);
		// Only plot controls draw a selection ring.
		m_showSelectionInPaint=true;

		GridLayout layout;
		layout = new GridLayout(1, false);

		layout.marginHeight = 2;
		layout.marginWidth = 0;
		layout.verticalSpacing = 0;
		this.setLayout(layout);

		setupControlFont();

		m_toolButton = new Button(this, SWT.FLAT);
		m_toolButton.setImage(image);

		StringBuilder sb = new StringBuilder();
		sb.append(Messages.VisToolControl_Title + plotTitle + "\n"); //$NON-NLS-1$
		sb.append("ID: " + plotID); //$NON-NLS-1$
		m_toolButton.setToolTipText(sb.toString());

		GridData gd = new GridData();
		gd.horizontalAlignment = GridData.CENTER;
		gd.grabExcessHorizontalSpace = true;
		m_toolButton.setLayoutData(gd);

		// Add the selection listener to the Button so that calls to VisToolControl.addSelectionListener
		// will work
		m_toolButton.addListener(SWT.Selection, new Listener() {

			public void handleEvent(Event event) {
				toolSelected(event);
			}
		});

		Label lbl = new Label(this, SWT.CENTER);
		lbl.setText(trimPlotTitle(plotTitle));
		gd = new GridData();
		gd.horizontalAlignment = GridData.CENTER;
		gd.grabExcessHorizontalSpace = true;
		lbl.setLayoutData(gd);
		lbl.addMouseListener(new MouseListener(){

			public void mouseDoubleClick(MouseEvent e) {
				// Move focus to the enclosing palette
				Label l = (Label)e.widget;
				Composite c = l.getParent().getParent();
				c.setFocus();
			}

			public void mouseDown(MouseEvent e) {
				// Move focus to the enclosing palette
				Label l = (Label)e.widget;
				Composite c = l.getParent().getParent();
				c.setFocus();
			}


			public void mouseUp(MouseEvent e) {
				// Simulate a button click to turn into a selection event
				Event evt= new Event();
				evt.widget=e.widget;
				evt.button=e.button;
				evt.count=e.count;
				evt.display=e.display;
				toolSelected(evt);
			}});

	}

	/**
	 * Sets a smaller control font where needed and updates the minimum control width.
	 */
	private void setupControlFont() {
		Font font = this.getFont();
		FontData[] fontdata = font.getFontData();
		// Only the first FontData entry is used.
		String fontname = fontdata[0].getName();
		int fontheight = fontdata[0].getHeight();

		// set to size 8 if running on Linux and height is greater than 8
		if(PlatformSupport.isLinux() && fontheight > 8){
			fontheight = 8;       	
		}

		// Set max to font.height 10 on mac
		if (PlatformSupport.isMac()) {
			if(fontheight > 10){
				fontheight = 10;
			}
		}

		int style = fontdata[0].getStyle();
		final Font newfont = new Font(this.getDisplay(), fontname, fontheight, style);
		this.setFont(newfont);
		this.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event event) {
				newfont.dispose();
			}
		});

		// dynamically set the minimum control width based
		// on the font size & MIN_CHARS characters
		setControlMinWidth(newfont);
	}

	/**
	 * @param newfont
	 */
	private void setControlMinWidth(Font newfont) {
		GC gc = new GC(this.getDisplay());
		gc.setFont(newfont);
		StringBuilder sb = new StringBuilder();
		// The width is that of 16 "n" characters in the new font. For example, 6 px per "n" gives
		// 96, or 98 on Mac after the extra 2 px.
		for(int i=0; i<MIN_CHARS; i++)
			sb.append("n");
		Point size= getTextExtent(gc, sb.toString());
		m_ourMinWidth=size.x;
		gc.dispose();        	
	}

	/**
	 * Finds how much of the title fits within the minimum control width.
	 * @return the title's length when it fits whole, else the index of the last title character
	 *         that fits
	 */
	private int getMaxNumChars(String cleanTitle) {
		// The title must be non-empty, or charAt(0) throws.
		GC gc = new GC(this.getDisplay());
		gc.setFont(this.getFont());
		StringBuilder sb = new StringBuilder();
		sb.append(cleanTitle.charAt(0));    	
		Point size = getTextExtent(gc, sb.toString());
		int numChars = cleanTitle.length();
		int j=0;
		// Grows the prefix one character at a time until it reaches the minimum width or runs out
		// of characters. j is the index of the last character appended.
		while(size.x<m_ourMinWidth && j+1<=numChars-1){
			j++;
			sb.append(cleanTitle.charAt(j));	
			size= getTextExtent(gc, sb.toString());	    		
		}
		size= getTextExtent(gc, sb.toString());
		// Backs off the last character if it overshot the width.
		if (size.x > m_ourMinWidth) 
			j--;    	
		gc.dispose();
		if (j == numChars - 1 && size.x <= m_ourMinWidth)
			return numChars; // the whole title fits
		if (!PlatformSupport.isWindows())
			j = Math.max(0, j-4);
		return j;
	}

	private Point getTextExtent(GC gc, String val) {
		Point p = gc.textExtent(val);
		if (PlatformSupport.isMac())
			p.x +=2;
		return p;
	}

	public void paintControl(PaintEvent e) {
		Rectangle rect = this.getClientArea();
		GC gc = e.gc;
		if (m_paintTargetInsertionMarker && m_insertionMarkerPoint != null) {
			gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_RED));

			// A point exactly at the midpoint counts as the top half.
			if (m_forceMarkerLocation == SWT.TOP) {
				m_insertAbove = true;
			} else if (m_forceMarkerLocation == SWT.BOTTOM) {
				m_insertAbove = false;
			} else if (m_insertionMarkerPoint.y <= rect.y + rect.height / 2) {
				m_insertAbove = true;
			} else {
				m_insertAbove = false;
			}

			int x1 = rect.x;
			int y1;
			if (m_insertAbove) {
				// The line is drawn two pixels thick. Above, it covers rows y+1 and y+2. Below, it
				// covers the last two rows.
				y1 = rect.y + 2;
			} else {
				y1 = rect.y + rect.height - 1;
			}
			int x2 = x1 + rect.width;
			int y2 = y1;
			gc.drawLine(x1, y1, x2, y2);
			gc.drawLine(x1, --y1, x2, --y2);
		} else if (m_paintRearrangeSourceFocusRing || m_showSelectionInPaint && m_selected) {
			gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_BLUE));
			gc.drawRectangle(rect.x, rect.y, rect.width - 1, rect.height - 1);
		}
	}

	protected String trimPlotTitle(String plotTitle) {
		// Backslashes become slashes so only the last path segment is shown. For example,
		// C:\data\plot.sav becomes plot.sav.
		String cleanTitle=plotTitle.replaceAll("\\\\", "/");
		String[] parts =cleanTitle.split("/");
		if(parts.length>1)
			cleanTitle= parts[parts.length-1];
		int maxChars=getMaxNumChars(cleanTitle);
		if(cleanTitle.length()>maxChars)
			cleanTitle=cleanTitle.substring(0, maxChars-2)+"..."; //$NON-NLS-1$
		return cleanTitle;
	}

	/**
	 * Get the image associated with the control (if there is one associated).
	 * 
	 * @return image object
	 */
	public Image getImage() {
		return m_toolButton.getImage();
	}

	public void setImage(Image image) {
		m_toolButton.setImage(image);
	}

	/**
	 * Add a selection listener to the Button
	 * 
	 * @param selectionListener
	 */
	public void addSelectionListener(SelectionListener selectionListener){
		m_selectionListeners.add(selectionListener);
	}

	protected void toolSelected(Event e) {
		// The shared event is retargeted to this control, so every listener sees the composite
		// rather than the inner button or label.
		e.widget = this;
		for (SelectionListener l : m_selectionListeners) {
			SelectionEvent se= new SelectionEvent(e);
			l.widgetSelected(se);
		}
	}

	public void setSelected(boolean value) {
		// Calls arriving after dispose are ignored instead of redrawing a disposed widget.
		if (isDisposed())
			return;
		m_selected = value;
		if (m_showSelectionInPaint)
			redraw();
	}

	public Point computeSize(int wHint, int hHint, boolean changed) {
		// Default width hints are replaced by the shared minimum, so all entries get the same
		// width. Explicit hints pass through.
		if(wHint==SWT.DEFAULT)
			return super.computeSize(m_ourMinWidth, hHint, changed);
		else
			return super.computeSize(wHint,hHint,changed);
	}

	public Point computeSize(int wHint, int hHint) {
		if(wHint==SWT.DEFAULT)
			return super.computeSize(m_ourMinWidth,hHint);
		else
			return super.computeSize(wHint,hHint);
	}

	public static int getMinWidth() {
		return m_ourMinWidth;
	}

}
