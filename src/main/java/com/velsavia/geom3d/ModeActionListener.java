package com.velsavia.geom3d;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An ActionListener which is invoked when the display mode (surface or outlines) is changed.
 */
class ModeActionListener implements ActionListener
{
	final ROISelectionDialog dialog;

	ModeActionListener(final ROISelectionDialog dialog)
	{
		this.dialog = dialog;
	}

	/**
	 * ActionListener for display mode.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Fill, cut-out and rendering-style controls only apply to surfaces, so they are disabled
		// in outline mode. update() then redraws in the new mode.
		this.dialog.cutOutCheckBox.setEnabled(this.dialog.surfaceButton.isSelected());
		this.dialog.fillButton.setEnabled(this.dialog.surfaceButton.isSelected());
		this.dialog.wireFrameButton.setEnabled(this.dialog.surfaceButton.isSelected());
		this.dialog.pointsButton.setEnabled(this.dialog.surfaceButton.isSelected());
		this.dialog.update();
	}
}
