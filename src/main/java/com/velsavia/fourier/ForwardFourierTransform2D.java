/*
 * Fixes the direction of FourierTransform2D at FORWARD and accepts float, double or complex
 * slices. The zero-filling mode is either given or defaults to
 * FourierTransform1D.defaultZeroFillMode, which puts the zeros at the end. The transform itself
 * and the layout of its results are the superclass's work; these constructors only choose the
 * arguments.
 */
package com.velsavia.fourier;

import com.velsavia.image.DoubleComplex;

/**
 * A forward 2D Fourier transform of a slice (rows x columns), zero-filled to powers of two, with
 * the zero frequency at the centre.
 */
public class ForwardFourierTransform2D extends FourierTransform2D
{
	/**
	 * @param data the slice, row by row.
	 * @param cols the number of columns.
	 */
	public ForwardFourierTransform2D(final float[] data, final int cols)
	{
		this(data, cols, FourierTransform1D.defaultZeroFillMode);
	}

	/**
	 * @param data the slice, row by row.
	 * @param cols the number of columns.
	 * @param mode the zero-filling mode.
	 */
	public ForwardFourierTransform2D(final float[] data, final int cols, final ZeroFillMode mode)
	{
		super(data, cols, mode, FourierDirection.FORWARD);
	}

	/**
	 * @param data the slice, row by row.
	 * @param cols the number of columns.
	 */
	public ForwardFourierTransform2D(final double[] data, final int cols)
	{
		this(data, cols, FourierTransform1D.defaultZeroFillMode);
	}

	/**
	 * @param data the slice, row by row.
	 * @param cols the number of columns.
	 * @param mode the zero-filling mode.
	 */
	public ForwardFourierTransform2D(final double[] data, final int cols, final ZeroFillMode mode)
	{
		super(data, cols, mode, FourierDirection.FORWARD);
	}

	/**
	 * @param data the complex slice, row by row.
	 * @param cols the number of columns.
	 * @param mode the zero-filling mode.
	 */
	public ForwardFourierTransform2D(final DoubleComplex[] data, final int cols, final ZeroFillMode mode)
	{
		// Only real slices get a default-mode constructor, so a complex slice must name its mode.
		super(data, cols, mode, FourierDirection.FORWARD);
	}
}
