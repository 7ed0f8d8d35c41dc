/*
 * Hands the Purge database menu event straight to the frame's purgeDatabase method; the event
 * itself is never read.
 */
package com.velsavia.dicom.db;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener for the Purge database menu item.
 */
final class PurgeDatabaseAction implements ActionListener
{
	private final DatabaseManagerFrame frame;

	PurgeDatabaseAction(DatabaseManagerFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		this.frame.purgeDatabase();
	}
}
