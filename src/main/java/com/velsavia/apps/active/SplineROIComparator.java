/*
 * Compares ROIs by centroid y and breaks ties on x, both with Double.compare, so centroids (5, 2)
 * and (1, 2) sort with (1, 2) first.
 */
package com.velsavia.apps.active;

import com.velsavia.multisliceimage.roi.SplineROI;

import java.util.Comparator;

import javax.vecmath.Point2d;

/**
 * Orders the ROIs of a slice by the y, then the x, coordinate of their centroids.
 */
class SplineROIComparator implements Comparator<SplineROI>
{
	@Override
	public int compare(final SplineROI roi1, final SplineROI roi2)
	{
		Point2d c1 = roi1.getCentroid();
		Point2d c2 = roi2.getCentroid();
		int result = Double.compare(c1.y, c2.y);
		return result != 0 ? result : Double.compare(c1.x, c2.x);
	}
}
