package com.velsavia.multisliceimage.roi;

import java.awt.GridLayout;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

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
	 * The name of the preference that keeps the chosen mode.
	 */
	private static final String PREFERENCE_NAME = "combineMode";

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
	public static class Panel extends JPanel
	{
		private final CombineMode defaultMode;
		private final JRadioButton[] buttons = new JRadioButton[CombineMode.values().length];

		/**
		 * Creates the panel, with the mode kept in the preferences selected.
		 *
		 * @param prefs       the preferences that keep the chosen mode, or null.
		 * @param defaultMode the mode selected when none is kept.
		 */
		public Panel(Preferences prefs, CombineMode defaultMode)
		{
			super(new GridLayout(0, 1));
			this.defaultMode = defaultMode;
			this.setBorder(BorderFactory.createTitledBorder("Combine ROIs by"));
			ButtonGroup group = new ButtonGroup();
			for (CombineMode mode : CombineMode.values())
			{
				this.buttons[mode.ordinal()] = new JRadioButton(mode.toString());
				group.add(this.buttons[mode.ordinal()]);
				this.add(this.buttons[mode.ordinal()]);
			}
			CombineMode mode = defaultMode;
			if (prefs != null)
				mode = CombineMode.valueOf(prefs.get(PREFERENCE_NAME, defaultMode.name()));
			this.buttons[mode.ordinal()].setSelected(true);
		}

		/**
		 * Returns the selected mode.
		 */
		public CombineMode getCombineMode()
		{
			for (CombineMode mode : CombineMode.values())
				if (this.buttons[mode.ordinal()].isSelected())
					return mode;
			return this.defaultMode;
		}

		/**
		 * Selects the default mode.
		 */
		public void setDefaults()
		{
			this.buttons[this.defaultMode.ordinal()].setSelected(true);
		}

		/**
		 * Keeps the selected mode in the preferences.
		 */
		public void savePreferences(Preferences prefs)
		{
			prefs.put(PREFERENCE_NAME, this.getCombineMode().name());
		}
	}
}
