/*
 * Supplies frame icons as newly allocated ARGB images, every pixel transparent, wrapped in an
 * immutable List.of list; each call allocates new images rather than sharing them.
 */
package com.velsavia.apps.cardiac;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.List;

/**
 * The icons of the cardiac segmental analysis window. The artwork is missing, so these are blank placeholder images.
 */
final class CardiacIcons
{
	private CardiacIcons()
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
