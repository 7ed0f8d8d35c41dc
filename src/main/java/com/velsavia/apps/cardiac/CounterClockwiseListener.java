package com.velsavia.apps.cardiac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A Listener for the counter-clockwise segment order check-box on the {@link CardiacSegmentalAnalysisFrame}.
 * <br> Passes the selected segment order to every row.
 */
class CounterClockwiseListener implements ActionListener
{
	final CardiacSegmentalAnalysisFrame frame;

	CounterClockwiseListener(CardiacSegmentalAnalysisFrame frame)
	{
		this.frame = frame;
	} // constructor

	/**
	 * The listener for the "Counter-clockwise segment order" checkbox.
	 */
	@Override
	public void actionPerformed(final ActionEvent event)
	{
		// Read once, so every row receives the same order.
		final boolean isSelected = this.frame.counterClockwiseCheckBox.isSelected();
		// we're not saving this preference value

		if (this.frame.imageDisplayer != null)
		{
			// get all the dividers for each time point
			for (SliceSegmentsRow row : this.frame.dividerPanel.rows)
			{
				// The order is set per row; rows exist only when attached to a display.
				row.setCounterClockwise(isSelected);
			}
			this.frame.imageDisplayer.enableMPRUpdates(false);
		}
	} // actionPerformed() method
} // CounterClockwiseListener class
