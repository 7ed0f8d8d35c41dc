/*
 * Sends the tree's current selection to the frame's trial assignment when the Assign Selected
 * button is pressed. It does nothing while the frame has no study tree.
 */
package com.velsavia.dicom.db;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener for the Assign Selected to Trial button.
 */
final class AssignSelectedAction implements ActionListener
{
	private final DatabaseManagerFrame frame;

	AssignSelectedAction(DatabaseManagerFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// The tree can be null, and then the button press is ignored.
		if (this.frame.studyTree != null)
			this.frame.assignToTrial(this.frame.studyTree.getSelectionPaths());
	}
}
