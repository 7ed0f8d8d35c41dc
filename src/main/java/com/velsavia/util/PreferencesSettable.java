/*
 * Declares what a settings holder must offer so that its settings can be saved or reset, together
 * with a default way of showing an error.
 */
package com.velsavia.util;

import java.awt.Component;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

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

	/**
	 * Shows an error met with the settings, by default in a message dialog.
	 *
	 * @param message the error message.
	 */
	default void showError(String message)
	{
		// The implementer is used as the dialog's parent only when it is a Component; otherwise
		// the parent is null and the dialog is tied to no window.
		JOptionPane.showMessageDialog(this instanceof Component ? (Component) this : null, message, "Error",
			JOptionPane.ERROR_MESSAGE);
	}
}
