/*
 * Reacts to the manual slice count check box. It asks the owner frame to update the slice
 * locations, then enables the slice count label and spinner, then updates the slice locations
 * again.
 */
package com.velsavia.apps.cardiac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A listener for the manual slice count toggle check box in the {@link SliceSegmentsPanel}.
 */
class ManualSlicesToggleListener implements ActionListener
{
	final CardiacSegmentalAnalysisFrame frame;
	final SliceSegmentsPanel panel;

	ManualSlicesToggleListener(SliceSegmentsPanel panel, CardiacSegmentalAnalysisFrame frame)
	{
		this.panel = panel;
		this.frame = frame;
	}

	public void actionPerformed(ActionEvent e)
	{
		this.panel.owner.updateSliceLocations();
		// The label and spinner are enabled only while the box is ticked, so the slice count can
		// be edited only in manual mode.
		panel.slicesLabel.setEnabled(panel.manualSlicesCheckBox.isSelected());
		panel.slicesSpinner.setEnabled(panel.manualSlicesCheckBox.isSelected());
		this.panel.owner.updateSliceLocations();
	}
}
