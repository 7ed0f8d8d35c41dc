/*
 * Represents a region with holes as a list of ROIs, the first being the outer outline and the rest
 * holes. Every geometric query is answered by combining the members: the shape is the outer area
 * less each inner one, the centroid weights members by signed area, and moves, flips and slice
 * changes go to every member. The list is written as a count followed by each member's own
 * description, and setShape reads it back in the same order, looking up each member's kind by
 * name. splitLine builds a closed spline between the holes and the outer outline by casting rays
 * and sampling both shapes.
 */
package com.velsavia.multisliceimage.roi;

import com.velsavia.platform.Platform;
import com.velsavia.util.Anchor;
import com.velsavia.util.ComponentUtils;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Adler32;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point2d;
import javax.vecmath.Point3f;

/**
 * A hollow Region of Interest: the region of an outer ROI less the regions of the inner ROIs
 * inside it, such as a myocardium between its epicardial and endocardial outlines.
 * <p>
 * The ROI geometry description takes the form <code>NROIs=&lang;n&rang;</code>, followed by the
 * description of each ROI, as in a ROI file but without its other lines.
 */
public class HollowROI extends ROI implements Cloneable
{
	private static final String HOLLOW_DESCRIPTION = "Hollow";

	/**
	 * The keyword for the number of ROIs.
	 */
	public static final String NROIS_TOKEN = "NROIs";

	/**
	 * The number of knots of a split line.
	 */
	private static final int SPLIT_KNOTS = 36;

	/**
	 * The outer ROI, then the inner ROIs.
	 */
	List<ROI> rois = new ArrayList<ROI>();

	/**
	 * Package-private no-argument constructor; the geometry is left unset.
	 */
	HollowROI()
	{
	}

	/**
	 * Constructs a hollow ROI from ROIs: the largest is the outer ROI, the others are the holes.
	 *
	 * @param rois  the ROIs, or a single hollow ROI to copy.
	 * @param state the ROI state.
	 */
	public HollowROI(List<ROI> rois, ROIState state)
	{
		super((byte)0, state);
		// A lone hollow ROI is copied member by member, keeping its outer-first order, instead of
		// being treated as an outer outline with no holes.
		if (rois.size() == 1 && rois.get(0) instanceof HollowROI)
			for (ROI r : ((HollowROI)rois.get(0)).rois)
				this.rois.add(r.clone());
		else
		{
			// The member with the largest square area becomes the outer outline, and on a tie the
			// earlier one wins because the comparison is strict. For areas {40, 100, 25} outer is
			// 1, and the stored order is 100, 40, 25.
			int outer = 0;
			for (int i = 1; i < rois.size(); i++)
				if (rois.get(i).getSquareArea() > rois.get(outer).getSquareArea())
					outer = i;
			this.rois.add(rois.get(outer).clone());
			for (int i = 0; i < rois.size(); i++)
				if (i != outer)
					this.rois.add(rois.get(i).clone());
		}
		// Slice, colour and annotation come from the first ROI passed in, which need not be the
		// one chosen as outer; setSlice also pushes the slice down to every member.
		if (!rois.isEmpty())
		{
			this.setSlice(rois.get(0).getSlice());
			this.userColour = rois.get(0).getUserColour();
			this.setAnnotation(rois.get(0).getAnnotation());
		}
	}

	@Override
	void checkIntegrity() throws ROIException
	{
		// There must be an outer outline and at least one hole, and every member must enclose
		// area, so a ROI with an empty shape is rejected and named by its description.
		if (this.rois.size() < 2)
			throw new ROIException("cannot make a hollow ROI from one ROI");
		for (ROI r : this.rois)
			if (r.getShape().isEmpty())
				throw new ROIException("cannot make a hollow ROI from a " + r.getDescription() + " ROI");
	}

	public static String getName()
	{
		return HOLLOW_DESCRIPTION;
	}

	@Override
	public String getDescription()
	{
		return HollowROI.getName();
	}

	/**
	 * Returns the outer ROI.
	 */
	public ROI getOuterROI()
	{
		return this.rois.get(0);
	}

	/**
	 * Returns the inner ROIs.
	 */
	public List<ROI> getInnerROIs()
	{
		// A new list, so callers can't reorder or remove this ROI's members, though the ROIs in it
		// are the members themselves.
		return new ArrayList<ROI>(this.rois.subList(1, this.rois.size()));
	}

	@Override
	public void setSlice(int slice)
	{
		super.setSlice(slice);
		// Every member follows the slice, so the holes and the outer outline stay on the whole
		// ROI's slice.
		for (ROI r : this.rois)
			r.setSlice(slice);
	}

