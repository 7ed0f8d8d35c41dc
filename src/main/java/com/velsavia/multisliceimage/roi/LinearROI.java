package com.velsavia.multisliceimage.roi;

import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;

import java.awt.geom.Point2D;

/**
 * A ROI that is a line, straight or curved, with no area.
 */
public interface LinearROI
{
	/**
	 * Returns the length, in mm.
	 */
	double getLength();

	/**
	 * Returns the pixel values along the line, one a pixel width apart, as (distance in mm, value).
	 */
	Point2D[] getIntensityProfile(Object pixels, PixelDataType type, int nCols, int nRows, int offset,
								  float w, float h, ComplexMode complexMode);
}
