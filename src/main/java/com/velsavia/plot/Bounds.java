/*
 * An immutable box of the least and greatest x and y, built either from four numbers or as the
 * union of a list of series, asking each series for its own Bounds.
 */
package com.velsavia.plot;

import java.util.List;

/**
 * The extent of a plot in data coordinates: the least and greatest x and y values.
 */
public class Bounds
{
	private final double minX;
	private final double maxX;
	private final double minY;
	private final double maxY;

	/**
	 * @param minX the least x.
	 * @param maxX the greatest x.
	 * @param minY the least y.
	 * @param maxY the greatest y.
	 */
	public Bounds(final double minX, final double maxX, final double minY, final double maxY)
	{
		this.minX = minX;
		this.maxX = maxX;
		this.minY = minY;
		this.maxY = maxY;
	}

	/**
	 * Makes the bounds that hold all of some series.
	 *
	 * @param series the series.
	 */
	public Bounds(final List<PlotBase> series)
	{
		// Starting from the infinities lets the first series set every value. An empty list leaves
		// minX at +∞ and maxX at −∞, a box whose minimum is above its maximum. For series spanning
		// x 0–5 and x 2–9, the union spans 0–9.
		double x0 = Double.POSITIVE_INFINITY, x1 = Double.NEGATIVE_INFINITY;
		double y0 = Double.POSITIVE_INFINITY, y1 = Double.NEGATIVE_INFINITY;
		for (PlotBase s : series)
		{
			final Bounds b = s.getBounds();
			x0 = Math.min(x0, b.minX);
			x1 = Math.max(x1, b.maxX);
			y0 = Math.min(y0, b.minY);
			y1 = Math.max(y1, b.maxY);
		}
		this.minX = x0;
		this.maxX = x1;
		this.minY = y0;
		this.maxY = y1;
	}

	/**
	 * @return the least x.
	 */
	public double getMinX()
	{
		return this.minX;
	}

	/**
	 * @return the greatest x.
	 */
	public double getMaxX()
	{
		return this.maxX;
	}

	/**
	 * @return the least y.
	 */
	public double getMinY()
	{
		return this.minY;
	}

	/**
	 * @return the greatest y.
	 */
	public double getMaxY()
	{
		return this.maxY;
	}
}
