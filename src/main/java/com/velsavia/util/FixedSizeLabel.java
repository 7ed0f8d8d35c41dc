/*
 * A label whose preferred, minimum and maximum sizes are all the same width and height, so layout
 * managers that honour these sizes neither grow nor shrink it.
 */
package com.velsavia.util;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JLabel;

/**
 * A label of a fixed size, so that labels in rows line up whatever their text.
 */
public class FixedSizeLabel extends JLabel
{
	/**
	 * Creates the label.
	 *
	 * @param text   the text.
	 * @param width  the width in pixels.
	 * @param height the height in pixels.
	 * @param colour the colour of the text.
	 */
	public FixedSizeLabel(String text, int width, int height, Color colour)
	{
		super(text);
		this.setForeground(colour);
		Dimension size = new Dimension(width, height);
		this.setPreferredSize(size);
		this.setMinimumSize(size);
		this.setMaximumSize(size);
	}
}
