/*
 * Makes the movie's play-forwards button, a ">" with no margin, which sends the action command
 * "Play" when clicked.
 */
package com.velsavia.apps.jim;

import com.velsavia.util.ComponentUtils;

import javax.swing.JButton;

/**
 * A button for playing the movie forwards.
 */
final class StartButton extends JButton
{
	/**
	 * Creates a button for playing the movie forwards.
	 */
	public StartButton()
	{
		super(">");
		this.setMargin(ComponentUtils.NULL_INSETS);
		this.setToolTipText("Play the movie forwards");
		this.setActionCommand("Play");
	}
} // StartButton
