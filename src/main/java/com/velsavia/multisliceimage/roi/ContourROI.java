/*
 * Builds contour ROIs by thresholding one slice of an image. getInstances scans each row into runs
 * of inside pixels, makes each run a one-pixel-high rectangle, unions the rows into one Area, maps
 * it out of pixel units and splits it into outlines with IrregularGeneralPath. Each outline then
 * passes through toContour, which drops vertices that lie on a straight line and can smooth the
 * rest.
 */
package com.velsavia.multisliceimage.roi;

import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;
import com.velsavia.util.BitSet;
import com.velsavia.util.IntensityRelation;

import java.awt.geom.Area;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A contour Region of Interest: the outline, along pixel edges, of a region of an image whose
 * pixels lie on one side of a threshold.
 */
public class ContourROI extends IrregularROI
{
	private static final String CONTOUR_DESCRIPTION = "Contour";

	/**
	 * Package-private no-argument constructor; the geometry is left unset.
	 */
	ContourROI()
	{
	}

	/**
	 * Constructs a contour ROI from the coordinates of its vertices.
	 *
	 * @param x      the x-coordinates, in mm.
	 * @param y      the y-coordinates, in mm.
	 * @param n      the number of vertices.
	 * @param colour the user colour.
	 * @param state  the ROI state.
	 * @throws ROIException if there are fewer than three vertices.
	 */
	ContourROI(double[] x, double[] y, int n, byte colour, ROIState state) throws ROIException
	{
		super(x, y, n, colour, state, true);
	}

	public static InteractionType getCreateInteractionType()
	{
		return InteractionType.CLICK;
	}

	public static String getName()
	{
		return CONTOUR_DESCRIPTION;
	}

	@Override
	public String getDescription()
	{
		return ContourROI.getName();
	}

	/**
	 * Traces the contours of a slice of an image at a threshold.
	 *
	 * @param pixels       the pixels of the image.
	 * @param type         their type.
	 * @param complexMode  how complex values are read.
	 * @param mask         if not null, only the pixels set in it (indexed as pixels) can be inside.
	 * @param slice        the slice, counted from zero; its pixels start at slice * nCols * nRows.
	 * @param nCols        the number of columns.
	 * @param nRows        the number of rows.
	 * @param w            the pixel width, in mm.
	 * @param h            the pixel height, in mm.
	 * @param colour       the user colour of the contours.
	 * @param threshold    the threshold.
	 * @param relation     HYPERINTENSE if the pixels at or above the threshold are inside; otherwise
	 *                     those at or below it are.
	 * @param includeHoles if true, a region with holes makes a hollow ROI; otherwise its outer
	 *                     outline alone is kept.
	 * @param smooth       if true, each vertex is moved to the mean of itself and its neighbours.
	 * @return the contours, on the slice.
	 */
	public static List<ROI> getInstances(Object pixels, PixelDataType type, ComplexMode complexMode, BitSet mask,
										 int slice, int nCols, int nRows, float w, float h, byte colour,
										 double threshold, IntensityRelation relation,
										 boolean includeHoles, boolean smooth)
	{
		// The index of the slice's first pixel in pixels and mask: slice 2 of a 256 by 256 image
		// starts at 131072.
		int offset = slice * nCols * nRows;
		boolean hypo = (relation == IntensityRelation.HYPOINTENSE);
		// the region inside, row by row, as runs of pixels
		List<Area> rows = new ArrayList<Area>();
		for (int j = 0; j < nRows; j++)
		{
			Path2D.Double runs = new Path2D.Double();
			int start = -1;
			// i runs one past the last column, so i == nCols counts as outside and closes any run
			// that reaches the end of the row.
			for (int i = 0; i <= nCols; i++)
			{
				boolean in = false;
				if (i < nCols && (mask == null || mask.get(offset + (j * nCols) + i)))
				{
					double v = ROI.getPixelValue(pixels, type, complexMode, i, j, nCols, nRows, offset);
					in = hypo ? v <= threshold : v >= threshold;
				}
				if (in && start < 0)
					start = i;
				else if (!in && start >= 0)
				{
					// A run of inside pixels at columns 2 to 4 closes at i = 5, giving a rectangle
					// at x 2, y j, with width 3 and height 1.
					runs.append(new java.awt.geom.Rectangle2D.Double(start, j, i - start, 1.0), false);
					start = -1;
				}
			}
			// No current point means no run was appended, so a row with nothing inside adds no
			// Area.
			if (runs.getCurrentPoint() != null)
				rows.add(new Area(runs));
		}
		// Merging in halves makes each add join areas of similar size, about log2 of the row count
		// levels deep.
		Area region = ContourROI.union(rows, 0, rows.size());
		List<ROI> out = new LinkedList<ROI>();
		try
		{
			// The region is still in pixel units, with columns as x and rows as y; the inverse of
			// mmToPixels maps it into the coordinates the ROIs use.
			region.transform(IrregularROI.mmToPixels(nCols, nRows, w, h).createInverse());
			for (ROI r : IrregularGeneralPath.getROIs(region))
			{
				ROI c;
				if (r instanceof HollowROI)
				{
					List<ROI> parts = new ArrayList<ROI>();
					for (ROI p : ((HollowROI)r).rois)
						parts.add(ContourROI.toContour((IrregularROI)p, colour, smooth));
					// Without holes, only the first part of a hollow outline is kept.
					c = includeHoles ? new HollowROI(parts, ROIState.NORMAL) : parts.get(0);
				}
				else
					c = ContourROI.toContour((IrregularROI)r, colour, smooth);
				c.setSlice(slice);
				// Set here as well so that a HollowROI, which is built without a colour, also gets
				// it.
				c.setUserColour(colour);
				out.add(c);
			}
		}
		catch (NoninvertibleTransformException | ROIException e)
		{
			// Neither failure is expected here; either one is rethrown as an InternalError, which
			// callers will not catch as a ROIException.
			throw new InternalError(e.getMessage());
		}
		return out;
	}

