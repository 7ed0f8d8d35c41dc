/*
 * Specialises the spline ROI to a curve left open: it is never closed, its length is the spline's
 * perimeter, and intensity is sampled along its outline points. Intersection goes through the
 * curved-line form it converts to, and it never reports containing another ROI.
 */
package com.velsavia.multisliceimage.roi;

import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;

import java.awt.geom.Point2D;

/**
 * An open spline Region of Interest: a smooth curve through its knot points that is not closed,
 * and has no area.
 */
public class OpenSplineROI extends SplineROI implements LinearROI
{
	private static final String OPEN_SPLINE_DESCRIPTION = "OpenSpline";

	/**
	 * Package-private no-argument constructor; the geometry is left unset.
	 */
	OpenSplineROI()
	{
		// The file reader creates kinds through this constructor before reading the shape, so
		// closed must be set here.
		this.closed = false;
	}

	/**
	 * Constructs an open spline through the knots of another spline.
	 *
	 * @param spline the spline.
	 * @throws ROIException if there are fewer than two knots.
	 */
	public OpenSplineROI(SplineROI spline) throws ROIException
	{
		// Takes the other spline's knots, colour and state but forces it open; the annotation is
		// copied separately afterwards.
		super(spline.x, spline.y, false, spline.userColour, spline.getState(), true);
		this.setAnnotation(spline.getAnnotation());
	}

	public static InteractionType getCreateInteractionType()
	{
		return InteractionType.CLICK_POINTS;
	}

	public static String getName()
	{
		return OPEN_SPLINE_DESCRIPTION;
	}

	@Override
	public String getDescription()
	{
		return OpenSplineROI.getName();
	}

	@Override
	public void close()
	{
		// an open spline stays open
	}

	@Override
	public double getLength()
	{
		return this.getPerimeter();
	}

	@Override
	public Point2D[] getIntensityProfile(Object pixels, PixelDataType type, int nCols, int nRows, int offset,
										 float w, float h, ComplexMode complexMode)
	{
		double[][] p = this.getOutlinePoints();
		// p[0] holds the x and p[1] the y coordinates of the outline points, which are passed to
		// the shared line-profile sampler.
		return LineROI.profile(p[0], p[1], pixels, type, nCols, nRows, offset, w, h, complexMode);
	}

	/**
	 * Returns a curved line through the curve's points.
	 */
	@Override
	public CurvedLineROI toIrregular()
	{
		return (CurvedLineROI)super.toIrregular();
	}

	@Override
	public java.util.List<ROI> intersect(ROI roi)
	{
		return this.toIrregular().intersect(roi);
	}

	@Override
	public boolean contains(ROI roi)
	{
		return false;
	}

	@Override
	public OpenSplineROI clone()
	{
		return (OpenSplineROI)super.clone();
	}
}
