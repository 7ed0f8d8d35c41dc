package com.velsavia.multisliceimage.roi;

import java.awt.GridLayout;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Which pixels count as inside a ROI: those with at least half their area inside (taken as those
 * whose centre is inside), or those with any part inside.
 */
public enum MaskMode
{
	HALF("pixels at least half inside"),
	ANY("pixels partly inside");

	/**
	 * The name of the preference that keeps the chosen mode.
	 */
	private static final String PREFERENCE_NAME = "maskMode";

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
	public static class Panel extends JPanel
	{
		private final MaskMode defaultMode;
		private final JRadioButton[] buttons = new JRadioButton[MaskMode.values().length];

		/**
		 * Creates the panel, with the mode kept in the preferences selected.
		 *
		 * @param prefs       the preferences that keep the chosen mode, or null.
		 * @param defaultMode the mode selected when none is kept.
		 */
		public Panel(Preferences prefs, MaskMode defaultMode)
		{
			super(new GridLayout(0, 1));
			this.defaultMode = defaultMode;
			this.setBorder(BorderFactory.createTitledBorder("Mask"));
			ButtonGroup group = new ButtonGroup();
			for (MaskMode mode : MaskMode.values())
			{
				this.buttons[mode.ordinal()] = new JRadioButton(mode.toString());
				group.add(this.buttons[mode.ordinal()]);
				this.add(this.buttons[mode.ordinal()]);
			}
			MaskMode mode = defaultMode;
			if (prefs != null)
				mode = MaskMode.valueOf(prefs.get(PREFERENCE_NAME, defaultMode.name()));
			this.buttons[mode.ordinal()].setSelected(true);
		}

		/**
		 * Returns the selected mode.
		 */
		public MaskMode getMaskMode()
		{
			for (MaskMode mode : MaskMode.values())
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
			prefs.put(PREFERENCE_NAME, this.getMaskMode().name());
		}
	}
}
