/*
 * Represents a point ROI by its position in millimetres. getInstance and setPosition derive that
 * position from an image point, optionally snapped to the centre of its pixel. For statistics,
 * recalculateShape gives the 1×1 square of the pixel that holds the point. Draw maps the point to
 * display pixels, paints a cross of half-size CROSS_SIZE and hands over to finishDrawing, which
 * records the cross's box as the displayed area and rebuilds the single centre handle. Moves and
 * flips call super.move() before changing the position, and saving and reading use the X, Y form
 * parsed by LineROI.readValues.
 */
package com.velsavia.multisliceimage.roi;

import com.velsavia.platform.Platform;
import com.velsavia.util.Anchor;
import com.velsavia.util.CancellableThread;
import com.velsavia.util.LocaleIndependentFormats;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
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
 * A marker: a Region of Interest that is a single point, in millimetres. Its region, for
 * statistics and masks, is the pixel it lies in.
 * <p>
 * The ROI geometry description takes the form <code>X=&lang;x&rang;; Y=&lang;y&rang;</code>
 */
public class Marker extends ROI implements Cloneable
{
	private static final String MARKER_DESCRIPTION = "Marker";

	/**
	 * The half-size of the drawn cross, in display pixels.
	 */
	private static final int CROSS_SIZE = 5;

	/**
	 * Both are 0 after the no-argument constructor.
	 */
	double x, y;

	/**
	 * Package-private no-argument constructor; the position is left at the origin.
	 */
	Marker()
	{
	}

	/**
	 * Constructs a marker in the NORMAL state.
	 *
	 * @param x the x-position, in mm.
	 * @param y the y-position, in mm.
	 */
	public Marker(double x, double y)
	{
		// This constructor does not run checkIntegrity.
		this.x = x;
		this.y = y;
	}

	/**
	 * Returns a marker at a point of an image.
	 *
	 * @param p      the point, in pixels.
	 * @param snap   if true, the marker goes to the centre of the pixel.
	 * @param nCols  the number of columns of the image.
	 * @param nRows  the number of rows of the image.
	 * @param w      the pixel width, in mm.
	 * @param h      the pixel height, in mm.
	 * @param colour the user colour.
	 * @param state  the ROI state.
	 */
	public static ROI getInstance(Point2D p, boolean snap, int nCols, int nRows, float w, float h, byte colour, ROIState state)
	{
		Marker m = new Marker();
		m.setPosition(p, snap, nCols, nRows, w, h, colour, state);
		return m;
	}

	/**
	 * Sets the position, colour and state from a point of an image.
	 */
	void setPosition(Point2D p, boolean snap, int nCols, int nRows, float w, float h, byte colour, ROIState state)
	{
		// Snapping goes to the centre of the pixel that holds the point: 3.7 becomes 3.5, and −0.2
		// becomes −0.5, because floor rounds down.
		double px = snap ? Math.floor(p.getX()) + 0.5 : p.getX();
		double py = snap ? Math.floor(p.getY()) + 0.5 : p.getY();
		this.x = ROI.pixPosToMm(px, nCols, w);
		this.y = ROI.pixPosToMm(py, nRows, h);
		this.setUserColour(colour);
		this.setState(state);
	}

	@Override
	void checkIntegrity() throws ROIException
	{
		// Only NaN in either coordinate fails this check.
		if (Double.isNaN(this.x) || Double.isNaN(this.y))
			throw new ROIException("invalid position for " + this.getDescription() + " ROI");
	}

	public static InteractionType getCreateInteractionType()
	{
		return InteractionType.CLICK;
	}

	public static String getName()
	{
		return MARKER_DESCRIPTION;
	}

	@Override
	public String getDescription()
	{
		return Marker.getName();
	}

	public double getX()
	{
		return this.x;
	}

	public double getY()
	{
		return this.y;
	}

	/**
	 * Moves the marker to a position.
	 *
	 * @param x the x-position, in mm.
	 * @param y the y-position, in mm.
	 */
	public void set(float x, float y)
	{
		// The float parameters limit the stored position to float precision.
		super.move();
		this.x = x;
		this.y = y;
	}

	@Override
	ROIArea getShape()
	{
		return new ROIArea();
	}

	@Override
	synchronized ROIArea recalculateShape(int nCols, int nRows, float w, float h)
	{
		// Flooring the pixel position picks the pixel that holds the marker; for example, 4.5, 2.9
		// gives the square from (4, 2) to (5, 3).
		return new ROIArea(new Rectangle2D.Double(Math.floor(ROI.mmPosToPix(this.x, w, nCols)),
			Math.floor(ROI.mmPosToPix(this.y, h, nRows)), 1.0, 1.0));
	}

	@Override
	public boolean draw(Graphics g, Rectangle r, int viewWidth, int viewHeight, int originX, int originY,
						int nCols, int nRows, float w, float h, boolean noHandles)
	{
		Point2D p = this.getDisplayedPoint(r, viewWidth, viewHeight, originX, originY, nCols, nRows, w, h);
		// Tests the unrounded display point. When it lies outside the view, nothing is drawn, and
		// the displayed area and handles keep their previous values.
		if (!new Rectangle(originX, originY, viewWidth, viewHeight).contains(p))
			return false;
		int px = (int)Math.round(p.getX()), py = (int)Math.round(p.getY());
		Graphics2D g2 = (Graphics2D)g;
		g2.setColor(this.getState().getDrawColor(this.userColour));
		g2.setStroke(new BasicStroke(1.0F));
		g2.drawLine(px - CROSS_SIZE, py, px + CROSS_SIZE, py);
		g2.drawLine(px, py - CROSS_SIZE, px, py + CROSS_SIZE);
		this.finishDrawing(g, px, py, noHandles);
		return true;
	}