	/**
	 * Returns a closed spline part of the way from the inner outline to the outer one, along rays
	 * from the centroid of the inner ROIs.
	 *
	 * @param fraction 0 for the inner outline, 1 for the outer one.
	 * @return the spline.
	 */
	public ROI splitLine(float fraction)
	{
		// Rays start at the centre of the holes' combined bounding box, not at an area centroid.
		Area inner = new Area();
		for (ROI r : this.getInnerROIs())
			inner.add(r.getShape());
		Rectangle2D b = inner.getBounds2D();
		Point2d c = new Point2d(b.getCenterX(), b.getCenterY());
		// Twice the outer maximum Feret diameter is a ray length long enough to leave the outer
		// outline from any start inside it.
		double far = 2.0 * this.getFeret().getMax();
		double[] x = new double[SPLIT_KNOTS], y = new double[SPLIT_KNOTS];
		for (int k = 0; k < SPLIT_KNOTS; k++)
		{
			// 36 knots, one every 10 degrees.
			double a = (2.0 * Math.PI * k) / SPLIT_KNOTS;
			double rIn = HollowROI.reach(inner, c, a, far);
			double rOut = HollowROI.reach(this.getOuterROI().getShape(), c, a, far);
			// The two reaches along the ray are blended linearly: with rIn 10, rOut 20 and
			// fraction 0.5 the knot lies 15 from the centre, and fractions outside 0 to 1
			// extrapolate beyond either outline.
			double r = rIn + (fraction * (rOut - rIn));
			x[k] = c.x + (r * Math.cos(a));
			y[k] = c.y + (r * Math.sin(a));
		}
		try
		{
			SplineROI s = new SplineROI(x, y, true, this.userColour, ROIState.NORMAL, false);
			s.setSlice(this.getSlice());
			return s;
		}
		catch (ROIException e)
		{
			throw new InternalError(e.getMessage());
		}
	}

	/**
	 * Returns the distance from a point along a ray to the last point of the ray inside a region.
	 */
	private static double reach(Area region, Point2d c, double angle, double far)
	{
		// The ray is sampled at 2001 evenly spaced points from the start out to far; with far 100
		// mm the step is 0.05 mm, which bounds the error of the result.
		int n = 2000;
		double last = 0.0;
		for (int i = 0; i <= n; i++)
		{
			double r = (far * i) / n;
			// Every sample inside the region updates last, so the result is the farthest inside
			// sample, past any gap the ray crosses, and 0 if no sample is inside.
			if (region.contains(c.x + (r * Math.cos(angle)), c.y + (r * Math.sin(angle))))
				last = r;
		}
		return last;
	}

	@Override
	ROIArea getShape()
	{
		// The outer member's shape is taken first and each hole is subtracted from it in place.
		ROIArea a = this.getOuterROI().getShape();
		for (ROI r : this.getInnerROIs())
			a.subtract(r.getShape());
		return a;
	}

	@Override
	synchronized ROIArea recalculateShape(int nCols, int nRows, float w, float h)
	{
		// The mm-space shape is mapped to pixels with the same transform that irregular ROIs use.
		return new ROIArea(IrregularROI.mmToPixels(nCols, nRows, w, h).createTransformedShape(this.getShape()));
	}

	@Override
	public boolean draw(Graphics g, Rectangle r, int viewWidth, int viewHeight, int originX, int originY,
						int nCols, int nRows, float w, float h, boolean noHandles)
	{
		// The base drawing is called with noHandles false. The handles are then drawn from the
		// displayed area, and the annotation is placed at its bounds centre only when noHandles is
		// true.
		if (!super.draw(g, r, viewWidth, viewHeight, originX, originY, nCols, nRows, w, h, false))
			return false;
		this.drawHandles(g, this.getDisplayedRoiArea());
		if (noHandles)
		{
			Rectangle2D b = this.getDisplayedRoiArea().getBounds2D();
			this.drawAnnotation(g, (int)b.getCenterX(), (int)b.getCenterY());
		}
		return true;
	}

	@Override
	public void drawInOrthoView(Image image, Point3f ID, Transform3D transform, int imageWidth, int imageHeight,
								int zoomSetting, float w, float h, boolean showIfWithinPlane)
	{
		for (ROI r : this.rois)
			r.drawInOrthoView(image, ID, transform, imageWidth, imageHeight, zoomSetting, w, h, showIfWithinPlane);
	}

	@Override
	public void move(double dx, double dy)
	{
		// Each member moves by the same offset, so the holes keep their place relative to the
		// outer outline.
		super.move();
		for (ROI r : this.rois)
			r.move(dx, dy);
	}

