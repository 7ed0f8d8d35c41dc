package com.velsavia.multisliceimage.roi;

import java.awt.geom.Rectangle2D;

/**
 * A ROI that can be stretched through the handles on its bounds.
 */
public interface StretchableROI
{
	/**
	 * Returns the bounds of the ROI as last drawn, in display coordinates.
	 */
	Rectangle2D getDisplayedBounds2D();

	/**
	 * Moves and scales the ROI about its centre.
	 */
	void move(double dx, double dy, double sx, double sy);
}
