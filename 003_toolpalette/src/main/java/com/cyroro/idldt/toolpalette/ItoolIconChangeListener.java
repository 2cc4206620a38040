/*
 * Decodes the base64 thumbnail from an "IDLitThumbnail" notification into a 32x32 RGB ImageData,
 * derives a plot id and title from the first parameter, and hands them to the plugin's
 * ExistingVisDataModel.
 */
package com.cyroro.idldt.toolpalette;

import com.cyroro.idldt.core.IDLNotifyListener;
import com.cyroro.jdml.ips.IDLVariable;

import org.eclipse.core.internal.preferences.Base64;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;

public class ItoolIconChangeListener extends IDLNotifyListener
{
	public ItoolIconChangeListener() 
	{
		super("IDLitThumbnail");
	}

	@Override
	public long handleIDLNotification(IDLVariable parm1, IDLVariable parm2)
	{
	    String imageBase64Encoded = parm2.getString();
	    byte[] rgbData = Base64.decode(imageBase64Encoded.getBytes());

	    int depth = 24;
	    int width = 32;
	    int height = 32;
	    // Each row is 32 pixels times 3 bytes, or 96 bytes, a multiple of the 32-byte pad, so rows
	    // carry no padding and the data should hold 3072 bytes.
	    int scanlinepad = width;
	    PaletteData paletteData = new PaletteData(0xFF0000, 0x00FF00, 0x0000FF);
	    ImageData imageData = new ImageData(width, height, depth, paletteData, scanlinepad, rgbData);

	    // either "title::id", or an id whose last path segment names the tool
	    String plotIdentifier = parm1.getString();
	    String plotTitle = null;
	    String plotId = null;
	    String[] splitParts = plotIdentifier.split("::");
	    // "A::B" gives title "A" and id "B"; a string with two "::" splits into three parts and
	    // takes the else branch.
	    if (splitParts.length == 2)
	    {
		    plotTitle = splitParts[0].trim();
		    plotId = splitParts[1].trim();
	    }
	    else
	    {
	    	plotId = plotIdentifier;
	    	String [] idParts = plotId.split("/");
	    	plotTitle = idParts[idParts.length-1];
	    	// For "/X/PLOT TOOL" the title becomes "PLOT"; every " TOOL" in the segment is
	    	// removed.
	    	plotTitle = plotTitle.replaceAll(" TOOL", "");
	    }
	    
		ExistingVisDataModel evdm = ToolPalettePlugin.getDefault().getExistingVisDataModel();
		if (evdm != null) 
		{
			evdm.handleVisToolIconChange(plotId, plotTitle, imageData);
		}
		return 1;
	}
}
