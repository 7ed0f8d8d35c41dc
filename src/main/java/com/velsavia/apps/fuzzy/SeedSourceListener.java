package com.velsavia.apps.fuzzy;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An ActionListener for the seed source radio buttons in the
 * Fuzzy frame.  Shows the ROI file panel when the ROI file source is selected.
 */
final class SeedSourceListener implements ActionListener
{
	/**
	 * The listener reads seedFilePanel and roiFileButton directly from the frame.
	 */
	final FuzzyConnectorFrame fuzzyFrame;

	/**
	 * Constructor for seed source listener.
	 *
	 * @param fuzzyFrame the FuzzyConnectorFrame this listener is part of.
	 */
	SeedSourceListener(FuzzyConnectorFrame fuzzyFrame)
	{
		this.fuzzyFrame = fuzzyFrame;

	} // Constructor

	/**
	 * Shows the seed file panel only when the ROI file source is selected, then repacks the frame.
	 * The frame constructor also fires this through doClick.
	 */
	public void actionPerformed(ActionEvent e)
	{
		// set visibility of the ROI file panel
		this.fuzzyFrame.seedFilePanel.setVisible(this.fuzzyFrame.roiFileButton.isSelected());

		// repack the frame because the visibility of the ROI panel may have changed
		this.fuzzyFrame.pack();

	} // actionPerformed()

} // SeedSourceListener
