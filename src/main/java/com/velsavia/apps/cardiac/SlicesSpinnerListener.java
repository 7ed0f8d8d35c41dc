/*
 * Responds to each change of the slice count spinner by asking the panel's owner frame to update
 * the slice locations.
 */
package com.velsavia.apps.cardiac;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A listener to the slices spinner in the
 * {@link SliceSegmentsPanel}.
 */
class SlicesSpinnerListener implements ChangeListener
{
    final CardiacSegmentalAnalysisFrame frame;
    final SliceSegmentsPanel panel;

    SlicesSpinnerListener(SliceSegmentsPanel panel, CardiacSegmentalAnalysisFrame frame)
    {
        this.panel = panel;
        this.frame = frame;
    }

    public void stateChanged(ChangeEvent e)
    {
		// Reached through the panel's owner rather than through this listener's own frame field.
		this.panel.owner.updateSliceLocations();
    }
}
