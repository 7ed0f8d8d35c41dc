/*
 * An immutable pair of diameters, stored exactly as passed; EllipticalROI, for one, passes twice
 * its smaller and twice its larger semi-axis.
 */
package com.velsavia.multisliceimage.roi;

/**
 * The minimum and maximum Feret diameters (calliper widths) of a ROI, in mm.
 */
public class Feret
{
	private final double min;
	private final double max;

	/**
	 * Constructs the Feret diameters.
	 *
	 * @param min the minimum diameter, in mm.
	 * @param max the maximum diameter, in mm.
	 */
	public Feret(double min, double max)
	{
		this.min = min;
		this.max = max;
	}

	/**
	 * Returns the minimum Feret diameter, in mm.
	 */
	public double getMin()
	{
		return this.min;
	}

	/**
	 * Returns the maximum Feret diameter, in mm.
	 */
	public double getMax()
	{
		return this.max;
	}
}
