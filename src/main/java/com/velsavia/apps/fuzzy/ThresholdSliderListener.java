package com.velsavia.apps.fuzzy;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A ChangeListener for the fuzzy threshold slider.
 */
final class ThresholdSliderListener implements ChangeListener
{
	/**
	 * This listener holds the frame whose threshold it updates.
	 */
	final FuzzyConnectorFrame fuzzyFrame;

	/**
	 * Constructor for threshold slider listener.
	 *
	 * @param fuzzyFrame the FuzzyConnectorFrame this listener is part of.
	 */
	ThresholdSliderListener(FuzzyConnectorFrame fuzzyFrame)
	{
		this.fuzzyFrame = fuzzyFrame;
	} // Constructor

	/**
	 * Updates the theta X field with the value of the slider as it changes.
	 *
	 * @param e the details of the state changed event.
	 */
	public void stateChanged(ChangeEvent e)
	{
		// The divisor of 1000 must match the frame's thresholdScale. For example, slider 250 gives
		// 0.25. setThreshold puts the slider back at the same value, so no new event is fired.
		JSlider slider = (JSlider) e.getSource();
		// the slider works in thousandths of the threshold
		float value = ((float) slider.getValue()) / 1000.0f;
		this.fuzzyFrame.setThreshold(value);

	} // stateChanged()

} // ThresholdSliderListener
