/*
 * Fixes the direction of FourierTransform3D at INVERSE, for complex volumes only and always with
 * the default zero-filling mode; the transform itself is left to the superclass.
 */
package com.velsavia.fourier;

import com.velsavia.image.DoubleComplex;

/**
 * An inverse 3D Fourier transform of a frequency-domain volume (slices x rows x columns).
 */
public class InverseFourierTransform3D extends FourierTransform3D
{
	/**
	 * @param data the complex volume, slice by slice, row by row.
	 * @param cols the number of columns.
	 * @param rows the number of rows.
	 */
	public InverseFourierTransform3D(final DoubleComplex[] data, final int cols, final int rows)
	{
		super(data, cols, rows, FourierTransform1D.defaultZeroFillMode, FourierDirection.INVERSE);
	}
}
