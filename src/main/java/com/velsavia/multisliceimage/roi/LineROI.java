/*
 * Represents a straight-line ROI by its two end points in millimetres, and converts them to pixel
 * coordinates when needed, using the image's column and row counts and pixel size. The length,
 * profile, clipping and intersection methods read the geometry. Move and the flips change it, each
 * calling super.move() first, as do set and setShape. Drawing maps the ends through the view
 * transform and rebuilds the two end handles and the centre handle on every call while the line is
 * editable. Saving writes X1, Y1, X2, Y2 to six decimals, with a checksum over them, and setShape
 * reads them back in that order through readValues, which Marker also uses.
 */
package com.velsavia.multisliceimage.roi;

import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;
import com.velsavia.platform.Platform;
import com.velsavia.util.Anchor;
import com.velsavia.util.CancellableThread;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.LocaleIndependentFormats;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Adler32;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point2d;
import javax.vecmath.Point3f;

/**
 * A straight line Region of Interest, from (x1, y1) to (x2, y2) in millimetres.
 * <p>
 * The ROI geometry description takes the form <code>X1=&lang;x1&rang;; Y1=&lang;y1&rang;; X2=&lang;x2&rang;; Y2=&lang;y2&rang;</code>
 */
public class LineROI extends ROI implements LinearROI, Cloneable
{
	private static final String LINE_DESCRIPTION = "Line";

	/**
	 * Package-private so getInstance can fill them in directly.
	 */
	double x1, y1, x2, y2;

	/**
	 * Package-private no-argument constructor; the geometry is left unset.
	 */
	LineROI()
	{
	}

	/**
	 * Constructs a line ROI in the NORMAL state.
	 *
	 * @param x1 the x-coordinate of the first end, in mm.
	 * @param y1 the y-coordinate of the first end, in mm.
	 * @param x2 the x-coordinate of the second end, in mm.
	 * @param y2 the y-coordinate of the second end, in mm.
	 * @throws ROIException if the coordinates are not finite.
	 */
	public LineROI(double x1, double y1, double x2, double y2) throws ROIException
	{
		this(x1, y1, x2, y2, (byte)0, ROIState.NORMAL);
	}

	/**
	 * Constructs a line ROI with no user colour.
	 *
	 * @throws ROIException if the coordinates are not finite.
	 */
	public LineROI(double x1, double y1, double x2, double y2, ROIState state) throws ROIException
	{
		this(x1, y1, x2, y2, (byte)0, state);
	}

	/**
	 * Constructs a line ROI.
	 *
	 * @param colour the user colour.
	 * @param state  the ROI state.
	 * @throws ROIException if the coordinates are not finite.
	 */
	public LineROI(double x1, double y1, double x2, double y2, byte colour, ROIState state) throws ROIException
	{
		super(colour, state);
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
		this.checkIntegrity();
	}

	/**
	 * Returns a line ROI between two points of an image.
	 *
	 * @param start  the first end, in pixels.
	 * @param end    the second end, in pixels.
	 * @param nCols  the number of columns of the image.
	 * @param nRows  the number of rows of the image.
	 * @param w      the pixel width, in mm.
	 * @param h      the pixel height, in mm.
	 * @param colour the user colour.
	 * @param state  the ROI state.
	 */
	public static ROI getInstance(Point2D start, Point2D end, int nCols, int nRows, float w, float h,
								  byte colour, ROIState state)
	{
		// Assigns the fields directly after the no-argument constructor, so this path never runs
		// checkIntegrity, unlike the public constructors.
		LineROI l = new LineROI();
		l.x1 = ROI.pixPosToMm(start.getX(), nCols, w);
		l.y1 = ROI.pixPosToMm(start.getY(), nRows, h);
		l.x2 = ROI.pixPosToMm(end.getX(), nCols, w);
		l.y2 = ROI.pixPosToMm(end.getY(), nRows, h);
		l.setUserColour(colour);
		l.setState(state);
		return l;
	}

