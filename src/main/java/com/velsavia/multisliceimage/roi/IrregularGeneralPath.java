/*
 * Converts an mm-space Area into ROIs. Its path is flattened into closed polygons, each polygon is
 * classed as outer or hole by the sign of its area, and each outer polygon is grouped with the
 * holes inside it into a HollowROI. The dilation, containment and intersection helpers do their
 * geometry with Area operations. They pass the result back through getROIs and copy slice and
 * other properties onto the ROIs it returns.
 */
package com.velsavia.multisliceimage.roi;

import java.awt.BasicStroke;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.vecmath.Point2d;

/**
 * Turns general regions (java.awt.geom.Area, in mm) into ROIs: each outline becomes an
 * IrregularROI, and an outline with holes in it becomes a HollowROI.
 */
class IrregularGeneralPath
{
	private IrregularGeneralPath()
	{
	}

	/**
	 * Returns the ROIs that make up a region.
	 *
	 * @param area the region, in mm.
	 * @return the ROIs; none if the region is empty.
	 * @throws ROIException if an outline makes no valid ROI.
	 */
	static List<ROI> getROIs(Area area) throws ROIException
	{
		// split the region's path into closed outlines, each with its signed area
		List<double[][]> outlines = new ArrayList<double[][]>();
		List<Double> signedAreas = new ArrayList<Double>();
		List<Double> xs = new ArrayList<Double>(), ys = new ArrayList<Double>();
		double[] c = new double[6];
		// The path is flattened to straight segments with a flatness of 0.001 mm, so curves come
		// back as many short edges.
		for (PathIterator it = area.getPathIterator(null, 1.0e-3); !it.isDone(); it.next())
		{
			int type = it.currentSegment(c);
			// A move starts a new outline, so any points gathered so far are ended first, even
			// without a close segment.
			if (type == PathIterator.SEG_MOVETO)
				IrregularGeneralPath.endOutline(xs, ys, outlines, signedAreas);
			if (type == PathIterator.SEG_MOVETO || type == PathIterator.SEG_LINETO)
			{
				xs.add(c[0]);
				ys.add(c[1]);
			}
			else if (type == PathIterator.SEG_CLOSE)
				IrregularGeneralPath.endOutline(xs, ys, outlines, signedAreas);
		}
		// Ends an outline left open at the end of the path.
		IrregularGeneralPath.endOutline(xs, ys, outlines, signedAreas);

		// the outlines wound like the largest one are outer outlines; the others are holes
		int largest = 0;
		// The largest outline by absolute area sets the outer winding: outlines with its sign are
		// outer and those with the opposite sign are holes.
		for (int i = 1; i < signedAreas.size(); i++)
			if (Math.abs(signedAreas.get(i)) > Math.abs(signedAreas.get(largest)))
				largest = i;
		List<ROI> outer = new ArrayList<ROI>();
		List<ROI> holes = new ArrayList<ROI>();
		for (int i = 0; i < outlines.size(); i++)
		{
			double[][] o = outlines.get(i);
			IrregularROI roi = new IrregularROI(o[0], o[1], o[0].length, ROIState.NORMAL);
			if (Math.signum(signedAreas.get(i)) == Math.signum(signedAreas.get(largest)))
				outer.add(roi);
			else
				holes.add(roi);
		}
		List<ROI> result = new LinkedList<ROI>();
		for (ROI o : outer)
		{
			List<ROI> parts = new ArrayList<ROI>();
			parts.add(o);
			Area oa = o.getShape();
			for (ROI hole : holes)
			{
				Point2d p = ((IrregularROI)hole).getPerimeterPoints().get(0);
				// A hole is kept with an outer outline if its first vertex lies inside it or the
				// hole lies wholly inside; a hole inside several outer outlines is added to each
				// of them.
				if (oa.contains(p.x, p.y) || IrregularGeneralPath.contains(oa, hole))
					parts.add(hole);
			}
			// An outer outline with no holes is returned as it is, without wrapping.
			result.add((parts.size() == 1) ? o : new HollowROI(parts, ROIState.NORMAL));
		}
		return result;
	}