	/**
	 * Returns the union of some regions, joined in pairs.
	 */
	private static Area union(List<Area> areas, int from, int to)
	{
		if (to - from == 0)
			return new Area();
		if (to - from == 1)
			return areas.get(from);
		int mid = (from + to) / 2;
		Area a = ContourROI.union(areas, from, mid);
		// add changes the Area at index from in place, so the areas in the list do not stay
		// unchanged.
		a.add(ContourROI.union(areas, mid, to));
		return a;
	}

	/**
	 * Returns a contour with the vertices of an outline, less those in line with their
	 * neighbours, smoothed if asked.
	 */
	private static ContourROI toContour(IrregularROI r, byte colour, boolean smooth) throws ROIException
	{
		List<double[]> v = new ArrayList<double[]>();
		int n = r.x.length;
		for (int i = 0; i < n; i++)
		{
			double[] p = { r.x[(i + n - 1) % n], r.y[(i + n - 1) % n] };
			double[] q = { r.x[(i + 1) % n], r.y[(i + 1) % n] };
			// The cross product of the incoming and outgoing edges is zero when the vertex lies on
			// a straight line. For (0,0),(1,0),(2,0) it is (1-0)*(0-0) - (0-0)*(2-1) = 0, so (1,0)
			// is dropped. A turn at (2,0) towards (2,1) gives 1, so (2,0) is kept.
			double cross = ((r.x[i] - p[0]) * (q[1] - r.y[i])) - ((r.y[i] - p[1]) * (q[0] - r.x[i]));
			// The small tolerance absorbs rounding in the floating-point coordinates.
			if (Math.abs(cross) > 1.0e-12)
				v.add(new double[] { r.x[i], r.y[i] });
		}
		double[] x = new double[v.size()], y = new double[v.size()];
		for (int i = 0; i < x.length; i++)
		{
			x[i] = v.get(i)[0];
			y[i] = v.get(i)[1];
		}
		if (smooth)
		{
			double[] sx = new double[x.length], sy = new double[y.length];
			for (int i = 0; i < x.length; i++)
			{
				int a = (i + x.length - 1) % x.length, b = (i + 1) % x.length;
				// Each mean uses the unsmoothed neighbours, since the results go into sx and sy:
				// for (0,0),(3,0),(3,3), the vertex (3,0) moves to (2,1).
				sx[i] = (x[a] + x[i] + x[b]) / 3.0;
				sy[i] = (y[a] + y[i] + y[b]) / 3.0;
			}
			x = sx;
			y = sy;
		}
		return new ContourROI(x, y, x.length, colour, ROIState.NORMAL);
	}

	@Override
	public ContourROI clone()
	{
		// Narrows the return type so callers of clone need no cast.
		return (ContourROI)super.clone();
	}
}
