package com.velsavia.apps.convert;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An {@link java.awt.event.ActionListener}
 * for the mode toggle buttons in the Bruker2Dicom frame.
 */
final class ModeToggleListener implements ActionListener
{
	final Bruker2DicomFrame frame;

	ModeToggleListener(Bruker2DicomFrame frame)
	{
		this.frame = frame;
	}

	/**
	 * Called when a mode toggle is selected (i.e. save to file or load in ImageDisplayer).
	 *
	 * @param actionEvent the action event.
	 */
	@Override
	public void actionPerformed(ActionEvent actionEvent)
	{
		// Both the save-to-disk and load toggles share this listener. Either choice re-evaluates
		// the retrieve button for the new mode.
		this.frame.updateRetrieveButton();
	}

}
