package com.velsavia.apps.cardiac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A Listener for the "Copy backwards" button on the {@link CardiacSegmentalAnalysisFrame}.
 */
class CopyBackwardsListener
        implements ActionListener
{
	final CardiacSegmentalAnalysisFrame frame;

	CopyBackwardsListener(CardiacSegmentalAnalysisFrame frame)
	{
		this.frame = frame;
	} // Constructor

	/**
	 * The listener for the "Copy backwards" button.
	 * Copies the ROIs in the current slice to all earlier time points.
	 */
	@Override
	public void actionPerformed(ActionEvent event)
	{
		// BACKWARD copies the selected slice's ROIs to the earlier time points only.
		this.frame.copyRoisToTimePoints(AnalysisDirection.BACKWARD);
	} // actionPerformed() method
} // CopyBackwardsListener class
