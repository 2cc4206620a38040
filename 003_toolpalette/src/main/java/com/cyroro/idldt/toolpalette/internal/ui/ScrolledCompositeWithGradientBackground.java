/*
 * Paints the scrolled area with a gradient that runs from the widget background color at the top
 * to white at the bottom, following the height of the client area. Each resize builds a
 * one-pixel-wide image, which SWT tiles across the width, and INHERIT_FORCE lets child widgets
 * show it behind them. The composite owns that image: it installs the new one before disposing the
 * old one, and disposes the last one when the widget is disposed.
 */
package com.cyroro.idldt.toolpalette.internal.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/*
 * ScrolledComposite whose background is a vertical gradient image,
 * rebuilt every time the composite is resized.
 */
public class ScrolledCompositeWithGradientBackground extends ScrolledComposite
{
	/**
	 * The image currently set as background; it is replaced on each resize and disposed together
	 * with the widget.
	 */
	Image m_oldBackgroundImage=null;
	/**
	 * Refers to this composite so the anonymous resize listener can set the background image on
	 * it.
	 */
	Composite m_instance=null;
	   
	    //****************************************************************************************
		//****************************************************************************************
		public ScrolledCompositeWithGradientBackground(Composite parent, int style)
		{
			super(parent, style);
			addCompositeBackground();
			m_instance = this;
			addListener(SWT.Dispose, new Listener() {
				public void handleEvent(Event event) {
					if (m_oldBackgroundImage != null)
						m_oldBackgroundImage.dispose();
					m_oldBackgroundImage = null;
				}
			});
		}
	
		//****************************************************************************************
		//****************************************************************************************
	    protected void addCompositeBackground()
	    {
			setBackgroundMode(SWT.INHERIT_FORCE);
	        addListener(SWT.Resize, new Listener() {
	            public void handleEvent(Event event) {
	            	
	                Composite comp = (Composite) event.widget;
	                Display display = comp.getDisplay();
	                Rectangle rect = comp.getClientArea();

	                // Height is at least 1 because an Image cannot be zero pixels tall; a client
	                // area of height 0, for example before the first layout, gives a 1x1 image.
	                Image newImage = new Image(display, 1, Math.max(1, rect.height));
	                GC gc = new GC(newImage);
	                
	                gc.setForeground(display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
	                gc.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
	                // The true flag makes the gradient vertical, going from the foreground color
	                // at the top to the background color at the bottom.
	                gc.fillGradientRectangle(rect.x, rect.y, 1, rect.height, true);
	                gc.dispose();
	                // The new image is installed before the old one is disposed, so the composite
	                // never points at a disposed image.
	                m_instance.setBackgroundImage(newImage);
	                
	                if (m_oldBackgroundImage != null) 
	                	m_oldBackgroundImage.dispose();
	                	
	                m_oldBackgroundImage = newImage;
	            }
	        });
	    }
	    
	    //****************************************************************************************
		//****************************************************************************************
	    @Override
	    public void dispose() {
	        if (m_oldBackgroundImage != null) 
	        	m_oldBackgroundImage.dispose();
	        super.dispose();
	    }
	    
}
