/*
 * Keeps knots in the x and y arrays inherited from IrregularROI and samples them as a Catmull-Rom
 * outline in getOutlinePoints, which toIrregular and alignKnots build on. Each method that changes
 * the knots first calls move on the superclass, then replaces x and y whole. The closed flag
 * decides how knot indices wrap and how many segments are sampled. The sign of the knot polygon's
 * area decides winding for getNormal and alignKnots. reduce works on a copy, while alignKnots
 * changes the splines in place.
 */
package com.velsavia.multisliceimage.roi;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Vector2d;

/**
 * A spline Region of Interest: a smooth (Catmull-Rom) curve through its knot points, in
 * millimetres. A spline is closed, except while it is being drawn and in its subclass
 * OpenSplineROI.
 */
public class SplineROI extends IrregularROI
{
	private static final String SPLINE_DESCRIPTION = "Spline";

	/**
	 * The number of curve points drawn between two knots.
	 */
	private static final int STEPS = 12;

	/**
	 * True if the curve is closed.
	 */
	boolean closed = true;

	/**
	 * Package-private no-argument constructor; the geometry is left unset.
	 */
	SplineROI()
	{
	}

	/**
	 * Constructs a spline through knot points.
	 *
	 * @param x      the x-coordinates of the knots, in mm.
	 * @param y      the y-coordinates of the knots, in mm.
	 * @param closed true for a closed curve.
	 * @param state  the ROI state.
	 * @throws ROIException if there are too few knots.
	 */
	public SplineROI(double[] x, double[] y, boolean closed, ROIState state) throws ROIException
	{
		this(x, y, closed, (byte)0, state, true);
	}

	/**
	 * Constructs a spline through knot points.
	 *
	 * @param x      the x-coordinates of the knots, in mm.
	 * @param y      the y-coordinates of the knots, in mm.
	 * @param closed true for a closed curve.
	 * @param colour the user colour.
	 * @param state  the ROI state.
	 * @param check  if true, the number of knots is checked; false while a spline is being drawn.
	 * @throws ROIException if there are too few knots.
	 */
	public SplineROI(double[] x, double[] y, boolean closed, byte colour, ROIState state, boolean check) throws ROIException
	{
		super(x, y, x.length, colour, state, false);
		this.closed = closed;
		// The check is skipped while a spline is being drawn, so it can briefly have too few
		// knots.
		if (check)
			this.checkIntegrity();
	}

	@Override
	boolean isClosed()
	{
		return this.closed;
	}

	public static InteractionType getCreateInteractionType()
	{
		return InteractionType.CLICK_POINTS;
	}

	public static String getName()
	{
		return SPLINE_DESCRIPTION;
	}

	@Override
	public String getDescription()
	{
		return SplineROI.getName();
	}

	/**
	 * Closes the curve.
	 */
	public void close()
	{
		super.move();
		this.closed = true;
	}

	/**
	 * Returns a knot point, in mm.
	 */
	public Point2D getKnotPoint(int i)
	{
		return this.getVertex(i);
	}

	/**
	 * Returns the knot points, in mm.
	 */
	public Point2D[] getKnotPoints()
	{
		return this.getVertices();
	}

	/**
	 * Sets the knot points.
	 *
	 * @param x the x-coordinates, in mm.
	 * @param y the y-coordinates, in mm.
	 */
	public void setKnotPoints(double[] x, double[] y)
	{
		super.move();
		this.x = x.clone();
		this.y = y.clone();
	}

	/**
	 * Removes the first knot point.
	 */
	public void removeFirstKnotPoint()
	{
		super.move();
		this.x = IrregularROI.remove(this.x, 0);
		this.y = IrregularROI.remove(this.y, 0);
	}

	/**
	 * Removes the last knot point.
	 */
	public void removeLastKnotPoint()
	{
		super.move();
		this.x = IrregularROI.remove(this.x, this.x.length - 1);
		this.y = IrregularROI.remove(this.y, this.y.length - 1);
	}

