/*
 * Each action reads the owner frame's checkbox afresh and applies that same boolean to the label
 * and the field. Both therefore always follow the box rather than being toggled on their own.
 */
package com.velsavia.apps.brain;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A listener for when the manual threshold checkbox is toggled: the threshold label and field are enabled
 * only while the threshold is set by hand.
 */
final class ManualThresholdListener implements ActionListener
{
	final BrainFinderFrame owner;

	ManualThresholdListener(final BrainFinderFrame owner)
	{
		this.owner = owner;
	}

	public void actionPerformed(final ActionEvent evt)
	{
		boolean manual = this.owner.manualThresholdCheckBox.isSelected();
		this.owner.thresholdLabel.setEnabled(manual);
		this.owner.thresholdField.setEnabled(manual);
	}
}
