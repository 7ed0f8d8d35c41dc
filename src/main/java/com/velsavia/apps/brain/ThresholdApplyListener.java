/*
 * Applies the BPF threshold read from the frame when Apply is clicked, and shows invalid input
 * through the frame's error display.
 */
package com.velsavia.apps.brain;

import com.velsavia.util.InvalidArgumentException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A listener for when the Apply button is clicked.
 */
final class ThresholdApplyListener implements ActionListener
{
	final BrainFinderFrame owner;

	ThresholdApplyListener(final BrainFinderFrame owner)
	{
		this.owner = owner;
	}

	public void actionPerformed(final ActionEvent evt)
	{
		try
		{
			Float bpf = this.owner.getBpfThreshold();
			// A null threshold is skipped, so the current fraction stays unchanged.
			if (bpf != null)
				this.owner.setBpfFraction(bpf);
		}
		catch (InvalidArgumentException e)
		{
			this.owner.showError(e.getMessage());
		}
	}

}
