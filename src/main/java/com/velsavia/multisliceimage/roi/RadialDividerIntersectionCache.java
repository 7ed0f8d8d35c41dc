package com.velsavia.multisliceimage.roi;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point2d;

/**
 * Intersection cache used by {@link RadialDivider}.
 */
class RadialDividerIntersectionCache
{
	/**
	 * The divider for which this object is caching intersections.
	 */
	final RadialDivider divider;

	/**
	 * The movie frame to which this cache is applied.
	 */
	private final int movieFrame;

	/**
	 * The ROIs at the time when the intersections were calculated.
	 */
	private final List<ROI> cachedROIs;

	/**
	 * The cached intersections.
	 */
	private ROI[][] intersections;

	/**
	 * Constructor.
	 *
	 * @param divider the divider this cache is intersecting.
	 * @param movieFrame the movie frame.
	 */
	RadialDividerIntersectionCache(final RadialDivider divider, final int movieFrame)
	{
		this.divider = divider;
		this.cachedROIs = new ArrayList<>(3);
		this.intersections = null;
		this.movieFrame = movieFrame;
	}

	/**
	 * Tests if the ROIs have changed since the last time they were stored. If they have, or if an intersection has
	 * never been calculated, then the intersections are recalculated and returned, otherwise the cached version is
	 * returned.
	 *
	 * @param rois the ROIs with which to intersect.
	 */
	ROI[][] getIntersections(final List<ROI> rois)
	{
		// determine if the ROIs are the same as those that were used to generate the intersections
		if (this.cachedROIs.size() == rois.size()) // potential match; check all ROIs are equivalent.
		{
			int i = 0;
			for (ROI r : rois)
			{
				// ROIs are compared in order, so reordering the same ROIs also invalidates the
				// cache.
				if (!this.cachedROIs.get(i).equals(r))
				{
					this.cachedROIs.clear();
					this.intersections = null;
					break;
				}
				i++;
			} // for each ROI
		} // if there was potentially a match
		else // wrong number of ROIs, clear cache
		{
			this.cachedROIs.clear();
			this.intersections = null;
		}

		// now that we've checked that the ROIs aren't the same, see whether we need to calculate the intersections
		if (this.intersections == null)
		{
			this.intersections = new ROI[this.divider.nSegments][];
			// This reads the position before getHollowROI below replaces it, so a position for
			// this frame must already exist.
			final Point2d polarCentre = this.divider.positions.get(this.movieFrame).centre;
			final HollowROI hollow = this.divider.getHollowROI(rois, this.movieFrame);
			double startAngle = this.divider.theta;
			double dangle = 2 * Math.PI / (double)this.divider.nSegments;
			if (this.divider.counterClockwiseSegments)
			{
				dangle *= -1.0;
			}
			// A line as long as the largest Feret diameter, starting inside the contour, reaches
			// past the outer contour.
			final double maxFeret = hollow.getFeret().getMax();
			final double maxRadius = maxFeret;

			// calculate the intersection of each segment's radial line with the hollow ROI
			for (int segmentNumber = 0; segmentNumber < this.divider.nSegments; segmentNumber++)
			{
				double segAngle = startAngle + (double)segmentNumber * dangle;
				LineROI radiusLineROI = new LineROI(
					polarCentre.getX(), polarCentre.getY(),
					polarCentre.getX() + maxRadius * Math.cos(segAngle),
					polarCentre.getY() + maxRadius * Math.sin(segAngle));
				List<ROI> newIntersection = hollow.intersect(radiusLineROI);
				// A line that misses the ROI gives an empty array for that segment, and draw skips
				// it.
				this.intersections[segmentNumber] = new ROI[newIntersection.size()];
				int i = 0;
				for (ROI r : newIntersection)
				{
					this.intersections[segmentNumber][i++] = r;
				}
			} // for each segment

			// now cache the ROIs that we've used
			for (ROI r : rois)
			{
				// Clones are stored so that a later change to the caller's ROIs shows up as a
				// mismatch instead of being compared with itself.
				this.cachedROIs.add(r.clone());
			}
		} // if there is no intersection cache
		return this.intersections;
	}

} // class RadialDividerIntersectionCache
