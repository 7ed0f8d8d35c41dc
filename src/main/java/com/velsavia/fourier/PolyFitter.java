/*
 * Fits a polynomial by weighted least squares through its normal equations, on a rescaled abscissa
 * t = (x - centre) / scale that maps the data range onto -1 to 1. The constructor builds and
 * solves the system once and keeps the coefficients, centre and scale, and evaluate applies the
 * same rescaling before summing.
 */
package com.velsavia.fourier;

/**
 * A weighted least-squares fit of a polynomial to points.
 */
public class PolyFitter
{
	/** The coefficients, of powers of (x - centre) / scale, lowest first. */
	private final double[] coefficients;
	private final double centre;
	private final double scale;

	/**
	 * Fits the polynomial.
	 *
	 * @param order   the order (highest power) of the polynomial.
	 * @param x       the abscissae.
	 * @param y       the ordinates.
	 * @param weights the weight of each point (null for equal weights).
	 * @throws FitException if there are too few points (of non-zero weight) for the order, or the fit is singular.
	 */
	public PolyFitter(final int order, final double[] x, final double[] y, final double[] weights)
			throws FitException
	{
		if (order < 0)
			throw new FitException("invalid polynomial order: " + order);
		final int n = order + 1;
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		for (double v : x)
		{
			min = Math.min(min, v);
			max = Math.max(max, v);
		}
		this.centre = (max + min) / 2.0;
		// For x from 2 to 6 the centre is 4 and the scale 2. If all abscissae are equal, the scale
		// falls back to 1 so there is no division by zero.
		this.scale = max > min ? (max - min) / 2.0 : 1.0;
		final double[][] normal = new double[n][n];
		final double[] rhs = new double[n];
		final double[] powers = new double[n];
		int nPoints = 0;
		for (int i = 0; i < x.length; i++)
		{
			final double w = weights == null ? 1.0 : weights[i];
			// Points of zero weight add nothing to the sums and do not count toward the minimum
			// number of points.
			if (w == 0.0)
				continue;
			nPoints++;
			powers[0] = 1.0;
			for (int p = 1; p < n; p++)
				powers[p] = powers[p - 1] * (x[i] - this.centre) / this.scale;
			for (int p = 0; p < n; p++)
			{
				rhs[p] += w * powers[p] * y[i];
				for (int q = 0; q < n; q++)
					normal[p][q] += w * powers[p] * powers[q];
			}
		}
		// With no points nPoints is 0, so this throws before the NaN centre of an empty range is
		// ever used.
		if (nPoints < n)
			throw new FitException("too few points (" + nPoints + ") to fit a polynomial of order " + order);
		// A singular normal matrix makes SeriesDb.invert throw FitException.
		this.coefficients = SeriesDb.multiply(SeriesDb.invert(normal), rhs);
	}

	/**
	 * @param at an abscissa.
	 * @return the value of the fitted polynomial there.
	 */
	public double evaluate(final double at)
	{
		final double t = (at - this.centre) / this.scale;
		double value = 0.0;
		// Horner's rule, working from the highest coefficient down.
		for (int p = this.coefficients.length - 1; p >= 0; p--)
			value = value * t + this.coefficients[p];
		return value;
	}
}
