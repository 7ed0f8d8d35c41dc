package com.velsavia.apps.cardiac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A listener to the manual slices check box in the {@link SliceSegmentsPanel}.
 */
class ManualSlicesActionListener implements ActionListener
{
	final CardiacSegmentalAnalysisFrame frame;
	final SliceSegmentsPanel panel;

	ManualSlicesActionListener(SliceSegmentsPanel panel, CardiacSegmentalAnalysisFrame frame)
	{
		this.panel = panel;
		this.frame = frame;
	}

	@Override
	public void actionPerformed(ActionEvent actionEvent)
	{
		// Toggling the manual check box refreshes the roaming response through the panel's frame.
		// ManualSlicesToggleListener handles the enable state separately.
		this.panel.frame.updateRoamingResponse(true);
	}
}
