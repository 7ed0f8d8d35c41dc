package com.velsavia.apps.jim;

import com.velsavia.util.ComponentUtils;

import javax.swing.JButton;

/**
 * A button that gives a user access to information about a viewable image.
 */
class InfoButton extends JButton
{
	InfoButton(ImageDisplayFrame frame)
	{
		super("Info");
		this.setMargin(ComponentUtils.NULL_INSETS);
		this.setToolTipText("Show information about this image");
		// The listener holds the frame, not an image, so each click shows whichever image is
		// loaded at that moment.
		this.addActionListener(new InfoButton$InfoButtonActionListener(frame));
	}
}
