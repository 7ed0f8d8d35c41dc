/*
 * Fixes the direction of FourierTransform3D at FORWARD for real float or double volumes. Neither
 * constructor takes a mode, so both always use the default zero-filling mode, and complex volumes
 * are not accepted.
 */
package com.velsavia.fourier;

/**
 * A forward 3D Fourier transform of a volume (slices x rows x columns), zero-filled to powers of two,
 * with the zero frequency at the centre.
 */
public class ForwardFourierTransform3D extends FourierTransform3D
{
	/**
	 * @param data the volume, slice by slice, row by row.
	 * @param cols the number of columns.
	 * @param rows the number of rows.
	 */
	public ForwardFourierTransform3D(final float[] data, final int cols, final int rows)
	{
		super(data, cols, rows, FourierTransform1D.defaultZeroFillMode, FourierDirection.FORWARD);
	}

	/**
	 * @param data the volume, slice by slice, row by row.
	 * @param cols the number of columns.
	 * @param rows the number of rows.
	 */
	public ForwardFourierTransform3D(final double[] data, final int cols, final int rows)
	{
		super(data, cols, rows, FourierTransform1D.defaultZeroFillMode, FourierDirection.FORWARD);
	}
}
