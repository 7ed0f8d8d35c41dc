/*
 * Forwards mouse motion inside a PlotPanel to that panel: on each move or drag, while it has a
 * cursor listener, the panel reports the series point under the pointer's X and stores that X for
 * repainting.
 */
package com.velsavia.plot;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

/**
 * Handles the mouse within a PlotPanel, so we can update the cursor display.
 */
class PlotMouseHandler
	implements MouseMotionListener
{
	final PlotPanel plot;
	
	PlotMouseHandler(PlotPanel plot)
	{
		this.plot = plot;
	}

	@Override
	public void mouseDragged(MouseEvent e)
	{
		// With no cursor listener, motion is ignored and cursorX keeps its last value.
		if (this.plot.cursorListener != null)
		{
			this.plot.updateCursor(this.plot.cursorListener, e.getX());
			this.plot.cursorX = e.getX();
		}
	}

	@Override
	public void mouseMoved(MouseEvent e)
	{
		if (this.plot.cursorListener != null)
		{
			this.plot.updateCursor(this.plot.cursorListener, e.getX());
			this.plot.cursorX = e.getX();
		}
	}
}
