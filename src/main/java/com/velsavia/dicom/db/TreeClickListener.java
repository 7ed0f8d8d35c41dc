/*
 * Runs after each mouse release on the B0Smoothness tree. Both buttons follow whether any path is
 * selected, and the Delete button's label switches to Undelete when allDeleted holds for the whole
 * selection.
 */
package com.velsavia.dicom.db;

import com.velsavia.importer.Patient;
import com.velsavia.tree.B0Smoothness;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Keeps the Assign and Delete buttons in step with the selection of the result tree: they are
 * enabled when something is selected, and Delete becomes Undelete when all of it is deleted.
 */
final class TreeClickListener extends MouseAdapter
{
	private final DatabaseManagerFrame frame;
	private final B0Smoothness tree;

	TreeClickListener(DatabaseManagerFrame frame, B0Smoothness tree)
	{
		this.frame = frame;
		this.tree = tree;
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		TreePath[] paths = this.tree.getSelectionPaths();
		boolean selected = paths != null && paths.length > 0;
		this.frame.assignButton.setEnabled(selected);
		this.frame.deleteButton.setEnabled(selected);
		// allDeleted is only reached with a non-empty selection, because the && stops when
		// selected is false.
		this.frame.deleteButton.setText(selected && allDeleted(paths) ? "Undelete Selected" : "Delete Selected");
	}

	/**
	 * Returns whether all the selected items are flagged as deleted.
	 */
	static boolean allDeleted(TreePath[] paths)
	{
		for (TreePath path : paths)
		{
			Object userObject = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
			// Any node whose user object is not a Patient, or whose Patient reports false from
			// isAnonymized, makes the answer false at once.
			if (!(userObject instanceof Patient) || !((Patient) userObject).isAnonymized())
				return false;
		}
		return true;
	}
}
