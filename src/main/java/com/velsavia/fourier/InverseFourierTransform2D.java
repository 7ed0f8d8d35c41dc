/*
 * Fixes the direction of FourierTransform2D at INVERSE for float, double or complex slices. None
 * of the constructors takes a zero-filling mode; each passes
 * FourierTransform1D.defaultZeroFillMode, and the transform itself is left to the superclass.
 */
package com.velsavia.fourier;

import com.velsavia.image.DoubleComplex;

/**
 * An inverse 2D Fourier transform of a frequency-domain slice (rows x columns).
 */
public class InverseFourierTransform2D extends FourierTransform2D
{
	/**
	 * @param data the slice, row by row.
	 * @param cols the number of columns.
	 */
	public InverseFourierTransform2D(final float[] data, final int cols)
	{
		super(data, cols, FourierTransform1D.defaultZeroFillMode, FourierDirection.INVERSE);
	}

	/**
	 * @param data the slice, row by row.
	 * @param cols the number of columns.
	 */
	public InverseFourierTransform2D(final double[] data, final int cols)
	{
		super(data, cols, FourierTransform1D.defaultZeroFillMode, FourierDirection.INVERSE);
	}

	/**
	 * @param data the complex slice, row by row.
	 * @param cols the number of columns.
	 */
	public InverseFourierTransform2D(final DoubleComplex[] data, final int cols)
	{
		super(data, cols, FourierTransform1D.defaultZeroFillMode, FourierDirection.INVERSE);
	}
}
