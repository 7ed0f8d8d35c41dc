/*
 * Builds a fresh popup menu for the study tree each time the popup gesture occurs. It holds fixed
 * study and series entries, one entry per TaskType, and Delete and Undelete. Each entry calls the
 * frame on the paths selected when the menu opened, and an InvalidArgumentException from that call
 * is shown as an error.
 */
package com.velsavia.dicom.db;

import com.velsavia.util.InvalidArgumentException;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreePath;

/**
 * Shows the popup menu of the result tree, with the operations on the selected studies and series.
 */
final class TreeMouseListener extends MouseAdapter
{
	private final DatabaseManagerFrame frame;

	TreeMouseListener(DatabaseManagerFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
		// Both press and release are checked because Swing reports the popup trigger on press on
		// some platforms and on release on others.
		this.maybeShowPopup(e);
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		this.maybeShowPopup(e);
	}

	private void maybeShowPopup(MouseEvent e)
	{
		if (!e.isPopupTrigger() || this.frame.studyTree == null)
			return;
		// The paths are captured now, so later selection changes don't alter what a menu entry
		// acts on; with no selection no menu appears.
		final TreePath[] paths = this.frame.studyTree.getSelectionPaths();
		if (paths == null)
			return;
		JPopupMenu menu = new JPopupMenu();
		add(menu, "Assign to trial ...", () -> this.frame.assignToTrial(paths));
		add(menu, "Assign time point ...", () -> this.frame.assignStudies(paths));
		add(menu, "Edit studies ...", () -> this.frame.editStudies(paths));
		add(menu, "Edit series ...", () -> this.frame.editSeries(paths));
		for (final TaskType task : TaskType.values())
			add(menu, task.label, () -> this.frame.runStudyTask(paths, task));
		menu.addSeparator();
		add(menu, "Delete", () -> this.frame.setItemsDeleted(paths, true));
		add(menu, "Undelete", () -> this.frame.setItemsDeleted(paths, false));
		menu.show(e.getComponent(), e.getX(), e.getY());
	}

	/**
	 * An operation of the menu.
	 */
	private interface Operation
	{
		void run() throws InvalidArgumentException;
	}

	private void add(JPopupMenu menu, String label, final Operation operation)
	{
		JMenuItem item = new JMenuItem(label);
		item.addActionListener(ae -> {
			try
			{
				// Only InvalidArgumentException is caught here; unchecked exceptions leave the
				// listener.
				operation.run();
			}
			catch (InvalidArgumentException iae)
			{
				this.frame.showError(iae.getMessage());
			}
		});
		menu.add(item);
	}
}
