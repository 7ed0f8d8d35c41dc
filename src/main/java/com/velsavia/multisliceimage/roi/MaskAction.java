/*
 * Names the five ways pixels can be treated while ROI statistics are gathered, and saves the
 * user's choice under the ROI package's preferences node. The two package-private tests split each
 * action into which side is masked and whether edges are blended, and the masking code uses them
 * for each pixel.
 */
package com.velsavia.multisliceimage.roi;

import java.util.prefs.Preferences;

/**
 * What is done to the pixels of an image when ROI statistics are taken: nothing, or the pixels
 * inside or outside the ROIs are set to a value. The soft actions blend each edge pixel with the
 * value in proportion to the part of it that is masked.
 */
public enum MaskAction
{
	NONE,
	MASK_INSIDE,
	MASK_OUTSIDE,
	MASK_INSIDE_SOFT,
	MASK_OUTSIDE_SOFT;

	/**
	 * The name of the preference that keeps the preferred action.
	 */
	private static final String PREFERENCE_NAME = "maskAction";

	/**
	 * The action used when none has been saved.
	 */
	public static final MaskAction DEFAULT_MASK_ACTION = MASK_OUTSIDE;

	/**
	 * Saves the preferred mask action.
	 *
	 * @param action the preferred action.
	 */
	public static void savePreferredMaskAction(MaskAction action)
	{
		Preferences prefs = Preferences.userRoot().node("/com/velsavia/multisliceimage/roi");
		// The constant's name is what is stored, so a null action throws NullPointerException
		// here.
		prefs.put(PREFERENCE_NAME, action.name());
	}

	/**
	 * Returns true if this action masks the pixels inside the ROIs.
	 */
	boolean isInside()
	{
		return this == MASK_INSIDE || this == MASK_INSIDE_SOFT;
	}

	/**
	 * Returns true if this action blends the edge pixels.
	 */
	boolean isSoft()
	{
		return this == MASK_INSIDE_SOFT || this == MASK_OUTSIDE_SOFT;
	}
}
