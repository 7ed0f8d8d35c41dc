package com.velsavia.multisliceimage.roi;

import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;
import com.velsavia.platform.Platform;
import com.velsavia.util.Anchor;
import com.velsavia.util.CancellableThread;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.UIScaling;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Adler32;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point2d;
import javax.vecmath.Point3f;

/**
 * A ROI that defines a set of radial segments.
 * <p>
 * The ROI geometry description takes the form: <p>
 * <p><code>Theta=&lang;value;&rang; NSegments=&lang;int&rang;</code></p><p>
 *
 * <code>theta</code> is in degrees and defines the rotation of the segments.
 * </p>
 */
public class RadialDivider extends ROI implements Cloneable
{
	// constants
	private static final Color DEFAULT_DIVIDER_COLOUR = Color.YELLOW;
	private static final String RADIAL_DIVIDER_DESCRIPTION = "RadialDivider";
	public static final String THETA_TOKEN = "Theta";       //  Theta, in degrees.
	public static final String NSEG_TOKEN = "NSegments";
	private static final int TOL = InsertionPointHandle.DIAMETER + 3;
	/**
	 * This equals (TOL / 2) squared in integer arithmetic, so TOL acts as a diameter and a click
	 * hits a handle within TOL / 2 pixels of its centre. Any remainder of the division is dropped.
	 */
	private static final int TOL_SQ = TOL * TOL / 4; // square of the tolerance

	// package data
	List<RadialDividerPosition> positions = new ArrayList<>();
	int nSegments;
	double theta; // in radians
	boolean counterClockwiseSegments;
	// if this field is null, we don't do 2 layers of segments; therefore we don't split any hollow ROI
	// if it's non-null, then it's the percentage we assign to the endo- ROI
	private Integer endoEpicardiumSplitPercent;
	private List<RadialDividerIntersectionCache> intersectionsCache = null;

	/**
	 * Default constructor.
	 */
	RadialDivider()
	{
		super();
	} // constructor to do nothing

	/**
	 * Constructor.
	 *
	 * @param slice     the ROI slice number.
	 * @param nSegments number of segments to generate.
	 * @param theta     radial offset of segments, in radians
	 */
	public RadialDivider(int slice, int nSegments, double theta, boolean counterClockwiseSegments, Integer endoEpicardiumSplitPercent)
	{
		super();
		this.setSlice(slice);
		this.nSegments = nSegments;
		this.theta = theta;
		this.counterClockwiseSegments = counterClockwiseSegments;
		this.endoEpicardiumSplitPercent = endoEpicardiumSplitPercent;
	} // constructor


	/**
	 * Sets the number of segments.
	 *
	 * @param nSegments number of segments.
	 */
	public void setNSegments(int nSegments)
	{
		super.move();
		this.nSegments = nSegments;
		// Cached intersection arrays are sized by nSegments, so they must be rebuilt.
		this.intersectionsCache = null;
	} // setNSegments

	/**
	 * Gets the number of segments.
	 *
	 * @return The number of segments.
	 */
	public int getNSegments()
	{
		return this.nSegments;
	} // getNSegments


	/**
	 * Sets the angle which defines the radial segments.
	 *
	 * @param theta the angle which defines the radial segments.
	 */
	public void setTheta(double theta)
	{
		super.move();
		this.theta = theta;

		// wrap theta into the range -PI..PI
		while (this.theta > StrictMath.PI)
			this.theta -= (2.0 * StrictMath.PI);
		while (this.theta < -StrictMath.PI)
			this.theta += (2.0 * StrictMath.PI);

		this.intersectionsCache = null;
	} // setTheta


	/**
	 * Sets theta according to the position of the handle, relative to the divider's centre.
	 *
	 * @param cPt the point to which theta should point towards (most likely the cursor coordinates).
	 * @param slice     the slice index.
	 */
	public void setTheta(Point cPt, int slice)
	{
		// This requires that getHollowROI has already recorded a position for this slice. The
		// handle exists only after a draw with more than one segment.
		RadialDividerPosition position = this.positions.get(slice);
		if (position.handle != null)
		{
			Point2D drawCentre = position.drawCentre;
			double refx = cPt.getX() - drawCentre.getX();
			double refy = cPt.getY() - drawCentre.getY();

			if (refx == 0 && refy == 0) // don't move the theta in-line with the divider centre
			{
				return;
			}

			// atan2 already returns a value in -PI..PI, so no wrapping is needed here.
			this.theta = StrictMath.atan2(refy, refx);
			this.intersectionsCache = null;
		}


	} // setTheta