	/**
	 * Returns the unit normal to the curve at a knot, pointing out of a closed curve.
	 */
	public Vector2d getNormal(int k)
	{
		int n = this.x.length;
		// Neighbours a and b: for k = 0 of five knots, a closed curve uses knots 4 and 1, an open
		// one knots 0 and 1.
		int a = this.closed ? (k + n - 1) % n : Math.max(k - 1, 0);
		int b = this.closed ? (k + 1) % n : Math.min(k + 1, n - 1);
		// The chord from a to b turned a quarter turn, (dy, -dx); knot k itself plays no part.
		Vector2d normal = new Vector2d(this.y[b] - this.y[a], -(this.x[b] - this.x[a]));
		// A zero chord, as with coincident neighbours, is left as the zero vector.
		if (normal.length() > 0.0)
			normal.normalize();
		// the right-hand normal points outward for a curve of positive signed area
		if (this.signedArea() < 0.0)
			normal.negate();
		return normal;
	}

	/**
	 * Shoelace formula over the knot polygon, always including the edge from the last knot back to
	 * the first; the unit square (0,0), (1,0), (1,1), (0,1) gives +1, and the reverse order gives
	 * -1.
	 */
	private double signedArea()
	{
		double a = 0.0;
		int n = this.x.length;
		for (int i = 0; i < n; i++)
			a += (this.x[i] * this.y[(i + 1) % n]) - (this.x[(i + 1) % n] * this.y[i]);
		return a / 2.0;
	}

	/**
	 * Returns a spline with fewer knots: those whose removal moves the curve by less than a
	 * fraction of the mean radius are left out, down to the fewest knots the curve needs.
	 *
	 * @param fraction the fraction of the mean radius.
	 * @return the reduced spline.
	 */
	public SplineROI reduce(float fraction)
	{
		// The tolerance is fraction times the radius of a circle of the same perimeter: a
		// perimeter of 62.83 mm and a fraction of 0.05 give 0.5 mm.
		double tolerance = fraction * (this.getPerimeter() / (2.0 * Math.PI));
		List<Point2D> knots = new ArrayList<Point2D>(java.util.Arrays.asList(this.getVertices()));
		int min = this.closed ? 3 : 2;
		boolean removed = true;
		while (removed && knots.size() > min)
		{
			removed = false;
			// An open spline never tests its first or last knot, so its ends stay fixed. After a
			// removal the loop moves past the knot that slid into place i, so passes repeat until
			// one removes nothing.
			for (int i = this.closed ? 0 : 1; i < knots.size() - (this.closed ? 0 : 1) && knots.size() > min; i++)
			{
				Point2D a = knots.get((i + knots.size() - 1) % knots.size());
				Point2D b = knots.get((i + 1) % knots.size());
				if (java.awt.geom.Line2D.ptSegDist(a.getX(), a.getY(), b.getX(), b.getY(),
					knots.get(i).getX(), knots.get(i).getY()) < tolerance)
				{
					knots.remove(i);
					removed = true;
				}
			}
		}
		SplineROI out = this.clone();
		out.x = IrregularROI.xs(knots);
		out.y = IrregularROI.ys(knots);
		return out;
	}

	/**
	 * Makes knot i of each closed spline in a list the same boundary point: each spline is given
	 * as many knots as the first, evenly spaced along it, wound the same way, and starting at the
	 * point nearest the first spline's first knot.
	 *
	 * @param rois the splines.
	 */
	public static void alignKnots(List<ROI> rois)
	{
		if (rois.isEmpty())
			return;
		SplineROI first = (SplineROI)rois.get(0);
		int n = first.x.length;
		for (ROI roi : rois)
		{
			SplineROI s = (SplineROI)roi;
			double[][] p = s.getOutlinePoints();
			List<Point2D> curve = new ArrayList<Point2D>();
			for (int i = 0; i < p[0].length; i++)
				curve.add(new Point2D.Double(p[0][i], p[1][i]));
			if (Math.signum(s.signedArea()) != Math.signum(first.signedArea()))
				java.util.Collections.reverse(curve);
			// start at the curve point nearest the first spline's first knot
			int start = 0;
			for (int i = 1; i < curve.size(); i++)
				if (curve.get(i).distance(first.x[0], first.y[0]) < curve.get(start).distance(first.x[0], first.y[0]))
					start = i;
			// The first spline's own first knot lies on its curve at index 0, so for that spline
			// start stays 0 and the knot keeps its place.
			java.util.Collections.rotate(curve, -start);
			curve.add(curve.get(0));
			double total = 0.0;
			for (int i = 1; i < curve.size(); i++)
				total += curve.get(i).distance(curve.get(i - 1));
			double[] kx = new double[n], ky = new double[n];
			int seg = 1;
			double along = 0.0;
			for (int k = 0; k < n; k++)
			{
				// Knot k goes at arc length k times total over n: a loop 40 mm long with four
				// knots gets them at 0, 10, 20 and 30 mm.
				double target = (k * total) / n;
				// seg and along carry over from knot to knot, so the curve is walked only once.
				while (seg < curve.size() - 1 && along + curve.get(seg).distance(curve.get(seg - 1)) < target)
				{
					along += curve.get(seg).distance(curve.get(seg - 1));
					seg++;
				}
				Point2D a = curve.get(seg - 1), b = curve.get(seg);
				double len = b.distance(a);
				double f = (len == 0.0) ? 0.0 : (target - along) / len;
				kx[k] = a.getX() + (f * (b.getX() - a.getX()));
				ky[k] = a.getY() + (f * (b.getY() - a.getY()));
			}
			s.setKnotPoints(kx, ky);
		}
	}