	/**
	 * Ends the outline being gathered, keeping it if it has three or more points and an area.
	 */
	private static void endOutline(List<Double> xs, List<Double> ys, List<double[][]> outlines, List<Double> areas)
	{
		int n = xs.size();
		// For example, the points (0,0), (1,0), (1,1), (0,1), (0,0) drop to four.
		if (n > 1 && xs.get(0).equals(xs.get(n - 1)) && ys.get(0).equals(ys.get(n - 1)))
			n--;   // the closing point repeats the first
		// Fewer than three points, or zero area, makes no outline, so degenerate slivers are
		// dropped; the gathered points are cleared either way.
		if (n >= 3)
		{
			double[][] o = new double[2][n];
			double a = 0.0;
			for (int i = 0; i < n; i++)
			{
				o[0][i] = xs.get(i);
				o[1][i] = ys.get(i);
			}
			for (int i = 0; i < n; i++)
				a += (o[0][i] * o[1][(i + 1) % n]) - (o[0][(i + 1) % n] * o[1][i]);
			if (a != 0.0)
			{
				outlines.add(o);
				areas.add(a / 2.0);
			}
		}
		xs.clear();
		ys.clear();
	}

	/**
	 * Returns the ROIs made by dilating a ROI, or eroding it for a negative distance.
	 */
	static List<ROI> dilate(ROI roi, double distance, AtomicInteger nDilated)
	{
		Area a = roi.getShape();
		// Stroking the outline with width 2|d| gives a band reaching |d| on each side; adding the
		// band dilates and subtracting it erodes.
		Area edge = new Area(new BasicStroke((float)(2.0 * Math.abs(distance)), BasicStroke.CAP_ROUND,
			BasicStroke.JOIN_ROUND).createStrokedShape(a));
		if (distance >= 0.0)
			a.add(edge);
		else
			a.subtract(edge);
		try
		{
			List<ROI> out = IrregularGeneralPath.getROIs(a);
			for (ROI r : out)
			{
				r.setSlice(roi.getSlice());
				r.setUserColour(roi.getUserColour());
				r.setAnnotation(roi.getAnnotation());
				r.setState(roi.getState());
				// The counter, when given, rises by one for each ROI made.
				if (nDilated != null)
					nDilated.incrementAndGet();
			}
			return out;
		}
		catch (ROIException e)
		{
			// A failed conversion yields no ROIs rather than an exception.
			return new LinkedList<ROI>();
		}
	}

	/**
	 * Returns true if a ROI lies wholly inside a region.
	 */
	static boolean contains(Area region, ROI roi)
	{
		Area other = roi.getShape();
		if (other.isEmpty())
		{
			// a ROI with no area (a line or a marker) is inside if all its points are
			for (Point2d p : roi.getPerimeterPoints())
				if (!region.contains(p.x, p.y))
					return false;
			return true;
		}
		other.subtract(region);
		// The part of the ROI outside the region must have an area below 1e-9 to count as inside,
		// which allows for rounding in the Area subtraction.
		return ROI.getArea(other) < 1.0e-9;
	}

	/**
	 * Returns the ROIs that make the intersection of a ROI with area and another ROI.
	 */
	static List<ROI> intersect(ROI roi, ROI other)
	{
		// Text meets nothing, and line-like ROIs answer through their own intersect with this ROI.
		if (other instanceof Text)
			return new LinkedList<ROI>();
		if (other instanceof Marker || other instanceof LineROI || other instanceof CurvedLineROI)
			return other.intersect(roi);
		Area a = roi.getShape();
		a.intersect(other.getShape());
		try
		{
			List<ROI> out = IrregularGeneralPath.getROIs(a);
			for (ROI r : out)
				r.setSlice(roi.getSlice());
			return out;
		}
		catch (ROIException e)
		{
			return new LinkedList<ROI>();
		}
	}
}
