/*
 * Opens the trial dialog in its delete-trial mode with a null second argument; any exception from
 * building or showing it is reported on the frame as an error.
 */
package com.velsavia.dicom.db;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener for the Delete trial menu item.
 */
final class DeleteTrialAction implements ActionListener
{
	private final DatabaseManagerFrame frame;

	DeleteTrialAction(DatabaseManagerFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			new AssignTrialDialog(this.frame, null, TrialAction.DELETE_TRIAL).setVisible(true);
		}
		catch (Exception ex)
		{
			this.frame.showError(ex.getMessage());
		}
	}
}
