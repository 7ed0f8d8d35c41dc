/*
 * Makes the movie's forwards-then-backwards button, a "<>" with no margin, which sends the action
 * command "YoYo" when clicked.
 */
package com.velsavia.apps.jim;

import com.velsavia.util.ComponentUtils;

import javax.swing.JButton;

/**
 * A button for playing the movie forwards then backwards, over and over.
 */
final class YoYoButton extends JButton
{
	/**
	 * Creates a button for playing the movie forwards then backwards.
	 */
	public YoYoButton()
	{
		super("<>");
		this.setMargin(ComponentUtils.NULL_INSETS);
		this.setToolTipText("Play the movie forwards then backwards");
		this.setActionCommand("YoYo");
	}
} // YoYoButton
