/*
 * Supplies the cord finder window's icon list as two new ARGB images, 16 and 32 pixels square,
 * whose pixels are all zero and so fully transparent.
 */
package com.velsavia.apps.cord;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.List;

/**
 * The icons of the cord finder window. The artwork is missing, so these are blank placeholder images.
 */
final class CordIconProvider
{
	private CordIconProvider()
	{
	}

	/**
	 * @return the frame icon images, 16 and 32 pixels square.
	 */
	static List<Image> getIcons()
	{
		return List.of(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB),
			new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB));
	}
}
