/*
 * Passes the study tree's selected paths to the frame's editSeries, or null when no tree is shown,
 * and reports a rejected selection as an error on the frame.
 */
package com.velsavia.dicom.db;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener for the Manage trial series menu item: it edits the trial series of the selected series.
 */
final class ManageSeriesAction implements ActionListener
{
	private final DatabaseManagerFrame frame;

	ManageSeriesAction(DatabaseManagerFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			this.frame.editSeries(this.frame.studyTree == null ? null : this.frame.studyTree.getSelectionPaths());
		}
		catch (com.velsavia.util.InvalidArgumentException iae)
		{
			this.frame.showError(iae.getMessage());
		}
	}
}
