/*
 * Reacts to the initial-guess checkbox: the peak-guess panel follows its state and takes its
 * three-tissue mode from the grey/white selection, while the threshold label and field are
 * disabled whenever it is selected.
 */
package com.velsavia.apps.brain;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

/**
 * A listener for when the initial guess checkbox is toggled.
 */
final class SettingsToggleListener implements ActionListener
{
	final BrainFinderFrame owner;

	SettingsToggleListener(final BrainFinderFrame owner)
	{
		this.owner = owner;
	}

	public void actionPerformed(final ActionEvent evt)
	{
		boolean enabled = ((JCheckBox)evt.getSource()).isSelected();
		this.owner.peakGuessPanel.setThreeTissueMode(this.owner.isGreyWhiteSelected());
		this.owner.peakGuessPanel.setEnabled(enabled);
		if (enabled)
		{
			this.owner.thresholdLabel.setEnabled(false);
			this.owner.thresholdField.setEnabled(false);
		}
		else
		{
			// When deselected, the threshold controls are enabled only if the manual-threshold
			// checkbox is selected.
			this.owner.thresholdLabel.setEnabled(this.owner.manualThresholdCheckBox.isSelected());
			this.owner.thresholdField.setEnabled(this.owner.manualThresholdCheckBox.isSelected());
		}
	}

}