	@Override
	void checkIntegrity() throws ROIException
	{
		// One test on the sum covers all four values, since a NaN or infinite term makes the sum
		// NaN or infinite. Finite values whose sum overflows to infinity also fail.
		if (Double.isNaN(this.x1 + this.y1 + this.x2 + this.y2) || Double.isInfinite(this.x1 + this.y1 + this.x2 + this.y2))
			throw new ROIException("invalid end points for " + this.getDescription() + " ROI");
	}

	public static InteractionType getCreateInteractionType()
	{
		return InteractionType.CLICK_DRAG;
	}

	public static String getName()
	{
		return LINE_DESCRIPTION;
	}

	@Override
	public String getDescription()
	{
		return LineROI.getName();
	}

	public double getX1()
	{
		return this.x1;
	}

	public double getY1()
	{
		return this.y1;
	}

	public double getX2()
	{
		return this.x2;
	}

	public double getY2()
	{
		return this.y2;
	}

	@Override
	public double getLength()
	{
		// For example, ends at (0, 0) and (3, 4) give 5 mm.
		return Math.hypot(this.x2 - this.x1, this.y2 - this.y1);
	}

	/**
	 * Returns the end of the line opposite to that of a handle, in mm.
	 */
	public Point2D getOppositeEnd(EndHandle handle)
	{
		// An EndHandle built with isFirst true sits at (x1, y1) in draw, so its opposite end is
		// (x2, y2).
		return handle.isFirst() ? new Point2D.Double(this.x2, this.y2) : new Point2D.Double(this.x1, this.y1);
	}

	/**
	 * Returns the length of the part of the line inside a rectangle of pixels, in mm.
	 *
	 * @param r     the rectangle, in pixels.
	 * @param nCols the number of columns of the image.
	 * @param nRows the number of rows of the image.
	 * @param w     the pixel width, in mm.
	 * @param h     the pixel height, in mm.
	 */
	public double getIntersectionLength(Rectangle2D r, int nCols, int nRows, float w, float h)
	{
		// clip the line to the rectangle (Liang-Barsky) in pixel coordinates
		double px1 = ROI.mmPosToPix(this.x1, w, nCols), py1 = ROI.mmPosToPix(this.y1, h, nRows);
		// A point on the line is (px1 + t·dx, py1 + t·dy) for t from 0 to 1, so t0 and t1 bound
		// the part that is kept.
		double dx = ROI.mmPosToPix(this.x2, w, nCols) - px1, dy = ROI.mmPosToPix(this.y2, h, nRows) - py1;
		double t0 = 0.0, t1 = 1.0;
		// Each index pairs one rectangle edge (left, right, top, bottom) with the line's direction
		// toward it and the first end's distance inside it.
		double[] p = { -dx, dx, -dy, dy };
		double[] q = { px1 - r.getMinX(), r.getMaxX() - px1, py1 - r.getMinY(), r.getMaxY() - py1 };
		for (int i = 0; i < 4; i++)
		{
			// The line runs parallel to this edge; if the first end lies outside it (q < 0), no
			// part of the line is inside.
			if (p[i] == 0.0)
			{
				if (q[i] < 0.0)
					return 0.0;
			}
			else
			{
				double t = q[i] / p[i];
				// A negative p means the line enters across this edge, which raises t0; a positive
				// p means it leaves, which lowers t1.
				if (p[i] < 0.0)
					t0 = Math.max(t0, t);
				else
					t1 = Math.min(t1, t);
			}
		}
		// The kept fraction scales the mm length. For example, a line from pixel x 0 to 10 at y 5,
		// clipped to x 2 to 6, gives t0 = 0.2 and t1 = 0.6, so 40% of the length.
		return (t1 > t0) ? (t1 - t0) * this.getLength() : 0.0;
	}

	@Override
	public Point2D[] getIntensityProfile(Object pixels, PixelDataType type, int nCols, int nRows, int offset,
										 float w, float h, ComplexMode complexMode)
	{
		// The line is profiled as a polyline of two points.
		return LineROI.profile(new double[] { this.x1, this.x2 }, new double[] { this.y1, this.y2 },
			pixels, type, nCols, nRows, offset, w, h, complexMode);
	}

