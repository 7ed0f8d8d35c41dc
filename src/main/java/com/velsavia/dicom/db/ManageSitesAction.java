/*
 * Opens the trial-site management dialogs for the Database Manager frame when the menu item fires;
 * the true argument selects sites rather than time points.
 */
package com.velsavia.dicom.db;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener for the Manage trial sites menu item.
 */
final class ManageSitesAction implements ActionListener
{
	private final DatabaseManagerFrame frame;

	ManageSitesAction(DatabaseManagerFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		TimePointDialogs.manage(this.frame, true);
	}
}
