/*
 * Opens the time-point management dialogs for the Database Manager frame when the menu item fires;
 * the false argument selects time points rather than trial sites.
 */
package com.velsavia.dicom.db;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener for the Manage trial time points menu item.
 */
final class ManageTimePointsAction implements ActionListener
{
	private final DatabaseManagerFrame frame;

	ManageTimePointsAction(DatabaseManagerFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		TimePointDialogs.manage(this.frame, false);
	}
}