	/**
	 * Records the drawn region and handle of the marker, and draws the handle and annotation.
	 */
	void finishDrawing(Graphics g, int px, int py, boolean noHandles)
	{
		// The displayed area is the cross's bounding box, 2·5 + 1 = 11 pixels square, centred on
		// px, py.
		this.setDisplayedRoiArea(new ROIArea(new Rectangle(px - CROSS_SIZE, py - CROSS_SIZE, 2 * CROSS_SIZE + 1, 2 * CROSS_SIZE + 1)));
		if (this.isEditable())
		{
			this.handles = new Handle[] { new CentreHandle(px, py) };
			this.handles[0].draw(g);
		}
		else
			this.handles = null;
		// The annotation goes at the top-right tip of the cross.
		if (noHandles)
			this.drawAnnotation(g, px + CROSS_SIZE, py - CROSS_SIZE);
	}

	/**
	 * Returns the position of the marker in display coordinates.
	 */
	Point2D getDisplayedPoint(Rectangle r, int viewWidth, int viewHeight, int originX, int originY,
							  int nCols, int nRows, float w, float h)
	{
		return ROI.getViewTransform(r, viewWidth, viewHeight, originX, originY).transform(
			new Point2D.Double(ROI.mmPosToPix(this.x, w, nCols), ROI.mmPosToPix(this.y, h, nRows)), null);
	}

	@Override
	public void drawInOrthoView(Image image, Point3f ID, Transform3D transform, int imageWidth, int imageHeight,
								int zoomSetting, float w, float h, boolean showIfWithinPlane)
	{
		// The position is passed twice, as a two-point set whose points coincide.
		IrregularROI.drawPoints(image, new double[] { this.x, this.x }, new double[] { this.y, this.y }, false,
			ID, transform, imageWidth, imageHeight, w, h, this.getState().getDrawColor(this.userColour));
	}

	@Override
	public void move(double dx, double dy)
	{
		super.move();
		this.x += dx;
		this.y += dy;
	}

	@Override
	public void flipVertical(Point2D p)
	{
		super.move();
		this.y = (2.0 * p.getY()) - this.y;
	}

	@Override
	public void flipHorizontal(Point2D p)
	{
		super.move();
		this.x = (2.0 * p.getX()) - this.x;
	}

	@Override
	List<ROI> dilate(double distance, AtomicInteger nDilated, CancellableThread.Flag cancelFlag)
	{
		List<ROI> out = new LinkedList<ROI>();
		// A marker is returned unchanged, as one copy; nDilated and cancelFlag are not used.
		out.add(this.clone());
		return out;
	}

	@Override
	public Feret getFeret()
	{
		return new Feret(0.0, 0.0);
	}

	@Override
	public double getPerimeter()
	{
		return 0.0;
	}

	@Override
	public Point2d getCentroid()
	{
		return new Point2d(this.x, this.y);
	}

	@Override
	List<Point2d> getPerimeterPoints()
	{
		List<Point2d> p = new ArrayList<Point2d>(1);
		p.add(new Point2d(this.x, this.y));
		return p;
	}

	@Override
	public boolean contains(ROI roi)
	{
		return false;
	}

	/**
	 * Returns this marker, if it lies inside another ROI.
	 */
	@Override
	public List<ROI> intersect(ROI roi)
	{
		List<ROI> out = new LinkedList<ROI>();
		// Tests the mm position against the other ROI's shape and returns a copy, never this
		// object.
		if (roi.getShape().contains(this.x, this.y))
			out.add(this.clone());
		return out;
	}

	@Override
	public void set(ROI roi)
	{
		this.checkKind(roi);
		// Only the position is copied; colour, state and slice stay as they were.
		this.x = ((Marker)roi).x;
		this.y = ((Marker)roi).y;
	}

	@Override
	public Marker clone()
	{
		return (Marker)super.clone();
	}

	@Override
	public boolean equals(Object o)
	{
		// Requires the exact same class, so an instance of a subclass never equals a plain Marker.
		return (o != null) && (o.getClass() == this.getClass()) && this.x == ((Marker)o).x && this.y == ((Marker)o).y;
	}

	@Override
	public int hashCode()
	{
		return Double.hashCode(this.x) + (31 * Double.hashCode(this.y));
	}

	@Override
	public String toString()
	{
		return this.getDescription() + " at " + this.x + ", " + this.y;
	}

	@Override
	String getSaveDescription(String spec, Adler32 checksum)
	{
		ROI.updateChecksum(checksum, this.x, LocaleIndependentFormats.SIX_DP_FORMAT);
		ROI.updateChecksum(checksum, this.y, LocaleIndependentFormats.SIX_DP_FORMAT);
		return spec + "X=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(this.x) + "; Y=" +
			LocaleIndependentFormats.SIX_DP_FORMAT.format(this.y) + Platform.LINE_SEPARATOR;
	}

	@Override
	boolean setShape(ROIStreamTokenizer st) throws IOException
	{
		double[] v = LineROI.readValues(st, new String[] { "X", "Y" }, this.getDescription());
		this.x = v[0];
		this.y = v[1];
		return true;
	}

	@Override
	Anchor getAnnotationAnchor()
	{
		// Returns null rather than an anchor.
		return (Anchor)null;
	}

	@Override
	Insets getAnnotationMargins()
	{
		return new Insets(0, 2, 2, 0);
	}
}
