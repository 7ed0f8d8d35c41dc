package com.velsavia.apps.brain;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

/**
 * A listener for when the Grey/White matter checkboxes state is toggled.
 */
final class FlagToggleListener implements ActionListener
{
	final BrainFinderFrame owner;

	FlagToggleListener(final BrainFinderFrame owner)
	{
		this.owner = owner;
	}

	public void actionPerformed(final ActionEvent evt)
	{
		// The event source must be a JCheckBox; its selection sets three-tissue mode directly.
		boolean enabled = ((JCheckBox)evt.getSource()).isSelected();
		this.owner.peakGuessPanel.setThreeTissueMode(enabled);
	}

}
