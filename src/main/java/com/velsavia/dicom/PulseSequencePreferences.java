/*
 * Lists the MR pulse sequence families and keeps two user preferences about them: the default
 * family and whether to always ask. Both preferences live in the same per-user Preferences node.
 * Each read falls back to a fixed default when nothing is stored. Each write goes straight to that
 * node, so later reads see the new value.
 */
package com.velsavia.dicom;

import java.util.prefs.Preferences;

/**
 * The MR pulse sequence families, by their DICOM Scanning Sequence (0018,0020) codes, with the
 * stored default that is used when an image does not give one.
 */
public enum PulseSequencePreferences implements ScanningSequence
{
	SE("Spin echo"), IR("Inversion recovery"), GR("Gradient recalled"), EP("Echo planar"),
	RM("Research mode");

	/**
	 * Preference key under which the name of the default family is stored, such as "GR".
	 */
	private static final String sequenceKey = "pulseSequence";
	/**
	 * Preference key of the always-ask flag, which is read as true until something is stored.
	 */
	private static final String alwaysAskKey = "pulseSequenceAlwaysAsk";
	/** The pulse sequence stored until the user chooses another. */
	static final PulseSequencePreferences defaultSequence = SE;

	private final String description;

	PulseSequencePreferences(String description)
	{
		this.description = description;
	}

	/**
	 * Gets the description of this pulse sequence family.
	 *
	 * @return the description.
	 */
	public String getDescription()
	{
		return this.description;
	}

	/**
	 * Loads the stored default pulse sequence.
	 *
	 * @return the stored pulse sequence, or SE if none is stored.
	 */
	public static PulseSequencePreferences loadStoredSequence()
	{
		try
		{
			// valueOf throws IllegalArgumentException when the stored text is not a constant name
			// (for example "gr" in lower case), and the catch then gives SE.
			return valueOf(prefs().get(sequenceKey, defaultSequence.name()));
		}
		catch (IllegalArgumentException e)
		{
			return defaultSequence;
		}
	}

	/**
	 * Stores the default pulse sequence.
	 *
	 * @param sequence the pulse sequence.
	 */
	public static void storeSequence(PulseSequencePreferences sequence)
	{
		// Stores the constant name, which loadStoredSequence turns back into the constant with
		// valueOf.
		prefs().put(sequenceKey, sequence.name());
	}

	/**
	 * Decides if the user should always be asked for the pulse sequence.
	 *
	 * @return true (the default) if the user is to be asked.
	 */
	public static boolean isAlwaysAsk()
	{
		return prefs().getBoolean(alwaysAskKey, true);
	}

	/**
	 * Sets whether the user should always be asked for the pulse sequence.
	 *
	 * @param alwaysAsk true if the user is to be asked.
	 */
	public static void setAlwaysAsk(boolean alwaysAsk)
	{
		prefs().putBoolean(alwaysAskKey, alwaysAsk);
	}

	private static Preferences prefs()
	{
		// Every preference method opens this same absolute node, so all the keys share one place
		// in the user tree.
		return Preferences.userRoot().node("/com/velsavia/dicom");
	}
}
