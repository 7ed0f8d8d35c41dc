/*
 * Builds one radio button per enum constant in a single ButtonGroup and selects the stored choice;
 * the choice is read and stored by constant name.
 */
package com.velsavia.multisliceimage.roi;

import java.awt.GridLayout;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * A panel of radio buttons, one for each value of an enum, whose choice is kept in preferences.
 */
class EnumChoicePanel<E extends Enum<E>> extends JPanel
{
	private final E[] values;
	private final E defaultValue;
	private final String preferenceName;
	private final JRadioButton[] buttons;

	/**
	 * Creates the panel, with the value kept in the preferences selected.
	 *
	 * @param title          the title of the panel.
	 * @param values         the values of the enum.
	 * @param prefs          the preferences that keep the chosen value, or null.
	 * @param preferenceName the name of the preference.
	 * @param defaultValue   the value selected when none is kept.
	 */
	EnumChoicePanel(String title, E[] values, Preferences prefs, String preferenceName, E defaultValue)
	{
		super(new GridLayout(0, 1));
		this.values = values;
		this.defaultValue = defaultValue;
		this.preferenceName = preferenceName;
		this.buttons = new JRadioButton[values.length];
		this.setBorder(BorderFactory.createTitledBorder(title));
		ButtonGroup group = new ButtonGroup();
		for (E value : values)
		{
			// Buttons are indexed by ordinal, so values must hold every constant of the enum, as
			// values() gives.
			this.buttons[value.ordinal()] = new JRadioButton(value.toString());
			group.add(this.buttons[value.ordinal()]);
			this.add(this.buttons[value.ordinal()]);
		}
		E value = defaultValue;
		if (prefs != null)
			value = Enum.valueOf(defaultValue.getDeclaringClass(), prefs.get(preferenceName, defaultValue.name()));
		this.buttons[value.ordinal()].setSelected(true);
	}

	/**
	 * Returns the selected value.
	 */
	E getSelected()
	{
		for (E value : this.values)
			if (this.buttons[value.ordinal()].isSelected())
				return value;
		// Reached only when no button is selected.
		return this.defaultValue;
	}

	/**
	 * Selects the default value.
	 */
	public void setDefaults()
	{
		this.buttons[this.defaultValue.ordinal()].setSelected(true);
	}

	/**
	 * Keeps the selected value in the preferences.
	 */
	public void savePreferences(Preferences prefs)
	{
		// Stores name(), not the toString() label shown on the button, so the label may change
		// without losing the choice.
		prefs.put(this.preferenceName, this.getSelected().name());
	}
}
