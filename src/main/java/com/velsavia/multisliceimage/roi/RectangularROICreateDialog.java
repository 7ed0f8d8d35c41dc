/*
 * Dialog with four spinners, in mm, whose values become a RectangularROI when the base dialog asks
 * for createROI; the defaults give 10 by 10 mm with x and y at -5.
 */
package com.velsavia.multisliceimage.roi;

import javax.swing.JSpinner;

/**
 * A dialog in which the user types the position and size of a new rectangular ROI.
 */
public class RectangularROICreateDialog extends ROICreateDialog
{
	private final JSpinner x, y, width, height;

	/**
	 * Creates the dialog.
	 *
	 * @param frame the frame to which created ROIs are added.
	 */
	public RectangularROICreateDialog(CanAddROIToFrame frame)
	{
		super(frame, "Create Rectangular ROI");
		this.x = this.addField("X (mm)", -5.0);
		this.y = this.addField("Y (mm)", -5.0);
		this.width = this.addField(RectangularROI.WIDTHTOKEN + " (mm)", 10.0);
		this.height = this.addField(RectangularROI.HEIGHTTOKEN + " (mm)", 10.0);
		// Sizes the dialog only after all four fields are added.
		this.pack();
	}

	@Override
	ROI createROI() throws ROIException
	{
		return new RectangularROI(valueOf(this.x), valueOf(this.y), valueOf(this.width), valueOf(this.height));
	}
}
