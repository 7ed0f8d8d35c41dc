/*
 * Interpolates complex samples by splitting them into arrays of real and imaginary parts. It
 * builds a separate spline for each over the same range with the same cyclic setting, and
 * recombines the two spline values at any abscissa.
 */
package com.velsavia.fourier;

import com.velsavia.image.DoubleComplex;

/**
 * Interpolates complex values at evenly spaced points with cubic splines, through the real and imaginary parts
 * separately.
 */
public class ComplexInterpolator
{
	private final SplineEvaluator real;
	private final SplineEvaluator imag;

	/**
	 * @param start  the abscissa of the first value.
	 * @param end    the abscissa of the last value.
	 * @param values the values (at least two).
	 * @param cyclic if true, the values repeat periodically.
	 */
	public ComplexInterpolator(final double start, final double end, final DoubleComplex[] values,
							   final boolean cyclic)
	{
		final double[] re = new double[values.length];
		final double[] im = new double[values.length];
		for (int i = 0; i < values.length; i++)
		{
			re[i] = values[i].getReal();
			im[i] = values[i].getImag();
		}
		this.real = new SplineEvaluator(start, end, re, cyclic);
		this.imag = new SplineEvaluator(start, end, im, cyclic);
	}

	/**
	 * @param at an abscissa.
	 * @return the interpolated value there.
	 */
	public DoubleComplex interpolate(final double at)
	{
		// Both splines share the abscissa range, so evaluating them at the same point pairs up the
		// two parts of one interpolated value.
		return new DoubleComplex(this.real.evaluate(at), this.imag.evaluate(at));
	}
}
