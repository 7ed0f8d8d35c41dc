package com.velsavia.apps.mask;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An {@link java.awt.event.ActionListener} for showing one of the image fileName panels and unshowing the other.
 */
final class VisibilityToggleListener implements ActionListener
{
	final MaskingFrame dialog;

	/**
	 * Constructor.
	 *
	 * @param dialog the MaskingFrame.
	 */
	VisibilityToggleListener(final MaskingFrame dialog)
	{
		this.dialog = dialog;
	}


	/**
	 * Switches the visibility of the ROI file name panel and the mask image panel.
	 */
	public void actionPerformed(ActionEvent e)
	{
		// Exactly one of the two panels is visible at any time: the mask image panel when its
		// button is selected, otherwise the ROI file panel.
		if (this.dialog.maskImageButton.isSelected())
		{
			this.dialog.maskImagePanel.setVisible(true);
			this.dialog.roiFilePanel.setVisible(false);
		}
		else
		{
			this.dialog.maskImagePanel.setVisible(false);
			this.dialog.roiFilePanel.setVisible(true);
		}
		// Repacks so the frame resizes to fit whichever panel is now shown.
		this.dialog.pack();
	}
} // class VisibilityToggleListener
