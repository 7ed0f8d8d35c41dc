package com.velsavia.util;

import java.util.prefs.Preferences;

/**
 * Enumeration class representing the supported font sizes.
 * <p>
 * This class is used to manage font size scaling factors.
 * <p>
 * This class stores the preferred font size scaler to the user preferences for persistence.
 *
 */
public enum FontSize
{
	/** The "Regular" font size (unity scaling factor). */
	REGULAR ("Regular", 1.0f),
	/** The "Medium" font size. */
	MEDIUM ("Medium", 1.2f),
	/** The "Large" font size. */
	LARGE ("Large", 1.4f);

	/** The default size */
	public static final FontSize DEFAULT = REGULAR;

	/** The name of the font size. */
	private final String name;

	/** The scaling factor. */
	private final float scalingFactor;

	/** The name under which the scaling factor preference is stored. */
	private static final String FONT_SIZE_SCALING_PREFERENCE_NAME = "fontSizeScaling";

	/**
	 * Constructor.
	 * @param name Name of the font size.
	 * @param scalingFactor value to scale font pixel sizes by
	 */
	FontSize(final String name, final float scalingFactor)
	{
		this.name = name;
		this.scalingFactor = scalingFactor;
	} // constructor


	/**
	 * Gets the name of this font size.
	 *
	 * @return The name.
	 */
	public String getName()
	{
		return this.name;
	} // getName()

	/**
	 * Gets the scaling factor value.
	 * @return the scaling factor for the nominal font size.
	 */
	public float getScalingFactor() { return this.scalingFactor; }

	/**
	 * Gets the instance with a given name, defaulting to REGULAR.
	 * @param name Name of the font size.
	 * @return The FontSize object.
	 */
	public static FontSize getInstance(final String name)
	{
		// Matches the display name, ignoring case, not the constant name; a null or unknown name
		// yields DEFAULT.
		for (final FontSize fontSize: FontSize.values())
		{
			if (fontSize.getName().equalsIgnoreCase(name))
			{
				return fontSize;
			}
		}
		return DEFAULT;
	} // getInstance()

	/**
	 * Reads the preferred font size from the user preferences.
	 * @return the preferred font size.
	 */
	public static FontSize getPreferredFontSize()
	{
		final Preferences preferences = Preferences.userRoot().node("/com/velsavia/util");
		// The stored value is the display name, such as "Medium", not the factor; a missing entry
		// reads as REGULAR.
		final String fontSizeName = preferences.get(FONT_SIZE_SCALING_PREFERENCE_NAME, DEFAULT.getName());
		return getInstance(fontSizeName);
	} // getPreferredFontSize()

	/**
	 * Stores the preferred font size to the user preferences.
	 * @param fontSizeName the name of the FontSize.
	 */
	public static void savePreferredFontSize(final String fontSizeName)
	{
		// An unrecognised name is saved as "Regular".
		savePreferredFontSize(getInstance(fontSizeName));
	} // savePreferredFontSize()

	/**
	 * Stores the preferred font size to the user preferences.
	 * @param fontSize the preferred font size.
	 */
	public static void savePreferredFontSize(final FontSize fontSize)
	{
		final Preferences preferences = Preferences.userRoot().node("/com/velsavia/util");
		// Must use the same node and key as getPreferredFontSize, or saved sizes are never read
		// back.
		preferences.put(FONT_SIZE_SCALING_PREFERENCE_NAME, fontSize.getName());
	} // savePreferredFontSize()

} // class FontSize
