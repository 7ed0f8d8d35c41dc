package com.velsavia.multisliceimage.roi;

import java.awt.geom.Point2D;

import javax.vecmath.Point2d;

/**
 * A data type to keep track of the positions of a radial divider as its slice selection is changed.
 */
class RadialDividerPosition
{
	/**
	 * The positions of the centre.
	 */
	final Point2d centre;

	/**
	 * The positions of the centre for use in draw()ing method.
	 */
	Point2D drawCentre = null;

	/**
	 * The handle used for the divider.
	 */
	InsertionPointHandle handle = null;

	/**
	 * Constructor.
	 *
	 * @param centre the centre of the position.
	 */
	RadialDividerPosition(final Point2d centre)
	{
		// The centre is in mm, whereas drawCentre is in panel pixels.
		this.centre = centre;
	}

	/**
	 * Sets the drawing position of the centre and the handle.
	 *
	 * @param drawCentre the positions of the centre.
	 * @param handle the handle.
	 */
	void setDrawPosition(final Point2D drawCentre, final InsertionPointHandle handle)
	{
		// Both are set together because setTheta(Point, int) uses drawCentre once it sees a
		// non-null handle.
		this.drawCentre = drawCentre;
		this.handle = handle;
	} // setDrawPosition
} // class RadialDividerPosition
