/*
 * Gives the two rules for deciding whether a pixel is inside a ROI, each with a label for display,
 * and a radio-button panel that preselects the mode kept under the "maskMode" preference key.
 */
package com.velsavia.multisliceimage.roi;

import java.util.prefs.Preferences;

/**
 * Which pixels count as inside a ROI: those with at least half their area inside (taken as those
 * whose centre is inside), or those with any part inside.
 */
public enum MaskMode
{
	HALF("pixels at least half inside"),
	ANY("pixels partly inside");

	/**
	 * The label of this mode.
	 */
	private final String label;

	MaskMode(String label)
	{
		this.label = label;
	}

	@Override
	public String toString()
	{
		return this.label;
	}

	/**
	 * A panel of radio buttons with which the user chooses a MaskMode.
	 */
	public static class Panel extends EnumChoicePanel<MaskMode>
	{
		/**
		 * Creates the panel, with the mode kept in the preferences selected.
		 *
		 * @param prefs       the preferences that keep the chosen mode, or null.
		 * @param defaultMode the mode selected when none is kept.
		 */
		public Panel(Preferences prefs, MaskMode defaultMode)
		{
			// Offers every mode, in declaration order, under the title "Mask". The preference key
			// and the default go to the superclass, which holds the selection.
			super("Mask", MaskMode.values(), prefs, "maskMode", defaultMode);
		}

		/**
		 * Returns the selected mode.
		 */
		public MaskMode getMaskMode()
		{
			return this.getSelected();
		}
	}
}
