/*
 * Turns each scroll bar change of a frame's display into a pan of its image pane, passing the bar
 * positions and the frame's linked-zoom flag to imagePane.setPan. While listening is false,
 * changes are ignored. Code that moves the bars itself can use this to stop the move from feeding
 * back into another pan.
 */
package com.velsavia.apps.jim;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Pans the image of a display frame when the scroll bars of its display move.
 */
final class ImageScrollChangeListener implements ChangeListener
{
	/**
	 * The frame.
	 */
	private final ImageDisplayFrame frame;

	/**
	 * Whether changes are acted on.
	 */
	private boolean listening = true;

	/**
	 * Creates the listener of a frame.
	 *
	 * @param frame the frame.
	 */
	ImageScrollChangeListener(final ImageDisplayFrame frame)
	{
		this.frame = frame;
	}

	/**
	 * Allows or prevents acting on changes, so that moving the bars from the code does not pan.
	 *
	 * @param listening true to act on changes.
	 */
	void setListening(final boolean listening)
	{
		this.listening = listening;
	}

	/**
	 * @return true if changes are acted on.
	 */
	boolean isListening()
	{
		return this.listening;
	}

	@Override
	public void stateChanged(final ChangeEvent e)
	{
		// the display is null while the frame is being built
		final ScrollableDisplay display = this.frame.scrollableDisplay;
		// The image pane is checked as well, since either may be null while the frame is built.
		if (!this.listening || display == null || this.frame.imagePane == null)
			return;
		this.frame.imagePane.setPan(display.getHorizontalPosition(), display.getVerticalPosition(), this.frame.isLinkedZoom());
	}
} // ImageScrollChangeListener
