/*
 * A button that hides a given window when pressed, through a DoneButtonActionListener; the
 * one-argument constructor supplies the default text and tool tip.
 */
package com.velsavia.util;

import java.awt.Window;

import javax.swing.JButton;

/**
 * A "Done" button that hides the window it belongs to.
 */
public class DoneButton extends JButton
{
	/**
	 * Creates the button.
	 *
	 * @param window the window to hide when the button is pressed.
	 */
	public DoneButton(Window window)
	{
		this(window, "Done", "Finish");
	}

	/**
	 * Creates the button.
	 *
	 * @param window  the window to hide when the button is pressed.
	 * @param text    the button's text.
	 * @param toolTip the button's tool tip.
	 */
	public DoneButton(Window window, String text, String toolTip)
	{
		super(text);
		this.setToolTipText(toolTip);
		// The margin comes from ComponentUtils.NULL_INSETS instead of the look and feel's default.
		this.setMargin(ComponentUtils.NULL_INSETS);
		this.addActionListener(new DoneButtonActionListener(window));
	}
}