	/**
	 * Returns the points of the curve, {x, y} in mm.
	 */
	@Override
	double[][] getOutlinePoints()
	{
		int n = this.x.length;
		// With fewer than three knots no curve is sampled, and the knot arrays themselves are
		// returned.
		if (n < 3)
			return new double[][] { this.x, this.y };
		int nSegments = this.closed ? n : n - 1;
		// Each segment yields STEPS points with u below 1, so an open curve adds its last knot by
		// hand: four open knots give 3 × 12 + 1 = 37 points, four closed ones 48.
		double[] cx = new double[(nSegments * STEPS) + (this.closed ? 0 : 1)];
		double[] cy = new double[cx.length];
		int k = 0;
		for (int s = 0; s < nSegments; s++)
		{
			int i0 = this.index(s - 1), i1 = this.index(s), i2 = this.index(s + 1), i3 = this.index(s + 2);
			for (int t = 0; t < STEPS; t++)
			{
				double u = t / (double)STEPS;
				cx[k] = SplineROI.catmullRom(this.x[i0], this.x[i1], this.x[i2], this.x[i3], u);
				cy[k++] = SplineROI.catmullRom(this.y[i0], this.y[i1], this.y[i2], this.y[i3], u);
			}
		}
		if (!this.closed)
		{
			cx[k] = this.x[n - 1];
			cy[k] = this.y[n - 1];
		}
		return new double[][] { cx, cy };
	}

	/**
	 * Returns the index of knot i, wrapped for a closed curve or clamped for an open one.
	 */
	private int index(int i)
	{
		int n = this.x.length;
		// Adding n after the remainder maps negatives into range: i = -1 with five knots gives 4;
		// an open curve repeats its end knots instead.
		return this.closed ? ((i % n) + n) % n : Math.max(0, Math.min(i, n - 1));
	}

	private static double catmullRom(double p0, double p1, double p2, double p3, double u)
	{
		// Gives p1 at u = 0 and p2 at u = 1, so the curve passes through every knot.
		return 0.5 * ((2.0 * p1) + ((p2 - p0) * u) + (((2.0 * p0) - (5.0 * p1) + (4.0 * p2) - p3) * u * u) +
			(((3.0 * p1) - p0 - (3.0 * p2) + p3) * u * u * u));
	}

	/**
	 * Returns an irregular ROI (a curved line, if the spline is open) through the curve's points.
	 */
	public IrregularROI toIrregular()
	{
		double[][] p = this.getOutlinePoints();
		try
		{
			IrregularROI out = this.closed ?
				new IrregularROI(p[0], p[1], p[0].length, this.userColour, this.getState(), false) :
				new CurvedLineROI(p[0], p[1], p[0].length, this.getState());
			out.setSlice(this.getSlice());
			out.setAnnotation(this.getAnnotation());
			return out;
		}
		catch (ROIException e)
		{
			// The points come from this spline, so a ROIException is rethrown as an Error rather
			// than passed to callers.
			throw new InternalError(e.getMessage());
		}
	}

	@Override
	public SplineROI toSpline()
	{
		return this.clone();
	}

	@Override
	public SplineROI clone()
	{
		return (SplineROI)super.clone();
	}
}
