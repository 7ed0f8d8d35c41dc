/*
 * Toggles the deleted flag of the items selected in the frame's study tree, then puts the button
 * label back to its default.
 */
package com.velsavia.dicom.db;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener for the Delete Selected button: it deletes the selected items, or undeletes them if all are deleted.
 */
final class DeleteSelectedAction implements ActionListener
{
	private final DatabaseManagerFrame frame;

	DeleteSelectedAction(DatabaseManagerFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		if (this.frame.studyTree != null)
		{
			javax.swing.tree.TreePath[] paths = this.frame.studyTree.getSelectionPaths();
			// With no selection the paths are null and the call asks to delete; when every
			// selected item is already deleted it asks to undelete.
			this.frame.setItemsDeleted(paths, paths == null || !TreeClickListener.allDeleted(paths));
			this.frame.deleteButton.setText("Delete Selected");
		}
	}
}
