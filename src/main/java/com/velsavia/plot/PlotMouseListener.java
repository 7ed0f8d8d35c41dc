/*
 * Drives a plot's cursor read-out from the mouse, and does nothing while the plot has no cursor
 * listener. A press moves the cursor to the press's x, and leaving the plot clears the cursor
 * position before the read-out is refreshed.
 */
package com.velsavia.plot;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Shows the read-out where the mouse is pressed on a plot, and clears it when the mouse leaves the plot.
 */
class PlotMouseListener extends MouseAdapter
{
	final PlotPanel plot;

	PlotMouseListener(final PlotPanel plot)
	{
		this.plot = plot;
	}

	@Override
	public void mousePressed(final MouseEvent e)
	{
		if (this.plot.cursorListener != null)
		{
			this.plot.updateCursor(this.plot.cursorListener, e.getX());
			this.plot.cursorX = e.getX();
		}
	}

	@Override
	public void mouseExited(final MouseEvent e)
	{
		if (this.plot.cursorListener != null)
		{
			this.plot.cursorX = null;
			this.plot.cursorListener.showXY();
		}
	}
}
