/*
 * Holds a minimum and a maximum that are fixed once built; the constructor checks no order between
 * them, so callers get back exactly what they passed.
 */
package com.velsavia.plot;

/**
 * A range of values, from a minimum to a maximum.
 */
class Range
{
	private final double min;
	private final double max;

	/**
	 * @param min the minimum.
	 * @param max the maximum.
	 */
	Range(final double min, final double max)
	{
		this.min = min;
		this.max = max;
	}

	/**
	 * @return the minimum.
	 */
	double getMin()
	{
		return this.min;
	}

	/**
	 * @return the maximum.
	 */
	double getMax()
	{
		return this.max;
	}
}
