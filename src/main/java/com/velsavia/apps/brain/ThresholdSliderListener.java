package com.velsavia.apps.brain;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A listener for when the BPF threshold slider is changed.
 */
final class ThresholdSliderListener implements ChangeListener
{
	final BrainFinderFrame owner;

	ThresholdSliderListener(final BrainFinderFrame owner)
	{
		this.owner = owner;
	}

	public void stateChanged(final ChangeEvent evt)
	{
		// The slider value is a percentage; casting before dividing avoids integer division, so 37
		// becomes 0.37.
		float newBpf = (float)((JSlider)evt.getSource()).getValue() / 100;
		this.owner.setBpfFraction(newBpf);
	}

}
