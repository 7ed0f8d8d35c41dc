/*
 * Lists the three forms of de-mosaic output offered in the tool's drop-down. toString returns the
 * wording the user sees, since a JComboBox shows each item's toString.
 */
package com.velsavia.apps.organise;

/**
 * The form of the image(s) that the de-mosaic tool makes from a series of mosaics.
 */
public enum OutputType
{
	/**
	 * One 3-D image holding the slices of all the mosaics, one after another.
	 */
	THREE_D("one 3-D image"),

	/**
	 * One 3-D image for each mosaic (time point), written to disk.
	 */
	THREE_D_ONE_PER_TIMEPOINT("a 3-D image per time point"),

	/**
	 * One 4-D image, whose frames are the mosaics.
	 */
	FOUR_D("one 4-D image");

	/**
	 * The description shown to the user.
	 */
	private final String description;

	OutputType(final String description)
	{
		this.description = description;
	}

	@Override
	public String toString()
	{
		return this.description;
	}
}
