package com.velsavia.apps.cardiac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A Listener for the "Copy forwards" button on the {@link CardiacSegmentalAnalysisFrame}.
 */
class CopyForwardsListener
        implements ActionListener
{
	final CardiacSegmentalAnalysisFrame frame;

	CopyForwardsListener(CardiacSegmentalAnalysisFrame frame)
	{
		this.frame = frame;
	} // Constructor

	/**
	 * The listener for the "Copy forwards" button.
	 * Copies the ROIs in the current slice to all later time points.
	 */
	@Override
	public void actionPerformed(ActionEvent event)
	{
		// FORWARD copies the selected slice's ROIs to the later time points only.
		this.frame.copyRoisToTimePoints(AnalysisDirection.FORWARD);
	} // actionPerformed() method
} // CopyForwardsListener class
