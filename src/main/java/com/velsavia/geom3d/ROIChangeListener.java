package com.velsavia.geom3d;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A ChangeListener that is notified when a ROI file is selected for display in 3-D.
 */
class ROIChangeListener implements ChangeListener
{
	/** the parent dialog. */
	final ROISelectionDialog dialog;

	/**
	 * Constructor.
	 *
	 * @param dialog the parent dialog.
	 */
	ROIChangeListener(final ROISelectionDialog dialog)
	{
		this.dialog = dialog;
	}

	/**
	 * Updates the 3-D image when the user selects a new ROI file.
	 *
	 * @param e the event that characterises the change.
	 */
	@Override
	public void stateChanged(final ChangeEvent e)
	{
		// Any change to the ROI file selection, including clearing it, cancels the current load
		// and starts a new one.
		this.dialog.update();
	}

}
