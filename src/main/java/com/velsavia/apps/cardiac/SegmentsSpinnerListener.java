/*
 * Keeps one slice row's radial divider in step with that row's segments spinner. Each spinner
 * change passes the new segment count to the divider and flags the displayed image as modified. It
 * then clears the display's busy state.
 */
package com.velsavia.apps.cardiac;

import com.velsavia.apps.jim.ViewableImage;
import com.velsavia.display.DisplayableImage;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A listener to a radial divider segments spinner.
 */
class SegmentsSpinnerListener implements ChangeListener
{
	final SliceSegmentsPanel panel;
	final SliceSegmentsRow row;

	SegmentsSpinnerListener(final SliceSegmentsRow row, final SliceSegmentsPanel panel)
	{
		this.row = row;
		this.panel = panel;
	}

	public void stateChanged(ChangeEvent e)
	{
		// The value comes from row.getSegments(), so after each change the divider's segment count
		// matches the spinner.
		this.row.divider.setNSegments(this.row.getSegments());
		DisplayableImage di = this.row.panel.owner.imageDisplayer.getDisplayableImage();
		// Only a ViewableImage carries a modified flag; any other displayable image, or a null
		// one, skips this step.
		if (di instanceof ViewableImage)
			((ViewableImage)di).setModified(true);
		this.row.panel.frame.imageDisplayer.setBusy(false);
	}
}
