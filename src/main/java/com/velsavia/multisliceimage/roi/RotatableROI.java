package com.velsavia.multisliceimage.roi;

import java.awt.geom.Point2D;

/**
 * A ROI that can be rotated about its centre.
 */
public interface RotatableROI
{
	/**
	 * Returns the centre, in mm.
	 */
	Point2D getCentre();

	/**
	 * Returns the angle of rotation, in radians.
	 */
	double getTheta();

	/**
	 * Sets the angle of rotation, in radians.
	 */
	void setTheta(double theta);
}
