package com.velsavia.video;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Cancels the current recording.
 */
class CancelAction implements ActionListener
{
	/**
	 * The dialog.
	 */
	final VideoRecorderDialog dialog;
	
	/**
	 * Constructor to initialise the object.
	 * @param dialog the dialog.
	 */
	CancelAction(final VideoRecorderDialog dialog)
	{
		this.dialog = dialog;
	} // constructor
	
	/**
	 * Respond to a press on a cancel button.
	 * @param action the ActionEvent.
	 */
	@Override
	public void actionPerformed(final ActionEvent action)
	{
		// Cancelling marks the recorder CANCELLED, so the capture thread finishes the movie as
		// discarded, and resets the dialog controls.
		this.dialog.cancelRecording();
	} // actionPerformed
	
} // CancelAction class

/* end of CancelAction class */
