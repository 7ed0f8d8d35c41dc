/*
 * Lists the eight patient position codes with readable descriptions and keeps two user
 * preferences: the default position, and whether to always ask for it. Lookups by code return null
 * when the code is unknown, and loadStoredPosition relies on that to fall back to HFS. All
 * preference reads and writes go through the one node that prefs() returns.
 */
package com.velsavia.dicom;

import java.util.prefs.Preferences;

/**
 * The position of the patient in the scanner, by its DICOM Patient Position (0018,5100) code,
 * with the stored default that is used when an image does not give it.
 */
public enum PatientPosition
{
	HFS("Head first, supine"), HFP("Head first, prone"), HFDR("Head first, decubitus right"),
	HFDL("Head first, decubitus left"), FFS("Feet first, supine"), FFP("Feet first, prone"),
	FFDR("Feet first, decubitus right"), FFDL("Feet first, decubitus left");

	/**
	 * Keys within the node that prefs() returns.
	 */
	private static final String positionKey = "patientPosition";
	private static final String alwaysAskKey = "patientPositionAlwaysAsk";
	/** The position stored until the user chooses another. */
	static final PatientPosition defaultPosition = HFS;

	private final String description;

	PatientPosition(String description)
	{
		this.description = description;
	}

	/**
	 * Finds a position from its code, ignoring case and surrounding spaces.
	 *
	 * @param name the code, such as "HFS".
	 * @return the position, or null if the code is not known.
	 */
	public static PatientPosition forName(String name)
	{
		// Only the constant name is matched, so " hfs " gives HFS while a description such as
		// "Head first, supine" gives null.
		if (name != null)
			for (PatientPosition p : values())
				if (p.name().equalsIgnoreCase(name.trim()))
					return p;
		return null;
	}

	/**
	 * Finds a position, as {@link #forName(String)}.
	 *
	 * @param name the code.
	 * @return the position, or null if the code is not known.
	 */
	public static PatientPosition fromString(String name)
	{
		return forName(name);
	}

	/**
	 * Finds a position, as {@link #forName(String)}.
	 *
	 * @param name the code.
	 * @return the position, or null if the code is not known.
	 */
	public static PatientPosition getInstance(String name)
	{
		return forName(name);
	}

	/**
	 * Gets the description of this position.
	 *
	 * @return the description.
	 */
	public String getDescription()
	{
		return this.description;
	}

	/**
	 * Loads the stored default position.
	 *
	 * @return the stored position, or HFS if none is stored.
	 */
	public static PatientPosition loadStoredPosition()
	{
		// A missing key yields the text "HFS". A stored string that matches no code makes forName
		// return null, which also falls back to HFS.
		PatientPosition p = forName(prefs().get(positionKey, defaultPosition.name()));
		return p == null ? defaultPosition : p;
	}

	/**
	 * Stores the default position.
	 *
	 * @param position the position.
	 */
	public static void storePosition(PatientPosition position)
	{
		prefs().put(positionKey, position.name());
	}

	/**
	 * Decides if the user should always be asked for the patient position.
	 *
	 * @return true (the default) if the user is to be asked.
	 */
	public static boolean isAlwaysAsk()
	{
		// Returns true until setAlwaysAsk has stored a value.
		return prefs().getBoolean(alwaysAskKey, true);
	}

	/**
	 * Sets whether the user should always be asked for the patient position.
	 *
	 * @param alwaysAsk true if the user is to be asked.
	 */
	public static void setAlwaysAsk(boolean alwaysAsk)
	{
		prefs().putBoolean(alwaysAskKey, alwaysAsk);
	}

	private static Preferences prefs()
	{
		// The node is fetched on every call; the absolute path makes it the same node each time.
		return Preferences.userRoot().node("/com/velsavia/dicom");
	}
}
