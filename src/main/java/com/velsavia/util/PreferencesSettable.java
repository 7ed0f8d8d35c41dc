package com.velsavia.util;

import java.util.prefs.Preferences;

/**
 * Something whose settings can be reset to their defaults and saved to a <code>Preferences</code> node.
 */
public interface PreferencesSettable
{
	/**
	 * Sets the settings to their defaults.
	 */
	void setDefaults();

	/**
	 * Saves the settings to a preferences node.
	 *
	 * @param prefs the preferences node.
	 * @throws InvalidArgumentException if a setting is invalid.
	 */
	void savePreferences(Preferences prefs) throws InvalidArgumentException;
}
