/*
 * Keeps the frame's controls consistent with the thresholded-mode checkbox: selecting it enables
 * the threshold label and field and disables the grey/white and initial-guess checkboxes,
 * peak-guess panel and BPF slider and field, and deselecting reverses each one.
 */
package com.velsavia.apps.brain;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

/**
 * A listener for when the user toggles if thresholded brain finding mode is selected.
 */
final class ModeToggleListener implements ActionListener
{
	final BrainFinderFrame owner;

	ModeToggleListener(final BrainFinderFrame owner)
	{
		this.owner = owner;
	}

	public void actionPerformed(final ActionEvent evt)
	{
		// The event source must be a JCheckBox, or this cast throws.
		boolean enabled = ((JCheckBox)evt.getSource()).isSelected();
		this.owner.thresholdLabel.setEnabled(enabled);
		this.owner.thresholdField.setEnabled(enabled);
		this.owner.greyWhiteCheckBox.setEnabled(!enabled);
		this.owner.initialGuessCheckBox.setEnabled(!enabled);
		this.owner.peakGuessPanel.setEnabled(!enabled);
		this.owner.bpfSlider.setEnabled(!enabled);
		this.owner.bpfTextField.setEnabled(!enabled);
	}

}
