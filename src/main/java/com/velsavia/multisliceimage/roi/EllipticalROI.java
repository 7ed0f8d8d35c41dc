/*
 * Keeps an ellipse as a centre, two semi-axes and an angle, in mm and radians, and computes its
 * area, shape, perimeter and Feret diameters from these five fields on demand. Shapes are built in
 * mm and mapped to pixels or view coordinates only when drawn or rasterised. Mutators call
 * super.move() before changing the fields, and checkIntegrity guards the semi-axes at
 * construction. Saving writes theta in degrees and setShape reads it back into radians, using the
 * same key order.
 */
package com.velsavia.multisliceimage.roi;

import com.velsavia.platform.Platform;
import com.velsavia.util.Anchor;
import com.velsavia.util.CancellableThread;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.LocaleIndependentFormats;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Adler32;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point2d;
import javax.vecmath.Point3f;

/**
 * An elliptical Region of Interest, with its centre and semi-axes in millimetres and the a-axis
 * turned by theta from the x-axis.
 * <p>
 * The ROI geometry description takes the form
 * <code>X=&lang;x&rang;; Y=&lang;y&rang;; A=&lang;a&rang;; B=&lang;b&rang;; Theta=&lang;degrees&rang;</code>
 */
public class EllipticalROI extends ROI implements RegularROI, StretchableROI, RotatableROI, Cloneable
{
	private static final String ELLIPTICAL_DESCRIPTION = "Elliptical";

	/**
	 * The number of knots of the spline made from an ellipse.
	 */
	private static final int SPLINE_KNOTS = 16;

	/**
	 * Centre and semi-axes in mm and the a-axis angle in radians; package-visible, so code in this
	 * package may read them directly.
	 */
	double cx, cy, a, b, theta;

	/**
	 * Package-private no-argument constructor; the geometry is left unset.
	 */
	EllipticalROI()
	{
	}

	/**
	 * Constructs an elliptical ROI in the NORMAL state.
	 *
	 * @param centre the centre, in mm.
	 * @param a      the semi-axis along theta, in mm.
	 * @param b      the other semi-axis, in mm.
	 * @param theta  the angle of the a-axis to the x-axis, in radians.
	 * @throws ROIException if a semi-axis is not positive.
	 */
	public EllipticalROI(Point2D centre, double a, double b, double theta) throws ROIException
	{
		this(centre.getX(), centre.getY(), a, b, theta, (byte)0, ROIState.NORMAL);
	}

	/**
	 * Constructs an elliptical ROI.
	 *
	 * @param cx     the x-coordinate of the centre, in mm.
	 * @param cy     the y-coordinate of the centre, in mm.
	 * @param a      the semi-axis along theta, in mm.
	 * @param b      the other semi-axis, in mm.
	 * @param theta  the angle of the a-axis to the x-axis, in radians.
	 * @param colour the user colour.
	 * @param state  the ROI state.
	 * @throws ROIException if a semi-axis is not positive.
	 */
	public EllipticalROI(double cx, double cy, double a, double b, double theta, byte colour, ROIState state)
		throws ROIException
	{
		super(colour, state);
		this.cx = cx;
		this.cy = cy;
		this.a = a;
		this.b = b;
		this.theta = theta;
		this.checkIntegrity();
	}

	@Override
	void checkIntegrity() throws ROIException
	{
		// Written as !(x > 0) so that a NaN semi-axis is rejected as well as a zero or negative
		// one.
		if (!(this.a > 0.0) || !(this.b > 0.0))
			throw new ROIException("invalid semi-axes (" + this.a + ", " + this.b + ") for " + this.getDescription() + " ROI");
	}

	public static String getName()
	{
		return ELLIPTICAL_DESCRIPTION;
	}

	@Override
	public String getDescription()
	{
		return EllipticalROI.getName();
	}

	public double getA()
	{
		return this.a;
	}

	public double getB()
	{
		return this.b;
	}

	@Override
	public double getTheta()
	{
		return this.theta;
	}

	@Override
	public void setTheta(double theta)
	{
		super.move();
		this.theta = theta;
	}

	@Override
	public Point2D getCentre()
	{
		return new Point2D.Double(this.cx, this.cy);
	}

	/**
	 * Returns the centre in pixel coordinates of an image.
	 */
	public Point2D getCentrePix(int nCols, int nRows, float w, float h)
	{
		return new Point2D.Double(ROI.mmPosToPix(this.cx, w, nCols), ROI.mmPosToPix(this.cy, h, nRows));
	}

	/**
	 * Returns a closed spline through points on the ellipse.
	 */
	public SplineROI toSpline() throws ROIException
	{
		double[] x = new double[SPLINE_KNOTS], y = new double[SPLINE_KNOTS];
		double cos = Math.cos(this.theta), sin = Math.sin(this.theta);
		for (int i = 0; i < SPLINE_KNOTS; i++)
		{
			double t = (2.0 * Math.PI * i) / SPLINE_KNOTS;
			double ex = this.a * Math.cos(t), ey = this.b * Math.sin(t);
			x[i] = this.cx + (ex * cos) - (ey * sin);
			y[i] = this.cy + (ex * sin) + (ey * cos);
		}
		// The spline keeps this ROI's colour, state, slice and annotation, so only the outline
		// changes.
		SplineROI s = new SplineROI(x, y, true, this.userColour, this.getState(), true);
		s.setSlice(this.getSlice());
		s.setAnnotation(this.getAnnotation());
		return s;
	}

