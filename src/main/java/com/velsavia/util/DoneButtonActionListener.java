/*
 * Hides the window given at construction whenever an action fires; the window is only made
 * invisible, not disposed, so it can be shown again.
 */
package com.velsavia.util;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Hides a window when its Done button is pressed.
 */
public class DoneButtonActionListener implements ActionListener
{
	private final Window window;

	/**
	 * Creates the listener.
	 *
	 * @param window the window to hide.
	 */
	public DoneButtonActionListener(Window window)
	{
		this.window = window;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		this.window.setVisible(false);
	}
}
