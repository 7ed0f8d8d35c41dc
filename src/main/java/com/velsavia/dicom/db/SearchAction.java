/*
 * Starts a database search through the frame whenever it fires; SearchPanel attaches one to each
 * of its text fields, so pressing Enter in any of them starts a search.
 */
package com.velsavia.dicom.db;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener that starts a search of the database.
 */
final class SearchAction implements ActionListener
{
	private final DatabaseManagerFrame frame;

	SearchAction(DatabaseManagerFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		this.frame.startSearch();
	}
}
