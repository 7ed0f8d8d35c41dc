package com.velsavia.video;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Listens for frame rate changes on the dialog.
 */
class FrameRateListener implements ChangeListener
{
	/**
	 * The dialog.
	 */
	final VideoRecorderDialog dialog;
	
	/**
	 * Constructor to initialise the object.
	 * @param dialog the dialog.
	 */
	FrameRateListener(final VideoRecorderDialog dialog)
	{
		this.dialog = dialog;
	} // constructor
	
	/**
	 * Respond to a change on the slider.
	 * @param e the ChangeEvent.
	 */
	@Override
	public void stateChanged(final ChangeEvent e)
	{
		// Shows the slider value as it moves, e.g. "Recorder: record at 15 f.p.s"; it fires for
		// every intermediate value while dragging.
		this.dialog.showStatus("record at "
									+ Integer.toString(this.dialog.getFramesPerSecond())
									+ " f.p.s");
	} // stateChanged
	
} // FrameRateListener class

/* end of FrameRateListener class */
