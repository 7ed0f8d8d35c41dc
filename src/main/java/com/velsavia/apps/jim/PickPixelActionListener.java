package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A listener that can be attached to a JMenuItem, JButton or other ActionItem to perform the pick pixel function.
 */
class PickPixelActionListener implements ActionListener
{
	private final MainDisplayFrame frame;


	/**
	 * The constructor.
	 * @param frame the <code>MainDisplayFrame</code> calling this action listener.
	 */
	PickPixelActionListener(final MainDisplayFrame frame)
	{
		this.frame = frame;
	}

	/**
	 * Performs action corresponding to this listener.
	 * @param actionEvent an event for this action.
	 */
	@Override
	public void actionPerformed(final ActionEvent actionEvent)
	{
		// if there is no current image, return
		if (this.frame.getImage() == null)
		{
			// Pick mode is entered only when an image is loaded; otherwise the user sees an error
			// and the frame's mode is left unchanged.
			this.frame.showError("no image is loaded");
			return;
		}

		// set up the frame to allow pixel picking
		this.frame.startIntensityPick();
	}

} // end of PickPixelActionListener class
