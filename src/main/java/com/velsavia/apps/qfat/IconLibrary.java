/*
 * Supplies the frame icons as two newly allocated ARGB images, 16 and 32 pixels square, in an
 * unmodifiable list; nothing draws on them, so every pixel keeps its initial zero and is fully
 * transparent.
 */
package com.velsavia.apps.qfat;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.List;

/**
 * The icons of the fat-water separation window. The artwork is missing, so these are blank placeholder images.
 */
final class IconLibrary
{
	private IconLibrary()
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