	/**
	 * Gets the radial angle of the divider.
	 *
	 * @return Angle of the first segment, in radians
	 */
	public double getTheta()
	{
		return this.theta;
	} // getTheta

	public void setCounterClockwiseSegments(boolean counterClockwiseSegments)
	{
		this.counterClockwiseSegments = counterClockwiseSegments;
		this.intersectionsCache = null;
	}

	/**
	 * The split only affects stats and the drawn split line, not the cached radial-line
	 * intersections, so the cache is left as it is.
	 */
	public void setEndoEpicardiumSplitPercent(Integer endoEpicardiumSplitPercent)
	{
		this.endoEpicardiumSplitPercent = endoEpicardiumSplitPercent;
	}

	/**
	 * Derives a {@link HollowROI} from the given ROI array that this ROI depends on; then sets and returns it.
	 *
	 * @param rois an array of {@link ROI} objects.
	 * @param slice the current slice being drawn.
	 * @return the defining {@link HollowROI} instance.
	 */
	private HollowROI getHollowROI(ROI[] rois, int slice)
	{
		// The ROIs are copied into a new list so the list-based overload can be used.
		List<ROI> roiList = new ArrayList<>(rois.length);
		for (ROI r : rois)
		{
			roiList.add(r);
		}
		return getHollowROI(roiList, slice);
	} // getHollowROI that takes an array

	/**
	 * Derives a {@link HollowROI} from a list of ROIs that this ROI depends on; then sets and returns it.
	 * The ROIs used are chosen by {@link #getROIsForHollowROI}.
	 *
	 * @param rois list of {@link ROI} objects.
	 * @param slice the slice this will be drawn on
	 * @return the defining {@link HollowROI} instance.
	 */
	HollowROI getHollowROI(List<ROI> rois, int slice)
	{
		final List<ROI> innerOuterRois = this.getROIsForHollowROI(rois);
		// The centre comes from the second entry: the second ROI as supplied, or the
		// second-largest when more than two are given.
		final Point2d centroid = innerOuterRois.get(1).getCentroid();
		while (this.positions.size() <= slice)
		{
			this.positions.add(null);
		}
		// Every call replaces this slice's position, which discards the handle and drawCentre
		// stored by the last draw. draw calls this first and then sets the draw position again, so
		// that order must be kept. Missing slices are padded with null.
		this.positions.set(slice, new RadialDividerPosition(centroid));

		// clone each ROI and package into a new HollowROI
		int i = 0;
		// Setting elements while iterating is allowed here because the list size does not change.
		// The ROIs are cloned so the returned HollowROI shares none with the caller.
		for (ROI r : innerOuterRois)
		{
			innerOuterRois.set(i++, r.clone());
		}
		return new HollowROI(innerOuterRois, ROIState.NORMAL);
	} // getHollowROI do the work

