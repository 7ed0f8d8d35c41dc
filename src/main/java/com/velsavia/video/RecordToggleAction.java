package com.velsavia.video;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Handles presses on the record button.
 */
class RecordToggleAction implements ActionListener
{
	/**
	 * The dialog.
	 */
	final VideoRecorderDialog dialog;
	
	/**
	 * Constructor to initialise the object.
	 * @param dialog the dialog.
	 */
	RecordToggleAction(final VideoRecorderDialog dialog)
	{
		this.dialog = dialog;
	} // constructor
	
	/**
	 * Respond to a press on the record button.
	 * @param action the ActionEvent.
	 */
	@Override
	public void actionPerformed(final ActionEvent action)
	{
		// The button's new selected state decides: selected with no recorder starts a recording,
		// selected with one resumes, deselected pauses.
		if (this.dialog.recordButton.isSelected())
			if (this.dialog.recorder == null)
				this.dialog.startRecording();
			else
				this.dialog.resumeRecording();
		else
			this.dialog.pauseRecording();
	} // actionPerformed

} // RecordToggleAction

/* end of RecordToggleAction class */
