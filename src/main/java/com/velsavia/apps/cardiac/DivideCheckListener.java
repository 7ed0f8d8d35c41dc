package com.velsavia.apps.cardiac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A Listener for the divide myocardium checkbox on the {@link CardiacSegmentalAnalysisFrame}.
 * Enables or disables the split slider depending on the check box selection.
 * <br> Also passes the split percentage to the divider of every row.
 */
class DivideCheckListener implements ActionListener
{
	final CardiacSegmentalAnalysisFrame frame;

	DivideCheckListener(CardiacSegmentalAnalysisFrame frame)
	{
		this.frame = frame;
	} // constructor

	/**
	 * The listener for the "Divide into endo- and epicardium" checkbox.
	 */
	@Override
	public void actionPerformed(final ActionEvent event)
	{
		// The slider and label enabling follows the checkbox. The split value on the slider is
		// kept while unchecked.
		final boolean isSelected = this.frame.divideCheckBox.isSelected();
		this.frame.splitSlider.setEnabled(isSelected);
		this.frame.splitLabel.setEnabled(isSelected);
		// we're not saving this preference value

		if (this.frame.imageDisplayer != null)
		{
			// get all the dividers for each time point
			for (SliceSegmentsRow row : this.frame.dividerPanel.rows)
			{
				// getSplitPercent is null when unchecked, so every row's divider receives null.
				// dividerPanel exists whenever imageDisplayer is non-null.
				row.divider.setEndoEpicardiumSplitPercent(this.frame.getSplitPercent());
			}
			this.frame.imageDisplayer.enableMPRUpdates(false);
		}
	} // actionPerformed() method
} // DivideCheckListener class