	/**
	 * Works out which ROIs from the supplied list should be used to create a {@link HollowROI}.
	 *
	 * @param rois list of {@link ROI} objects; must have at least two objects, or one {@link HollowROI}.
	 * @return a list of the ROIs that should be used in a {@link HollowROI}.
	 */
	private List<ROI> getROIsForHollowROI(final List<ROI> rois)
	{
		try
		{
			// if the ROI list contains a single Hollow ROI, that is used; if it contains 2 ROIs, both are used in
			// their list order; otherwise the two ROIs with the largest bounding boxes are used
			final List<ROI> innerOuterRois = new ArrayList<>(2);
			final int n = rois.size();
			if (n == 1 && rois.get(0) instanceof HollowROI)
			{
				HollowROI hollow = (HollowROI)rois.get(0);
				innerOuterRois.add(hollow.getOuterROI());
				innerOuterRois.addAll(hollow.getInnerROIs());
			}
			else if (n == 2)
			{
				innerOuterRois.addAll(rois);
			}
			else if (n < 2)
			{
				throw new ROIException("a radial divider can only be defined when there are at least 2 ROIs or one Hollow " +
					"ROI");
			}
			else // for more than 2 ROIs, pick the two with the largest bounding boxes
			{
				// get the biggest ROI
				double largestArea = -Double.MAX_VALUE;
				int largestIndex = -1;
				for (int i = 0; i < rois.size(); i++)
				{
					final ROI r = rois.get(i);
					// Every ROI is measured with the same fixed arguments, so only their relative
					// sizes matter.
					Rectangle2D bb = r.clone().getBoundingRectangle(256, 256, 1.0f, 1.0f);
					final double thisArea = bb.getWidth() * bb.getHeight();
					if (thisArea > largestArea)
					{
						largestArea = thisArea;
						largestIndex = i;
					}
				}
				// get the 2nd-biggest ROI
				double secondlargestArea = -Double.MAX_VALUE;
				int secondLargestIndex = -1;
				for (int i = 0; i < rois.size(); i++)
				{
					if (i != largestIndex) // we've already got that one
					{
						final ROI r = rois.get(i);
						Rectangle2D bb = r.clone().getBoundingRectangle(256, 256, 1.0f, 1.0f);
						final double thisArea = bb.getWidth() * bb.getHeight();
						if (thisArea > secondlargestArea)
						{
							secondlargestArea = thisArea;
							secondLargestIndex = i;
						}
					}
				}

				final ROI outerROI = rois.get(largestIndex);
				final ROI innerROI = rois.get(secondLargestIndex);
				// The outer ROI is added first and the inner ROI second.
				innerOuterRois.add(outerROI);
				innerOuterRois.add(innerROI);
			}
			return innerOuterRois;
		}
		catch (Throwable t)
		{
			// Checked ROIExceptions escape without being declared.
			throw rethrow(t);
		}
	} // getROIsForHollowROI

	/**
	 * Each ROI is removed by equals, and only the first matching element goes.
	 */
	public void removeROIsUsed(final List<ROI> rois)
	{
		for (ROI r : this.getROIsForHollowROI(rois))
		{
			rois.remove(r);
		}
	}