	@Override
	public double getSquareArea()
	{
		return Math.PI * this.a * this.b;
	}

	@Override
	ROIArea getShape()
	{
		// The ellipse is built axis-aligned at the origin; since t translates and then rotates,
		// the shape is rotated about the origin first and moved after, which keeps its centre at
		// (cx, cy).
		Ellipse2D e = new Ellipse2D.Double(-this.a, -this.b, 2.0 * this.a, 2.0 * this.b);
		AffineTransform t = AffineTransform.getTranslateInstance(this.cx, this.cy);
		t.rotate(this.theta);
		return new ROIArea(t.createTransformedShape(e));
	}

	@Override
	synchronized ROIArea recalculateShape(int nCols, int nRows, float w, float h)
	{
		return new ROIArea(IrregularROI.mmToPixels(nCols, nRows, w, h).createTransformedShape(this.getShape()));
	}

	@Override
	public boolean draw(Graphics g, Rectangle r, int viewWidth, int viewHeight, int originX, int originY,
						int nCols, int nRows, float w, float h, boolean noHandles)
	{
		if (!super.draw(g, r, viewWidth, viewHeight, originX, originY, nCols, nRows, w, h, false))
			return false;
		AffineTransform t = ROI.getViewTransform(r, viewWidth, viewHeight, originX, originY);
		t.concatenate(IrregularROI.mmToPixels(nCols, nRows, w, h));
		if (this.isEditable())
		{
			double cos = Math.cos(this.theta), sin = Math.sin(this.theta);
			// Five points: the centre, the two ends of the a-axis, the +b end, and the -b end,
			// which carries the AxisHandle; all ten coordinates are transformed in place.
			double[] p = {
				this.cx, this.cy,
				this.cx + (this.a * cos), this.cy + (this.a * sin),
				this.cx - (this.a * cos), this.cy - (this.a * sin),
				this.cx - (this.b * sin), this.cy + (this.b * cos),
				this.cx + (this.b * sin), this.cy - (this.b * cos) };
			t.transform(p, 0, p, 0, 5);
			int[] q = new int[10];
			for (int i = 0; i < 10; i++)
				q[i] = (int)Math.round(p[i]);
			this.handles = new Handle[] { new CentreHandle(q[0], q[1]), new APositiveHandle(q[2], q[3]),
				new ANegativeHandle(q[4], q[5]), new BPositiveHandle(q[6], q[7]), new AxisHandle(q[8], q[9]) };
			for (Handle handle : this.handles)
				handle.draw(g);
		}
		else
			this.handles = null;
		// The annotation is drawn at the centre only when noHandles is set; super.draw is always
		// called with false.
		if (noHandles)
		{
			Point2D c = t.transform(new Point2D.Double(this.cx, this.cy), null);
			this.drawAnnotation(g, (int)c.getX(), (int)c.getY());
		}
		return true;
	}

	@Override
	public void drawInOrthoView(Image image, Point3f ID, Transform3D transform, int imageWidth, int imageHeight,
								int zoomSetting, float w, float h, boolean showIfWithinPlane)
	{
		try
		{
			// Drawn as a 16-knot spline turned into an irregular outline; a ROIException on that
			// path is rethrown as an InternalError.
			this.toSpline().toIrregular().drawInOrthoView(image, ID, transform, imageWidth, imageHeight, zoomSetting,
				w, h, showIfWithinPlane);
		}
		catch (ROIException e)
		{
			throw new InternalError(e.getMessage());
		}
	}

	@Override
	public void move(double dx, double dy)
	{
		super.move();
		this.cx += dx;
		this.cy += dy;
	}

	@Override
	public void move(double dx, double dy, double sx, double sy)
	{
		// A zero scale on either axis is ignored, so a semi-axis never collapses to zero here.
		if (sx == 0.0 || sy == 0.0)
			return;
		super.move();
		// the semi-axes scale with the axis nearer to each
		boolean aAlongX = Math.abs(Math.cos(this.theta)) >= Math.abs(Math.sin(this.theta));
		this.a *= Math.abs(aAlongX ? sx : sy);
		this.b *= Math.abs(aAlongX ? sy : sx);
		this.cx += dx;
		this.cy += dy;
	}

	@Override
	public void flipVertical(Point2D p)
	{
		super.move();
		// Mirrors the centre about the horizontal line through p and negates theta: p.y=10 and
		// cy=4 give cy=16.
		this.cy = (2.0 * p.getY()) - this.cy;
		this.theta = -this.theta;
	}

