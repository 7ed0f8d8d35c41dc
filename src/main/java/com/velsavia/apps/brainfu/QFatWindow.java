/*
 * Hands out frame icons as two fresh, fully transparent ARGB images in an immutable List.of list;
 * the private constructor means only the static method is used.
 */
package com.velsavia.apps.brainfu;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.List;

/**
 * The icons of the brain follow-up window. The artwork is missing, so these are blank placeholder images.
 */
final class QFatWindow
{
	private QFatWindow()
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