	/**
	 * Calculates and returns the statistics for each radial segment over the given image data.
	 *
	 * @param rois   the ROIs that the ROI depends on.
	 * @param slice  the index of the slice.
	 * @param dataBuffer    the pixel data buffer to be analysed.
	 * @param type  the PixelDataType of the data buffer.
	 * @param columns the number of columns of the data buffer.
	 * @param rows the number of rows of the data buffer.
	 * @param slicesPerTimepoint the number of slices per time point.
	 * @param pixelSizeX       horizontal scaling factor, in mm/pixel.
	 * @param pixelSizeY       vertical scaling factor, in mm/pixel.
	 * @param complexMode the mode used for complex data.
	 * @return an array containing statistics about the ROI over the image data; each element of the array represents a
	 * 		segment, numbered 0...nSegments-1. If endoEpicardiumSplitPercent is used, there are 2*nSegments elements in
	 * 		the array, with the first half representing endocardial segments and the second half epicardial segments.
	 */
	public ROIStats[] getStats(final ROI[] rois, int slice, final Object dataBuffer,
									   final PixelDataType type, final int columns, final int rows,
									   final int slicesPerTimepoint, final float pixelSizeX,
									   final float pixelSizeY, final ComplexMode complexMode)
	{
		try
		{
			final HollowROI hollow = this.getHollowROI(rois, slice);
			// Twice the largest Feret diameter puts every triangle vertex well outside the hollow
			// ROI, so each segment's polygon covers the whole wedge.
			final double maxFeret = 2.0 * hollow.getFeret().getMax();

			HollowROI endoHollow = null;
			HollowROI epiHollow = null;
			if (this.endoEpicardiumSplitPercent != null)
			{
				// we need to split the hollow ROI into endo- and epicardial parts
				final SplineROI splitROI = (SplineROI)hollow.splitLine(this.endoEpicardiumSplitPercent / 100.0f);

				// create the endocardial hollow ROI
				final List<ROI> endoRois = new LinkedList<ROI>();
				endoRois.add(splitROI);
				endoRois.addAll(hollow.getInnerROIs());
				endoHollow = new HollowROI(endoRois, ROIState.NORMAL);

				// create the epicardial hollow ROI
				final List<ROI> epiRois = new LinkedList<ROI>();
				epiRois.add(splitROI);
				epiRois.add(hollow.getOuterROI());
				epiHollow = new HollowROI(epiRois, ROIState.NORMAL);
			}

			double startAngle = this.theta;
			// Worked example: nSegments = 6 and theta = 0 give segment starts of 0, 60, 120 ...
			// degrees, each spanning 60 degrees, and counterClockwiseSegments negates the step.
			// With nSegments = 0 the result array is empty and no segment is computed.
			double dangle = 2 * Math.PI / (double)this.nSegments;
			if (this.counterClockwiseSegments)
				dangle *= -1.0;
			final Point2d polarCentre = this.positions.get(slice).centre;
			double[] gx = new double[4];
			double[] gy = new double[4];

			gx[0] = polarCentre.getX();
			gy[0] = polarCentre.getY();

			ROIStats[] results;
			if (this.endoEpicardiumSplitPercent == null)
			{
				results = new ROIStats[this.nSegments];
			}
			else
			{
				results = new ROIStats[2 * this.nSegments];
			}

			// A single segment is handled apart because dangle = 2 * PI would make p1 and p3
			// coincide.
			if (this.nSegments == 1)
			{
				if (this.endoEpicardiumSplitPercent == null)
				{
					results[0] = hollow.getStats(dataBuffer, type, columns, rows, slicesPerTimepoint, pixelSizeX,
						pixelSizeY, complexMode);
				}
				else
				{
					results[0] = endoHollow.getStats(dataBuffer, type, columns, rows, slicesPerTimepoint, pixelSizeX,
						pixelSizeY, complexMode);
					results[1] = epiHollow.getStats(dataBuffer, type, columns, rows, slicesPerTimepoint, pixelSizeX,
						pixelSizeY, complexMode);
				}
			}
			else
			{
				for (int i = 0; i < this.nSegments; i++)   // for each segment
				{
					double segStart = startAngle + (double)i * dangle; // the segment starting angle

					// first triangle point is in the middle of the ROI
					// last triangle point is out at the perimeter
					double maxRadius = maxFeret;

					// triangle p1
					gx[1] = polarCentre.getX() + maxRadius * StrictMath.cos(segStart);
					gy[1] = polarCentre.getY() + maxRadius * StrictMath.sin(segStart);
					// p2
					gx[2] = polarCentre.getX() + maxRadius * StrictMath.cos(segStart + dangle / 2);
					gy[2] = polarCentre.getY() + maxRadius * StrictMath.sin(segStart + dangle / 2);
					// p3
					gx[3] = polarCentre.getX() + maxRadius * StrictMath.cos(segStart + dangle);
					gy[3] = polarCentre.getY() + maxRadius * StrictMath.sin(segStart + dangle);

					ROI segment = new IrregularROI(gx, gy, gx.length, ROIState.NORMAL);

					if (this.endoEpicardiumSplitPercent == null)
					{
						List<ROI> segments = hollow.intersect(segment);
						if (segments == null || segments.size() == 0)
						{
							// This is thrown when a wedge misses the ROI entirely, for example
							// when the centre lies outside it.
							throw new ROIException("empty intersection for radial segment " + (i + 1));
						}
						results[i] = ROI.getStats(segments, dataBuffer, type, columns, rows, slicesPerTimepoint,
							pixelSizeX, pixelSizeY, CombineMode.UNION, MaskAction.NONE, MaskMode.HALF, 0.0, complexMode);
					}
					else
					{
						List<ROI> endoSegments = new LinkedList<ROI>();
						endoSegments.addAll(endoHollow.intersect(segment));
						if (endoSegments == null || endoSegments.size() == 0)
						{
							throw new ROIException("empty endocardial intersection for radial segment " + (i + 1));
						}
						List<ROI> epiSegments = new LinkedList<ROI>();
						epiSegments.addAll(epiHollow.intersect(segment));
						if (epiSegments == null || epiSegments.size() == 0)
						{
							throw new ROIException("empty epicardial intersection for radial segment " + (i + 1));
						}
						results[i] = ROI.getStats(endoSegments, dataBuffer, type, columns, rows, slicesPerTimepoint,
								pixelSizeX, pixelSizeY, CombineMode.UNION, MaskAction.NONE, MaskMode.HALF, 0.0, complexMode);
						// Epicardial results follow all endocardial ones. With nSegments = 6, the
						// epicardial stats for segment 2 are stored at index 8.
						results[i + nSegments] = ROI.getStats(epiSegments, dataBuffer, type, columns, rows, slicesPerTimepoint,
								pixelSizeX, pixelSizeY, CombineMode.UNION, MaskAction.NONE, MaskMode.HALF, 0.0, complexMode);
					}
				} // for each segment
			}
			return results;
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	} // getStats (multiple slices)


	@Override
	String getSaveDescription(String indentation, Adler32 checksum)
	{
		// The checksum uses theta in radians while the text is written in degrees. Segment
		// direction and split percent are neither saved nor checksummed.
		ROI.updateChecksum(checksum, this.theta, LocaleIndependentFormats.SIX_DP_FORMAT);
		ROI.updateChecksum(checksum, this.nSegments);

		// The token order and the ";" separator written here must match what setShape expects.
		return indentation + THETA_TOKEN + "=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(this.theta * 180.0 /
			StrictMath.PI) + "; " + NSEG_TOKEN + "=" + LocaleIndependentFormats.NO_DP_FORMAT.format(this.nSegments) +
			Platform.LINE_SEPARATOR;
	} // getSaveDescription

