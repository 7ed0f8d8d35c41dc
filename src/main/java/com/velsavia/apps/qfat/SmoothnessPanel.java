/*
 * Offers every B0Smoothness value in a combo box. The box starts at the name stored under one
 * preference key, or MEDIUM when nothing usable is stored. Callers read the current choice with
 * getSmoothness and write it back with savePreferences.
 */
package com.velsavia.apps.qfat;

import java.util.prefs.Preferences;

import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * A panel in which the smoothness of the field map ({@link B0Smoothness}) is chosen.
 */
class SmoothnessPanel extends JPanel
{
	private static final String SMOOTHNESS_KEY = "b0Smoothness";
	private static final B0Smoothness DEFAULT = B0Smoothness.MEDIUM;

	private final JComboBox<B0Smoothness> box = new JComboBox<>(B0Smoothness.values());

	/**
	 * @param prefs the preferences that hold the last choice.
	 */
	SmoothnessPanel(final Preferences prefs)
	{
		B0Smoothness smoothness = DEFAULT;
		try
		{
			// A stored name that matches no constant makes valueOf throw; the catch below then
			// leaves the default in place.
			smoothness = B0Smoothness.valueOf(prefs.get(SMOOTHNESS_KEY, DEFAULT.name()));
		}
		catch (IllegalArgumentException e)
		{
			// an unknown stored value: keep the default
		}
		this.box.setSelectedItem(smoothness);
		this.box.setToolTipText("How smooth the B0 field map is made");
		this.add(this.box);
	}

	/**
	 * @return the chosen smoothness.
	 */
	B0Smoothness getSmoothness()
	{
		return (B0Smoothness)this.box.getSelectedItem();
	}

	/**
	 * Chooses the default smoothness.
	 */
	void resetToDefault()
	{
		// Only the on-screen choice changes here; the stored preference changes only when
		// savePreferences is called.
		this.box.setSelectedItem(DEFAULT);
	}

	/**
	 * @param prefs the preferences to save the choice in.
	 */
	void savePreferences(final Preferences prefs)
	{
		prefs.put(SMOOTHNESS_KEY, this.getSmoothness().name());
	}
}
