/*
 * Turns the movie buttons' action commands into calls on the player: Pause pauses it, and Play,
 * Reverse and YoYo start it in the matching mode.
 */
package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Passes the clicks of the movie's play, reverse, yo-yo and stop buttons to the movie player.
 */
final class MovieButtonActionListener implements ActionListener
{
	/**
	 * The movie player.
	 */
	private final MoviePlayerThread player;

	/**
	 * Creates the listener.
	 *
	 * @param player the movie player.
	 */
	MovieButtonActionListener(final MoviePlayerThread player)
	{
		this.player = player;
	}

	@Override
	public void actionPerformed(final ActionEvent e)
	{
		final String command = e.getActionCommand();
		// Commands must match these strings exactly; any other command does nothing.
		if (command.equals("Pause"))
			this.player.pause();
		else if (command.equals("Play"))
			this.player.play(MoviePlayerThread.Mode.FORWARDS);
		else if (command.equals("Reverse"))
			this.player.play(MoviePlayerThread.Mode.BACKWARDS);
		else if (command.equals("YoYo"))
			this.player.play(MoviePlayerThread.Mode.YOYO);
	}
} // MovieButtonActionListener
