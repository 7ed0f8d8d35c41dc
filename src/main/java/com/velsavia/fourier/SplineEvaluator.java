/*
 * Wraps CubicSpline for evenly spaced samples. The knot abscissae are rebuilt from start, end and
 * the sample count on every update. For a cyclic spline the samples are laid out three times, so
 * that evaluation, after the abscissa is wrapped into the first period, never comes near the ends
 * of the fitted curve. The period is fixed at construction, so update expects the same number of
 * values.
 */
package com.velsavia.fourier;

/**
 * A cubic spline through values at evenly spaced points, from a first to a last abscissa. A cyclic spline treats
 * the values as one period of a periodic function, whose period is the number of values times their spacing.
 */
public class SplineEvaluator
{
	private CubicSpline spline;
	private final boolean cyclic;
	private final double start;
	private final double end;
	private final double period;

	/**
	 * @param start  the abscissa of the first value.
	 * @param end    the abscissa of the last value.
	 * @param values the values (one gives a constant).
	 * @param cyclic if true, the values repeat periodically.
	 */
	public SplineEvaluator(final double start, final double end, final double[] values, final boolean cyclic)
	{
		final int n = values.length;
		if (n < 1)
			throw new IllegalArgumentException("a spline needs at least 1 value");
		this.start = start;
		this.end = end;
		this.cyclic = cyclic;
		// For start 0, end 3 and 4 values the spacing is 1 and the period is 4, which includes the
		// step from the last value back to the first.
		this.period = n > 1 ? n * (end - start) / (n - 1) : 1.0;
		// period must already be set here, because update uses it to place the copies.
		this.update(values);
	}

	/**
	 * Refits the spline to new values at the same points.
	 *
	 * @param values the values, as many as before.
	 */
	public void update(final double[] values)
	{
		final int n = values.length;
		final double dx = n > 1 ? (this.end - this.start) / (n - 1) : 0.0;
		// a cyclic spline is fitted through three periods, and evaluated in the middle one
		final int copies = this.cyclic ? 3 : 1;
		final double[] x = new double[copies * n];
		final double[] y = new double[copies * n];
		for (int c = 0; c < copies; c++)
			for (int i = 0; i < n; i++)
			{
				// In the example above the cyclic knots run from -4 to 7, with the middle copy at
				// 0 to 3.
				x[c * n + i] = this.start + (c - (this.cyclic ? 1 : 0)) * this.period + i * dx;
				y[c * n + i] = values[i];
			}
		this.spline = CubicSpline.create(x, y);
	}

	/**
	 * @param start  the abscissa of the first value.
	 * @param end    the abscissa of the last value.
	 * @param values the values (one gives a constant).
	 * @param cyclic if true, the values repeat periodically.
	 */
	public SplineEvaluator(final double start, final double end, final float[] values, final boolean cyclic)
	{
		this(start, end, toDouble(values), cyclic);
	}

	private static double[] toDouble(final float[] values)
	{
		final double[] d = new double[values.length];
		for (int i = 0; i < d.length; i++)
			d[i] = values[i];
		return d;
	}

	/**
	 * Brings an abscissa of a cyclic spline into its first period.
	 */
	private double wrap(final double at)
	{
		if (!this.cyclic)
			return at;
		// Java's % keeps the sign of its left operand, so adding the period and taking % again
		// maps any abscissa into start to start + period. With start 0 and period 4, -1 becomes 3.
		return this.start + ((at - this.start) % this.period + this.period) % this.period;
	}

	/**
	 * @param at an abscissa.
	 * @return the value of the spline there.
	 */
	public double evaluate(final double at)
	{
		// Between the last value and start + period, the spline runs toward the first knot of the
		// next copy, which gives a smooth join.
		return this.spline.evaluate(this.wrap(at));
	}

	/**
	 * @param at an abscissa.
	 * @return the first derivative of the spline there.
	 */
	public double derivative(final double at)
	{
		return this.spline.derivative(this.wrap(at));
	}

	/**
	 * @param at an abscissa.
	 * @return the first derivative of the spline there; the same as {@link #derivative(double)}.
	 */
	public double getDerivative(final double at)
	{
		return this.derivative(at);
	}
}
