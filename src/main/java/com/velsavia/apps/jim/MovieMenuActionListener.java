/*
 * Handles the movie menu items by finding the MovieFrame that holds the clicked item and calling
 * the matching action on it, so one listener can serve the menus of several frames.
 */
package com.velsavia.apps.jim;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPopupMenu;

/**
 * Runs the movie items of a movie frame's menus: load a movie from a stack, export an animated
 * GIF, load and unload ROIs. The frame is the one whose menu the item stands in.
 */
final class MovieMenuActionListener implements ActionListener
{
	@Override
	public void actionPerformed(final ActionEvent e)
	{
		final MovieFrame frame = MovieMenuActionListener.findFrame((Component) e.getSource());
		if (frame == null)
			return;
		final String command = e.getActionCommand();
		if (command.equals("Load Movie from Stack ..."))
			frame.showLoadStackDialog();
		else if (command.equals("Export Animated GIF ..."))
			frame.showExportDialog();
		else if (command.equals("Load ROIs ..."))
			frame.loadRois();
		else if (command.equals("Unload ROIs"))
			frame.unloadRois();
	}

	/**
	 * Finds the movie frame a menu item stands in.
	 *
	 * @param item the menu item.
	 * @return the frame, or null.
	 */
	private static MovieFrame findFrame(Component item)
	{
		// A popup menu is not inside its owner in the parent chain, so the walk jumps to the
		// popup's invoker. It climbs until it finds a MovieFrame, or reaches the top and returns
		// null.
		while (item != null && !(item instanceof MovieFrame))
			item = item instanceof JPopupMenu ? ((JPopupMenu) item).getInvoker() : item.getParent();
		return (MovieFrame) item;
	}
} // MovieMenuActionListener
