package com.velsavia.apps.fuzzy;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * ChangeListener to release the prior probability and edge affinity objects in the MSLesionFinderFrame when
 * the input images change.
 */
class LesionResetChangeListener implements ChangeListener
{
	/**
	 * This is the frame whose cached worker gets cleared.
	 */
	final MSLesionFinderFrame lesionFrame;

	/**
	 * Constructor.
	 *
	 * @param lesionFrame the frame for the tool.
	 */
	LesionResetChangeListener(MSLesionFinderFrame lesionFrame)
	{
		this.lesionFrame = lesionFrame;

	} // constructor

	@Override
	public void stateChanged(ChangeEvent e)
	{
		synchronized (this.lesionFrame)
		{
			// Dropping the worker makes the next doIt reopen the images and recompute the priors.
			// The lock matches doIt.
			this.lesionFrame.lesionWorker = null;
		}
	} // stateChanged()

} // class LesionResetChangeListener