	/**
	 * Returns the pixel values along a polyline, one pixel width apart, as (distance in mm, value).
	 */
	static Point2D[] profile(double[] x, double[] y, Object pixels, PixelDataType type, int nCols, int nRows,
							 int offset, float w, float h, ComplexMode complexMode)
	{
		List<Point2D> out = new ArrayList<Point2D>();
		// The step is the smaller pixel dimension, so samples are never farther apart than one
		// pixel in either axis.
		double step = Math.min(w, h);
		double along = 0.0;
		for (int s = 1; s < x.length; s++)
		{
			double len = Math.hypot(x[s] - x[s - 1], y[s] - y[s - 1]);
			// For example, a 10 mm segment with a 0.8 mm step gives ceil(12.5) = 13 intervals and
			// 14 samples. The minimum of 1 still samples both ends of a zero-length segment.
			int n = Math.max(1, (int)Math.ceil(len / step));
			// Segments after the first start at i = 1, so each shared vertex is sampled once.
			for (int i = (s == 1) ? 0 : 1; i <= n; i++)
			{
				double f = i / (double)n;
				int c = (int)Math.floor(ROI.mmPosToPix(x[s - 1] + (f * (x[s] - x[s - 1])), w, nCols));
				int r = (int)Math.floor(ROI.mmPosToPix(y[s - 1] + (f * (y[s] - y[s - 1])), h, nRows));
				// Samples outside the image are dropped, so the profile can have gaps, but
				// distances still count from the first vertex.
				if (c >= 0 && c < nCols && r >= 0 && r < nRows)
					out.add(new Point2D.Double(along + (f * len),
						ROI.getPixelValue(pixels, type, complexMode, c, r, nCols, nRows, offset)));
			}
			// Adds the whole segment length, whether or not its samples were kept.
			along += len;
		}
		return out.toArray(new Point2D[0]);
	}

	@Override
	ROIArea getShape()
	{
		return new ROIArea();
	}

	@Override
	Line2D getOutline(int nCols, int nRows, float w, float h)
	{
		return new Line2D.Double(ROI.mmPosToPix(this.x1, w, nCols), ROI.mmPosToPix(this.y1, h, nRows),
			ROI.mmPosToPix(this.x2, w, nCols), ROI.mmPosToPix(this.y2, h, nRows));
	}

	@Override
	synchronized ROIArea recalculateShape(int nCols, int nRows, float w, float h)
	{
		// a line one pixel wide, so that the pixels it crosses are inside it
		return new ROIArea(new BasicStroke(1.0F).createStrokedShape(this.getOutline(nCols, nRows, w, h)));
	}

	@Override
	public boolean draw(Graphics g, Rectangle r, int viewWidth, int viewHeight, int originX, int originY,
						int nCols, int nRows, float w, float h, boolean noHandles)
	{
		// The superclass always gets false for noHandles. If it returns false, this method returns
		// at once and the handles keep their previous value.
		if (!super.draw(g, r, viewWidth, viewHeight, originX, originY, nCols, nRows, w, h, false))
			return false;
		java.awt.geom.AffineTransform t = ROI.getViewTransform(r, viewWidth, viewHeight, originX, originY);
		Point2D p1 = t.transform(new Point2D.Double(ROI.mmPosToPix(this.x1, w, nCols), ROI.mmPosToPix(this.y1, h, nRows)), null);
		Point2D p2 = t.transform(new Point2D.Double(ROI.mmPosToPix(this.x2, w, nCols), ROI.mmPosToPix(this.y2, h, nRows)), null);
		// When the line is not editable, handles is set to null so no handle can be picked.
		if (this.isEditable())
		{
			// Handles are in display pixels and rebuilt on each draw, so they follow zoom and pan;
			// the centre handle sits at the midpoint of the drawn ends.
			this.handles = new Handle[]
				{
					new EndHandle((int)Math.round(p1.getX()), (int)Math.round(p1.getY()), true),
					new EndHandle((int)Math.round(p2.getX()), (int)Math.round(p2.getY()), false),
					new CentreHandle((int)Math.round((p1.getX() + p2.getX()) / 2.0), (int)Math.round((p1.getY() + p2.getY()) / 2.0))
				};
			for (Handle handle : this.handles)
				handle.draw(g);
		}
		else
			this.handles = null;
		// The annotation goes at the second end, whose position is truncated here, while the
		// handle positions are rounded.
		if (noHandles)
			this.drawAnnotation(g, (int)p2.getX(), (int)p2.getY());
		return true;
	}