	@Override
	boolean setShape(ROIStreamTokenizer tok)
		throws IOException
	{
		// next thing is the double for theta
		if (tok.nextToken() == StreamTokenizer.TT_WORD && tok.sval.compareToIgnoreCase(THETA_TOKEN) == 0)
		{
			if (tok.nextToken() == '=')     // should be "="
			{
				// The file holds degrees, and passing the value through setTheta wraps it and
				// clears the cache. For example, 270 degrees becomes 4.712 rad, which wraps to
				// -1.571.
				this.setTheta(tok.getNumber("theta of " + getDescription() + " ROI") * StrictMath.PI / 180.0);
				if (tok.nextToken() == ';') // should be ";"
				{
					if (tok.nextToken() == StreamTokenizer.TT_WORD && tok.sval.compareToIgnoreCase(NSEG_TOKEN) == 0)
					{
						if (tok.nextToken() == '=') // should be "="
						{
							this.nSegments = tok.getInteger("number of segments of " + getDescription() + " ROI");
						}
						else
						{
							throw new IOException("expected \"=\" while reading number of segments of " +
								getDescription() + " ROI, got " + tok.toString());
						}
					}
					else
					{
						throw new IOException("expected Keyword \"" + NSEG_TOKEN + "\" got " + tok.toString());
					}
				}
				else
				{
					throw new IOException("expected \";\" while reading " + getDescription() + " ROI, got " + tok.toString());
				}
			}
			else
			{
				throw new IOException("expected \"=\" while reading theta of " + getDescription() + " ROI, got " + tok.toString());
			}
		}
		else
		{
			throw new IOException("expected Keyword \"" + THETA_TOKEN + "\" got " + tok.toString());
		}
		return true;
	} // setShape

	@Override
	public void set(final ROI r)
	{
		if (r instanceof RadialDivider)
		{
			RadialDivider dr = (RadialDivider)r;
			super.move();
			// Only theta and the segment count are copied; direction and split percent stay as
			// they were.
			this.setTheta(dr.theta);
			this.setNSegments(dr.nSegments);
			return;
		}
		throw new ClassCastException("cannot set the geometry of a " + this.getClass().getSimpleName() + " ROI from a " +
			r.getClass().getSimpleName() + " ROI");
	} // set

	@Override
	public ROI getCopy()
	{
		// The copy starts with no positions and no cache, so it has no handle until it is drawn.
		return new RadialDivider(
			this.getSlice(),
			this.nSegments,
			this.theta,
			this.counterClockwiseSegments,
			this.endoEpicardiumSplitPercent);
	} // getCopy

	/**
	 * Returns a clone of this RadialDivider object.
	 *
	 * @return A cloned RadialDivider object.
	 */
	@Override
	public RadialDivider clone()
	{
		return (RadialDivider)super.clone();
	} // clone

	/**
	 * Returns a String that describes this object.
	 */
	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder();

		sb.append(this.getDescription());

