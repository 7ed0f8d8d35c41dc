/*
 * Makes a new list of empty square ARGB images, 16, 32 and 48 pixels wide, for window icons; new
 * ARGB images are fully transparent.
 */
package com.velsavia.apps.jim;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * The icons of the image information windows. The artwork is missing, so these are blank placeholder images.
 */
final class InfoIcon
{
	/**
	 * The icon sizes, in pixels.
	 */
	private static final int[] SIZES = {16, 32, 48};

	/**
	 * No instances; the class is used only through getImages.
	 */
	private InfoIcon()
	{
	}

	/**
	 * @return the frame icon images, one for each size.
	 */
	static List<Image> getImages()
	{
		final List<Image> images = new ArrayList<Image>();
		for (final int size : SIZES)
			images.add(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB));
		return images;
	}
}
