package com.velsavia.geom3d;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * The panel shown in place of the 3-D canvas when no 3-D graphics can be had: it explains why.
 */
class ErrorPanel extends JPanel
{
	/**
	 * Creates the panel.
	 *
	 * @param message the reason, possibly of several lines.
	 */
	ErrorPanel(final String message)
	{
		super(new BorderLayout());
		final JTextArea text = new JTextArea("3-D display is not available:\n" + message);
		text.setEditable(false);
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		this.add(text, BorderLayout.CENTER);
		this.setPreferredSize(new Dimension(ImageDisplayCanvas3D.DEFAULT_SIZE, ImageDisplayCanvas3D.DEFAULT_SIZE));
	}
}
