/*
 * Removes a closed tool's cached thumbnail and buttons when IDL sends "IDLitShutdown", using the
 * first parameter as plot id.
 */
package com.cyroro.idldt.toolpalette;

import com.cyroro.idldt.core.IDLNotifyListener;
import com.cyroro.jdml.ips.IDLVariable;

public class ItoolClosedListener extends IDLNotifyListener 
{
	public ItoolClosedListener() 
	{
		super("IDLitShutdown");
	}

	@Override
	public long handleIDLNotification(IDLVariable parm1, IDLVariable parm2) 
	{
		String plotId = parm1.getString();
		ExistingVisDataModel evdm = ToolPalettePlugin.getDefault().getExistingVisDataModel();
		// No model means nothing is removed.
		if (evdm != null)  
		{
			evdm.handleRemovalOfVisToolButton(plotId);
		}
		return 1;
	}
}
