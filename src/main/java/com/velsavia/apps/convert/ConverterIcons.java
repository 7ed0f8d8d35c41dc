/*
 * Supplies the converter windows' icons as three transparent ARGB images of 16, 32 and 48 pixels.
 * Every call builds new images, so callers share no image objects.
 */
package com.velsavia.apps.convert;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;

/**
 * The window icons of the converter programs: blank placeholders.
 */
final class ConverterIcons
{
	private ConverterIcons()
	{
	}

	/**
	 * Get the window icons, in the sizes 16, 32 and 48.
	 *
	 * @return the icons.
	 */
	static List<Image> getImages()
	{
		return Arrays.<Image>asList(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB),
				new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB),
				new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB));
	}
}
