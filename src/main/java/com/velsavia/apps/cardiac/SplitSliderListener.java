package com.velsavia.apps.cardiac;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A ChangeListener for the slider value on the {@link CardiacSegmentalAnalysisFrame}.
 * Updates the split label, and passes the split percentage to the divider of every row.
 */
class SplitSliderListener implements ChangeListener
{
	final CardiacSegmentalAnalysisFrame frame;

	SplitSliderListener(CardiacSegmentalAnalysisFrame frame)
	{
		this.frame = frame;
	} // constructor

	/**
	 * The listener for the endo-/epi-cardial split slider.
	 *
	 * @param event the ChangeEvent.
	 */
	@Override
	public void stateChanged(ChangeEvent event)
	{
		// Null when the divide box is unchecked. The label then keeps its previous text.
		final Integer splitPercent = this.frame.getSplitPercent();
		if (splitPercent != null)
		{
			this.frame.splitLabel.setText("Split = " + splitPercent + "% endocardium / " + (100 - splitPercent) + "% epicardium");
		}
		if (this.frame.imageDisplayer != null)
		{
			// get all the dividers for each time point
			for (SliceSegmentsRow row : this.frame.dividerPanel.rows)
			{
				// Every row gets the same value, including null while not dividing, so all time
				// points share one split.
				row.divider.setEndoEpicardiumSplitPercent(splitPercent);
			}
			this.frame.imageDisplayer.enableMPRUpdates(false);
		}
	} // stateChanged() method

} // SplitSliderListener class
