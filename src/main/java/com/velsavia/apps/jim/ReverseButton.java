/*
 * Makes the movie's play-backwards button, a "<" with no margin, which sends the action command
 * "Reverse" when clicked.
 */
package com.velsavia.apps.jim;

import com.velsavia.util.ComponentUtils;

import javax.swing.JButton;

/**
 * A button for playing the movie backwards.
 */
final class ReverseButton extends JButton
{
	/**
	 * Creates a button for playing the movie backwards.
	 */
	public ReverseButton()
	{
		super("<");
		this.setMargin(ComponentUtils.NULL_INSETS);
		this.setToolTipText("Play the movie backwards");
		this.setActionCommand("Reverse");
	}
} // ReverseButton