	@Override
	public void drawInOrthoView(Image image, Point3f ID, Transform3D transform, int imageWidth, int imageHeight,
								int zoomSetting, float w, float h, boolean showIfWithinPlane)
	{
		IrregularROI.drawPoints(image, new double[] { this.x1, this.x2 }, new double[] { this.y1, this.y2 }, false,
			ID, transform, imageWidth, imageHeight, w, h, this.getState().getDrawColor(this.userColour));
	}

	@Override
	public void move(double dx, double dy)
	{
		// Called before the coordinates change, as in each move and flip of this class.
		super.move();
		this.x1 += dx;
		this.x2 += dx;
		this.y1 += dy;
		this.y2 += dy;
	}

	@Override
	public void flipVertical(Point2D p)
	{
		super.move();
		// Reflects in the horizontal line through p: y becomes 2·py − y, so y = 3 about py = 5
		// becomes 7.
		this.y1 = (2.0 * p.getY()) - this.y1;
		this.y2 = (2.0 * p.getY()) - this.y2;
	}

	@Override
	public void flipHorizontal(Point2D p)
	{
		super.move();
		this.x1 = (2.0 * p.getX()) - this.x1;
		this.x2 = (2.0 * p.getX()) - this.x2;
	}

	@Override
	List<ROI> dilate(double distance, AtomicInteger nDilated, CancellableThread.Flag cancelFlag)
	{
		List<ROI> out = new LinkedList<ROI>();
		// A line is returned unchanged, as one copy; nDilated and cancelFlag are not used.
		out.add(this.clone());
		return out;
	}

	@Override
	public Feret getFeret()
	{
		return new Feret(0.0, this.getLength());
	}

	@Override
	public double getPerimeter()
	{
		return this.getLength();
	}

	@Override
	public Point2d getCentroid()
	{
		return new Point2d((this.x1 + this.x2) / 2.0, (this.y1 + this.y2) / 2.0);
	}

	@Override
	List<Point2d> getPerimeterPoints()
	{
		List<Point2d> p = new ArrayList<Point2d>(2);
		p.add(new Point2d(this.x1, this.y1));
		p.add(new Point2d(this.x2, this.y2));
		return p;
	}

	@Override
	public boolean contains(ROI roi)
	{
		// Always false: a line is never counted as containing another ROI.
		return false;
	}

	/**
	 * Returns the parts of this line that lie inside another ROI.
	 */
	@Override
	public List<ROI> intersect(ROI roi)
	{
		List<ROI> out = new LinkedList<ROI>();
		// Sample points below are tested in this line's mm coordinates against this area.
		Area a = roi.getShape();
		if (a.isEmpty())
			return out;
		// sample the line finely and keep the runs inside the region
		int n = Math.max(2, (int)Math.ceil(this.getLength() / 0.01));
		// A negative start means no run inside the area is open; otherwise it holds the t where
		// the current run began.
		double start = -1.0;
		// The extra pass at i = n + 1 always counts as outside, which closes a run still open at
		// the far end. With a sampling step of 0.01 mm, a 1 mm line gives n = 100.
		for (int i = 0; i <= n + 1; i++)
		{
			double t = Math.min(1.0, i / (double)n);
			boolean in = (i <= n) && a.contains(this.x1 + (t * (this.x2 - this.x1)), this.y1 + (t * (this.y2 - this.y1)));
			if (in && start < 0.0)
				start = t;
			else if (!in && start >= 0.0)
			{
				// A run ends at the last inside sample, i − 1. For example, with n = 100, a run
				// from i = 10 that meets an outside sample at i = 31 gives a piece from t 0.1 to
				// 0.3.
				double end = Math.min(1.0, (i - 1) / (double)n);
				// A run of one sample has end equal to start and yields no piece.
				if (end > start)
					try
					{
						LineROI l = new LineROI(this.x1 + (start * (this.x2 - this.x1)), this.y1 + (start * (this.y2 - this.y1)),
							this.x1 + (end * (this.x2 - this.x1)), this.y1 + (end * (this.y2 - this.y1)));
						// The four-argument constructor gives pieces the default colour and NORMAL
						// state; only the slice is copied from this line.
						l.setSlice(this.getSlice());
						out.add(l);
					}
					catch (ROIException e)
					{
						// ignore invalid ROI generation exceptions
					}
				start = -1.0;
			}
		}
		return out;
	}

