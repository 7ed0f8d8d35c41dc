package com.velsavia.apps.cardiac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A Listener for the "Copy ROIs to all time points" button on the {@link CardiacSegmentalAnalysisFrame}.
 */
class CopyAllListener
        implements ActionListener
{
	final CardiacSegmentalAnalysisFrame frame;

	CopyAllListener(CardiacSegmentalAnalysisFrame frame)
	{
		this.frame = frame;
	} // Constructor

	/**
	 * The listener for the "Copy ROIs to all time points" button.
	 * Copies the ROIs in the current slice to all other time points.
	 */
	@Override
	public void actionPerformed(ActionEvent event)
	{
		// FORWARD_AND_BACKWARD copies the selected slice's ROIs to both earlier and later time
		// points in one action.
		this.frame.copyRoisToTimePoints(AnalysisDirection.FORWARD_AND_BACKWARD);
	} // actionPerformed() method
} // CopyAllListener class
