/*
 * Holds a polygon as parallel x and y arrays in mm and builds everything else from them: the Area
 * shape, the pixel shape through a centre-origin scaling transform, perimeter, centroid, Feret
 * diameters, the text form and the editing handles. Outline edits replace or change the arrays
 * after calling super.move(). Vertex handles are placed with the display transform stored by the
 * last draw, so handles for outline editing need a draw first. isClosed and getOutlinePoints set
 * the outline's behaviour: when isClosed is false the outline is a polyline, its shape is empty
 * and its pixel shape is a one-pixel stroke.
 */
package com.velsavia.multisliceimage.roi;

import com.velsavia.platform.Platform;
import com.velsavia.util.Anchor;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.LocaleIndependentFormats;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.Adler32;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point2d;
import javax.vecmath.Point3f;

/**
 * An irregular (polygonal) Region of Interest, with its vertices in millimetres.
 * <p>
 * The ROI geometry description takes the form <code>NPoints=&lang;n&rang;; x1, y1; x2, y2; ...</code>
 */
public class IrregularROI extends ROI implements EditableOutlineROI, StretchableROI, Cloneable
{
	/**
	 * The keyword for the number of vertices.
	 */
	public static final String NPOINTS_TOKEN = "NPoints";

	private static final String IRREGULAR_DESCRIPTION = "Irregular";

	/**
	 * The vertices, in mm.
	 */
	double[] x, y;

	/**
	 * Package-private no-argument constructor; the geometry is left unset.
	 */
	IrregularROI()
	{
	}

	/**
	 * Constructs an irregular ROI from the coordinates of its vertices.
	 *
	 * @param x     the x-coordinates, in mm.
	 * @param y     the y-coordinates, in mm.
	 * @param n     the number of vertices.
	 * @param state the ROI state.
	 * @throws ROIException if the vertices make no valid ROI.
	 */
	public IrregularROI(double[] x, double[] y, int n, ROIState state) throws ROIException
	{
		this(x, y, n, (byte)0, state, true);
	}

	/**
	 * Constructs an irregular ROI from the coordinates of its vertices.
	 *
	 * @param x      the x-coordinates, in mm.
	 * @param y      the y-coordinates, in mm.
	 * @param n      the number of vertices.
	 * @param colour the user colour.
	 * @param state  the ROI state.
	 * @param check  if true, the geometry is checked.
	 * @throws ROIException if the vertices make no valid ROI.
	 */
	public IrregularROI(double[] x, double[] y, int n, byte colour, ROIState state, boolean check) throws ROIException
	{
		super(colour, state);
		// Only the first n values are copied, so later changes to the caller's arrays don't reach
		// the ROI; an n larger than the arrays pads with zeros.
		this.x = java.util.Arrays.copyOf(x, n);
		this.y = java.util.Arrays.copyOf(y, n);
		if (check)
			this.checkIntegrity();
	}

	/**
	 * Constructs an irregular ROI from its vertices, which are not checked.
	 *
	 * @param vertices the vertices, in mm.
	 * @param state    the ROI state.
	 */
	public IrregularROI(List<? extends Point2D> vertices, ROIState state)
	{
		super((byte)0, state);
		// The coordinates are read into new arrays, and no vertex count is enforced because no
		// check runs.
		this.x = xs(vertices);
		this.y = ys(vertices);
	}

	static double[] xs(List<? extends Point2D> p)
	{
		double[] v = new double[p.size()];
		for (int i = 0; i < v.length; i++)
			v[i] = p.get(i).getX();
		return v;
	}

	static double[] ys(List<? extends Point2D> p)
	{
		double[] v = new double[p.size()];
		for (int i = 0; i < v.length; i++)
			v[i] = p.get(i).getY();
		return v;
	}

	@Override
	void checkIntegrity() throws ROIException
	{
		// A closed outline needs three vertices to enclose area, and an open one needs two to make
		// a line.
		int min = this.isClosed() ? 3 : 2;
		if (this.x.length < min)
			throw new ROIException("a " + this.getDescription() + " ROI needs at least " + min + " vertices, not " + this.x.length);
	}

	/**
	 * Returns true if the outline is closed; false for a curved line.
	 */
	boolean isClosed()
	{
		return true;
	}

