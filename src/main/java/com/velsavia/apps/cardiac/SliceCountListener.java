package com.velsavia.apps.cardiac;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A listener to the slice count spinner in the {@link SliceSegmentsPanel}.
 */
class SliceCountListener implements ChangeListener
{
	final CardiacSegmentalAnalysisFrame frame;
	final SliceSegmentsPanel panel;

	SliceCountListener(SliceSegmentsPanel panel, CardiacSegmentalAnalysisFrame frame)
	{
		this.panel = panel;
		this.frame = frame;
	}

	public void stateChanged(ChangeEvent e)
	{
		// Any spinner change refreshes the roaming response through the panel's frame. The event
		// itself is not examined.
		this.panel.frame.updateRoamingResponse(true);
	}
}
