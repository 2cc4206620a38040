/*
 * Keeps a cache of thumbnail entries keyed by plot id and forwards every change to each open
 * ExistingVisView. The constructor registers four IDL notification listeners with the IPS proxy
 * and records them, so unregisterIDLNotifications can remove the same objects later. Thumbnail and
 * shutdown notifications reach handleVisToolIconChange and handleRemovalOfVisToolButton through
 * the plugin's model; a reset clears everything, and a current-tool change forwards the trimmed
 * tool id. Because the cache is filled even when no view exists, populateView can replay it into
 * views opened later.
 */
package com.cyroro.idldt.toolpalette;

import com.cyroro.idldt.core.IDLNotifyListener;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.toolpalette.views.ExistingVisView;
import com.cyroro.jdml.ips.IDLVariable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.swt.graphics.ImageData;

public class ExistingVisDataModel 
{
	protected Vector<IDLNotifyListener> m_idlListeners = new Vector<IDLNotifyListener>();
	/**
	 * Holds at most one entry per plot id; every read and write synchronizes on this map.
	 */
	protected HashMap<String, VisToolData> m_visToolDataHash = new HashMap<String, VisToolData>();
	
	public class VisToolData
	{
		public String m_plotId;
		public String m_plotTitle;
		public ImageData m_imageData;

		public VisToolData(String plotId, String plotTitle, ImageData imageData)
		{
			this.m_plotId = plotId;
			this.m_plotTitle = plotTitle;
			this.m_imageData = imageData;
		}
	}
	
	public ExistingVisDataModel() 
	{
		registerIDLNotifications();
	}

	/**
	 * The constructor registers listeners with IPS, so this must be called before the
	 * model is dropped.
	 */
	public void unregisterIDLNotifications(){
		for (Iterator<IDLNotifyListener> iterator = m_idlListeners.iterator(); iterator.hasNext();) 
		{
			IDLNotifyListener listener =  iterator.next();
			IPS.proxy().removeIDLNotifyListener(listener);
		}
	}
	
	protected void addResponseManagerListener(IDLNotifyListener listener)
	{
		IPS.proxy().addIDLNotifyListener(listener);
		m_idlListeners.add(listener);
	}
	
	protected void registerIDLNotifications() 
	{
		// These two listeners find the model through ToolPalettePlugin.getDefault() rather than
		// holding this instance.
		addResponseManagerListener(new ItoolIconChangeListener());
		addResponseManagerListener(new ItoolClosedListener());
		
		IDLNotifyListener listener = new IDLNotifyListener("IDLReset")
		{
			public long handleIDLNotification(IDLVariable parm1, IDLVariable parm2)
			{
				handleRemovalOfAllVisualizations();
				return 1;
			}
		};
		addResponseManagerListener(listener);

		listener = new IDLNotifyListener("IDLitSetCurrent")
		{
			public long handleIDLNotification(IDLVariable parm1, IDLVariable parm2)
			{
				handleCurrentItoolChanged(parm1);
				return 1;
			}
		};
		addResponseManagerListener(listener);

	}
	
	protected void handleRemovalOfAllVisualizations()
	{
		synchronized (m_visToolDataHash)
		{
			// The cache is cleared before the views are checked, so it is emptied even when no
			// view is open.
			m_visToolDataHash.clear();
		}
		ExistingVisView [] evvs = ExistingVisView.getInstances();
		// A null from getInstances means there are no views to update.
		if (evvs == null) return;
		for (ExistingVisView evv : evvs)
		{
			evv.removeAllVisualizations();
		}
	}

	protected void handleCurrentItoolChanged(IDLVariable parm1) 
	{
		ExistingVisView [] evvs = ExistingVisView.getInstances();
		if (evvs == null) return;
		
		String toolID = parm1.getString();
		// An empty string is still trimmed and forwarded; only null is ignored.
		if (toolID == null)
		{
			return;
		}
		toolID = toolID.trim();
		for (ExistingVisView evv : evvs)
		{
			evv.handleCurrentItoolChanged(toolID);
		}
	}

	public void handleVisToolIconChange(String plotId, String plotTitle, ImageData imageData)
	{
		synchronized (m_visToolDataHash)
		{
			// put replaces any previous entry for the same plotId, so a new thumbnail overwrites
			// the old one.
			if (m_visToolDataHash.containsKey(plotId)) m_visToolDataHash.remove(plotId);
			m_visToolDataHash.put(plotId, new ExistingVisDataModel.VisToolData(plotId, plotTitle, imageData));
		}

		// The cache is updated before this check, so thumbnails received with no view open are
		// kept for populateView.
		ExistingVisView [] evvs = ExistingVisView.getInstances();
		if (evvs == null) return;
		for (ExistingVisView evv : evvs)
		{
			evv.handleVisToolIconChange(plotId, plotTitle, imageData);
		}
	}
	
	public void handleRemovalOfVisToolButton(String plotId)
	{
		synchronized (m_visToolDataHash)
		{
			if (m_visToolDataHash.containsKey(plotId)) m_visToolDataHash.remove(plotId);
		}
		
		ExistingVisView [] evvs = ExistingVisView.getInstances();
		if (evvs == null) return;
		for (ExistingVisView evv : evvs)
		{
			evv.handleRemovalOfVisToolButton(plotId);
		}
	}
	
	public void populateView()
	{
		// check to see if there actually is an instance of this view
		ExistingVisView [] evvs = ExistingVisView.getInstances();
		// Each cached entry is sent to every view while the map lock is held, so concurrent
		// updates wait until the replay finishes.
		if (evvs == null) return;
		
		// fill all of the instances
		synchronized (m_visToolDataHash)
		{
			for (Iterator<VisToolData> iterator = m_visToolDataHash.values().iterator(); iterator.hasNext();)
			{
				VisToolData vtd = iterator.next();
				for (ExistingVisView evv : evvs)
				{
					evv.handleVisToolIconChange(vtd.m_plotId, vtd.m_plotTitle, vtd.m_imageData);
				}
			}
		}
	}
}
