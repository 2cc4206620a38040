package com.cyroro.idldt.ui;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;

/**
 * Caches the images used by this plugin and their disabled versions,
 * and disposes of them when this manager is finalized.
 */
class ResourceManager
{
	/**
	 * Created on the first call to get().
	 */
	protected static ResourceManager m_instance = null;
	HashMap<String, Image> m_pluginImageMap = new HashMap<String, Image>();
	/**
	 * Keyed by the original Image object, so each original has at most one disabled copy.
	 */
	HashMap<Image, Image> m_disabledImageMap = new HashMap<Image, Image>();


	protected ResourceManager()
	{
	}


	public static ResourceManager get()
	{
		if (m_instance == null) {
			m_instance =  new ResourceManager();
		}
		return m_instance;
	}
	
	/**
	 * Disposes every cached image, so images handed out by getImage and createDisabledImage become
	 * unusable. The maps are cleared so that a second call disposes nothing twice.
	 */
	public void finalize()
	{
		Set<String> keys1 = m_pluginImageMap.keySet();
		Iterator<String> iterator = keys1.iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			Image img = m_pluginImageMap.get(key);
			img.dispose();
		}
		m_pluginImageMap.clear();
		
		Set<Image>keys2 = m_disabledImageMap.keySet();
		Iterator<Image> iterator1 = keys2.iterator();
		while (iterator1.hasNext()) {
			Image key = iterator1.next();
			Image img = m_disabledImageMap.get(key);
			img.dispose();
		}
		m_disabledImageMap.clear();
}
	
	public Image getScaledImage(Display display, Image origImage, double zoom)
	{
		try {
			// The scaled size is truncated, e.g. 16x16 at zoom 1.3 gives 20x20 (20.8 becomes 20).
			if (origImage == null) return null;
			int width = origImage.getBounds().width;
			int height = origImage.getBounds().height;
			Image scaledImage = new Image(display, origImage.getImageData().scaledTo((int) (width * zoom), (int) (height * zoom)));
			// The original is disposed unless it came from getImage, in which case it stays cached
			// for its other holders and its disabled copy.
			if (!m_pluginImageMap.containsValue(origImage)) origImage.dispose();
			return scaledImage;
		}
		catch (Exception e) {
			return null;
		}
	}
	
	public Image getImage(String imageName)
	{
		try {
			if(imageName == null) return null;
			Image returnImage = m_pluginImageMap.get(imageName);
			if(returnImage != null && !returnImage.isDisposed()) return returnImage;
			// Names are resolved under icons/TB/ in this plugin's bundle. A missing file gives
			// null and is not cached, so the lookup is repeated on every call.
			String resourceName = "icons/TB/" + imageName;
			URL url = FileLocator.find(UIPlugin.getDefault().getBundle(), new Path(resourceName), null);
			if (url == null) return null;
			returnImage = ImageDescriptor.createFromURL(url).createImage();
			if (returnImage != null) {
				m_pluginImageMap.put(imageName, returnImage);
			}
			return returnImage;
		}
		catch (Exception e) {
			return null;
		}
	}

	/**
	 * This method converts the color image into a "disabled" grey version.
	 * Pixel data of shade (r, g , b) converts to a new shade of (r1, g1, b1):
	 * 
	 * r1 = .3 * r + .59 * g + .11 * b
	 * r1 = (255 + r1) / 2
	 * g1 = r1
	 * b1 = r1
	 * 
	 * After completion of the conversion process the <code>ResourceManager</code>
	 * keeps control of the disabled <code>Image</code> and disposes of it
	 * when it is finalized.
	 * <P><B>THE DISABLED IMAGE CANNOT BE DISPOSED BY THE CALLER!</B>
	 * 
	 * @param origImage The image that will be converted.
	 * @return The converted image.
	 */
	public Image createDisabledImage(Image origImage)
	{
		try {
			Image returnImage = m_disabledImageMap.get(origImage);
			if (returnImage != null) return returnImage;

			// A temporary copy is made only to read its pixel data and device, so origImage itself
			// is never modified.
			ImageDescriptor descriptor = ImageDescriptor.createFromImage(origImage);
			returnImage = descriptor.createImage();
			ImageData imageData = returnImage.getImageData();
			Device dev = returnImage.getDevice();
			returnImage.dispose();

			int redShift = StrictMath.abs(imageData.palette.redShift);
			int greenShift = StrictMath.abs(imageData.palette.greenShift);
			int blueShift = StrictMath.abs(imageData.palette.blueShift);
			// When red and blue both have nonzero shifts, alpha is taken from the low byte;
			// otherwise it is taken from the top byte.
			int alphaShift = (redShift > 0 && blueShift > 0) ? 0 : 24;
			int redMask = imageData.palette.redMask;
			int greenMask = imageData.palette.greenMask;
			int blueMask = imageData.palette.blueMask;
			int alphaMask = (redShift > 0 && blueShift > 0) ? 255 : 0xff000000;
			
			int pixelValue;
			int[] lineData = new int[imageData.width];
			int r, g, b, alpha, grey;
			for (int y = 0; y < imageData.height; y++) {
				imageData.getPixels(0, y, imageData.width, lineData, 0);
				for (int x = 0; x < lineData.length; x++) {
					 pixelValue = lineData[x];
					 r = (pixelValue & redMask) >> redShift;
					 g = (pixelValue & greenMask) >> greenShift;
					 b = (pixelValue & blueMask) >> blueShift;
					 // For the top byte, >> sign-extends, but shifting back by 24 below restores
					 // the same bits.
					 alpha = (pixelValue & alphaMask) >> alphaShift;
					 grey = (int) (.3 * (double) r + .59 * (double) g + .11 * (double) b);
					 // Greys are pulled halfway toward white: pure red (255,0,0) gives 76, then
					 // (255+76)/2 = 165; black becomes 127, and white stays 255.
					 grey = (255 + grey) / 2;
					 pixelValue = 0;
					 pixelValue += grey << redShift;
					 pixelValue += grey << greenShift;
					 pixelValue += grey << blueShift;
					 pixelValue += alpha << alphaShift;
					 imageData.setPixel(x, y, pixelValue);
				}
			}
			returnImage = new Image(dev, imageData);
			m_disabledImageMap.put(origImage, returnImage);
			return returnImage;
		}
		catch (Exception e) {
			return null;
		}
	}

}
