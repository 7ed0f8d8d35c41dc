package com.velsavia.util;

import java.util.prefs.Preferences;

/**
 * The modes that the Roaming Response frame can operate in relation to multiple ROI's.
 */
public enum RoamingResponseDialog$MultiROIPlotMode
{
	/**
	 * Average over all selected ROI's.
	 */
	AVERAGE("Average over all selected ROIs", "plot the average for all selected ROIs"),

	/**
	 * Plot the parameters for all ROI's individually.
	 */
	INDIVIDUAL("Individual ROIs", "plot each selected ROI individually");

	/**
	 * The default MultiROIPlotMode.
	 */
	static final RoamingResponseDialog$MultiROIPlotMode DEFAULT = AVERAGE;

	/**
	 * The label to display on the mode button.
	 */
	final String buttonLabel;

	/**
	 * A short description of what the mode does.
	 */
	final String description;

	RoamingResponseDialog$MultiROIPlotMode(String buttonLabel, String description)
	{
		this.buttonLabel = buttonLabel;
		this.description = description;
	} // constructor

	/**
	 * Get the preferred ROI plot mode from Preferences.
	 *
	 * @return the mode from Preferences, or the default if the preferences have not been set before.
	 */
	static RoamingResponseDialog$MultiROIPlotMode getPreferredMode()
	{
		// The node path and key repeat the constants in RoamingResponseDialog as literals. Both
		// must change together, or the setting is read and written in different places.
		Preferences prefs = Preferences.userRoot().node("/com/velsavia/util/RoamingResponse"); // user preferences

		// find the mode from Preferences
		// we use the default mode as the default value
		String modeStr = prefs.get("multiROIMode", DEFAULT.toString());
		try
		{
			// The stored value must be an exact constant name, because valueOf is case-sensitive.
			// "AVERAGE" loads, but "Average" or a renamed constant falls back to DEFAULT.
			return RoamingResponseDialog$MultiROIPlotMode.valueOf(modeStr);
		}
		catch (IllegalArgumentException e)
		{
			return DEFAULT;
		}
	} // getPreferredMode()

	/**
	 * Save the preferred mode, so it will be used as the default the next time.
	 *
	 * @param mode the plot mode.
	 */
	static void savePreferredMode(RoamingResponseDialog$MultiROIPlotMode mode)
	{
		Preferences prefs = Preferences.userRoot().node("/com/velsavia/util/RoamingResponse"); // user preferences
		// toString is not overridden, so the constant name, e.g. "INDIVIDUAL", is stored, which is
		// the form getPreferredMode reads back.
		prefs.put("multiROIMode", mode.toString());

	} // savePreferredMode

} // enum MultiROIPlotMode