	/**
	 * Returns the points of the outline as drawn, {x, y} in mm: the vertices, for this kind.
	 */
	double[][] getOutlinePoints()
	{
		return new double[][] { this.x, this.y };
	}

	/**
	 * Returns the interaction type.
	 */
	public static InteractionType getCreateInteractionType()
	{
		return InteractionType.CLICK_OUTLINE;
	}

	public static String getName()
	{
		return IRREGULAR_DESCRIPTION;
	}

	@Override
	public String getDescription()
	{
		return IrregularROI.getName();
	}

	/**
	 * Returns the number of vertices.
	 */
	public int getNPoints()
	{
		return this.x.length;
	}

	/**
	 * Returns a vertex, in mm.
	 */
	public Point2D getVertex(int i)
	{
		return new Point2D.Double(this.x[i], this.y[i]);
	}

	/**
	 * Returns the vertices, in mm.
	 */
	public Point2D[] getVertices()
	{
		Point2D[] v = new Point2D[this.x.length];
		for (int i = 0; i < v.length; i++)
			v[i] = this.getVertex(i);
		return v;
	}

	/**
	 * Returns true if two edges of the outline cross.
	 */
	public boolean selfIntersects()
	{
		int n = this.x.length;
		// Edge i runs from vertex i to vertex i + 1 modulo n. j starts at i + 2 to skip the edge
		// that shares vertex i + 1, and the pair 0 and n - 1 is skipped because they share vertex
		// 0. Touching at a point counts, since linesIntersect includes end points.
		for (int i = 0; i < n; i++)
			for (int j = i + 2; j < n; j++)
			{
				if (i == 0 && j == n - 1)
					continue;   // adjacent through the closing edge
				if (Line2D.linesIntersect(this.x[i], this.y[i], this.x[(i + 1) % n], this.y[(i + 1) % n],
					this.x[j], this.y[j], this.x[(j + 1) % n], this.y[(j + 1) % n]))
					return true;
			}
		return false;
	}

	/**
	 * Returns the ROIs left when other ROIs are cut out of this one.
	 */
	public List<ROI> subtract(List<ROI> rois) throws ROIException
	{
		Area a = this.getShape();
		// Only ROIs on this ROI's slice are cut out; the rest are ignored.
		for (ROI r : rois)
			if (r.getSlice() == this.getSlice())
				a.subtract(r.getShape());
		// The remainder may split into several ROIs, some of them hollow, and is empty when
		// nothing is left.
		List<ROI> out = IrregularGeneralPath.getROIs(a);
		for (ROI r : out)
			r.setSlice(this.getSlice());
		return out;
	}

	/**
	 * Smooths the outline towards its convex hull: in each pass, every vertex at which the outline
	 * turns inward moves part of the way to the midpoint of its neighbours, until none does.
	 *
	 * @param frame           the frame that shows the ROI.
	 * @param w               the pixel width, in mm; turns are measured in pixels.
	 * @param h               the pixel height, in mm.
	 * @param smoothingFactor the part of the way each vertex moves, from 0 to 1.
	 */
	public void makeConvex(CanAddROIToFrame frame, float w, float h, double smoothingFactor)
	{
		super.move();
		int n = this.x.length;
		double area = 0.0;
		// Twice the signed area fixes the winding, so a turn of the opposite sign marks an inward
		// vertex.
		for (int i = 0; i < n; i++)
			area += (this.x[i] * this.y[(i + 1) % n]) - (this.x[(i + 1) % n] * this.y[i]);
		// At most 10n passes run, stopping early once a pass moves nothing.
		for (int pass = 0; pass < 10 * n; pass++)
		{
			boolean moved = false;
			for (int i = 0; i < n; i++)
			{
				int p = (i + n - 1) % n, q = (i + 1) % n;
				// Cross product of the two edges at vertex i, in pixels, found by dividing by the
				// pixel size.
				double turn = (((this.x[i] - this.x[p]) / w) * ((this.y[q] - this.y[i]) / h)) -
					(((this.y[i] - this.y[p]) / h) * ((this.x[q] - this.x[i]) / w));
				if (turn * area < -1.0e-6)
				{
					// Vertices move in place, so later vertices in the same pass see their
					// neighbours' new positions. With factor 0.5, a vertex at (0, 0) between (-1,
					// 1) and (1, 1) moves to (0, 0.5).
					this.x[i] += smoothingFactor * (((this.x[p] + this.x[q]) / 2.0) - this.x[i]);
					this.y[i] += smoothingFactor * (((this.y[p] + this.y[q]) / 2.0) - this.y[i]);
					moved = true;
				}
			}
			if (!moved)
				break;
		}
	}