		sb.append(" theta=");
		sb.append(this.getTheta());
		sb.append(", N segments=");
		sb.append(this.getNSegments());
		return sb.toString();
	} // toString

	/**
	 * This method is used to get a description of the ROI.
	 *
	 * @return The description of the RadialDivider ROI.
	 */
	@Override
	public String getDescription()
	{
		return RadialDivider.getName();
	} // getDescription()

	/**
	 * Gets the name of the ROI; the title of a radial divider is the string "RadialDivider".
	 *
	 * @return the name of the class.
	 */
	public static String getName()
	{
		return RADIAL_DIVIDER_DESCRIPTION;
	} // getName

	@Override
	Insets getAnnotationMargins()
	{
		return (Insets)null;
	} // getAnnotationMargins

	@Override
	Anchor getAnnotationAnchor()
	{
		return (Anchor)null;
	}


	/**
	 * Returns a zero-sized Feret for a radial divider.
	 *
	 * @return a Feret with zero size.
	 */
	@Override
	public Feret getFeret()
	{
		return new Feret(0D, 0D);
	} // getFeret

	/**
	 * Returns the perimeter of the region, which is always zero for a radial divider.
	 *
	 * @return zero.
	 */
	@Override
	public double getPerimeter()
	{
		return 0D;
	} // getPerimeter


	/**
	 * Gets the centroid of this ROI; a radial divider has none.
	 *
	 * @return <code>null</code>.
	 */
	@Override
	public Point2d getCentroid()
	{
		return (Point2d)null;
	} // getCentroid


	@Override
	List<Point2d> getPerimeterPoints()
	{
		return new ArrayList<Point2d>(0);
	}

	/**
	 * Get the divider line and handle colour for all instances of {@link RadialDivider} ROIs. There is only one single
	 * value that is common to all instances.
	 *
	 * @return the colour that all {@link RadialDivider} ROIs are drawn.
	 * @see #draw
	 */
	public static Color getDividerColor()
	{
		return RadialDivider.DEFAULT_DIVIDER_COLOUR;
	} // getDividerColor

	/**
	 * Draws the divider lines, the insertion point handle and, if set, the endo-/epicardial split line.
	 *
	 * @param g the current Graphics object instance.
	 * @param handleSize the size of the handles.
	 * @param slice the (possibly multi-slice) slice index.
	 * @param r the image region shown in the view, in pixels.
	 * @param viewWidth the width of the display panel.
	 * @param viewHeight the height of the display panel.
	 * @param originX x-offset of the origin wrt the top-left of the panel.
	 * @param originY y-offset of the origin wrt the top-left of the panel.
	 * @param offsetX x offset used when converting from mm to pixels.
	 * @param offsetY y offset used when converting from mm to pixels.
	 * @param xPixelSize       horizontal scaling factor, in mm/pixel.
	 * @param yPixelSize       vertical scaling factor, in mm/pixel.
	 * @param rois the ROIs that the divider depends on.
	 */
	public void draw(Graphics g, int handleSize, int slice, Rectangle r,
					 int viewWidth, int viewHeight, int originX,
					 int originY, int offsetX, int offsetY, float xPixelSize,
					 float yPixelSize, final List<ROI> rois)
	{
		// This must run before the position lookup below, since it creates this slice's position.
		final ROI hollow = this.getHollowROI(rois, slice);

		final Graphics2D g2D = (Graphics2D)g;

		// With one segment no lines and no handle are drawn. The position just replaced by
		// getHollowROI keeps a null handle, so there is nothing to drag.
		if (this.nSegments > 1) // don't draw if only one segment
		{
			Color saveColor = g.getColor();
			final double scaleForAllX = (double)viewWidth / r.getWidth();
			final double scaleForAllY = (double)viewHeight / r.getHeight();
			double maxDist2 = 0.0;
			double maxX = 0.0;
			double maxY = 0.0;

			// get intersections between radial lines and outer & inner contours; calculating them
			// replaces this slice's position, so the position is read after them
			ROI[][] intersections = this.getSegmentIntersections(rois, slice);
			final RadialDividerPosition position = this.positions.get(slice);
			Point2d centre = position.centre;

			g2D.setStroke(new BasicStroke(UIScaling.getScaledLineThickness() * 1.5f));
			for (int segmentNumber = 0; segmentNumber < this.nSegments; segmentNumber++)
			{
				// XOR drawing means that redrawing the same line restores the pixels underneath.
				// It is set again on every pass because paint mode is restored below before the
				// handle is drawn.
				g2D.setXORMode(DEFAULT_DIVIDER_COLOUR);

				if (intersections[segmentNumber] != null)
				{
					for (ROI s : intersections[segmentNumber])
					{
						if (s instanceof LineROI)
						{
							LineROI l = (LineROI)s;
							double xr1 = l.getX1();
							double yr1 = l.getY1();
							double xr2 = l.getX2();
							double yr2 = l.getY2();

							// Only segment 0, the one at theta, decides where the handle goes.
							if (segmentNumber == 0)
							{
								double d2 = (xr1 - centre.getX()) * (xr1 - centre.getX()) + (yr1 - centre.getY()) *
									(yr1 - centre.getY());
								if (d2 > maxDist2)
								{
									maxDist2 = d2;
									maxX = xr1;
									maxY = yr1;
								}
								d2 = (xr2 - centre.getX()) * (xr2 - centre.getX()) + (yr2 - centre.getY()) *
									(yr2 - centre.getY());
								if (d2 > maxDist2)
								{
									maxDist2 = d2;
									maxX = xr2;
									maxY = yr2;
								}
							}

							// convert from mm to pixels
							Point2D p1 = new Point2D.Double(ROI.mmPosToPix(xr1, xPixelSize, offsetX),
								ROI.mmPosToPix(yr1, yPixelSize, offsetY));
							Point2D p2 = new Point2D.Double(ROI.mmPosToPix(xr2, xPixelSize, offsetX),
								ROI.mmPosToPix(yr2, yPixelSize, offsetY));

							// scale pixels to viewpanel coords
							double gx1 = originX + (int)StrictMath.round((p1.getX() - r.getX()) * scaleForAllX);
							double gy1 = originY + (int)StrictMath.round((p1.getY() - r.getY()) * scaleForAllY);
							double gx2 = originX + (int)StrictMath.round((p2.getX() - r.getX()) * scaleForAllX);
							double gy2 = originY + (int)StrictMath.round((p2.getY() - r.getY()) * scaleForAllY);
							final Line2D line = new Line2D.Double(gx1, gy1, gx2, gy2);
							g2D.draw(line);
						} // if a proper LineROI intersection
					} // for all intersections
				} // if there are any intersections

				g2D.setPaintMode();

				// draw the handle at the end of the segment
				if (segmentNumber == 0)
				{
					// place the handle just beyond the furthest intersection and convert from mm to pixels
					final double handleMaxX = (maxX - centre.getX()) * 1.1 + centre.getX();
					final double handleMaxY = (maxY - centre.getY()) * 1.1 + centre.getY();
					final Point2D pt = new Point2D.Double(ROI.mmPosToPix(handleMaxX, xPixelSize, offsetX),
						ROI.mmPosToPix(handleMaxY, yPixelSize, offsetY));
					final Point2D drawCentre = new Point2D.Double(ROI.mmPosToPix(centre.getX(), xPixelSize, offsetX),
						ROI.mmPosToPix(centre.getY(), yPixelSize, offsetY));

					// scale it for the panel
					final Point2D.Double drawCentreAdjusted = new Point2D.Double(originX +
						(int)StrictMath.round((drawCentre.getX() - r.getX()) * scaleForAllX),
						originY + (int)StrictMath.round((drawCentre.getY() - r.getY()) * scaleForAllY));
					// maxX and maxY are reused here as panel coordinates.
					maxX = originX + (int)StrictMath.round((pt.getX() - r.getX()) * scaleForAllX);
					maxY = originY + (int)StrictMath.round((pt.getY() - r.getY()) * scaleForAllY);

					final InsertionPointHandle h =
						new InsertionPointHandle((int)Math.round(maxX), (int)Math.round(maxY),
							handleSize, drawCentreAdjusted, this.counterClockwiseSegments);
					h.slice = slice;
					h.draw(g);

					// These are stored in panel coordinates so that setTheta(Point, int) and
					// getHandleUnder can compare them directly with mouse positions.
					position.setDrawPosition(drawCentreAdjusted, h);
				}
			} // for each segment

			// reset the saved colour
			g.setColor(saveColor);
		}

		if (this.endoEpicardiumSplitPercent != null)
		{
			// we need to draw the split line
			SplineROI splitROI = (SplineROI)((HollowROI)hollow).splitLine(this.endoEpicardiumSplitPercent / 100.0f);
			splitROI.draw(g, r, viewWidth, viewHeight, originX, originY, offsetX, offsetY, xPixelSize, yPixelSize,
					false);
		}
	} // draw

	@Override
	public void drawInOrthoView(Image panelImage, Point3f viewCentre,
								Transform3D transform, int viewWidth, int viewHeight, int slice,
								float xPixelSize, float yPixelSize, boolean yFlipped)
	{
		// nothing is drawn in orthogonal views
	} // drawInOrthoView

	/**
	 * Tells if the handle for the given slice is within the handle tolerance of the given point.
	 *
	 * @param p The point to check.
	 * @param slice     the (possibly multi-slice) slice index.
	 * @return the InsertionpointHandle for this point if it is within range, <code>null</code> otherwise
	 */
	public InsertionPointHandle getHandleUnder(Point p, int slice)
	{
		// A slice that has never been drawn has no position, so null is returned.
		if (this.positions.size() > slice)
		{
			RadialDividerPosition position = this.positions.get(slice);
			if (position != null)
			{
				InsertionPointHandle handle = position.handle;
				if (handle != null)
				{
					final double x = p.getX() - handle.getX();
					final double y = p.getY() - handle.getY();
					if ((x * x + y * y) <= TOL_SQ)
					{
						return handle;
					}
				}
			}
		}
		return (InsertionPointHandle)null;
	} // getHandleUnder

	@Override
	void checkIntegrity()
	{
	} // checkIntegrity

	/**
	 * Gets the intersections of this divider with the given ROI; there are never any.
	 *
	 * @param roi The ROI to intersect with.
	 * @return An empty List.
	 */
	@Override
	public List<ROI> intersect(ROI roi)
	{
		return new LinkedList<ROI>();
	}

	/**
	 * Does nothing to this radial divider ROI.
	 */
	@Override
	public void flipVertical(final Point2D centre)
	{
		// do nothing
	} // flipVertical

	/**
	 * Does nothing to this radial divider ROI.
	 */
	@Override
	public void flipHorizontal(final Point2D centre)
	{
		// do nothing
	} // flipHorizontal


	/**
	 * Does nothing to this radial divider ROI.
	 *
	 * @param dx The horizontal shift, in mm.
	 * @param dy The vertical shift, in mm.
	 */
	@Override
	public void move(double dx, double dy)
	{
		// do nothing
	} // move

	/**
	 * Always returns an empty shape.
	 */
	@Override
	synchronized ROIArea recalculateShape(int cols, int rows, float pixelSizeX, float pixelSizeY)
	{
		return new ROIArea(new Rectangle2D.Double(0.0, 0.0, 0.0, 0.0));
	} // recalculateShape

	/**
	 * Always returns an empty shape.
	 */
	@Override
	ROIArea getShape()
	{
		return new ROIArea(new Rectangle2D.Double(0.0, 0.0, 0.0, 0.0));
	} // getShape

	/**
	 * Always returns a single element list that is a clone of the current RadialDivider.
	 *
	 * @param pxlSize the dilation size.
	 * @param mask unused.
	 * @param progressFlag unused.
	 */
	@Override
	public List<ROI> dilate(double pxlSize, AtomicInteger mask, CancellableThread.Flag progressFlag)
	{
		List<ROI> result = new LinkedList<ROI>();
		result.add(this.clone());
		return result;
	} // dilate

	/**
	 * Always returns false for this divider ROI.
	 *
	 * @param roi the ROI to test.
	 */
	@Override
	public boolean contains(ROI roi)
	{
		return false;
	} // contains

	/**
	 * Returns true of other ROI is a RadialDivider with identical values for nSeg and theta.
	 *
	 * @param obj Object to compare
	 * @return true if obj is a RadialDivider with identical values for nSeg and theta.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof RadialDivider)
		{
			RadialDivider rd = (RadialDivider)obj;
			// Only theta and nSegments are compared, so dividers that differ only in direction or
			// split percent are equal.
			return this.theta == rd.theta && this.nSegments == rd.nSegments;
		}
		return false;
	} // equals

	/**
	 * Gets the intersections of the radial segment lines with the given ROIs, using a per-slice cache.
	 *
	 * @return An array of intersections - intersections[0] is for the first segment, etc.
	 */
	ROI[][] getSegmentIntersections(final List<ROI> rois, final int slice)
	{
		if (this.intersectionsCache == null)
		{
			this.intersectionsCache = new LinkedList<RadialDividerIntersectionCache>();
		}
		// ensure that the cache is the right size
		while (this.intersectionsCache.size() <= slice)
		{
			// Each entry's frame index equals its position in the list, because entries are
			// appended in order.
			this.intersectionsCache.add(new RadialDividerIntersectionCache(this, this.intersectionsCache.size()));
		}
		return this.intersectionsCache.get(slice).getIntersections(rois);
	} // getSegmentIntersections

	// rethrows any exception from the ROI operations without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// T is inferred as RuntimeException at each call site, so checked exceptions such as
		// ROIException pass through undeclared. The method never returns normally; its return type
		// only lets callers write "throw rethrow(t)".
		throw (T)thrown;
	}

} // RadialDivider class
