/*
 * Names the three ways of treating time points. Each has a short name that is stored in the
 * preferences node and returned by toString, and getPreference maps a stored name back to its
 * constant.
 */
package com.velsavia.importer;

import java.util.prefs.Preferences;

/**
 * How the importer treats a series with several time points: all in one 3D image, one 4D image,
 * or a separate 3D image for each time point.
 */
public enum TimePointSplit
{
	/** All images of a series in one 3D image. */
	THREE_D("3d"),
	/** One 4D image, the time points as frames. */
	FOUR_D("4d"),
	/** One 3D image for each time point. */
	SEPARATE("separate");

	/** The default split. */
	public static final TimePointSplit DEFAULT = FOUR_D;

	/** The name of the preference in the importer's preferences node. */
	static final String PREFERENCE_NAME = "timePointSplit";

	/**
	 * The short name, such as "4d", that is stored in the preferences.
	 */
	private final String name;

	TimePointSplit(final String name)
	{
		this.name = name;
	}

	/**
	 * Returns the split stored in the importer's preferences, or the default.
	 */
	public static TimePointSplit getPreference(final Preferences prefs)
	{
		// The match ignores case; a missing or unknown value gives FOUR_D.
		String value = prefs.get(PREFERENCE_NAME, DEFAULT.name);
		for (TimePointSplit split : values())
			if (split.name.equalsIgnoreCase(value))
				return split;
		return DEFAULT;
	}

	@Override
	public String toString()
	{
		return this.name;
	}
}