	@Override
	public void flipHorizontal(Point2D p)
	{
		super.move();
		this.cx = (2.0 * p.getX()) - this.cx;
		// Mirrors about the vertical line through p; theta becomes pi minus theta, so an axis at
		// 30 degrees ends at 150.
		this.theta = Math.PI - this.theta;
	}

	@Override
	List<ROI> dilate(double distance, AtomicInteger nDilated, CancellableThread.Flag cancelFlag)
	{
		List<ROI> out = new LinkedList<ROI>();
		try
		{
			// Both semi-axes grow by the same distance, and a negative distance erodes. With a=3,
			// b=1 and -1.5, b turns negative, so the constructor throws and an empty list comes
			// back uncounted.
			EllipticalROI e = new EllipticalROI(this.cx, this.cy, this.a + distance, this.b + distance, this.theta,
				this.userColour, this.getState());
			e.setSlice(this.getSlice());
			out.add(e);
			if (nDilated != null)
				nDilated.incrementAndGet();
		}
		catch (ROIException e)
		{
			// eroded away
		}
		return out;
	}

	@Override
	public Feret getFeret()
	{
		// a=3 and b=1 give a minimum of 2 and a maximum of 6 mm.
		return new Feret(2.0 * Math.min(this.a, this.b), 2.0 * Math.max(this.a, this.b));
	}

	@Override
	public double getPerimeter()
	{
		// Ramanujan's approximation
		double h = ((this.a - this.b) * (this.a - this.b)) / ((this.a + this.b) * (this.a + this.b));
		// For a circle with a=b=r, h is 0 and the result is exactly 2 pi r.
		return Math.PI * (this.a + this.b) * (1.0 + ((3.0 * h) / (10.0 + Math.sqrt(4.0 - (3.0 * h)))));
	}

	@Override
	public Point2d getCentroid()
	{
		return new Point2d(this.cx, this.cy);
	}

	@Override
	List<Point2d> getPerimeterPoints()
	{
		List<Point2d> p = new java.util.ArrayList<Point2d>(EllipticalPolygon.N_VERTICES);
		double[] c = new double[6];
		// A w and h of 1 keep the 72 points in mm; the SEG_CLOSE segment carries no coordinates,
		// so it is skipped.
		for (java.awt.geom.PathIterator it = new EllipticalPolygon(this.cx, this.cy, this.a, this.b, this.theta, 1.0, 1.0)
			.getPathIterator(null); !it.isDone(); it.next())
			if (it.currentSegment(c) != java.awt.geom.PathIterator.SEG_CLOSE)
				p.add(new Point2d(c[0], c[1]));
		return p;
	}

	@Override
	public void set(ROI roi)
	{
		this.checkKind(roi);
		EllipticalROI e = (EllipticalROI)roi;
		this.cx = e.cx;
		this.cy = e.cy;
		this.a = e.a;
		this.b = e.b;
		this.theta = e.theta;
	}

	@Override
	public EllipticalROI clone()
	{
		return (EllipticalROI)super.clone();
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof EllipticalROI))
			return false;
		EllipticalROI e = (EllipticalROI)o;
		// Exact double comparison: ellipses that differ only by rounding are not equal.
		return this.cx == e.cx && this.cy == e.cy && this.a == e.a && this.b == e.b && this.theta == e.theta;
	}

	@Override
	public int hashCode()
	{
		return Double.hashCode(this.cx) + (31 * Double.hashCode(this.cy)) + (961 * Double.hashCode(this.a)) + Double.hashCode(this.b);
	}

	@Override
	public String toString()
	{
		return this.getDescription() + " at " + this.cx + ", " + this.cy + ", a=" + this.a + ", b=" + this.b +
			", theta=" + this.theta;
	}

	@Override
	String getSaveDescription(String spec, Adler32 checksum)
	{
		// Theta is written in degrees. Each value goes into the checksum in the same six-decimal
		// form it is written in, and the last value ends the line instead of taking a separator.
		double[] v = { this.cx, this.cy, this.a, this.b, Math.toDegrees(this.theta) };
		String[] k = { "X", "Y", "A", "B", "Theta" };
		StringBuilder sb = new StringBuilder(spec);
		for (int i = 0; i < v.length; i++)
		{
			ROI.updateChecksum(checksum, v[i], LocaleIndependentFormats.SIX_DP_FORMAT);
			sb.append(k[i]).append('=').append(LocaleIndependentFormats.SIX_DP_FORMAT.format(v[i]))
				.append((i < v.length - 1) ? "; " : Platform.LINE_SEPARATOR);
		}
		return sb.toString();
	}

	@Override
	boolean setShape(ROIStreamTokenizer st) throws IOException
	{
		// Keys are read in the same order they are written, and theta is turned back from degrees
		// into radians.
		double[] v = LineROI.readValues(st, new String[] { "X", "Y", "A", "B", "Theta" }, this.getDescription());
		this.cx = v[0];
		this.cy = v[1];
		this.a = v[2];
		this.b = v[3];
		this.theta = Math.toRadians(v[4]);
		return true;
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