	@Override
	public void set(ROI roi)
	{
		// The cast relies on checkKind having accepted roi. Only the end points are copied;
		// colour, state and slice stay as they were.
		this.checkKind(roi);
		LineROI l = (LineROI)roi;
		this.x1 = l.x1;
		this.y1 = l.y1;
		this.x2 = l.x2;
		this.y2 = l.y2;
	}

	@Override
	public LineROI clone()
	{
		// All of this class's own fields are primitive doubles, so the superclass copy carries
		// them.
		return (LineROI)super.clone();
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof LineROI))
			return false;
		LineROI l = (LineROI)o;
		// Compares end points in order with ==, so the same line with its ends swapped is not
		// equal; colour and state are not compared.
		return this.x1 == l.x1 && this.y1 == l.y1 && this.x2 == l.x2 && this.y2 == l.y2;
	}

	@Override
	public int hashCode()
	{
		return Double.hashCode(this.x1) + (31 * Double.hashCode(this.y1)) + (961 * Double.hashCode(this.x2)) + Double.hashCode(this.y2);
	}

	@Override
	public String toString()
	{
		return this.getDescription() + " from " + this.x1 + ", " + this.y1 + " to " + this.x2 + ", " + this.y2;
	}

	@Override
	String getSaveDescription(String spec, Adler32 checksum)
	{
		double[] v = { this.x1, this.y1, this.x2, this.y2 };
		String[] k = { "X1", "Y1", "X2", "Y2" };
		StringBuilder sb = new StringBuilder(spec);
		for (int i = 0; i < 4; i++)
		{
			// Each value goes into the checksum in the same six-decimal format that is written to
			// the text.
			ROI.updateChecksum(checksum, v[i], LocaleIndependentFormats.SIX_DP_FORMAT);
			sb.append(k[i]).append('=').append(LocaleIndependentFormats.SIX_DP_FORMAT.format(v[i]))
				.append((i < 3) ? "; " : Platform.LINE_SEPARATOR);
		}
		return sb.toString();
	}

	@Override
	boolean setShape(ROIStreamTokenizer st) throws IOException
	{
		double[] v = LineROI.readValues(st, new String[] { "X1", "Y1", "X2", "Y2" }, this.getDescription());
		this.x1 = v[0];
		this.y1 = v[1];
		this.x2 = v[2];
		this.y2 = v[3];
		return true;
	}

	/**
	 * Reads "K1=v1; K2=v2; ..." for the given keywords, in order.
	 */
	static double[] readValues(ROIStreamTokenizer st, String[] keys, String description) throws IOException
	{
		double[] v = new double[keys.length];
		for (int i = 0; i < keys.length; i++)
		{
			if (i > 0)
				st.expect(';', description + " ROI");
			// Keywords match without regard to case but must come in the given order. For example,
			// keys X and Y accept "x=1.5; y=2".
			if (st.nextToken() != ROIStreamTokenizer.TT_WORD || !st.sval.equalsIgnoreCase(keys[i]))
				throw new IOException("expected Keyword \"" + keys[i] + "\" got " + st.toString());
			st.expect('=', keys[i] + " of " + description + " ROI");
			v[i] = st.getNumber(keys[i] + " of " + description + " ROI");
		}
		return v;
	}

	@Override
	Anchor getAnnotationAnchor()
	{
		return Anchor.CENTRE;
	}

	@Override
	Insets getAnnotationMargins()
	{
		return ComponentUtils.NULL_INSETS;
	}
}
