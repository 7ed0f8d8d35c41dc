/*
 * Shows the trial assignment dialog in new-trial mode when the menu item fires.
 */
package com.velsavia.dicom.db;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener for the New trial menu item.
 */
final class NewTrialAction implements ActionListener
{
	private final DatabaseManagerFrame frame;

	NewTrialAction(DatabaseManagerFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			new AssignTrialDialog(this.frame, null, TrialAction.NEW_TRIAL).setVisible(true);
		}
		catch (Exception ex)
		{
			// Any failure while building or showing the dialog goes to the frame's error display
			// instead of escaping the event handler.
			this.frame.showError(ex.getMessage());
		}
	}
}
