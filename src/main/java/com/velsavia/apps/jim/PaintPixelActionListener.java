package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A listener that can be attached to a JMenuItem, JButton or other ActionItem to perform the paint pixel function.
 */
class PaintPixelActionListener implements ActionListener
                                    {
	private final MainDisplayFrame frame;


	/**
	 * The constructor.
	 * @param frame the <code>MainDisplayFrame</code> calling this action listener.
	 */
	PaintPixelActionListener(final MainDisplayFrame frame)
	{
		this.frame = frame;
	}

	/**
	 * Performs action corresponding to this listener.
	 * @param actionEvent an event for this action.
	 */
    @Override
    public void actionPerformed(ActionEvent actionEvent)
	{
		// if there is no current image, return
		if (this.frame.getImage() == null)
		{
			// Painting mode is entered only when an image is loaded; otherwise the user sees an
			// error and nothing else changes.
			this.frame.showError("no image is loaded");
			return;
		}

		// set up the frame to allow painting in the display panel
		this.frame.startPainting();
	}

} // end of PaintPixelActionListener class
