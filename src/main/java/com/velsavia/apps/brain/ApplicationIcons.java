/*
 * Provides frame icons as two newly allocated ARGB images, fully transparent; the list from
 * List.of is immutable, and each call makes new images.
 */
package com.velsavia.apps.brain;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.List;

/**
 * The icons of the brain finder window. The artwork is missing, so these are blank placeholder images.
 */
final class ApplicationIcons
{
	private ApplicationIcons()
	{
	}

	/**
	 * @return the frame icon images, 16 and 32 pixels square.
	 */
	static List<Image> getIconImages()
	{
		return List.of(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB),
			new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB));
	}
}
