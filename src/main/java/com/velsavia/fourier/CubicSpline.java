/*
 * Builds an interpolating spline from unordered points and evaluates it or its slope anywhere. The
 * constructor sorts copies of the points by x. It then solves a tridiagonal system for the second
 * derivative at each point, in one forward sweep and one back substitution, and the object never
 * changes after that. evaluate and derivative both use interval, a bisection that picks the
 * segment, and read the same x, y and y2 arrays. The three static factories are interchangeable.
 */
package com.velsavia.fourier;

/**
 * A natural cubic spline through a set of points: piecewise cubic, with continuous first and second derivatives,
 * and zero second derivative at both ends. Beyond the ends it extends the end cubics. Through one point it is
 * that constant.
 */
public final class CubicSpline
{
	private final double[] x;
	private final double[] y;
	/** The second derivative at each point. */
	private final double[] y2;

	/**
	 * The caller's arrays are only read. The spline keeps sorted copies, so changing the arrays
	 * later has no effect on it.
	 */
	private CubicSpline(final double[] x, final double[] y)
	{
		final int n = x.length;
		if (n < 1 || y.length != n)
			throw new IllegalArgumentException("a spline needs at least 1 point, with one y for each x");
		// sort the points by x
		final Integer[] order = new Integer[n];
		for (int i = 0; i < n; i++)
			order[i] = i;
		// Sorting an index array rather than x itself keeps each y with its x. Double.compare puts
		// any NaN last, where the strict test below rejects it.
		java.util.Arrays.sort(order, (i, j) -> Double.compare(x[i], x[j]));
		this.x = new double[n];
		this.y = new double[n];
		for (int i = 0; i < n; i++)
		{
			this.x[i] = x[order[i]];
			this.y[i] = y[order[i]];
			// This test runs after sorting, so any duplicate ends up next to its twin: x = {3, 1,
			// 3} sorts to {1, 3, 3} and fails at i = 2.
			if (i > 0 && !(this.x[i] > this.x[i - 1]))
				throw new IllegalArgumentException("spline x values must differ: " + this.x[i] + " repeats");
		}
		// tridiagonal solution for the second derivatives
		this.y2 = new double[n];
		final double[] u = new double[n];
		// Only interior points are visited, so y2[0] and u[0] stay 0, which is the natural end
		// condition. sig is the fraction of the span [x[i-1], x[i+1]] that lies to the left of
		// x[i]; with equal spacing it is 0.5. During this sweep y2 holds elimination factors, not
		// yet the derivatives.
		for (int i = 1; i < n - 1; i++)
		{
			final double sig = (this.x[i] - this.x[i - 1]) / (this.x[i + 1] - this.x[i - 1]);
			final double p = sig * this.y2[i - 1] + 2.0;
			this.y2[i] = (sig - 1.0) / p;
			// u[i] starts as the change in slope across x[i]. For the points (0,0), (1,1), (2,0)
			// that is -1 - 1 = -2.
			u[i] = (this.y[i + 1] - this.y[i]) / (this.x[i + 1] - this.x[i]) -
					(this.y[i] - this.y[i - 1]) / (this.x[i] - this.x[i - 1]);
			u[i] = (6.0 * u[i] / (this.x[i + 1] - this.x[i - 1]) - sig * u[i - 1]) / p;
		}
		this.y2[n - 1] = 0.0;
		// Back substitution turns the factors into second derivatives. For (0,0), (1,1), (2,0):
		// sig = 0.5, p = 2, the factor is -0.25 and u[1] = (6·-2/2)/2 = -3, so y2 = {0, -3, 0}.
		// With 1 or 2 points everything stays 0, giving a constant or a straight line.
		for (int k = n - 2; k >= 0; k--)
			this.y2[k] = this.y2[k] * this.y2[k + 1] + u[k];
	}

	/**
	 * Makes the spline through a set of points.
	 *
	 * @param x the abscissae, all different (in any order).
	 * @param y the ordinates.
	 * @return the spline.
	 * @throws IllegalArgumentException if there are no points, or x values repeat.
	 */
	public static CubicSpline create(final double[] x, final double[] y)
	{
		return new CubicSpline(x, y);
	}

	/**
	 * Makes the spline through a set of points; the same as {@link #create(double[], double[])}.
	 *
	 * @param x the abscissae, all different (in any order).
	 * @param y the ordinates.
	 * @return the spline.
	 */
	public static CubicSpline createSpline(final double[] x, final double[] y)
	{
		return new CubicSpline(x, y);
	}

	/**
	 * Fits the spline through a set of points; the same as {@link #create(double[], double[])}.
	 *
	 * @param x the abscissae, all different (in any order).
	 * @param y the ordinates.
	 * @return the spline.
	 */
	public static CubicSpline fit(final double[] x, final double[] y)
	{
		return new CubicSpline(x, y);
	}

	/**
	 * The interval [x[k], x[k+1]] that holds (or is nearest) a value.
	 */
	private int interval(final double at)
	{
		// Bisection keeps x[lo] <= at < x[hi] for values inside the range. Below x[0] it returns
		// 0, and at or above the last x it returns n-2, so values outside the range use the end
		// segments' cubics. For x = {0, 1, 2, 3} and at = 1.5, mid 1 sets lo = 1, mid 2 sets hi =
		// 2, and the result is 1.
		int lo = 0;
		int hi = this.x.length - 1;
		while (hi - lo > 1)
		{
			final int mid = (hi + lo) >>> 1;
			if (this.x[mid] > at)
				hi = mid;
			else
				lo = mid;
		}
		return lo;
	}

	/**
	 * @param at an abscissa.
	 * @return the value of the spline there.
	 */
	public double evaluate(final double at)
	{
		// A single point has no segment, and interval would index past the end, so the spline is
		// that constant.
		if (this.x.length == 1)
			return this.y[0];
		final int k = this.interval(at);
		final double h = this.x[k + 1] - this.x[k];
		// a and b weight the left and right ends and always sum to 1; outside the segment one of
		// them is negative. For the three-point example at 0.5, a = b = 0.5 and a³ - a = -0.375,
		// so the value is 0.5 + (-0.375·-3)/6 = 0.6875.
		final double a = (this.x[k + 1] - at) / h;
		final double b = (at - this.x[k]) / h;
		return a * this.y[k] + b * this.y[k + 1] +
				((a * a * a - a) * this.y2[k] + (b * b * b - b) * this.y2[k + 1]) * h * h / 6.0;
	}

	/**
	 * @param at an abscissa.
	 * @return the first derivative of the spline there.
	 */
	double derivative(final double at)
	{
		// This is the derivative of evaluate's formula, using da/dat = -1/h and db/dat = 1/h. A
		// constant spline has zero slope.
		if (this.x.length == 1)
			return 0.0;
		final int k = this.interval(at);
		final double h = this.x[k + 1] - this.x[k];
		final double a = (this.x[k + 1] - at) / h;
		final double b = (at - this.x[k]) / h;
		return (this.y[k + 1] - this.y[k]) / h -
				(3.0 * a * a - 1.0) * h * this.y2[k] / 6.0 + (3.0 * b * b - 1.0) * h * this.y2[k + 1] / 6.0;
	}
}
