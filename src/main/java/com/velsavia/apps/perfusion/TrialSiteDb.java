/*
 * A spinner for the tissue lag in frames, bounded from 0 to a maximum in steps of 1. It starts
 * from the saved preference, or the default of 1, and savePreferences writes the current value
 * back under the same key.
 */
package com.velsavia.apps.perfusion;

import java.util.prefs.Preferences;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * The field of the perfusion settings that sets the lag, in frames, between the contrast agent
 * reaching the arterial input function and reaching the tissue: from 0 to a maximum, kept in the
 * preferences.
 */
public class TrialSiteDb extends JSpinner
{
	/**
	 * The preference key of the lag.
	 */
	private static final String LAG_PREFERENCE_NAME = "lag";

	/**
	 * The default lag (frames).
	 */
	private static final int DEFAULT_LAG = 1;

	/**
	 * @param prefs  the preferences to read the lag from.
	 * @param maxLag the largest lag (frames).
	 */
	public TrialSiteDb(Preferences prefs, int maxLag)
	{
		// The stored value is clamped into range first, so a saved 5 with a maximum of 3 starts
		// the spinner at 3.
		super(new SpinnerNumberModel(Math.max(0, Math.min(maxLag, prefs.getInt(LAG_PREFERENCE_NAME, DEFAULT_LAG))),
				0, maxLag, 1));
	}

	/**
	 * Get the lag.
	 *
	 * @return the lag (frames).
	 */
	public Integer getLag()
	{
		return (Integer) this.getValue();
	}

	/**
	 * Set the default lag.
	 */
	public void setDefault()
	{
		this.setValue(DEFAULT_LAG);
	}

	/**
	 * Save the lag in the preferences.
	 *
	 * @param prefs the preferences.
	 */
	public void savePreferences(Preferences prefs)
	{
		prefs.putInt(LAG_PREFERENCE_NAME, this.getLag());
	}
}