	/**
	 * Returns a closed spline ROI through the vertices.
	 */
	public SplineROI toSpline() throws ROIException
	{
		SplineROI s = new SplineROI(this.x, this.y, true, this.userColour, this.getState(), true);
		s.setSlice(this.getSlice());
		s.setAnnotation(this.getAnnotation());
		return s;
	}

	/**
	 * Returns the outline as a path, in mm.
	 */
	Path2D.Double getPath()
	{
		double[][] p = this.getOutlinePoints();
		return IrregularROI.path(p[0], p[1], this.isClosed());
	}

	static Path2D.Double path(double[] x, double[] y, boolean closed)
	{
		// The first point starts the path and each later one adds an edge; an empty array gives an
		// empty path.
		Path2D.Double p = new Path2D.Double();
		for (int i = 0; i < x.length; i++)
			if (i == 0)
				p.moveTo(x[i], y[i]);
			else
				p.lineTo(x[i], y[i]);
		if (closed && x.length > 0)
			p.closePath();
		return p;
	}

	/**
	 * Returns the transform from mm to pixel coordinates.
	 */
	static AffineTransform mmToPixels(int nCols, int nRows, float w, float h)
	{
		// Pixel = mm / size + half the image, so mm (0, 0) is the image centre. With 256 columns
		// and w 0.5, x = 10 mm maps to pixel 148.
		AffineTransform t = AffineTransform.getTranslateInstance(nCols / 2.0, nRows / 2.0);
		t.scale(1.0 / w, 1.0 / h);
		return t;
	}

	@Override
	ROIArea getShape()
	{
		// An open outline has no area, so its shape is empty.
		return this.isClosed() ? new ROIArea(this.getPath()) : new ROIArea();
	}

	@Override
	Shape getOutline(int nCols, int nRows, float w, float h)
	{
		// For an open outline this is its path in pixels, not a stroked area.
		return this.isClosed() ? this.recalculateShape(nCols, nRows, w, h) :
			IrregularROI.mmToPixels(nCols, nRows, w, h).createTransformedShape(this.getPath());
	}

	@Override
	synchronized ROIArea recalculateShape(int nCols, int nRows, float w, float h)
	{
		java.awt.Shape s = IrregularROI.mmToPixels(nCols, nRows, w, h).createTransformedShape(this.getPath());
		// a curved line is one pixel wide, so that the pixels it crosses are inside it
		return new ROIArea(this.isClosed() ? s : new java.awt.BasicStroke(1.0F).createStrokedShape(s));
	}

	@Override
	public void move(double dx, double dy)
	{
		super.move();
		for (int i = 0; i < this.x.length; i++)
		{
			this.x[i] += dx;
			this.y[i] += dy;
		}
	}

	@Override
	public void move(double dx, double dy, double sx, double sy)
	{
		super.move();
		// Scaling is about the bounds centre, then the offset is added: centre (10, 10), vertex
		// (12, 10), sx 2 and dx 1 give x = 15.
		Point2d c = this.getBoundsCentre();
		for (int i = 0; i < this.x.length; i++)
		{
			this.x[i] = c.x + ((this.x[i] - c.x) * sx) + dx;
			this.y[i] = c.y + ((this.y[i] - c.y) * sy) + dy;
		}
	}

	private Point2d getBoundsCentre()
	{
		java.awt.geom.Rectangle2D b = this.getPath().getBounds2D();
		return new Point2d(b.getCenterX(), b.getCenterY());
	}

	@Override
	public void flipVertical(Point2D p)
	{
		super.move();
		// Reflects about the horizontal line through p: y becomes 2 p.y - y.
		for (int i = 0; i < this.y.length; i++)
			this.y[i] = (2.0 * p.getY()) - this.y[i];
	}

	@Override
	public void flipHorizontal(Point2D p)
	{
		super.move();
		for (int i = 0; i < this.x.length; i++)
			this.x[i] = (2.0 * p.getX()) - this.x[i];
	}

