/*
 * Passes the Import images menu choice straight to the frame's importImages method and ignores the
 * event's details.
 */
package com.velsavia.dicom.db;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener for the Import images menu item.
 */
final class ImportImagesAction implements ActionListener
{
	private final DatabaseManagerFrame frame;

	ImportImagesAction(DatabaseManagerFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		this.frame.importImages();
	}
}
