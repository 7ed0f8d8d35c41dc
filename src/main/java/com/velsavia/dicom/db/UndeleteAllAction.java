/*
 * Menu listener that passes each activation straight to the frame's undeleteAll, keeping no state
 * besides the frame.
 */
package com.velsavia.dicom.db;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener for the Undelete all menu item.
 */
final class UndeleteAllAction implements ActionListener
{
	private final DatabaseManagerFrame frame;

	UndeleteAllAction(DatabaseManagerFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		this.frame.undeleteAll();
	}
}