	@Override
	public double getPerimeter()
	{
		double[][] p = this.getOutlinePoints();
		return IrregularROI.length(p[0], p[1], this.isClosed());
	}

	static double length(double[] x, double[] y, boolean closed)
	{
		double l = 0.0;
		int n = x.length;
		// For a closed outline the loop runs one more step, and i % n wraps to vertex 0 to add the
		// closing edge; no points give 0.
		for (int i = 1; i < n + (closed ? 1 : 0); i++)
			l += Math.hypot(x[i % n] - x[i - 1], y[i % n] - y[i - 1]);
		return l;
	}

	@Override
	public Point2d getCentroid()
	{
		// the centroid of the polygon's area
		double[][] p = this.getOutlinePoints();
		double[] x = p[0], y = p[1];
		double a = 0.0, cx = 0.0, cy = 0.0;
		int n = x.length;
		for (int i = 0; i < n; i++)
		{
			int j = (i + 1) % n;
			// f is the shoelace term, so a ends as twice the signed area, and dividing by 3a is
			// the usual division by six times the area.
			double f = (x[i] * y[j]) - (x[j] * y[i]);
			a += f;
			cx += (x[i] + x[j]) * f;
			cy += (y[i] + y[j]) * f;
		}
		// Zero area or an open outline falls back to the centre of the bounds.
		if (a == 0.0 || !this.isClosed())
			return this.getBoundsCentre();
		return new Point2d(cx / (3.0 * a), cy / (3.0 * a));
	}

	@Override
	public Feret getFeret()
	{
		return IrregularROI.feret(this.getPerimeterPoints());
	}

	/**
	 * Returns the Feret diameters of a set of points: the largest distance between two, and the
	 * smallest width across them over the directions of their hull's edges.
	 */
	static Feret feret(List<Point2d> p)
	{
		double max = 0.0;
		// The largest distance between any two points, comparing all pairs.
		for (int i = 0; i < p.size(); i++)
			for (int j = i + 1; j < p.size(); j++)
				max = Math.max(max, p.get(i).distance(p.get(j)));
		double min = Double.POSITIVE_INFINITY;
		for (int i = 0; i < p.size(); i++)
		{
			// Each consecutive pair, wrapping from the last point to the first, gives a direction,
			// and the width across it is the spread of all points' signed distances from that
			// line. A 4 by 2 rectangle gives a minimum of 2 and a maximum of about 4.47.
			Point2d a = p.get(i), b = p.get((i + 1) % p.size());
			double len = a.distance(b);
			// Repeated points give no direction and are skipped.
			if (len == 0.0)
				continue;
			double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
			for (Point2d q : p)
			{
				double d = (((b.x - a.x) * (q.y - a.y)) - ((b.y - a.y) * (q.x - a.x))) / len;
				lo = Math.min(lo, d);
				hi = Math.max(hi, d);
			}
			min = Math.min(min, hi - lo);
		}
		// With no usable direction, as for fewer than two distinct points, the minimum is reported
		// as 0.
		return new Feret(Double.isInfinite(min) ? 0.0 : min, max);
	}

	@Override
	List<Point2d> getPerimeterPoints()
	{
		double[][] o = this.getOutlinePoints();
		List<Point2d> p = new ArrayList<Point2d>(o[0].length);
		for (int i = 0; i < o[0].length; i++)
			p.add(new Point2d(o[0][i], o[1][i]));
		return p;
	}

	@Override
	public void set(ROI roi)
	{
		this.checkKind(roi);
		// The arrays are copied, so the two ROIs never share vertices.
		this.x = ((IrregularROI)roi).x.clone();
		this.y = ((IrregularROI)roi).y.clone();
	}

	@Override
	public IrregularROI clone()
	{
		IrregularROI out = (IrregularROI)super.clone();
		// The base copy shares the arrays, so they are replaced with copies.
		out.x = this.x.clone();
		out.y = this.y.clone();
		return out;
	}

	@Override
	public boolean equals(Object o)
	{
		// Classes must match exactly, so a subclass with the same vertices is not equal to this
		// class.
		return (o != null) && (o.getClass() == this.getClass()) &&
			java.util.Arrays.equals(this.x, ((IrregularROI)o).x) &&
			java.util.Arrays.equals(this.y, ((IrregularROI)o).y);
	}

