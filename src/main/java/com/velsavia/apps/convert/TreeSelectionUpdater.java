package com.velsavia.apps.convert;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * A TreeSelectionListener that will update the Bruker2Dicom frame when the tree selection changes.
 */
final class TreeSelectionUpdater implements TreeSelectionListener
{
	final Bruker2DicomFrame frame;

	TreeSelectionUpdater(Bruker2DicomFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void valueChanged(TreeSelectionEvent e)
	{
		// Keeps the retrieve button's label and enabled state in step with the current tree
		// selection.
		this.frame.updateRetrieveButton();
	}

}
