/*
 * Lists the three ways that ROI regions can be merged into one mask, each with a label that
 * toString returns. It also supplies a Panel that lets the user pick a mode and keeps the choice
 * in Preferences.
 */
package com.velsavia.multisliceimage.roi;

import java.util.prefs.Preferences;

/**
 * How the regions of several ROIs are combined into one mask: their union, their intersection,
 * or their exclusive-or (so that a ROI inside another makes a hole).
 */
public enum CombineMode
{
	UNION("union"),
	INTERSECTION("intersection"),
	XOR("exclusive-or");

	/**
	 * The label of this mode.
	 */
	private final String label;

	CombineMode(String label)
	{
		this.label = label;
	}

	@Override
	public String toString()
	{
		return this.label;
	}

	/**
	 * A panel of radio buttons with which the user chooses a CombineMode.
	 */
	public static class Panel extends EnumChoicePanel<CombineMode>
	{
		/**
		 * Creates the panel, with the mode kept in the preferences selected.
		 *
		 * @param prefs       the preferences that keep the chosen mode, or null.
		 * @param defaultMode the mode selected when none is kept.
		 */
		public Panel(Preferences prefs, CombineMode defaultMode)
		{
			// Passes every constant as a choice and "combineMode" as the preferences key;
			// defaultMode is selected when no choice is stored.
			super("Combine ROIs by", CombineMode.values(), prefs, "combineMode", defaultMode);
		}

		/**
		 * Returns the selected mode.
		 */
		public CombineMode getCombineMode()
		{
			return this.getSelected();
		}
	}
}