	@Override
	public int hashCode()
	{
		return java.util.Arrays.hashCode(this.x) + (31 * java.util.Arrays.hashCode(this.y));
	}

	@Override
	public String toString()
	{
		return this.getDescription() + " with " + ((this.x == null) ? 0 : this.x.length) + " vertices";
	}

	@Override
	String getSaveDescription(String spec, Adler32 checksum)
	{
		return IrregularROI.pointsDescription(spec, this.x, this.y, checksum);
	}

	/**
	 * Returns "NPoints=n; x1, y1; x2, y2; ..." for a set of points, and feeds them to a checksum.
	 */
	static String pointsDescription(String spec, double[] x, double[] y, Adler32 checksum)
	{
		// The count and then each coordinate feed the checksum, using the same six-decimal form as
		// the text, so the checksum matches what is written.
		ROI.updateChecksum(checksum, x.length);
		StringBuilder sb = new StringBuilder(spec + NPOINTS_TOKEN + "=" + x.length);
		for (int i = 0; i < x.length; i++)
		{
			ROI.updateChecksum(checksum, x[i], LocaleIndependentFormats.SIX_DP_FORMAT);
			ROI.updateChecksum(checksum, y[i], LocaleIndependentFormats.SIX_DP_FORMAT);
			sb.append("; ").append(LocaleIndependentFormats.SIX_DP_FORMAT.format(x[i])).append(", ")
				.append(LocaleIndependentFormats.SIX_DP_FORMAT.format(y[i]));
		}
		return sb.append(Platform.LINE_SEPARATOR).toString();
	}

	@Override
	boolean setShape(ROIStreamTokenizer st) throws IOException
	{
		double[][] p = IrregularROI.readPoints(st, this.getDescription());
		this.x = p[0];
		this.y = p[1];
		return true;
	}

	/**
	 * Reads "NPoints=n; x1, y1; x2, y2; ..." and returns the x- and y-coordinates.
	 */
	static double[][] readPoints(ROIStreamTokenizer st, String description) throws IOException
	{
		if (st.nextToken() != ROIStreamTokenizer.TT_WORD || !st.sval.equalsIgnoreCase(NPOINTS_TOKEN))
			throw new IOException("expected Keyword \"" + NPOINTS_TOKEN + "\" got " + st.toString());
		st.expect('=', "number of points of " + description + " ROI");
		int n = st.getInteger("number of points of " + description + " ROI");
		// A negative count is rejected; zero reads no points and yields empty arrays.
		if (n < 0)
			throw new IOException("invalid number of points " + n + " of " + description + " ROI at " + st.toString());
		double[][] p = new double[2][n];
		for (int i = 0; i < n; i++)
		{
			// Each point is preceded by ';' and its two coordinates are separated by ','.
			st.expect(';', description + " ROI");
			p[0][i] = st.getNumber("x-coordinate of point " + (i + 1) + " of " + description + " ROI");
			st.expect(',', description + " ROI");
			p[1][i] = st.getNumber("y-coordinate of point " + (i + 1) + " of " + description + " ROI");
		}
		return p;
	}

	@Override
	public boolean draw(Graphics g, Rectangle r, int viewWidth, int viewHeight, int originX, int originY,
						int nCols, int nRows, float w, float h, boolean noHandles)
	{
		if (!super.draw(g, r, viewWidth, viewHeight, originX, originY, nCols, nRows, w, h, false))
			return false;
		// The stored transform maps mm to display coordinates, mm to pixels first and then the
		// view. It is rebuilt on every draw before the handles are drawn, and makeHandles reads
		// it.
		this.viewTransform = ROI.getViewTransform(r, viewWidth, viewHeight, originX, originY);
		this.viewTransform.concatenate(IrregularROI.mmToPixels(nCols, nRows, w, h));
		ROIArea displayed = this.getDisplayedRoiArea();
		this.drawHandles(g, displayed);
		if (noHandles)
		{
			java.awt.geom.Rectangle2D b = displayed.getBounds2D();
			this.drawAnnotation(g, (int)b.getCenterX(), (int)b.getCenterY());
		}
		return true;
	}

