/*
 * Keeps two check boxes mutually exclusive: one listener instance is registered on both, and
 * selecting either box clears the other.
 */
package com.velsavia.util.prefs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

/**
 * ActionListener that ensures that only one of two JCheckBoxes is selected at any one time.
 */
class CheckBoxExclusionListener implements ActionListener
{
	private final JCheckBox firstCheckBox;
	private final JCheckBox secondCheckBox;

	CheckBoxExclusionListener(final JCheckBox firstCheckBox, final JCheckBox secondCheckBox)
	{
		this.firstCheckBox = firstCheckBox;
		this.secondCheckBox = secondCheckBox;
	}

	@Override
	public void actionPerformed(final ActionEvent e)
	{
		final JCheckBox source = (JCheckBox)e.getSource();
		// Deselecting a box leaves its partner unchanged, so both may be unselected. setSelected
		// fires no ActionEvent, so clearing the partner never re-enters this listener.
		if (source.isSelected())
			if (source == this.firstCheckBox)
				this.secondCheckBox.setSelected(false);
			else
				this.firstCheckBox.setSelected(false);
	}
}
