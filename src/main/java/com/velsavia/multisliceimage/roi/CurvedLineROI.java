/*
 * Uses IrregularROI's vertex storage for an open line. It is never closed and its length is its
 * perimeter. Its intensity profile is sampled along every segment by LineROI.profile. Area
 * operations treat it as having no area, so it contains nothing and dilates to a copy of itself,
 * while intersection splits it into one LineROI per segment.
 */
package com.velsavia.multisliceimage.roi;

import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;

import java.awt.geom.Point2D;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import com.velsavia.util.CancellableThread;

/**
 * A curved line Region of Interest: an open polyline through its vertices, in millimetres. It
 * has no area.
 */
public class CurvedLineROI extends IrregularROI implements LinearROI
{
	private static final String CURVED_LINE_DESCRIPTION = "CurvedLine";

	/**
	 * Package-private no-argument constructor; the geometry is left unset.
	 */
	CurvedLineROI()
	{
	}

	/**
	 * Constructs a curved line from the coordinates of its vertices.
	 *
	 * @param x     the x-coordinates, in mm.
	 * @param y     the y-coordinates, in mm.
	 * @param n     the number of vertices.
	 * @param state the ROI state.
	 * @throws ROIException if there are fewer than two vertices.
	 */
	public CurvedLineROI(double[] x, double[] y, int n, ROIState state) throws ROIException
	{
		super(x, y, n, (byte)0, state, true);
	}

	/**
	 * Constructs a curved line from its vertices, which are not checked.
	 *
	 * @param vertices the vertices, in mm.
	 * @param state    the ROI state.
	 */
	public CurvedLineROI(List<? extends Point2D> vertices, ROIState state)
	{
		super(vertices, state);
	}

	@Override
	boolean isClosed()
	{
		// Always false, even when the first and last vertices coincide.
		return false;
	}

	public static InteractionType getCreateInteractionType()
	{
		return InteractionType.CLICK_OUTLINE;
	}

	public static String getName()
	{
		return CURVED_LINE_DESCRIPTION;
	}

	@Override
	public String getDescription()
	{
		return CurvedLineROI.getName();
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
		return LineROI.profile(p[0], p[1], pixels, type, nCols, nRows, offset, w, h, complexMode);
	}

	@Override
	List<ROI> dilate(double distance, AtomicInteger nDilated, CancellableThread.Flag cancelFlag)
	{
		// A line has no area to grow: any distance yields one clone, and nDilated and cancelFlag
		// are left alone.
		List<ROI> out = new LinkedList<ROI>();
		out.add(this.clone());
		return out;
	}

	@Override
	public boolean contains(ROI roi)
	{
		return false;
	}

	/**
	 * Returns the parts of this line that lie inside another ROI, segment by segment.
	 */
	@Override
	public List<ROI> intersect(ROI roi)
	{
		List<ROI> out = new LinkedList<ROI>();
		double[][] p = this.getOutlinePoints();
		// Pairs consecutive vertices, so 4 vertices give 3 segments; a segment whose LineROI can't
		// be made is dropped and the rest still count.
		for (int i = 1; i < p[0].length; i++)
			try
			{
				out.addAll(new LineROI(p[0][i - 1], p[1][i - 1], p[0][i], p[1][i]).intersect(roi));
			}
			catch (ROIException e)
			{
				// ignore invalid ROI generation exceptions
			}
		// The LineROI pieces are made without a slice, so each takes this line's slice.
		for (ROI r : out)
			r.setSlice(this.getSlice());
		return out;
	}
}