	/**
	 * The transform from mm to display coordinates at the last drawing.
	 */
	transient AffineTransform viewTransform = null;

	@Override
	Handle[] makeHandles(Area displayed)
	{
		// When the outline is not being edited, or no draw has stored a view transform yet, the
		// base handles are used.
		if (this.getState() != ROIState.EDIT_OUTLINE || this.viewTransform == null)
			return super.makeHandles(displayed);
		Handle[] h = new Handle[this.x.length];
		for (int i = 0; i < h.length; i++)
		{
			Point2D p = this.viewTransform.transform(new Point2D.Double(this.x[i], this.y[i]), null);
			// Each handle stores its vertex index, which the edit methods use to find the vertex.
			h[i] = new VertexHandle((int)Math.round(p.getX()), (int)Math.round(p.getY()), i);
		}
		return h;
	}

	@Override
	public void drawInOrthoView(Image image, Point3f ID, Transform3D transform, int imageWidth, int imageHeight,
								int zoomSetting, float w, float h, boolean showIfWithinPlane)
	{
		double[][] p = this.getOutlinePoints();
		IrregularROI.drawPoints(image, p[0], p[1], this.isClosed(), ID, transform, imageWidth, imageHeight, w, h,
			this.getState().getDrawColor(this.userColour));
	}