	@Override
	public void flipVertical(Point2D p)
	{
		super.move();
		for (ROI r : this.rois)
			r.flipVertical(p);
	}

	@Override
	public void flipHorizontal(Point2D p)
	{
		super.move();
		for (ROI r : this.rois)
			r.flipHorizontal(p);
	}

	@Override
	public Feret getFeret()
	{
		// Feret diameters come from the outer outline alone.
		return this.getOuterROI().getFeret();
	}

	@Override
	public double getPerimeter()
	{
		double p = 0.0;
		// The perimeter counts the outer outline and every hole's outline.
		for (ROI r : this.rois)
			p += r.getPerimeter();
		return p;
	}

	@Override
	public Point2d getCentroid()
	{
		// the centroid of the region, from the centroids and areas of its parts
		double a = 0.0, cx = 0.0, cy = 0.0;
		for (int i = 0; i < this.rois.size(); i++)
		{
			// Holes carry negative area. An outer area of 100 centred at (0, 0) with a hole of 20
			// at (5, 0) gives a = 80 and cx = -100, so the centroid is (-1.25, 0).
			double ai = this.rois.get(i).getSquareArea() * ((i == 0) ? 1.0 : -1.0);
			Point2d ci = this.rois.get(i).getCentroid();
			a += ai;
			cx += ai * ci.x;
			cy += ai * ci.y;
		}
		// If the holes' areas cancel the outer one, a is 0 and the outer centroid is used, which
		// avoids dividing by zero.
		return (a == 0.0) ? this.getOuterROI().getCentroid() : new Point2d(cx / a, cy / a);
	}

	@Override
	List<Point2d> getPerimeterPoints()
	{
		// Only the outer outline's points are returned, so code using them sees no holes.
		return this.getOuterROI().getPerimeterPoints();
	}

	@Override
	public void set(ROI roi)
	{
		this.checkKind(roi);
		// The source is cloned first, so the two ROIs never share members.
		this.rois = ((HollowROI)roi).clone().rois;
	}

	@Override
	public HollowROI clone()
	{
		// The base copy shares the member list, so it is replaced by a fresh list of cloned
		// members.
		HollowROI out = (HollowROI)super.clone();
		out.rois = new ArrayList<ROI>();
		for (ROI r : this.rois)
			out.rois.add(r.clone());
		return out;
	}

	@Override
	public boolean equals(Object o)
	{
		// Equality and the hash depend only on the members in order, not on slice, colour or
		// state.
		return (o instanceof HollowROI) && this.rois.equals(((HollowROI)o).rois);
	}

	@Override
	public int hashCode()
	{
		return this.rois.hashCode();
	}

	@Override
	public String toString()
	{
		return this.getDescription() + " of " + this.rois;
	}

	@Override
	String getSaveDescription(String spec, Adler32 checksum)
	{
		// The count feeds the checksum before any member does, in the same order the text is
		// written.
		ROI.updateChecksum(checksum, this.rois.size());
		StringBuilder sb = new StringBuilder(spec + NROIS_TOKEN + "=" + this.rois.size() + Platform.LINE_SEPARATOR);
		for (ROI r : this.rois)
			sb.append(spec).append(ROI_TOKEN).append(' ').append(r.getDescription()).append(Platform.LINE_SEPARATOR)
				.append(r.getSaveDescription(spec, checksum));
		return sb.toString();
	}

	@Override
	boolean setShape(ROIStreamTokenizer st) throws IOException
	{
		if (st.nextToken() != ROIStreamTokenizer.TT_WORD || !st.sval.equalsIgnoreCase(NROIS_TOKEN))
			throw new IOException("expected Keyword \"" + NROIS_TOKEN + "\" got " + st.toString());
		st.expect('=', "number of ROIs of " + this.getDescription() + " ROI");
		int n = st.getInteger("number of ROIs of " + this.getDescription() + " ROI");
		// The list is replaced, not appended to, so reading into an existing ROI drops its old
		// members.
		this.rois = new ArrayList<ROI>();
		for (int i = 0; i < n; i++)
		{
			if (st.nextToken() != ROIStreamTokenizer.TT_WORD || !st.sval.equalsIgnoreCase(ROI_TOKEN) ||
				st.nextToken() != ROIStreamTokenizer.TT_WORD)
				throw new IOException("expected a ROI of " + this.getDescription() + " ROI, got " + st.toString());
			// The kind name read after the ROI keyword picks the class; an unknown name gives null
			// and is reported as an error.
			ROI r = ROI.newInstance(st.sval);
			if (r == null)
				throw new IOException("unknown kind of ROI \"" + st.sval + "\" at " + st.toString());
			r.setShape(st);
			this.rois.add(r);
		}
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
