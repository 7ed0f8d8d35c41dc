package com.velsavia.apps.fuzzy;

import com.velsavia.util.InvalidArgumentException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An ActionListener for the fuzzy threshold field.
 */
final class ThresholdFieldListener implements ActionListener
{
	/**
	 * The listener validates and applies the threshold through the frame.
	 */
	final FuzzyConnectorFrame fuzzyFrame;

	/**
	 * Constructor for threshold field listener.
	 *
	 * @param fuzzyFrame the FuzzyConnectorFrame this listener is part of.
	 */
	ThresholdFieldListener(FuzzyConnectorFrame fuzzyFrame)
	{
		this.fuzzyFrame = fuzzyFrame;
	} // Constructor

	/**
	 * Checks the value typed in the threshold field and updates the slider to match it.
	 *
	 * @param e details of the action event.
	 */
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// getThreshold both validates the text and already calls setThreshold. An invalid
			// entry is shown as an error, and the slider stays where it was.
			float th = this.fuzzyFrame.getThreshold();
			// reset the threshold value
			this.fuzzyFrame.setThreshold(th);
		}
		catch (InvalidArgumentException ex)
		{
			this.fuzzyFrame.showError(ex.getMessage());
		}
	} // actionPerformed()

} // ThresholdFieldListener