	/**
	 * Draws points joined by lines into an orthogonal view: each point, at the position of the
	 * slice plane, is taken through the view's transform to mm in the view.
	 */
	static void drawPoints(Image image, double[] x, double[] y, boolean closed, Point3f plane, Transform3D transform,
						   int imageWidth, int imageHeight, float w, float h, java.awt.Color colour)
	{
		Graphics g = image.getGraphics();
		g.setColor(colour);
		int n = x.length;
		int[] px = new int[n], py = new int[n];
		for (int i = 0; i < n; i++)
		{
			// Every point is placed at the plane's z, or at 0 when there is no plane, before the
			// view transform is applied.
			Point3f p = new Point3f((float)x[i], (float)y[i], (plane == null) ? 0.0F : plane.z);
			if (transform != null)
				transform.transform(p);
			px[i] = (int)Math.round(ROI.mmPosToPix(p.x, w, imageWidth));
			py[i] = (int)Math.round(ROI.mmPosToPix(p.y, h, imageHeight));
		}
		if (closed)
			g.drawPolygon(px, py, n);
		else
			g.drawPolyline(px, py, n);
		// The graphics taken from the image are released after drawing.
		g.dispose();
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

	// EditableOutlineROI

	@Override
	public boolean deleteVertex(Handle handle)
	{
		// Deletion is refused at the minimum vertex count, so the outline keeps enough vertices.
		if (!(handle instanceof VertexHandle) || this.x.length <= (this.isClosed() ? 3 : 2))
			return false;
		int i = ((VertexHandle)handle).getIndex();
		super.move();
		this.x = IrregularROI.remove(this.x, i);
		this.y = IrregularROI.remove(this.y, i);
		return true;
	}

	static double[] remove(double[] v, int i)
	{
		double[] out = new double[v.length - 1];
		// Copies the part before index i and the part after it, dropping v[i].
		System.arraycopy(v, 0, out, 0, i);
		System.arraycopy(v, i + 1, out, i, v.length - i - 1);
		return out;
	}

	static double[] insert(double[] v, int i, double value)
	{
		double[] out = new double[v.length + 1];
		System.arraycopy(v, 0, out, 0, i);
		out[i] = value;
		// For example, insert([a, b, c], 1, v) gives [a, v, b, c].
		System.arraycopy(v, i, out, i + 1, v.length - i);
		return out;
	}

	@Override
	public boolean insertTwoVertices(Handle handle)
	{
		if (!(handle instanceof VertexHandle))
			return false;
		int i = ((VertexHandle)handle).getIndex();
		int n = this.x.length;
		// Neighbours wrap around for a closed outline but clamp for an open one, so at an end the
		// new vertex on the missing side equals the end vertex.
		int prev = (i + n - 1) % n, next = (i + 1) % n;
		if (!this.isClosed())
		{
			prev = Math.max(i - 1, 0);
			next = Math.min(i + 1, n - 1);
		}
		super.move();
		// a vertex half way along each edge that meets the handle's vertex
		double ax = (this.x[prev] + this.x[i]) / 2.0, ay = (this.y[prev] + this.y[i]) / 2.0;
		double bx = (this.x[i] + this.x[next]) / 2.0, by = (this.y[i] + this.y[next]) / 2.0;
		// Inserting after i first keeps index i pointing at the handle's vertex for the second
		// insert. For vertices 0 to 3 and i = 1 the order becomes 0, A, 1, B, 2, 3.
		this.x = IrregularROI.insert(this.x, i + 1, bx);
		this.y = IrregularROI.insert(this.y, i + 1, by);
		this.x = IrregularROI.insert(this.x, i, ax);
		this.y = IrregularROI.insert(this.y, i, ay);
		return true;
	}

	@Override
	public Handle getPrecedingVisibleHandle(Handle handle)
	{
		return this.getNeighbourHandle(handle, -1);
	}

	@Override
	public Handle getFollowingVisibleHandle(Handle handle)
	{
		return this.getNeighbourHandle(handle, 1);
	}

	private Handle getNeighbourHandle(Handle handle, int step)
	{
		if (!(handle instanceof VertexHandle) || this.handles == null || this.handles.length == 0)
			return null;
		int n = this.handles.length;
		// The index wraps, so the first handle's predecessor is the last. Handles are found by
		// vertex index, so the array must follow vertex order.
		return this.handles[(((VertexHandle)handle).getIndex() + step + n) % n];
	}

	@Override
	public void moveVertex(Point2D.Double p, Handle handle, int nCols, int nRows, float w, float h, boolean snapToPixel)
		throws ROIException
	{
		if (!(handle instanceof VertexHandle))
			throw new ROIException("not a vertex handle");
		int i = ((VertexHandle)handle).getIndex();
		// Snapping puts the vertex at the pixel centre: 12.7 becomes 12.5.
		double px = snapToPixel ? Math.floor(p.x) + 0.5 : p.x;
		double py = snapToPixel ? Math.floor(p.y) + 0.5 : p.y;
		super.move();
		this.x[i] = ROI.pixPosToMm(px, nCols, w);
		this.y[i] = ROI.pixPosToMm(py, nRows, h);
	}

	/**
	 * Erases the part of the ROI under an eraser path.
	 *
	 * @param points   the eraser's path, in pixels.
	 * @param diameter the eraser's diameter, in pixels.
	 * @return the ROIs left; none if the ROI is erased.
	 */
	public List<IrregularROI> erasePoints(List<? extends Point2D> points, float diameter, int nCols, int nRows, float w, float h)
	{
		Path2D.Double path = new Path2D.Double();
		// The first point starts the path and is also joined to itself, so a single point strokes
		// into a disc of the eraser's diameter.
		for (int i = 0; i < points.size(); i++)
		{
			Point2D p = points.get(i);
			if (i == 0)
				path.moveTo(p.getX(), p.getY());
			path.lineTo(p.getX(), p.getY());
		}
		Area eraser = new Area(new java.awt.BasicStroke(diameter, java.awt.BasicStroke.CAP_ROUND,
			java.awt.BasicStroke.JOIN_ROUND).createStrokedShape(path));
		// Erasing is done in pixels, and the remainder is then mapped back to mm.
		Area a = this.recalculateShape(nCols, nRows, w, h);
		a.subtract(eraser);
		// the outlines left; a hole the eraser makes inside the ROI is not kept
		List<IrregularROI> out = new LinkedList<IrregularROI>();
		try
		{
			a.transform(IrregularROI.mmToPixels(nCols, nRows, w, h).createInverse());
			for (ROI r : IrregularGeneralPath.getROIs(a))
			{
				// Only the outer outline of a hollow result is kept.
				IrregularROI i = (IrregularROI)((r instanceof HollowROI) ? ((HollowROI)r).getOuterROI() : r);
				i.setSlice(this.getSlice());
				i.setUserColour(this.userColour);
				i.setAnnotation(this.getAnnotation());
				out.add(i);
			}
		}
		catch (java.awt.geom.NoninvertibleTransformException | ROIException e)
		{
			// pixel sizes are not zero, and each outline left has three or more vertices
			throw new InternalError(e.getMessage());
		}
		return out;
	}
}
