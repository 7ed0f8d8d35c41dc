/*
 * Shows a read-only text area explaining why 3-D display is unavailable, sized like the 3-D canvas
 * so that the layout holds.
 */
package com.velsavia.geom3d;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JTextArea;

import com.velsavia.util.UIScaling;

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
		// Wraps at word boundaries, so long reasons stay within the panel's width.
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		this.add(text, BorderLayout.CENTER);
		// the canvas's size, without loading the canvas class, which needs Java 3D
		this.setPreferredSize(new Dimension(UIScaling.scaleInt(ImageDisplayCanvas3D.DESIGN_DEFAULT_SIZE), UIScaling.scaleInt(ImageDisplayCanvas3D.DESIGN_DEFAULT_SIZE)));
	}
}
