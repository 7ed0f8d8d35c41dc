package com.velsavia.util;

import com.velsavia.image.ColourMapping;

/**
 * Something showing an image whose contrast and colour mapping the user can change, through a
 * {@link ContrastAdjusterPanel} and a {@link ColourScalesMenu}.
 */
public interface ChangeableContrast
{
	/**
	 * Tells whether an image is loaded.
	 *
	 * @return true if an image is loaded.
	 */
	boolean isImageLoaded();

	/**
	 * Sets the contrast window, and the contrast sliders to match.
	 *
	 * @param min the intensity shown darkest.
	 * @param max the intensity shown brightest.
	 */
	void setContrast(double min, double max);

	/**
	 * Sets the contrast from the contrast sliders.
	 */
	void setContrastFromSliders();

	/**
	 * Sets the contrast automatically from the image's intensities.
	 */
	void autoContrast();

	/**
	 * Sets the colour mapping.
	 *
	 * @param colourMapping the colour mapping.
	 * @param inverted      true if the mapping is inverted.
	 */
	void setColourMapping(ColourMapping colourMapping, boolean inverted);

	/**
	 * Gets the menu of colour scales.
	 *
	 * @return the menu.
	 */
	ColourScalesMenu getColourScalesMenu();

	/**
	 * Shows the colour bar of the current mapping.
	 */
	void showColourBar();
}
