package com.velsavia.video;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Saves the current recording.
 */
class SaveAction implements ActionListener
{
	/**
	 * The dialog.
	 */
	final VideoRecorderDialog dialog;
	
	/**
	 * Constructor to initialise the object.
	 * @param dialog the dialog.
	 */
	SaveAction(final VideoRecorderDialog dialog)
	{
		this.dialog = dialog;
	} // constructor
	
	/**
	 * Respond to a press of a save button.
	 * @param action the ActionEvent.
	 */
	@Override
	public void actionPerformed(final ActionEvent action)
	{
		// Saving is done by stopping: the capture thread sees the STOPPED state and finishes the
		// movie without discarding it.
		this.dialog.stopRecording();
	} // actionPerformed
	
} // SaveAction class

/* end of SaveAction class */
