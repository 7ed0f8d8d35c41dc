/*
 * Lists what the importer may do with an image that exists already, and reads the chosen behaviour
 * from preferences by its stored word.
 */
package com.velsavia.importer;

import java.util.prefs.Preferences;

/**
 * What the importer does when an image that it is to write exists already.
 */
public enum ImageOverwriteBehaviour
{
	/** Keep the existing image and report an error. */
	DO_NOT_OVERWRITE("keep"),
	/** Replace the existing image. */
	OVERWRITE("overwrite"),
	/** Write to a new name: the old name with "_copy_" and a number added. */
	CREATE_COPY_FILENAME("copy");

	/** The default behaviour. */
	public static final ImageOverwriteBehaviour DEFAULT = DO_NOT_OVERWRITE;

	/** The name of the preference in the importer's preferences node. */
	static final String PREFERENCE_NAME = "imageOverwriteBehaviour";

	private final String name;

	ImageOverwriteBehaviour(final String name)
	{
		this.name = name;
	}

	/**
	 * Returns the behaviour stored in the importer's preferences, or the default.
	 */
	public static ImageOverwriteBehaviour getPreference(final Preferences prefs)
	{
		// Stored values are matched, ignoring case, against the words "keep", "overwrite" and
		// "copy", not against the constant names. So "Overwrite" gives OVERWRITE, while
		// "CREATE_COPY_FILENAME" or a missing value gives DEFAULT.
		String value = prefs.get(PREFERENCE_NAME, DEFAULT.name);
		for (ImageOverwriteBehaviour behaviour : values())
			if (behaviour.name.equalsIgnoreCase(value))
				return behaviour;
		return DEFAULT;
	}

	@Override
	public String toString()
	{
		// Returns the stored word, so this output can be written back as the preference value.
		return this.name;
	}
}
